package pl.fenvovex.fhome.radio.grid.events;

/**
 * event panel loaded failed
 */
public class PanelLoadedFailedEvent {

    /**
     * Carries no data; the event type alone signals that the load failed.
     */
    public PanelLoadedFailedEvent() {

    }
}
