/*
 * Shows the panel at one index of the panel manager's list as an editable cell grid and turns the
 * user's grid edits into database changes. The position argument picks the panel, confViews passes
 * the grid and that index to loadData, and the grid listener reports clicks, selection counts,
 * drags and swipes. After each drag or swipe, a background SaveAsyncTask walks the grid's data
 * provider and writes each cell's column and row for the current orientation. Delete, rename,
 * icon, restore-name, move, copy and column-count actions all act on the grid's selected items.
 * Move and copy run on worker threads that post their grid refresh back to the main looper.
 */
package pl.fenvovex.fhome.radio.grid.fragments;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvovex.fhomeradio.common.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.greenrobot.eventbus.EventBus;

import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.CellPosition;
import pl.com.fenvovex.fhome.db.dao.Panel;
import pl.com.fenvovex.fhome.db.service.CellPositionService;
import pl.com.fenvovex.fhome.db.service.CellService;
import pl.com.fenvovex.fhome.db.service.PanelService;
import pl.com.fenvovex.fhome.db.views.SnackbarWrapper;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.R;
import pl.fenvovex.fhome.radio.grid.dialogs.ChangeNameDialog;
import pl.fenvovex.fhome.radio.grid.dialogs.PickerColumnDialog;
import pl.fenvovex.fhome.radio.grid.events.ChangeEditGridModeEvent;
import pl.fenvovex.fhome.radio.grid.events.PanelAlphaChangeEvent;
import pl.fenvovex.fhome.radio.grid.listeners.GridViewListenerImpl;
import pl.fenvovex.fhome.radio.grid.models.GridModel;
import pl.fenvovex.fhome.radio.grid.providers.DataProvider;
import pl.fenvovex.fhome.radio.grid.utils.NavigationUtils;
import pl.fenvovex.fhome.radio.grid.views.GridView;
import pl.fenvovex.fhome.radio.grid.views.PanelListView;

/**
 * Each instance edits the panel at one index of the panel manager's list, held in mPosition. The
 * hosting activity may implement EditorPanelFragmentListener to hear about selection changes and
 * finished copy or move work.
 */
public class EditorPanelFragment extends BasePagerFragment {

    /**
     * Bundle key for the pager index, used both for the creation arguments and for the saved
     * instance state.
     */
    private static final String ARG_POSITION = "arg_position";
    private static final int GRID_LOAD_DELAY = 1000;

    private GridView mGridView;
    private PanelListView mPanelListView;
    private PickerColumnDialog mPickerColumnDialog;
    /**
     * The most recent position-save thread. onDragged and onSwipe interrupt it before replacing
     * it, so only one reference is held at a time.
     */
    private SaveAsyncTask mSaveAsyncTask;
    /**
     * Index of this fragment's panel in the panel manager's list. Most actions read the panel with
     * get(mPosition), so the index must stay within that list's size.
     */
    private int mPosition;

    private final String TAG = EditorPanelFragment.class.getSimpleName();

    // handling phone orientation changes
    private int mPreviousOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * True when checkAndSetOrientationInfo saw an orientation different from the one recorded
     * before. While ORIENTATION_UNDEFINED is still stored, as on the first call, it is set to
     * false.
     */
    private boolean mRotating = false;

    /**
     * Installed on the panel list by onMoveClick. Picking a target panel takes a fresh list of the
     * selected cells and moves them on a worker thread.
     */
    private PanelListView.PanelListViewListener movePanelListViewListener = new PanelListView.PanelListViewListener() {
        @Override
        public void onSelectedItem(Panel panel) {
            new MoveCellAsyncTask(mGridView, getSelectedCells(), panel).start();
        }
    };

    /**
     * Installed by onCopyClick. It follows the same flow as the move listener, but it copies: the
     * source slots are only unselected, not emptied.
     */
    private PanelListView.PanelListViewListener copyPanelListViewListener = new PanelListView.PanelListViewListener() {
        @Override
        public void onSelectedItem(Panel panel) {
            new CopyCellAsyncTask(mGridView, getSelectedCells(), panel).start();
        }
    };

