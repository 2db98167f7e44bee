/*
 * Shows grid items from a DataProvider in a RecyclerView and lets the user rearrange them by drag
 * and drop. The provider is the single source of data: item count, ids, view types, cell size,
 * column count, edit mode and the drag and drop rules all come from it. During a drag the library
 * asks onCheckCanStartDrag and onCheckCanDrop, and the optional listener hears about each check.
 * The provider's data changes only when the drag finishes with success, when the two positions are
 * swapped and the listener gets onSwipe.
 */
package pl.fenvovex.fhome.radio.grid.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;

import java.util.List;

import pl.fenvovex.fhome.radio.grid.R;
import pl.fenvovex.fhome.radio.grid.ViewHolders.BaseViewHolder;
import pl.fenvovex.fhome.radio.grid.ViewHolders.CellItemViewHolder;
import pl.fenvovex.fhome.radio.grid.ViewHolders.EmptyItemViewHolder;
import pl.fenvovex.fhome.radio.grid.ViewHolders.IconItemViewHolder;
import pl.fenvovex.fhome.radio.grid.ViewHolders.PanelItemViewHolder;
import pl.fenvovex.fhome.radio.grid.ViewHolders.ServerNameItemViewHolder;
import pl.fenvovex.fhome.radio.grid.models.GridModel;
import pl.fenvovex.fhome.radio.grid.providers.DataProvider;

