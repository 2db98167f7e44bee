/*
 * Keeps an ordered, mutable list of grid items and can pad it with empty cells that carry negative
 * ids until a screen's worth of rows is filled. Cell width and rows per screen come from the
 * screen size and column count, set in the constructor and setColumnCount. The mutators insert,
 * replace, move and remove items either by index or by equals.
 */
package pl.fenvovex.fhome.radio.grid.providers;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.mikepenz.materialize.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.R;
import pl.fenvovex.fhome.radio.grid.models.EmptyGridCell;
import pl.fenvovex.fhome.radio.grid.models.EmptyGridPanel;
import pl.fenvovex.fhome.radio.grid.models.GridModel;

public class DataProviderImpl extends DataProvider {

    private final List<GridModel> mData;

    private int mCellWidth;
    private int mCellOnWindowCount;
    private int mColumnCount;
    private boolean mCanEdit;
    private boolean mCanEditEmptyCell = true;
    /**
     * Counter for empty-cell ids, stored negated; the constructor and updateList restart it at
     * list size plus one.
     */
    private long mEmptyCellId = 1L;
    private boolean isEmptyCellInPanel = false;

    public DataProviderImpl(Context context) {
        // The chained constructors supply one column, no items, and editing and padding both off.
        this(context, 1,  new ArrayList<>());
    }

    public DataProviderImpl(Context context, int colCount, List<GridModel> gridModels) {
        this(context, colCount, gridModels, false);
    }

    public DataProviderImpl(Context context, int colCount, List<GridModel> gridModels, boolean canEditEmptyCell) {
        this(context, colCount, gridModels, canEditEmptyCell, canEditEmptyCell);
    }

    public DataProviderImpl(Context context, int colCount, List<GridModel> gridModels, boolean canEditEmptyCell, boolean canEdit) {
        // colCount must be positive; zero makes the division in calcItemWidth throw
        // ArithmeticException.
        mCellWidth = calcItemWidth(context, colCount);
        // Cells are square, and one extra row covers a partial row: 1080 px wide with 4 columns
        // gives 270 px cells, and 1920 px high gives 1920/270 + 1 = 8 rows.
        mCellOnWindowCount = UIUtils.getScreenHeight(context)/mCellWidth + 1;
        mColumnCount = colCount;
        // Copies the caller's list, so padding and later edits don't change it.
        mData = new ArrayList<>(gridModels);
        mEmptyCellId = mData.size()+1;
        mCanEdit = canEdit;
        mCanEditEmptyCell = canEditEmptyCell;
        if( canEditEmptyCell ) {
            addEmptyCell(colCount);
        }
    }


    // Fills the rest of the visible screen with empty cells
    private void addEmptyCell(int colCount) {
        // Pads up to rows × columns items, e.g. 8 × 4 with 10 items adds 22; a count already at 32
        // or more adds nothing.
        int emptyItemCount = getCellOnWindowCount() * colCount - getCount();
        for (int t = 0; t < emptyItemCount; ++t) {
            int position = mData.size();
            EmptyGridCell emptyItem = new EmptyGridCell(mEmptyCellId * -1L);
            mEmptyCellId++;
            mData.add(emptyItem);
        }
    }


    private int calcItemWidth(Context context, int colCount) {
        return UIUtils.getScreenWidth(context)/colCount;
    }



