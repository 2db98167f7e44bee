/*
 * Abstract contract for a grid's data: items by index, moving or swapping them during drag and
 * drop, per-position drag and drop checks, and the cell size, column count and edit flags the grid
 * needs.
 */
package pl.fenvovex.fhome.radio.grid.providers;

import pl.fenvovex.fhome.radio.grid.models.GridModel;

public abstract class DataProvider {

    public abstract int getCount();
    public abstract GridModel getItem(int index);

    public abstract void moveItem(int fromPosition, int toPosition);
    public abstract void swapItem(int fromPosition, int toPosition);

    public abstract boolean canDrag(int position);
    public abstract boolean canDrop(int position);

    public abstract int getCellSize();
    public abstract int getColumnCount();

    public abstract int getItemPosition(String idTilePanel);

    public abstract boolean isEmptyCellInPanel();

    public abstract boolean canEdit();

    public abstract void setEdit(boolean isEdit);

    public abstract boolean isCanEditEmptyCell();
}
