/*
 * Shows a grid of panels, cells and icons that can be dragged and selected, built from a
 * RecyclerView whose adapter is wrapped by a drag-and-drop manager. A DataProviderImpl given to
 * createGrid or updateDataProvider supplies the items and the column count. Taps and long presses
 * pass through one lazily built RecyclerItemClickListener. They either go to the GridViewListener
 * or, in edit-cell mode with editing allowed, toggle a selection list that is kept in step with
 * each item's selected flag. Drag moves are reported to the listener item by item, and EventBus
 * events set the background alpha, refresh labels and push cell-status payloads. The host calls
 * onResume and onPause to attach the touch listener and EventBus registration, setGridViewPosition
 * before full refreshes take effect, and onDestroy to release the drag manager and adapters.
 */
package pl.fenvovex.fhome.radio.grid.views;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.com.fenvovex.fhome.db.dao.CellStatus;
import pl.com.fenvovex.fhome.db.event.ShowLabelEvent;
import pl.com.fenvovex.fhome.db.util.ThreadUtils;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.R;
import pl.fenvovex.fhome.radio.grid.adapters.DraggableStaggeredGridPanelAdapter;
import pl.fenvovex.fhome.radio.grid.events.CellStatusChangeEvent;
import pl.fenvovex.fhome.radio.grid.events.PanelAlphaChangeEvent;
import pl.fenvovex.fhome.radio.grid.listeners.GridViewListener;
import pl.fenvovex.fhome.radio.grid.listeners.RecyclerItemClickListener;
import pl.fenvovex.fhome.radio.grid.models.CellGridCell;
import pl.fenvovex.fhome.radio.grid.models.GridModel;
import pl.fenvovex.fhome.radio.grid.models.IconGridCell;
import pl.fenvovex.fhome.radio.grid.models.PanelGridCell;
import pl.fenvovex.fhome.radio.grid.providers.DataProvider;
import pl.fenvovex.fhome.radio.grid.providers.DataProviderImpl;

public class GridView extends RelativeLayout {

    /**
     * How long a tapped item stays dimmed to alpha 0.2 before startItemClickedEffect restores it
     * to full opacity.
     */
    private static final long ON_ITEM_CLICK_TINT_DURATION_MILLIS = 200;

    public static final int NOTIFY_DATA_CHANGED_DELAY_MILLIS = 200;

    /**
     * Bundle key under which onSaveInstanceState nests the RelativeLayout's own saved state, so
     * onRestoreInstanceState can unwrap it again.
     */
    private static final String ARG_VIEW_STATE = "arg_view_state";

    /**
     * Bundle key for mPositionInPager in the saved instance state.
     */
    private static final String ARG_CURRENT_POS = "arg_current_pos";

    private final String TAG = GridView.class.getSimpleName();

    private RecyclerView mRecyclerView;

    private DraggableStaggeredGridPanelAdapter mDraggableStaggeredGridPanelAdapter;

    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;

    private StaggeredGridLayoutManager mLayoutManager;

    /**
     * Selected items, kept in step with each item's selected flag by updateSelected. Membership is
     * tested with contains and remove, so it follows GridModel equality.
     */
    private List<GridModel> mSelectedItems = new ArrayList<>();

    private RecyclerItemClickListener mRecyclerItemClickListener;

    /**
     * Adapter produced by the drag manager around the panel adapter. It is the one set on the
     * RecyclerView, so whole-grid and single-item notifications go through it, and onDestroy
     * releases it.
     */
    private RecyclerView.Adapter mWrappedAdapter;

    /**
     * Overwritten by setCanEdit, by createGrid, and by updateDataProvider, which copies it from
     * the provider's canEdit().
     */
    private boolean mCanEdit = false;

    /**
     * Set by startEditCell and cleared by stopEditCell. Together with mCanEdit it decides whether
     * a tap selects an item or is passed to the listener.
     */
    private boolean mEditCellMode = false;

