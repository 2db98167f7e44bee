/*
 * Carries one flag that tells receivers whether grid editing is now allowed. The flag is set once
 * in the constructor.
 */
package pl.fenvovex.fhome.radio.grid.events;

/**
 * broadcast edit grid mode changed
 */
public class ChangeEditGridModeEvent {

    private boolean canEdit;

    public ChangeEditGridModeEvent(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

}
