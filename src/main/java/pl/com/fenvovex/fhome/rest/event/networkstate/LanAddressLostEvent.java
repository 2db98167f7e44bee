package pl.com.fenvovex.fhome.rest.event.networkstate;

/**
 * This is bus event. Send only when lan address has be lost.
 */

public class LanAddressLostEvent {
}
