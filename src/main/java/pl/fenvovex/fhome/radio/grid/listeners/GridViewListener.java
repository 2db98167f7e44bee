/*
 * Callbacks that a grid view sends for panel and cell clicks and long clicks, swipes, drags, icon
 * taps and selection changes. The click callbacks return a boolean to the caller.
 */
package pl.fenvovex.fhome.radio.grid.listeners;

import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.Panel;
import pl.fenvovex.fhome.radio.grid.models.GridModel;

public interface GridViewListener {

    boolean onPanelClick(Panel panel, int iconsInRow);

    boolean onPanelLongClick(Panel panel);

    boolean onCellClick(Cell cell, int index);

    boolean onCellLongClick(Cell cell);

    void onSwipe(int startIndex, int startLeft);

    void onDragged(GridModel gridModel, int startIndex);

    boolean onIconClick(String iconPath);

    void onSelectedItemChange(int index);

}
