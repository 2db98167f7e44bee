package pl.fenvovex.fhome.radio.event;

/**
 * This is bus event. Send when the name of the current connection has been changed.
 */
public class CurrentConnectionNameChangedEvent {
}
