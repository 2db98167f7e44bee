/*
 * Carries one boolean flag, fixed at construction and read through isShow.
 */
package pl.com.fenvovex.fhome.db.event;

public class ShowLabelEvent {
    private boolean show;

    public ShowLabelEvent(boolean show) {
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }
}