public class DraggableStaggeredGridPanelAdapter
        extends RecyclerView.Adapter<BaseViewHolder>
        implements DraggableItemAdapter<BaseViewHolder> {

    private static final String TAG = DraggableStaggeredGridPanelAdapter.class.getSimpleName();

    private DataProvider mProvider;
    /**
     * Optional callback; every use checks it for null first, so the adapter works without one.
     */
    private DraggableGridPanelListener mDraggableGridPanelListener;

    /**
     * Lets the screen react to drag events. Only checkCanDrop, checkCanStartDrag and onSwipe are
     * called from this adapter.
     */
    public interface DraggableGridPanelListener {
        void checkCanDrop(GridModel.ViewType viewType, int draggingPosition, int dropPosition);

        void checkCanStartDrag(int position);
        void onMove(int fromPosition, int toPosition);
        void onSwipe(int fromPosition, int dropPosition);
    }

    // constructor
    public DraggableStaggeredGridPanelAdapter(DataProvider dataProvider, DraggableGridPanelListener listener) {
        Log.d(TAG, "DraggableStaggeredGridPanelAdapter() ");
        mProvider = dataProvider;
        mDraggableGridPanelListener = listener;
        // Stable ids come from getItemId, so each item the provider returns needs a unique id for
        // animations and drag tracking to follow the right view.
        setHasStableIds(true);
    }

    /**
     * @param dataProvider aktualizowanie nowego providera
     */
    public void updateDataProvider(DataProvider dataProvider) {
        Log.d(TAG, "updateDataProvider() ");
        mProvider = dataProvider;
    }

    @Override
    public long getItemId(int position) {
        return mProvider.getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // The enum's numeric value is used as the RecyclerView view type, and onCreateViewHolder
        // maps it back with ViewType.valueOf.
        return mProvider.getItem(position).getViewType().getValue();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // valueOf may give null for a number with no matching type, and the null check below sends
        // that case to the empty layout.
        GridModel.ViewType valueOf = GridModel.ViewType.valueOf(viewType);

        if (valueOf != null) {
            Log.d(TAG, "onCreateViewHolder() " + valueOf.name());

            switch (valueOf) {
                // Panel
                case PANEL: {
                    View v = inflater.inflate(R.layout.grid_item_panel, parent, false);
                    // The edit flag is read when the holder is created. Because holders are
                    // recycled, bindData also receives the current flag on every bind.
                    return new PanelItemViewHolder(v, mProvider.canEdit());
                }
                // Cell
                case CELL: {
                    View v = inflater.inflate(R.layout.grid_item_cell, parent, false);
                    return new CellItemViewHolder(v, mProvider.canEdit());
                }
                // Empty
                case EMPTY: {
                    View v = inflater.inflate(R.layout.grid_item_empty, parent, false);
                    return new EmptyItemViewHolder(v, mProvider.canEdit(), mProvider.isEmptyCellInPanel());
                }
                case ICON: {
                    View v = inflater.inflate(R.layout.grid_item_icon, parent, false);
                    return new IconItemViewHolder(v, mProvider.canEdit());
                }
                case TEXT: {
                    View v = inflater.inflate(R.layout.grid_item_text, parent, false);
                    return new ServerNameItemViewHolder(v, mProvider.canEdit());
                }
                default: {
                    View v = inflater.inflate(R.layout.grid_item_empty, parent, false);
                    return new EmptyItemViewHolder(v, mProvider.canEdit(), mProvider.isEmptyCellInPanel());
                }
            }

        }
        View v = inflater.inflate(R.layout.grid_item_empty, parent, false);
        // domyślny widok dla nieznanego typu
        return new EmptyItemViewHolder(v, mProvider.canEdit(), mProvider.isEmptyCellInPanel());
    }

    @Override
    public void onViewDetachedFromWindow(BaseViewHolder holder) {
        // Lets the holder release what it holds before the view leaves the window. It runs on
        // every detach, so a holder can be disposed and then bound again later.
        holder.onDispose();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position, List<Object> payloads) {
        // Only the first payload is passed on, for a partial update. With no payloads, super calls
        // the two-argument onBindViewHolder and does a full bind.
        if (payloads != null && payloads.size() > 0) {
            holder.update(payloads.get(0), position);
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        long start = System.currentTimeMillis();
        // All layout inputs are read from the provider on each bind, so the holder sizes itself to
        // the provider's current cell size and column count.
        holder.bindData(mProvider.getItem(position), mProvider.getCellSize(), mProvider.getColumnCount(), position, mProvider.canEdit());
        long elapsedTime = System.currentTimeMillis() - start;

        Log.d(TAG, "onBindViewHolder elapsedTime=" + elapsedTime);
    }

    @Override
    public int getItemCount() {
        return mProvider.getCount();
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Only logs. The data is not reordered while the item moves, so the provider keeps the
        // order it had before the drag until onItemDragFinished.
        Log.d(TAG, String.format("onMoveItem(fromPosition = %d, toPosition = %d )", fromPosition, toPosition));
    }

    @Override
    public boolean onCheckCanStartDrag(BaseViewHolder holder, int position, int x, int y) {
        Log.d(TAG, String.format("onCheckCanStartDrag(), position: %d", position));
        // The listener is told only about drags the provider allows. A refused drag returns false
        // with no callback.
        boolean canDrag = mProvider.canDrag(position);
        if (canDrag && mDraggableGridPanelListener != null) {
            mDraggableGridPanelListener.checkCanStartDrag(position);
        }
        Log.d(TAG, String.format("onCheckCanStartDrag(), position: %d, result: %s", position, canDrag));
        return canDrag;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(BaseViewHolder holder, int position) {
        Log.d(TAG, "onGetItemDraggableRange() count: " + getItemCount());
        // Allows dragging across the whole list, from index 0 to the last item. Whether a target
        // is accepted is decided in onCheckCanDrop.
        return new ItemDraggableRange(0, getItemCount() - 1);
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        Log.d(TAG, String.format("onCheckCanDrop(), draggingPosition: %d dropPosition: %d can drop: %s", draggingPosition, dropPosition, mProvider.canDrag(dropPosition)));
        // The listener gets the view type of the target for every check, whether or not the drop
        // is then allowed.
        int itemViewType = getItemViewType(dropPosition);
        if (mDraggableGridPanelListener != null) {
            mDraggableGridPanelListener.checkCanDrop(GridModel.ViewType.valueOf(itemViewType), draggingPosition, dropPosition);
        }
        // Only the provider decides whether the drop is allowed. The listener call above cannot
        // change the result.
        return mProvider.canDrop(dropPosition);
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        Log.d(TAG, String.format("onItemDragFinished(fromPosition = %d, toPosition = %d )", fromPosition, toPosition));
        if (!result) {
            return;
        }
        // A successful drag exchanges the two items instead of shifting the ones between them. For
        // example, dragging from 1 to 4 swaps items 1 and 4, and items 2 and 3 stay where they
        // are.
        mProvider.swapItem(fromPosition, toPosition);
        if (mDraggableGridPanelListener != null) {
            mDraggableGridPanelListener.onSwipe(fromPosition, toPosition);
        }
    }

    public DataProvider getDataProvider() {
        return mProvider;
    }
}
