/*
 * Carries a panel alpha value. Reading it caps anything above 0xFF at 0xFF, but negative values
 * pass through unchanged.
 */
package pl.fenvovex.fhome.radio.grid.events;

/**
 * event alpha panel changed
 */
public class PanelAlphaChangeEvent {

    private int alpha;

    public PanelAlphaChangeEvent(int alpha) {
        this.alpha = alpha;
    }

    public int getAlpha() {
        if (alpha > 0xFF) alpha = 0xFF;
        return alpha;
    }
}