    /**
     * Grid callbacks. Clicks are only logged, selection counts are forwarded to the activity, and
     * drags or swipes start a fresh save of every cell position on this page.
     */
    private GridViewListenerImpl mGridViewListener = new GridViewListenerImpl() {
        @Override
        public boolean onCellClick(Cell cell, int position) {
            Log.d(TAG, "onCellClick()");
            // Always reports the click as handled.
            return true;
        }

        @Override
        public void onSelectedItemChange(int size) {
            Log.d(TAG, String.format("onSelectedItemChange(), count: %d", size));
            // The activity is an optional listener. If it does not implement the interface, the
            // count is only logged.
            if (getActivity() instanceof EditorPanelFragmentListener)
                ((EditorPanelFragmentListener) getActivity()).onSelectedItemChange(size);
        }

        @Override
        public void onDragged(GridModel gridModel, int toPosition) {
            super.onDragged(gridModel, toPosition);
            // Only the newest save task is tracked. An earlier one is interrupted: its save loop
            // stops at the next cell, and the new task waits for it before reading the provider.
            if (mSaveAsyncTask != null) {
                mSaveAsyncTask.interrupt();
                mSaveAsyncTask = null;
            }
            // The provider and position are captured now. The thread reads the item order from
            // this provider when it runs.
            mSaveAsyncTask = new SaveAsyncTask(mGridView.getDataProvider(), mPosition);
            mSaveAsyncTask.start();
        }

        @Override
        public void onSwipe(int from, int to) {
            super.onSwipe(from, to);
            // Same replace-and-restart as onDragged, so a swipe also rewrites the stored positions
            // for the whole page.
            if (mSaveAsyncTask != null) {
                mSaveAsyncTask.interrupt();
                mSaveAsyncTask = null;
            }
            mSaveAsyncTask = new SaveAsyncTask(mGridView.getDataProvider(), mPosition);
            mSaveAsyncTask.start();
        }
    };

    // use a factory method to create a new instance of
    // this fragment using the provided parameters
    public static EditorPanelFragment getInstance(int position) {
        // The position travels in the arguments bundle, which the framework keeps when it
        // recreates the fragment.
        EditorPanelFragment fragment = new EditorPanelFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_panel_with_cell_grid_editor, container, false);
        findViews(view);
        checkAndSetOrientationInfo();
        // Defaults to 0 when the argument is absent.
        mPosition = getArguments().getInt(ARG_POSITION, 0);

