package pl.fenvovex.fhome.radio.grid.events;

/**
 * event panel loaded
 */
public class PanelLoadedEvent {

    /**
     * Carries no data; the event type alone signals that the panel loaded.
     */
    public PanelLoadedEvent() {

    }
}