    private GridViewListener mGridViewListener;

    private View mView;

    /**
     * Saved into and restored from the instance-state Bundle; set through setPositionInPager.
     */
    private int mPositionInPager;

    /**
     * A drag start asks the panel manager to disconnect all panels. A drag finish cancels whatever
     * drag the manager still holds; the null check covers the manager being released in onDestroy.
     */
    private RecyclerViewDragDropManager.OnItemDragEventListener onItemDragEventListener = new RecyclerViewDragDropManager.OnItemDragEventListener() {
        @Override
        public void onItemDragStarted(int position) {
            Log.d(TAG, "onItemDragStarted(), pos: " + position);
            EditorApplication.getPanelManager().disconnectAll();
        }

        @Override
        public void onItemDragPositionChanged(int fromPosition, int toPosition) {
        }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
            if (mRecyclerViewDragDropManager != null) {
                mRecyclerViewDragDropManager.cancelDrag();
            }
        }

        @Override
        public void onItemDragMoveDistanceUpdated(int offsetX, int offsetY) {
        }
    };

    /**
     * Callbacks from the panel adapter. Swipes are forwarded as they are, and moves are spread
     * into one onDragged call for each non-empty item in the moved range.
     */
    private DraggableStaggeredGridPanelAdapter.DraggableGridPanelListener draggableGridPanelListener = new DraggableStaggeredGridPanelAdapter.DraggableGridPanelListener() {
        @Override
        public void onSwipe(int from, int to) {
            Log.d(TAG, "onSwipe(), from: " + from + " ,to: " + to);
            if (mGridViewListener != null) {
                mGridViewListener.onSwipe(from, to);
            }
        }

        @Override
        public void onMove(int from, int to) {
            Log.d(TAG, "onMove(), from: " + from + " ,to: " + to);
            // nie przesuwamy zapychaczy
            int start = (from > to) ? to : from;
            // start and stop are the smaller and the larger of from and to, so the loop runs
            // upward whichever way the item was dragged.
            int stop = (from < to) ? to : from;


            // Both ends are included. EMPTY items inside the range are not reported, though the
            // items around them still get their shifted positions.
            for (int i = start; i <= stop; i++) {
                if (mDraggableStaggeredGridPanelAdapter.getDataProvider().getItem(i).getViewType() != GridModel.ViewType.EMPTY) {
                    if (mGridViewListener != null) {
                        // The item at from is reported at to, and the others shift one step toward
                        // from. Dragging from 5 to 2 gives start 2 and stop 5, so items 2, 3 and 4
                        // go to 3, 4 and 5, and item 5 goes to 2. Dragging from 2 to 5 sends items
                        // 3, 4 and 5 to 2, 3 and 4, and item 2 goes to 5.
                        mGridViewListener.onDragged(mDraggableStaggeredGridPanelAdapter.getDataProvider().getItem(i), i == from ? to : (from > to ? i + 1 : i - 1));
                    }
                }
            }
        }

        @Override
        public void checkCanStartDrag(int position) {

        }

        @Override
        public void checkCanDrop(GridModel.ViewType viewType, int pos, int newPos) {

        }
    };

    /**
     * Stays -1 until setGridViewPosition is called, and while it is -1, notifyDataSetChanged does
     * nothing at all.
     */
    private int mGridViewPosition = -1;

    public GridView(Context context) {
        super(context);
        init();
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor ends here. Inflating with attachToRoot true makes the layout's views
     * children of this one, which is why findViewById can then find the recycler and the
     * background view.
     */
    private void init() {

        LayoutInflater.from(getContext()).inflate(R.layout.view_grid_view, this, true);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mView = (View) findViewById(R.id.panelBackground);

        {
            // One span in vertical orientation; updateDataProvider later sets the span count to
            // the provider's column count.
            mLayoutManager = new StaggeredGridLayoutManager(1, 1);

            mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
            // mCanEdit is still false at this point, so long-press dragging starts disabled until
            // setCanEdit or createGrid turns it on.
            mRecyclerViewDragDropManager.setInitiateOnLongPress(mCanEdit);
            mRecyclerViewDragDropManager.setInitiateOnMove(false);
            // A press must be held 350 ms before a drag begins.
            mRecyclerViewDragDropManager.setLongPressTimeout(350);
            mRecyclerViewDragDropManager.setCheckCanDropEnabled(true);
            mRecyclerViewDragDropManager.setItemMoveMode(RecyclerViewDragDropManager.ITEM_MOVE_MODE_SWAP);

            mRecyclerViewDragDropManager.setOnItemDragEventListener(onItemDragEventListener);
        }


        {
            Log.d(TAG, "init()");

            // The adapter starts with a provider built from the context alone; createGrid or
            // updateDataProvider replaces it later.
            mDraggableStaggeredGridPanelAdapter = new DraggableStaggeredGridPanelAdapter(new DataProviderImpl(getContext()), draggableGridPanelListener);

            // The RecyclerView gets the wrapped adapter, not the raw one, so the drag manager sits
            // between the list and the panel adapter.
            mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mDraggableStaggeredGridPanelAdapter);

            if (mRecyclerView != null) {
                mRecyclerView.setLayoutManager(mLayoutManager);
                mRecyclerView.setAdapter(mWrappedAdapter);
                mRecyclerView.setHasFixedSize(true);
                mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);
            }
        }


        // EventBus throws if an object registers twice, so every register call in this class is
        // guarded; onResume and onConfigurationChanged repeat the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Keeps three things in line: the flag, the provider's edit setting (passed with false as its
     * second argument) and whether a long press may start a drag.
     */
    public void setCanEdit(boolean canEdit) {
        mCanEdit = canEdit;
        ((DataProviderImpl) mDraggableStaggeredGridPanelAdapter.getDataProvider()).setCanEdit(mCanEdit, false);
        mRecyclerViewDragDropManager.setInitiateOnLongPress(mCanEdit);
    }

    /**
     * updateDataProvider runs first because it overwrites mCanEdit from the new provider; the
     * canEdit argument then replaces that value. Any earlier selection is dropped.
     */
    public void createGrid(DataProviderImpl dataProvider, boolean canEdit) {
        Log.d(TAG, "createGrid(), name: " + mGridViewPosition);
        mSelectedItems.clear();
        updateDataProvider(dataProvider);
        mCanEdit = canEdit;
        ((DataProviderImpl) mDraggableStaggeredGridPanelAdapter.getDataProvider()).setCanEdit(mCanEdit, false);
        mRecyclerViewDragDropManager.setInitiateOnLongPress(mCanEdit);
    }

    public boolean updateDataProvider(DataProviderImpl dataProvider) {
        // dataProvider must not be null, since its column count is read here before anything else.
        Log.d(TAG, "updateDataProvider(), name: " + mGridViewPosition + " column count: " + dataProvider.getColumnCount() + " " + dataProvider.getCount());
        if (mDraggableStaggeredGridPanelAdapter != null) {
            // The span count changes only when the column count differs and is positive. Going
            // from 4 columns to 6 sets 6 spans; a new count of 0 keeps the old span count.
            if (mDraggableStaggeredGridPanelAdapter.getDataProvider().getColumnCount() != dataProvider.getColumnCount()) {
                if (mLayoutManager != null && dataProvider.getColumnCount() > 0) {
                    mLayoutManager.setSpanCount(dataProvider.getColumnCount());
                }
            }
            mCanEdit = dataProvider.canEdit();
            mDraggableStaggeredGridPanelAdapter.updateDataProvider(dataProvider);

            // The full refresh is posted 10 ms later on this view's queue rather than run at once.
            // Like every full refresh, it does nothing while mGridViewPosition is -1.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "handler");
                    notifyDataSetChanged();
                }
            }, 10);
        }
        // Returns true in every case, including when there is no adapter.
        return true;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_VIEW_STATE, super.onSaveInstanceState());
        bundle.putInt(ARG_CURRENT_POS, mPositionInPager);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle is passed to the parent unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            mPositionInPager = bundle.getInt(ARG_CURRENT_POS);
            state = bundle.getParcelable(ARG_VIEW_STATE);
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Built once and reused, so onPause removes the same listener instance that onResume added.
     */
    private RecyclerItemClickListener getItemClickListener() {
        if (mRecyclerItemClickListener == null) {
            mRecyclerItemClickListener = new RecyclerItemClickListener(getContext(), mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Taps during a drag are ignored, and so are negative positions, where the
                    // touched view has no adapter position.
                    if (mRecyclerViewDragDropManager.isDragging()) {
                        Log.d(TAG, "onItemClick(), cancel by D&D");
                        return;
                    }
                    Log.d(TAG, String.format("onItemClick(), position: %d", position));
                    if (position < 0) {
                        Log.d(TAG, "onItemClick(), cancel because is dragging now ");
                        return;
                    }
                    GridModel item = mDraggableStaggeredGridPanelAdapter.getDataProvider().getItem(position);
                    switch (item.getViewType()) {
                        case PANEL:
                            // The listener gets the tap if it exists and either edit-cell mode is
                            // off or editing is not allowed. Otherwise the item's selection is
                            // toggled. With edit-cell mode on and mCanEdit true, a tap selects.
                            // With no listener set, a tap always toggles selection.
                            if (mGridViewListener != null && (!isEditCellTurnOn() || !mCanEdit)) {
                                // The dimming effect runs only when the listener returns true.
                                if (mGridViewListener.onPanelClick(((PanelGridCell) item).getObject(), position)) {
                                    startItemClickedEffect(view);
                                }
                            } else {
                                updateSelected(position);
                            }
                            break;

                        case CELL:
                            if (mGridViewListener != null && (!isEditCellTurnOn() || !mCanEdit)) {
                                // A cell is reported only when editing is not allowed. With
                                // mCanEdit true and edit-cell mode off, a tap on a cell does
                                // nothing.
                                if (!mCanEdit && mGridViewListener.onCellClick(((CellGridCell) item).getObject(), position)) {
                                    startItemClickedEffect(view);
                                }
                            } else {
                                updateSelected(position);
                            }
                            break;
                        case ICON:
                            // Icons are never selected; they are reported only while editing is
                            // not allowed.
                            if (mGridViewListener != null && !mCanEdit && mGridViewListener.onIconClick(((IconGridCell) item).getIconName())) {
                                startItemClickedEffect(view);
                            }
                            break;

                        // A tap on a filler cancels any drag the manager holds.
                        case EMPTY:
                            if (mRecyclerViewDragDropManager != null) {
                                mRecyclerViewDragDropManager.cancelDrag();
                            }
                            break;
                    }
                }

                @Override
                public void onLongItemClick(View view, int position) {
                    if (mRecyclerViewDragDropManager.isDragging()) {
                        Log.d(TAG, "onLongItemClick(), cancel by D&D");
                        return;
                    }
                    Log.d(TAG, String.format("onLongItemClick(), position: %d", position));
                    if (position < 0) {
                        Log.d(TAG, "onLongItemClick(), cancel because is dragging now ");
                        return;
                    }
                    GridModel item = mDraggableStaggeredGridPanelAdapter.getDataProvider().getItem(position);
                    switch (item.getViewType()) {
                        case PANEL:
                            Log.d(TAG, "onLongItemClick(), panel ");
                            if (mGridViewListener != null) {
                                if (getSelectedItems().size() == 0) {
                                    if (mCanEdit) {
                                        mGridViewListener.onPanelLongClick(((PanelGridCell) item).getObject());
                                    }
                                }

                            }
                            break;

                        case CELL:
                            Log.d(TAG, "onLongItemClick(), cell ");
                            if (mGridViewListener != null) {
                                if (getSelectedItems().size() == 0) {
                                    if (mCanEdit) {
                                        mGridViewListener.onCellLongClick(((CellGridCell) item).getObject());
                                    }
                                }
                            }
                            break;
                    }
                }
            });
        }
        return mRecyclerItemClickListener;
    }


    /**
     * Dims the view at once and schedules the restore to full opacity after
     * ON_ITEM_CLICK_TINT_DURATION_MILLIS.
     */
    private void startItemClickedEffect(final View view) {
        view.setAlpha(0.2f);
        ThreadUtils.executeInMainThread(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1.0f);
            }
        }, ON_ITEM_CLICK_TINT_DURATION_MILLIS);

    }

    /**
     * Toggles one item. The flag is set, the provider is told through updateItem and the list
     * gains or loses the item, so all three stay in agreement. The listener then gets the new
     * count, any drag started by the press is cancelled, and only that row is rebound.
     */
    private void updateSelected(int position) {
        Log.d(TAG, "updateSelected(), position: " + position);
        GridModel gridModel = mDraggableStaggeredGridPanelAdapter.getDataProvider().getItem(position);
        if (!mSelectedItems.contains(gridModel)) {
            Log.d(TAG, "updateSelected(), selected");
            gridModel.setSelected(true);
            ((DataProviderImpl) mDraggableStaggeredGridPanelAdapter.getDataProvider()).updateItem(gridModel);
            mSelectedItems.add(gridModel);
        } else {
            Log.d(TAG, "updateSelected(), unselected");
            gridModel.setSelected(false);
            ((DataProviderImpl) mDraggableStaggeredGridPanelAdapter.getDataProvider()).updateItem(gridModel);
            mSelectedItems.remove(gridModel);
        }

        if (mGridViewListener != null) {
            Log.d(TAG, String.format("updateSelected(), selected count: %d", mSelectedItems.size()));
            mGridViewListener.onSelectedItemChange(mSelectedItems.size());
        }

        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.cancelDrag();
        }

        notifyItemChanged(position);
    }

    /**
     * Appends to the current selection without clearing it first and without setting each item's
     * selected flag.
     */
    public void setSelectedItems(List<GridModel> selectedItems) {
        mSelectedItems.addAll(selectedItems);
        notifyDataSetChanged();
    }

    /**
     * Starts selection from scratch: the list is cleared, the provider is put into edit, and every
     * item's flag is set to false before a full refresh.
     */
    public void setSelectableModeTurnOn() {
        Log.d(TAG, "setSelectableModeTurnOn()");
        mSelectedItems.clear();
        mDraggableStaggeredGridPanelAdapter.getDataProvider().setEdit(true);

        for (int i = 0; i < mDraggableStaggeredGridPanelAdapter.getDataProvider().getCount(); i++) {
            mDraggableStaggeredGridPanelAdapter.getDataProvider().getItem(i).setSelected(false);
        }


        notifyDataSetChanged();
    }

    /**
     * With cleanItems, the provider leaves edit, every item's flag is set to null and the grid is
     * refreshed. Without it, only the list is emptied and the items keep their flags.
     */
    private void setSelectableModeTurnOff(boolean cleanItems) {
        Log.d(TAG, "setSelectableModeTurnOff()");
        if (cleanItems) {
            if (mDraggableStaggeredGridPanelAdapter.getDataProvider() != null) {
                mDraggableStaggeredGridPanelAdapter.getDataProvider().setEdit(false);
                for (int j = 0; j < mDraggableStaggeredGridPanelAdapter.getDataProvider().getCount(); j++) {
                    // null here, unlike the false set when selectable mode starts, so items
                    // outside selectable mode carry a third state.
                    mDraggableStaggeredGridPanelAdapter.getDataProvider().getItem(j).setSelected(null);
                }
            }
            mSelectedItems.clear();
            notifyDataSetChanged();
        } else {
            mSelectedItems.clear();
        }

    }

    /**
     * Depends only on the list being non-empty, not on edit-cell mode. Right after
     * setSelectableModeTurnOn it returns false until an item is picked.
     */
    public boolean isSelectableModeTurnOn() {
        return CollectionUtils.isNotEmpty(mSelectedItems);
    }

    /**
     * Attaches the tap listener and subscribes to events. If edit-cell mode with editing is active
     * but nothing is selected, it re-enters selectable mode before refreshing.
     */
    public void onResume() {
        Log.d(TAG, "onResume()");

        if (mRecyclerView != null) {
            mRecyclerView.addOnItemTouchListener(getItemClickListener());
        }

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (mCanEdit && isEditCellTurnOn() && mSelectedItems.size() == 0) {
            setSelectableModeTurnOn();
        }

        notifyDataSetChanged();
    }

    /**
     * Cancels any drag first, then detaches the tap listener and unsubscribes, reversing onResume.
     */
    public void onPause() {
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.cancelDrag();
        }
        if (mRecyclerView != null) {
            mRecyclerView.removeOnItemTouchListener(getItemClickListener());
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Re-subscribes in case the view was unregistered before the configuration change.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public boolean isEditCellTurnOn() {
        return mEditCellMode;
    }

    public boolean isCanEdit() {
        return mCanEdit;
    }

    /**
     * The mode flag is set even when editing is not allowed; selectable mode starts only when it
     * is.
     */
    public void startEditCell() {
        Log.d(TAG, "startEditCell(), " + mCanEdit);
        mEditCellMode = true;
        mSelectedItems.clear();
        if (mCanEdit) {
            setSelectableModeTurnOn();
        }
    }

    public void stopEditCell() {
        stopEditCell(true);
    }

    /**
     * cleanItem is passed on as setSelectableModeTurnOff's cleanItems.
     */
    public void stopEditCell(boolean cleanItem) {
        Log.d(TAG, "stopEditCell()");
        mEditCellMode = false;
        setSelectableModeTurnOff(cleanItem);
    }

    /**
     * Releases the drag manager, detaches and releases the adapter chain, and unsubscribes.
     * Afterwards the manager, recycler, wrapped adapter and layout manager fields are all null.
     */
    public void onDestroy() {
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }

        if (mRecyclerView != null) {
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }

        mLayoutManager = null;

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public DataProviderImpl getDataProvider() {
        return (DataProviderImpl) mDraggableStaggeredGridPanelAdapter.getDataProvider();
    }


    /**
     * Notifies both the wrapped adapter and the panel adapter, but only once setGridViewPosition
     * has set a value other than -1.
     */
    public void notifyDataSetChanged() {
        Log.d(TAG, "notifyDataSetChanged(), pos: " + mGridViewPosition);
        if (mGridViewPosition != -1) {
            Log.d(TAG, "notifyDataSetChanged(), name " + mGridViewPosition);
            if (mWrappedAdapter != null) {
                Log.d(TAG, "notifyDataSetChanged(),mWrappedAdapter not null");
                mWrappedAdapter.notifyDataSetChanged();
            }
            if (mDraggableStaggeredGridPanelAdapter != null) {
                mDraggableStaggeredGridPanelAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Goes through the wrapped adapter, the same one the RecyclerView uses.
     */
    public void notifyItemChanged(int position) {
        mWrappedAdapter.notifyItemChanged(position);
    }

    public void setGridViewListener(GridViewListener gridViewListener) {
        mGridViewListener = gridViewListener;
    }

    /**
     * Recreates the list if it is null, so callers never get null back.
     */
    public List<GridModel> getSelectedItems() {
        if (mSelectedItems == null) {
            mSelectedItems = new ArrayList<>();
        }
        return mSelectedItems;
    }


    /**
     * colorResId is a color resource. It is resolved and applied from a Runnable posted to the
     * background view's queue.
     */
    public void setBackgroundColorBelowGrid(final int colorResId) {
        mView.post(new Runnable() {
            @Override
            public void run() {
                mView.setBackgroundColor(ContextCompat.getColor(EditorApplication.context(), colorResId));
            }
        });

    }

    public void setPositionInPager(int position) {
        mPositionInPager = position;
    }

    /**
     * Registered with EventBus's default thread mode, so it runs on the thread that posted the
     * event. The alpha is raised by 5 and clamped to 0..255: 100 gives 105, 253 gives 255 and -10
     * gives 0. The result is applied to black as the background.
     */
    @Subscribe
    public void onPanelAlphaChange(PanelAlphaChangeEvent event) {
        if (mView != null) {
            int alpha = event.getAlpha() + 5;
            if (alpha < 0) {
                alpha = 0;
            } else if (alpha > 255) {
                alpha = 255;
            }
            mView.setBackgroundColor(ColorUtils.setAlphaComponent(ContextCompat.getColor(EditorApplication.context(),
                    R.color.black), alpha));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowLabelEvent(ShowLabelEvent event) {
        Log.d(TAG, "onShowLabelEvent(), show: " + event.isShow());
        notifyDataSetChanged();
    }

    /**
     * Runs on the main thread, as the adapter may only be notified there. Updates are dropped
     * while a drag is in progress and while the provider reports an empty cell in the panel.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateCellStatus(CellStatusChangeEvent cellStatusChangeEvent) {
        if (mRecyclerViewDragDropManager != null && mRecyclerViewDragDropManager.isDragging()) {
            return;
        }
        if (getDataProvider().isEmptyCellInPanel()) {
            return;
        }
        // Any failure is logged to both Log and the panel manager's log instead of being thrown.
        try {
            List<CellStatus> cellStatuses = cellStatusChangeEvent.getCellStatusStatus();
            Map<Integer, CellStatus> positions = new HashMap<>();
            DataProvider dataProvider = mDraggableStaggeredGridPanelAdapter.getDataProvider();
            for (CellStatus cellStatus : cellStatuses) {
                // Maps each status to the grid position of its object and skips ids the provider
                // cannot find (-1). Keys are positions, so two statuses for one position keep only
                // the later one.
                int position = dataProvider.getItemPosition(cellStatus.getVeObjectId());
                if (position != -1) {
                    positions.put(position, cellStatus);
                    Log.d(TAG, "pos: " + position + " cellStatus: " + cellStatus.toString());
                }
            }
            EditorApplication.getPanelManager().addLog("onUpdateCellStatus(), cellStatuses count: " + cellStatuses.size() + ", positions count: " + positions.size());
            // The panel adapter is notified directly, with the status as payload, so only those
            // rows rebind and not the whole grid. HashMap order means rows are not notified by
            // position.
            if (mDraggableStaggeredGridPanelAdapter != null) {
                for (Map.Entry<Integer, CellStatus> entry : positions.entrySet()) {
                    Log.d(TAG, "notify: pos: " + entry.getKey() + " cellStatus: " + entry.getValue().toString());
                    mDraggableStaggeredGridPanelAdapter.notifyItemChanged(entry.getKey(), entry.getValue());

                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "error updateCell status", ex);
            EditorApplication.getPanelManager().addLog("error updateCell status", ex);
        }
    }

    /**
     * Empties only the list; the items' selected flags stay as they were.
     */
    public void clearSelectedItems() {
        mSelectedItems.clear();
    }

    /**
     * Any value other than -1 lets notifyDataSetChanged reach the adapters; the value also appears
     * in the log lines.
     */
    public void setGridViewPosition(int position) {
        mGridViewPosition = position;
    }


}
