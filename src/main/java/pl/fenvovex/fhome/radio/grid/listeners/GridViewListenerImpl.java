/*
 * No-op implementation of GridViewListener. Every boolean callback returns false and every void
 * callback does nothing, so a subclass can override only the events it needs and inherit these
 * defaults for the rest. Some parameters carry different names than in the interface.
 */
package pl.fenvovex.fhome.radio.grid.listeners;

import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.Panel;
import pl.fenvovex.fhome.radio.grid.models.GridModel;

public class GridViewListenerImpl implements GridViewListener {

    @Override
    public boolean onPanelClick(Panel panel, int iconsInRow) {
        return false;
    }

    @Override
    public boolean onPanelLongClick(Panel panel) {
        return false;
    }

    @Override
    public boolean onCellClick(Cell clickedCell, int clickId) {
        return false;
    }

    @Override
    public boolean onCellLongClick(Cell clickedCell) {
        return false;
    }

    @Override
    public void onSwipe(int startIndex, int startLeft) {

    }

    @Override
    public void onDragged(GridModel gridModel, int startingY) {

    }

    @Override
    public boolean onIconClick(String clickedIcon) {
        return false;
    }

    @Override
    public void onSelectedItemChange(int selectedItem) {

    }

}
