package pl.com.fenvovex.fhome.rest.event.networkstate;

/**
 * This is bus service. Network status checker class send it when network connection is OK
 */

public class NetworkOKEvent {
}