        // A position of 0 may mean the argument was missing, so the saved state is read instead. A
        // real index 0 simply reads back 0 from it.
        if (mPosition == 0 && savedInstanceState != null) {
            mPosition = (Integer) savedInstanceState.getSerializable(ARG_POSITION);
        }
        mGridView.setPositionInPager(mPosition);
        confViews();
        confEvents();
        // setRetainInstance keeps this fragment object across configuration changes. Fields such
        // as mPosition and mPreviousOrientation therefore persist while the views are recreated
        // and onCreateView runs again.
        setRetainInstance(true);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGridView.setCanEdit(true);
        if (mGridView != null)
            mGridView.onPanelAlphaChange(new PanelAlphaChangeEvent(0));
    }

    @Override
    protected void findViews(View view) {
        super.findViews(view);
        mGridView = (GridView) view.findViewById(R.id.cellGridView);
        mPanelListView = (PanelListView) view.findViewById(R.id.cellPanelListView);
    }

    /**
     * Reloads the grid for mPosition; the true flag is passed through to loadData unchanged.
     * updateData, onConfigurationChanged and updateColumnCountForPanel all route through here.
     */
    private void confViews() {
        Log.d(TAG, String.format("confViews(), position: %d", mPosition));
        loadData(mGridView, mPosition, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null outState is replaced with a fresh bundle so the put below cannot fail.
        if (outState == null)
            outState = new Bundle();
        // Stored as a Serializable, so onCreateView reads it back with getSerializable and an
        // Integer cast.
        outState.putSerializable(ARG_POSITION, mPosition);
        super.onSaveInstanceState(outState);
    }

    private void confEvents() {
        // Called from onCreateView, from onResume and after a column change, so the grid is left
        // pointing at this fragment's listener each time.
        mGridView.setGridViewListener(mGridViewListener);
    }

    @Override
    public void setCurrentPage(final Panel panel) {
        Log.d(TAG, "setCurrentPage(), " + panel.getName());
        if (panel.getColumnCount(getCurrentOrientation()) == null) {
            Log.d(TAG, "setCurrentPage(), columnt count == null");
            // Skipped when there is no activity, the activity is finishing, or this fragment is
            // being removed.
            if (getActivity() != null && !isRemoving() && !getActivity().isFinishing()) {
                Log.d(TAG, "setCurrentPage(), show column picker");
                // Any picker still shown is dismissed first, so mPickerColumnDialog always refers
                // to the one now on screen.
                closeColumnPicker();
                mPickerColumnDialog = PickerColumnDialog.getInstance(panel.getName(), false);
                // Non-cancelable, so the user must pick a value before the panel gets a column
                // count for this orientation.
                mPickerColumnDialog.setCancelable(false);
                mPickerColumnDialog.show(getChildFragmentManager(), TAG);
                mPickerColumnDialog.setPickerColumnDialogListener(new PickerColumnDialog.PickerColumnDialogListener() {
                    @Override
                    public void onChooseColumn(int value) {
                        Log.d(TAG, "setCurrentPage(), panel: " + panel.getName() + " column: " + panel.getColumnCount(getCurrentOrientation()) + " new: " + value);
                        // The count is set here and again inside updateColumnCountForPanel; both
                        // write the same value.
                        panel.setColumnCount(value, getCurrentOrientation());

                        // update
                        updateColumnCountForPanel(panel, value);
                    }
                });
            }
        }
    }

    private void closeColumnPicker() {
        // The isVisible check avoids dismissing a dialog that was never shown or has already gone.
        if (mPickerColumnDialog != null && mPickerColumnDialog.isVisible()) {
            mPickerColumnDialog.dismiss();
        }
    }

    /**
     * The service check runs on the calling thread between showing and closing the progress
     * dialog. The 0 and the current orientation are passed to the service unchanged.
     */
    private void checkCellsPositions(Panel panel) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.checkingServerConfig));
        progressDialog.setCancelable(false);
        progressDialog.show();

        CellPositionService.instance().checkCellsPositions(panel, 0, getCurrentOrientation());

        Dialogs.close(getActivity(), progressDialog);
    }

    /**
     * update data in cell locations on screen
     */
    @Override
    public void updateData() {
        confViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        confEvents();
        Log.d(TAG, "onResume(), position:" + mPosition);

        if (mGridView != null) {
            mGridView.onResume();
        }
        Log.d(TAG, String.format("onResume(), position: %d", mPosition));

        // exclude current panel from the panel list
        if (EditorApplication.getPanelManager().getPanels().size() > mPosition) {
            // The size check skips the exclusion when mPosition lies past the end of the panel
            // list.
            mPanelListView.setExludePanel(EditorApplication.getPanelManager().getPanels().get(mPosition));
        }

        // restore edit mode from the sticky event
        ChangeEditGridModeEvent editGridModeEvent = EventBus.getDefault().getStickyEvent(ChangeEditGridModeEvent.class);
        // getStickyEvent returns null when no such event was posted, and
        // onEditModeChangeEventHandler treats null as edit mode off.
        onEditModeChangeEventHandler(editGridModeEvent);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause(), position: " + mPosition);

        if (mGridView != null) {
            mGridView.onPause();
        }

        // Dismisses a visible column picker. setCurrentPage shows a new one if the panel still
        // lacks a count.
        closeColumnPicker();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView()");
        cancelLoadingData();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy(), position: " + mPosition);

        if (mGridView != null) {
            mGridView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Example: the fragment is retained across a portrait-to-landscape rotation. The first call
     * stores PORTRAIT and leaves mRotating false. The next onCreateView sees LANDSCAPE, sets
     * mRotating to true and stores LANDSCAPE.
     */
    private void checkAndSetOrientationInfo() {
        int currentOrientation = getResources().getConfiguration().orientation;

        mRotating = mPreviousOrientation != Configuration.ORIENTATION_UNDEFINED && mPreviousOrientation != currentOrientation;
        Log.d(TAG, String.format("checkAndSetOrientationInfo() currentOrientation=%d, mPreviousOrientation=%d, mRotating=%s", currentOrientation, mPreviousOrientation, mRotating));
        mPreviousOrientation = currentOrientation;
    }

    /**
     * Returns true when the back press was consumed. An expanded panel list is collapsed first.
     * Otherwise selectable mode or cell-edit mode is stopped, and a false edit-mode event is
     * posted sticky so onResume later restores edit mode as off. Returning false leaves the back
     * press to the caller.
     */
    @Override
    public boolean onBackPressed() {
        // collapse panel list first, then leave selectable or edit mode
        if (mPanelListView != null && mPanelListView.isExpanded()) {
            mPanelListView.collapsed();
            return true;
        } else if (mGridView != null) {
            if (mGridView.isSelectableModeTurnOn()) {
                mGridView.stopEditCell();

                // update await event
                EventBus.getDefault().postSticky(new ChangeEditGridModeEvent(false));
                onEditModeChangeEventHandler(new ChangeEditGridModeEvent(false));
                return true;
            } else if (mGridView.isEditCellTurnOn()) {
                mGridView.stopEditCell();

                // update await event
                EventBus.getDefault().postSticky(new ChangeEditGridModeEvent(false));
                onEditModeChangeEventHandler(new ChangeEditGridModeEvent(false));
                return true;
            }
        }
        return false;
    }

    /**
     * No-op; positions on this page are written by SaveAsyncTask after each drag or swipe.
     */
    @Override
    public void save() {

    }

    @Override
    public void scrolledPage() {

    }

    /**
     * Starts cell editing only for a non-null event whose isCanEdit is true; a null or false event
     * stops it. Does nothing until the grid view exists.
     */
    public void onEditModeChangeEventHandler(ChangeEditGridModeEvent changeEditGridModeEvent) {
        Log.d(TAG, "onEditModeChangeEventHandler()");
        if (mGridView == null) {
            return;
        }
        if (changeEditGridModeEvent != null && changeEditGridModeEvent.isCanEdit()) {
            Log.d(TAG, "onEditModeChangeEventHandler(), can edit");
            mGridView.startEditCell();
        } else {
            Log.d(TAG, "onEditModeChangeEventHandler(), can't edit");
            mGridView.stopEditCell();
        }
    }

    /**
     * selected cells is delete
     */
    public void onDeleteClick() {
        Log.d(TAG, "onDeleteClick()");
        // Deletes the selected cells from this panel through the panel manager first. The provider
        // then empties each selected slot, and the index it returns is redrawn.
        EditorApplication.getPanelManager().deleteCells(EditorApplication.getPanelManager().getPanels().get(mPosition), getSelectedCells());
        for (GridModel gridModel : mGridView.getSelectedItems()) {
            final int modifyModel = mGridView.getDataProvider().makeCellToEmpty(gridModel);
            mGridView.notifyItemChanged(modifyModel);
        }
        // The zero count goes to the activity before the grid's own selection is cleared.
        mGridViewListener.onSelectedItemChange(0);
        mGridView.clearSelectedItems();
    }

    /**
     * selected cell is renamed
     */
    public void onEditClick() {
        Log.d(TAG, "onEditClick()");
        // Only the first selected item is renamed, even when several are selected. With no
        // selection, a snackbar is shown instead.
        if (mGridView != null && mGridView.getSelectedItems() != null && mGridView.getSelectedItems().size() > 0 && mGridView.getSelectedItems().get(0) != null) {
            String defaultValue = ((Cell) mGridView.getSelectedItems().get(0).getObject()).getName();
            ChangeNameDialog changeNameDialog = ChangeNameDialog.getInstance(defaultValue, getString(R.string.panel_change_name_title));
            changeNameDialog.show(getChildFragmentManager(), TAG);
            changeNameDialog.setChangeNameDialogListener(new ChangeNameDialog.ChangeNameDialogListener() {
                @Override
                public void onChangeName(String text) {
                    // The selection can change while the dialog is open. If it is empty when the
                    // name is confirmed, the new name is dropped.
                    if (mGridView.getSelectedItems().size() == 0) {
                        return;
                    }

                    ((Cell) mGridView.getSelectedItems().get(0).getObject()).setName(text);

                    ((Cell) mGridView.getSelectedItems().get(0).getObject()).update();

                    // check and notify again
                    final int modifyModel = mGridView.getDataProvider().updateItem(mGridView.getSelectedItems().get(0));
                    mGridView.notifyItemChanged(modifyModel);

                    // refresh grid - recalculate height component
                    EditorApplication.getPanelManager().getPanels().get(mPosition).resetCells();
                    EditorApplication.getPanelManager().updatePanel(EditorApplication.getPanelManager().getPanels().get(mPosition));
                }
            });
        } else {
            SnackbarWrapper.make(getActivity(), getString(R.string.toastNotSelected), 0).show();
        }
    }

    /**
     * selected cell is change icons
     */
    public void onChangeIconClick() {
        Log.d(TAG, "onChangeIconClick()");
        // Unselects the first selected item and redraws it, then passes its id and this page's
        // position to the icon chooser. With no selection, nothing happens.
        if(mGridView.getSelectedItems()!=null && mGridView.getSelectedItems().size()>0 && mGridView.getSelectedItems().get(0) != null){
            mGridView.getSelectedItems().get(0).setSelected(false);
            final int modifyModel = mGridView.getDataProvider().updateItem(mGridView.getSelectedItems().get(0));
            mGridView.notifyItemChanged(modifyModel);

            // and after main app request of change icon
            NavigationUtils.ChooseIconRequested.requestedActivityCellType(getActivity(), mGridView.getSelectedItems().get(0).getId(), mPosition);
        }
    }

    /**
     * selected cell is change name
     * restore cell name to default value
     */
    public void onRestoreName() {
        Log.d(TAG, "onRestoreName");
        // Unlike onEditClick, this resets every selected cell: each gets a null name, which is
        // saved, and then its slot is redrawn.
        if(mGridView.getSelectedItems().size()==0){
            SnackbarWrapper.make(getActivity(), getString(R.string.toastNotSelected), 0).show();
            return;
        }
        for(int i=0; i<mGridView.getSelectedItems().size(); i++){
            ((Cell) mGridView.getSelectedItems().get(i).getObject()).setName(null);
            ((Cell) mGridView.getSelectedItems().get(i).getObject()).update();

            // update cell in grid
            final int modifyModel = mGridView.getDataProvider().updateItem(mGridView.getSelectedItems().get(i));
            mGridView.notifyItemChanged(modifyModel);
        }
        // refresh grid
        EditorApplication.getPanelManager().getPanels().get(mPosition).resetCells();
        EditorApplication.getPanelManager().updatePanel(EditorApplication.getPanelManager().getPanels().get(mPosition));
    }

    /**
     * selected cell is resize
     */
    public void onResizeClick() {
        Log.d(TAG, "onResizeClick()");
    }

    /**
     * selected cell is move to panel name
     */
    public void onMoveClick() {
        Log.d(TAG, "onMoveClick()");

        // The move listener replaces any copy listener left from onCopyClick, so the action
        // applied is the one whose button was pressed last.
        mPanelListView.expand();
        mPanelListView.setPanelListViewListener(movePanelListViewListener);
    }

    /**
     * selected cell is copied to panel name
     */
    public void onCopyClick() {
        Log.d(TAG, "onCopyClick()");
        mPanelListView.expand();
        mPanelListView.setPanelListViewListener(copyPanelListViewListener);
    }

    /**
     * on change column count
     */
    public void onChangeColumnCount(){
        // Unlike setCurrentPage, this picker is preset with the current count, or with 0 when none
        // is set.
        final Panel panel =EditorApplication.getPanelManager().getPanels().get(mPosition);
        Integer column = panel.getColumnCount(getCurrentOrientation());
        mPickerColumnDialog = PickerColumnDialog.getInstance(panel.getName(), column != null ? column : 0);
        mPickerColumnDialog.show(getChildFragmentManager(), TAG);
        mPickerColumnDialog.setPickerColumnDialogListener(new PickerColumnDialog.PickerColumnDialogListener() {
            @Override
            public void onChooseColumn(int value) {
                Integer currentValue = panel.getColumnCount(getCurrentOrientation());
                // The panel is rebuilt only when a count already exists and the pick differs from
                // it. With a current count of 4, picking 4 does nothing and picking 3 rebuilds. A
                // panel with no count is never changed here.
                if (currentValue != null && value != currentValue) {
                    updateColumnCountForPanel(panel, value);
                }
            }
        });
    }

    /**
     * Applies a new column count for the current orientation. It saves the panel, refreshes the
     * panel manager, drops its cache and providers, deletes this orientation's stored cell
     * positions, reruns the position check and reloads this grid. The host activity must implement
     * EditorPanelFragmentListener, because it is cast without a check.
     */
    private void updateColumnCountForPanel(Panel panel, int newColumnCount) {
        // set selected column
        panel.setColumnCount(newColumnCount, getCurrentOrientation());
        PanelService.instance().save(panel);
        EditorApplication.getPanelManager().refresh();
        EditorApplication.getPanelManager().clearCache();
        EditorApplication.getPanelManager().clearProvidersAfterRefresh();

        // remove positions, update PanelManager - update position cell locations
        CellPositionService.instance().deletePositionsForPanel(panel.getId(), getCurrentOrientation());
        checkCellsPositions(panel);

        // notify activity
        ((EditorPanelFragmentListener) getActivity()).onFinishSelect();

        // stop edit mode
        mGridView.stopEditCell(false);

        if (mLoadingProgress != null) {
            mLoadingProgress.setVisibility(View.VISIBLE);
        }
        // Pushes the new count to this page's cell provider before confViews reloads the grid.
        setColumnCount(newColumnCount);

        confViews();
        mGridView.notifyDataSetChanged();

        // The second check runs only when the panel has cells.
        if (CollectionUtils.isNotEmpty(panel.getCells())) {
            checkCellsPositions(panel);
        }

        confEvents();

        // updateData calls confViews, so the grid is loaded a second time at the end of this
        // method.
        updateData();
    }

    /**
     * Copies the grid's selected models into a new list of their Cell objects, so the move and
     * copy threads get their own list. Each selected model's object must be a Cell.
     */
    private List<Cell> getSelectedCells(){
        List<GridModel> selectedItems = mGridView.getSelectedItems();
        List<Cell> cells = new ArrayList<>();
        for(GridModel gridModel:selectedItems){
            cells.add((Cell) gridModel.getObject());
        }
        return cells;
    }

    /**
     * The application context and the true flag are passed through to the panel manager for the
     * provider at mPosition.
     */
    public void setColumnCount(int newColumnCount) {
        EditorApplication.getPanelManager().updateCellProviderColumnCount(EditorApplication.context(), true, mPosition, newColumnCount);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged()");

        // Closes an open column picker before the grid is reloaded for the new configuration.
        if(mPickerColumnDialog != null && mPickerColumnDialog.isVisible()){
            mPickerColumnDialog.dismiss();
        }

        // update grid size for portrait<->landscape change
        confViews();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void setEditMode() {
        super.setEditMode();
        if (mGridView.isEditCellTurnOn()) {
            mGridView.startEditCell();
        } else {
            mGridView.stopEditCell();
        }
    }

    @Override
    public int getGridLoadDelay() {
        return GRID_LOAD_DELAY;
    }

    /**
     * Optional host callbacks: onFinishSelect after a column change, onFinishUpdateData with the
     * target panel's index after a copy or move, and onSelectedItemChange with the selection
     * count.
     */
    public interface EditorPanelFragmentListener {
        void onFinishSelect();
        void onFinishUpdateData(int position);
        void onSelectedItemChange(int size);
    }

    /**
     * Thread that copies cells into another panel. The copy and the lookup of the target panel's
     * index run on this thread, then onPostExecute is posted to the main looper, where it touches
     * views. The constructor shows the loading indicator, so it must be built on the main thread.
     */
    private class CopyCellAsyncTask extends Thread {
        private GridView mGridView;
        private List<Cell> mCells;
        private Panel mPanel;

        public CopyCellAsyncTask(GridView gridView, List<Cell> cells, Panel panel) {
            mGridView = gridView;
            mCells = cells;
            mPanel = panel;
            mLoadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void run() {
            super.run();
            final Integer newPanelPosition = doInBackground();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(newPanelPosition);
                }
            });
        }

        private Integer doInBackground() {
            EditorApplication.getPanelManager().copyCells(mPanel, mCells);
            // The target panel's index in the manager's list, which is later handed to the
            // activity.
            return EditorApplication.getPanelManager().getPanelPositionById(mPanel.getId());
        }

        private void onPostExecute(Integer newPanelPosition) {
            // Each selected model is unselected and redrawn; a failure on one is logged and the
            // rest continue.
            for (GridModel gridModel : mGridView.getSelectedItems()) {
                try {
                    gridModel.setSelected(false);

                    final int modifyModel = mGridView.getDataProvider().updateItem(gridModel);
                    mGridView.notifyItemChanged(modifyModel);
                } catch (Exception e) {
                    Log.e(TAG, "error update after copy, pos: " + mPosition, e);
                }
            }
            mGridView.getSelectedItems().clear();
            mGridViewListener.onSelectedItemChange(0);
            mPanelListView.collapsed();
            mLoadingProgress.setVisibility(View.GONE);
            setEditMode();
            if (getActivity() instanceof EditorPanelFragmentListener)
                ((EditorPanelFragmentListener) getActivity()).onFinishUpdateData(newPanelPosition);
        }
    }

    /**
     * Same shape as the copy thread, but it moves cells out of this page's panel into the target.
     * Here run calls onPostExecute on the worker thread, and onPostExecute posts its view work to
     * the main looper itself.
     */
    private class MoveCellAsyncTask extends Thread {
        private GridView mGridView;
        private List<Cell> mCells;
        private Panel mPanel;

        public MoveCellAsyncTask(GridView gridView, List<Cell> cells, Panel panel) {
            mGridView = gridView;
            mCells = cells;
            mPanel = panel;
            mLoadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void run() {
            super.run();
            final Integer newPanelPosition = doInBackground();
            onPostExecute(newPanelPosition);
        }

        private Integer doInBackground() {
            // The source panel is read through mPosition when the thread runs.
            EditorApplication.getPanelManager().moveCells(EditorApplication.getPanelManager().getPanels().get(mPosition), mPanel, mCells);
            return EditorApplication.getPanelManager().getPanelPositionById(mPanel.getId());
        }

        private void onPostExecute(final Integer newPanelPosition) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Iterates over a copy of the selection, and each moved slot becomes an
                        // empty cell in this grid. An exception ends the rest of the loop but not
                        // the cleanup below.
                        for (GridModel gridModel : new ArrayList<>(mGridView.getSelectedItems())) {
                            final int modifyModel = mGridView.getDataProvider().makeCellToEmpty(gridModel);
                            mGridView.notifyItemChanged(modifyModel);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "error move", e);
                    }
                    mGridView.getSelectedItems().clear();
                    mGridViewListener.onSelectedItemChange(0);
                    mPanelListView.collapsed();
                    mLoadingProgress.setVisibility(View.GONE);
                    setEditMode();
                    if (getActivity() instanceof EditorPanelFragmentListener)
                        ((EditorPanelFragmentListener) getActivity()).onFinishUpdateData(newPanelPosition);
                }
            });
        }
    }

    /**
     * Static thread that writes every cell's grid slot as a column and row for the current
     * orientation. It holds only the provider and position given to it, and it checks
     * isInterrupted between cells so an interrupted save stops early.
     */
    private static class SaveAsyncTask extends Thread {
        private DataProvider mDataProvider;
        private String TAG = SaveAsyncTask.class.getSimpleName();
        private int mPosition;

        public SaveAsyncTask(DataProvider dataProvider, int position) {
            mDataProvider = dataProvider;
            mPosition = position;
        }

        @Override
        public void run() {
            super.run();
            doInBackground();
        }

        private void doInBackground() {
            // One save at a time, so an older save can't write its positions after a newer one.
            synchronized (SaveAsyncTask.class) {
                saveCellLocation();
            }
        }

        private void saveCellLocation() {
            Log.d(TAG, "saveCellLocation()");

            // With no panels loaded, there is nothing to save into.
            if (CollectionUtils.isEmpty(EditorApplication.getPanelManager().getPanels())) {
                Log.d(TAG, "saveCellLocation(), error empty panels");
                return;
            }

            Panel panel = EditorApplication.getPanelManager().getPanels().get(mPosition);
            // Needs a column count for the current orientation because it is the divisor in the
            // slot arithmetic below. Without one, the save is skipped and a warning is logged.
            if (panel != null && panel.getColumnCount(getCurrentOrientation()) != null) {
                int countItem = mDataProvider.getCount();
                int columnCount = panel.getColumnCount(getCurrentOrientation());
                long panelId = panel.getId();

                // Stops at the provider's count or as soon as this thread is interrupted. Cells
                // already written keep their new positions.
                for(int i=0;i<countItem && !isInterrupted(); i++){
                    GridModel item = mDataProvider.getItem(i);
                    // Only CELL items are saved, but other view types still take a slot index, so
                    // they shift the rows and columns of later cells.
                    if(item.getViewType() == GridModel.ViewType.CELL){
                        Cell cell = (Cell) item.getObject();
                        // Slots are laid out row by row: with 4 columns, slot 9 gives y = 9 / 4 =
                        // 2 and x = 9 % 4 = 1.
                        int y = i / columnCount;
                        int x = i % columnCount;
                        // Looks up the existing position row for this cell, panel and orientation,
                        // which may be null.
                        saveCellPosition(cell, CellPositionService.instance().getCellPositionForCellAndPanel(cell.getId(), panelId, getCurrentOrientation()), x, y);
                    }
                }
                Log.d(TAG, "saveCellLocation(), end");
            } else {
                Log.w(TAG, "saveCellLocation - panel is null");
            }
        }

        /**
         * Reloads the cell and position from the database before writing. If no position row
         * exists, it creates one linked to the cell and to the panel at mPosition. It then sets x
         * and y for the current orientation, saves the row and refreshes the cell. A
         * NullPointerException inside the try is logged, and only that cell is skipped.
         */
        private void saveCellPosition(Cell cell, CellPosition cellPosition, int x, int y) {
            Log.d(TAG, String.format("saveCellPosition: cell.id=%d, cellPosition.id=%d, x=%d, y=%d", cell.getId(), cellPosition != null ? cellPosition.getId() : null, x, y));

            try {
                // reload current state from the database
                if (cell != null && cell.getId() != null)
                    cell = CellService.instance().get(cell.getId());
                if (cellPosition != null && cellPosition.getId() != null)
                    cellPosition = CellPositionService.instance().get(cellPosition.getId());
                if (cellPosition == null) {
                    cellPosition = new CellPosition();
                    cellPosition.setCellId(cell.getId());
                    cellPosition.setPanelId(EditorApplication.getPanelManager().getPanels().get(mPosition).getId());
                }
                cellPosition.setPosition(x, y, getCurrentOrientation());

                CellPositionService.instance().save(cellPosition);
                cell.refresh();
            } catch (NullPointerException e) {
                Log.e(TAG, "saveCellPosition error", e);
            }
        }
    }
}