    public int getCellOnWindowCount() {
        return mCellOnWindowCount;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public GridModel getItem(int index) {
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }
        return mData.get(index);
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }
        // Because removal shifts later items down, toPosition indexes the list without the moved
        // item, and every item in between moves by one, unlike swapItem.
        final GridModel item = mData.remove(fromPosition);
        mData.add(toPosition, item);
    }

    @Override
    public void swapItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }
        Collections.swap(mData, toPosition, fromPosition);
    }

    @Override
    public boolean canDrag(int position) {
        // Only positions at or past the end are rejected here; a negative one reaches get and
        // throws.
        if( mData.size() > position) {
            return mData.get(position).isDraggable();
        }
        return false;
    }

    @Override
    public boolean canDrop(int position) {
        if( mData.size() > position) {
            return mData.get(position).canDrop();
        }
        return false;
    }

    @Override
    public int getCellSize() {
        return mCellWidth;
    }

    @Override
    public int getColumnCount() {
        return mColumnCount;
    }

    @Override
    public boolean canEdit() {
        return mCanEdit;
    }

    @Override
    public void setEdit(boolean isEdit) {
        this.mCanEdit = isEdit;
    }

    @Override
    public boolean isEmptyCellInPanel() {
        return isEmptyCellInPanel;
    }

    @Override
    public boolean isCanEditEmptyCell() {
        return mCanEditEmptyCell;
    }

    @Override
    public int getItemPosition(String idTilePanel) {
        // Linear scan that compares only items wrapping a Cell, using the object id's text without
        // regard to case; -1 means no match.
        int i=0;
        for (GridModel gridModel : mData) {
            if( gridModel.getObject() instanceof Cell) {
                if( ((Cell)gridModel.getObject()).getObjectId().toString().equalsIgnoreCase(idTilePanel) ) {
                    return i;
                }
            }
            ++i;
        }
        return -1;
    }

    /**
     * Padding is added only when both flags are true, and only up to rows × columns, so a repeat
     * call on a filled grid adds nothing.
     */
    public void setCanEdit(boolean canEdit, boolean canEditEmptyCell) {
        this.mCanEdit = canEdit;
        this.mCanEditEmptyCell = canEditEmptyCell;
        if( canEdit && canEditEmptyCell ) {
            addEmptyCell(mColumnCount);
        }
    }

    public void setEmptyCellInPanel(boolean emptyCellInPanel) {
        isEmptyCellInPanel = emptyCellInPanel;
    }

    /**
     * Recomputes only width and row count; existing items and padding stay as they are.
     */
    public void setColumnCount(Context context, int colCount) {
        mCellWidth = calcItemWidth(context, colCount);
        mCellOnWindowCount = UIUtils.getScreenHeight(context)/mCellWidth + 1;
        mColumnCount = colCount;
    }

    public void clear() {
        mData.clear();
    }

    /**
     * Puts a tinted empty cell at the item's index. An absent item gives -1, which removeItem and
     * addItem both ignore, so -1 is returned with the list unchanged; the counter advances twice,
     * once in addItem.
     */
    public int makeCellToEmpty(GridModel item) {
        final int position = mData.indexOf(item);
        removeItem(position);
        GridModel emptyItem = new EmptyGridCell(mEmptyCellId * -1L, Integer.valueOf(ContextCompat.getColor(EditorApplication.context(), R.color.cell_grid_apla)));
        addItem(position,emptyItem);
        mEmptyCellId++;
        return position;
    }

    public void removeItem(GridModel item) {
        mData.remove(item);
    }

    /**
     * Stores item in place of the element equal to it; an absent item gives -1 and set throws
     * IndexOutOfBoundsException.
     */
    public int updateItem(GridModel item) {
        final int position = mData.indexOf(item);
        mData.set(position,item);

        return position;
    }

    /**
     * An item already present by equals is skipped and leaves the counter unchanged.
     */
    public void addItem(GridModel item) {
        if( !mData.contains(item) ) {
            mData.add(item);
            mEmptyCellId++;
        }
    }

    public void addItem(int position, GridModel item) {
        // Negative positions are ignored; the size appends, anything larger throws.
        if (position >= 0) {
            mData.add(position, item);
            mEmptyCellId++;
        }
    }

    public void putItem(int position, GridModel item) {
        // Any exception, such as an index out of range, is swallowed and the list is left
        // unchanged.
        try {
            mData.set(position, item);
        }catch (Exception e)
        {
        }
    }

    public void removeItem(int position) {
        if (position < 0 || position >= mData.size()) {
            return;
        }
        mData.remove(position);
    }

    public void updateList(ArrayList<GridModel> myGridModels) {
        mData.clear();
        mData.addAll(myGridModels);
        mEmptyCellId = mData.size()+1;
    }

    public void removeAllEmptyItem() {
        // Loops over a copy so removals from mData don't shift its indexes; each EmptyGridPanel is
        // removed by equals.
        List<GridModel> itemsToReove = new ArrayList<>(mData);
        for (int i = 0; i < itemsToReove.size(); i++) {
            if (itemsToReove.get(i) instanceof EmptyGridPanel) {
                mData.remove(itemsToReove.get(i));
            }
        }
    }
}
