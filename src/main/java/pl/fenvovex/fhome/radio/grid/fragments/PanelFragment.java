/*
 * Shows one panel's cell grid as a pager page with editing disabled, and turns cell taps into
 * value changes sent through the panel manager. The page position comes from the fragment
 * arguments; it drives the inherited background grid load, which is repeated after configuration
 * changes. A tap is filtered by cell permission, camera type and connection status. It is then
 * dispatched by the cell's preset, either straight to the panel manager or to a value dialog or
 * the color picker. The dialogs report live and final values through one shared listener, which
 * forwards them the same way and refreshes the grid when a dialog closes.
 */
package pl.fenvovex.fhome.radio.grid.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fenvovex.fhomeradio.common.utils.UserSettings;

import pl.com.fenvovex.colorpicker.ColorPickerDialogFragment;
import pl.com.fenvovex.colorpicker.ColorWithLightness;
import pl.com.fenvovex.fhome.db.customtype.CellPermission;
import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.CellStatus;
import pl.com.fenvovex.fhome.db.dao.Panel;
import pl.com.fenvovex.fhome.db.manager.ConnectionStatus;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.views.SnackbarWrapper;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.R;
import pl.fenvovex.fhome.radio.grid.dialogs.ValueDialog;
import pl.fenvovex.fhome.radio.grid.dialogs.ValuePlusMinusDialog;
import pl.fenvovex.fhome.radio.grid.dialogs.ValueSliderDialog;
import pl.fenvovex.fhome.radio.grid.dialogs.ValueYesNoDialog;
import pl.fenvovex.fhome.radio.grid.events.PanelAlphaChangeEvent;
import pl.fenvovex.fhome.radio.grid.listeners.GridViewListenerImpl;
import pl.fenvovex.fhome.radio.grid.utils.NavigationUtils;
import pl.fenvovex.fhome.radio.grid.utils.Utils;
import pl.fenvovex.fhome.radio.grid.views.GridView;

/**
 * Panel fragment does not support edit grid
 */
public class PanelFragment extends BasePagerFragment {

    private final String TAG = PanelFragment.class.getSimpleName();
    /**
     * Bundle key for the page position, so the fragment can read it again when the system
     * recreates it.
     */
    private static final String ARG_POSITION = "arg_position"; //$NON-NLS-1$
    /**
     * Delay in milliseconds before the worker starts fetching the grid provider; getGridLoadDelay
     * returns it.
     */
    private static final int GRID_LOAD_DELAY = 400;
    private GridView mGridView;
    private int mPosition;

    private ValueSliderDialog mValueSliderDialog;
    private ValuePlusMinusDialog mValuePlusMinusDialog;
    private ValueYesNoDialog mValueYesNoDialog;
    /**
     * Cells with this type number open a camera preview instead of sending a value.
     */
    private static final long CAMERA_TYPE_NUMBER = 770L;
    /**
     * Cells with this type number open a camera stream instead of sending a value.
     */
    private static final long CAMERA2_TYPE_NUMBER = 771L;

    private GridViewListenerImpl gridViewListener = new GridViewListenerImpl() {
        @Override
        public boolean onCellClick(Cell cell, int position) {
            Log.d(TAG, "onCellClick()"); //$NON-NLS-1$
            // Only a permission whose name equals ReadOnly, ignoring case, blocks the tap. A null
            // permission is treated as writable, and a false return means the tap is not handled.
            if (cell.getCellPermission() != null &&
                    CellPermission.ReadOnly.getName().equalsIgnoreCase(cell.getCellPermission().getName())) {
                Log.d(TAG, "onCellClick(), readonly state"); //$NON-NLS-1$
                return false;
            }
            NetworkConnectionManager connectionManager = NetworkConnectionManager.instance();
            // The camera checks come before the connection filter, so a camera cell opens while
            // the status is CONNECTING even though other cells are refused then. The preview
            // request uses the id of the panel at this page's position.
            if (cell.getTypeNumber() == CAMERA_TYPE_NUMBER && (connectionManager.getStatus() == ConnectionStatus.CONNECTED || connectionManager.getStatus() == ConnectionStatus.CONNECTING)) {
                NavigationUtils.CameraPreviewRequest.request(getContext(), String.valueOf(EditorApplication.getPanelManager().getPanels().get(mPosition).getId()), String.valueOf(cell.getObjectId()));
                return true;
            } else if (cell.getTypeNumber() == CAMERA2_TYPE_NUMBER && (connectionManager.getStatus() == ConnectionStatus.CONNECTED || connectionManager.getStatus() == ConnectionStatus.CONNECTING)) {
                NavigationUtils.CameraStreamRequest.request(getContext(), cell.getObjectId());
                return true;
            }
            // connection statuses in which cell values can't be sent
            if (connectionManager.getStatus() == ConnectionStatus.FAILED
                    || connectionManager.getStatus() == ConnectionStatus.AUTHORIZATION_FAILED
                    || connectionManager.getStatus() == ConnectionStatus.LOGIN_NOT_RECOGNIZED
                    || connectionManager.getStatus() == ConnectionStatus.CONNECTING
                    || connectionManager.getStatus() == ConnectionStatus.CONNECTION_ERROR
                    || connectionManager.getStatus() == ConnectionStatus.UNKNOW) {
                // A refused tap still returns true, so the grid treats it as handled after the
                // snackbar is shown.
                SnackbarWrapper.make(getActivity(), R.string.toastNotConnected, Toast.LENGTH_SHORT).show();
                return true;
            }
            // The vibration setting is read on every tap; vibration lasts 200 ms and happens only
            // after all the blocking checks have passed.
            boolean isVibrating = UserSettings.getInstance(getContext()).getBoolean("vibrating");
            if (isVibrating) {
                Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(200);
            }
            // The preset chooses the interaction. Presets 0 and 1 send immediately with no new
            // status, 2 to 4 open a dialog, and 5 opens the color picker. Any other preset, for
            // example 7, does nothing, but the tap still returns true.
            switch (cell.getPreset()) {
                case 0:
                case 1:
                    sendChangeCellValue(cell, null, true);
                    break;
                case 2:
                    showYesNoDialog(cell);
                    break;
                case 3:
                    showPlusMinusDialog(cell);
                    break;
                case 4:
                    showSliderDialog(cell);
                    break;
                case 5:
                    showPicker(cell);
                    break;
            }
            return true;
        }

        @Override
        public boolean onCellLongClick(Cell cell) {
            // Long clicks are consumed with no action, since this page offers no editing.
            return true;
        }
    };

    private ValueDialog.ValueDialogListener valueDialogListener = new ValueDialog.ValueDialogListener() {
        @Override
        public void onDialogClosed(Cell cell, CellStatus newCellStatus) {
            // The final value is sent with false as the third argument, unlike live changes. All
            // dialog references are then cleared, whichever dialog closed, and the grid is redrawn
            // to show the new state.
            sendChangeCellValue(cell, newCellStatus, false);
            mValueSliderDialog = null;
            mValuePlusMinusDialog = null;
            mValueYesNoDialog = null;
            if (mGridView != null) mGridView.notifyDataSetChanged();
        }

        @Override
        public void onDialogValueChanged(Cell cell, CellStatus newCellStatus) {
            // Called while the user adjusts a value in an open dialog; each change is sent at once
            // with true as the third argument.
            sendChangeCellValue(cell, newCellStatus, true);
        }

    };

    public PanelFragment() {
    }

    public static PanelFragment getInstance(int position) {
        // The position goes into the arguments rather than a field, so it survives when the system
        // recreates the fragment with its no-argument constructor.
        PanelFragment pageFragment = new PanelFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        pageFragment.setArguments(args);
        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_panel_with_cell_grid, container, false);
        // findViews must run first: it assigns mGridView, which the next lines use. A missing
        // argument bundle would make args null; a missing key gives position 0.
        findViews(view);
        Bundle args = getArguments();
        mPosition = args.getInt(ARG_POSITION, 0);
        mGridView.setPositionInPager(mPosition);

        Log.d(TAG, "onCreateView(), position:" + mPosition);

        // confViews starts the background grid load; confEvents then attaches the tap listener to
        // the same grid view.
        confViews();
        confEvents();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mGridView != null) {
            // Starts the grid at alpha 0x00, fully transparent.
            mGridView.onPanelAlphaChange(new PanelAlphaChangeEvent(0x00));
        }
    }

    protected void findViews(View view) {
        // Calls super first so the progress bar is bound and tinted before the grid view is looked
        // up.
        super.findViews(view);
        mGridView = (GridView) view.findViewById(R.id.cellGridView);
    }

    protected void confViews() {
        Log.d(TAG, "confViews(), position:" + mPosition);
        // Always loads with editing disabled; loadData first flags any load still in progress.
        loadData(mGridView, mPosition, false);
    }

    private void confEvents() {
        mGridView.setGridViewListener(gridViewListener);
    }

    public void setCurrentPage(Panel panel) {
        Log.d(TAG, "setCurrentPage(), " + panel.getName()); //$NON-NLS-1$
    }

    public void updateData() {
        Log.d(TAG, "updateData(), position:" + mPosition); //$NON-NLS-1$
    }

    @Override
    public void scrolledPage() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView()"); //$NON-NLS-1$
        // Flags the running worker so it skips the fetch or the post if it has not reached them
        // yet, because the grid view is being torn down.
        cancelLoadingData();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume(), position:" + mPosition); //$NON-NLS-1$
        if (mGridView != null) mGridView.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause(), position: " + mPosition); //$NON-NLS-1$
        // The grid is paused before the fragment's own pause, and it is destroyed in onDestroy
        // before super.
        if (mGridView != null) mGridView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy(), position: " + mPosition); //$NON-NLS-1$
        if (mGridView != null) mGridView.onDestroy();
        super.onDestroy();
    }

    private void showPicker(final Cell item) {
        // The picker starts at the cell's current displayed color when a status exists; otherwise
        // startColor stays null.
        CellStatus cellStatus = EditorApplication.getPanelManager().getStatus(String.valueOf(item.getObjectId()));
        Log.d(TAG, "showPicker(), cellStatus: " + cellStatus); //$NON-NLS-1$
        ColorWithLightness startColor = null;
        if (cellStatus != null) startColor = Utils.getColorWithLightness(cellStatus.getDisplayValue());
        ColorPickerDialogFragment cpdf = ColorPickerDialogFragment.getInstance(item.getName(), startColor);

        cpdf.show(getChildFragmentManager(), "cp:" + item.getName()); //$NON-NLS-1$

        // The listener is attached after show. On done, the status is read again, so a status that
        // arrived while the picker was open is the one updated.
        cpdf.setOnDismissListener(new ColorPickerDialogFragment.OnDismissListener() {
            @Override
            public void onCancelled() {
                Log.d(TAG, "cancel"); //$NON-NLS-1$
                // dialog canceled
            }

            @Override
            public void onDone(byte[] color) {
                Log.d(TAG, "onDone(), color " + byteArrayToHex(color)); //$NON-NLS-1$
                // get selected color
                CellStatus cellStatus = EditorApplication.getPanelManager().getStatus(String.valueOf(item.getObjectId()));
                if (cellStatus == null) {
                    // If the cell has no status yet, a new one is built with the cell's display
                    // type so the color has a status to travel in.
                    cellStatus = new CellStatus();
                    cellStatus.setDisplayType(item.getDisplayType());
                }
                // The color bytes are sent as a lowercase hex string, and with true as the third
                // argument, like a live change.
                cellStatus.setDisplayValue(byteArrayToHex(color));
                sendChangeCellValue(item, cellStatus, true);
            }
        });
    }

    public static String byteArrayToHex(byte[] a) {
        // Each byte becomes two lowercase hex digits, with negative bytes shown unsigned. For
        // example {0x0A, (byte) 0xFF} gives "0aff". An empty array gives "", and a null array
        // throws NullPointerException at a.length.
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a)
            sb.append(String.format("%02x", b)); //$NON-NLS-1$
        return sb.toString();
    }

    private void showSliderDialog(Cell cellData) {
        if (mValueSliderDialog != null) {
            // The old reference is simply replaced; the earlier dialog is not dismissed here.
            mValueSliderDialog = null;
        }
        mValueSliderDialog = new ValueSliderDialog();
        mValueSliderDialog.setCellData(cellData);
        mValueSliderDialog.setValueDialogListener(valueDialogListener);
        mValueSliderDialog.show(getChildFragmentManager(), TAG);
    }

    private void showPlusMinusDialog(Cell cellData) {
        if (mValuePlusMinusDialog != null) {
            mValuePlusMinusDialog = null;
        }
        mValuePlusMinusDialog = new ValuePlusMinusDialog();
        // The plus/minus dialog is shown only when setCellData accepts the cell; otherwise nothing
        // appears, and the field keeps the unshown dialog.
        if (mValuePlusMinusDialog.setCellData(cellData)) {
            mValuePlusMinusDialog.setValueDialogListener(valueDialogListener);
            mValuePlusMinusDialog.show(getChildFragmentManager(), TAG);
        }
    }

    private void showYesNoDialog(Cell cellData) {
        if (mValueYesNoDialog != null) {
            mValueYesNoDialog = null;
        }
        mValueYesNoDialog = new ValueYesNoDialog();
        mValueYesNoDialog.setCellData(cellData);
        mValueYesNoDialog.setValueDialogListener(valueDialogListener);
        mValueYesNoDialog.show(getChildFragmentManager(), TAG);
    }

    private void sendChangeCellValue(Cell cellData, CellStatus newCellStatus, boolean isLong) {
        // Every value change from this page, whether from a tap, a dialog or the color picker,
        // goes through the panel manager's cellClicked.
        EditorApplication.getPanelManager().cellClicked(cellData, newCellStatus, isLong);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // super has already asked the panel manager to clear its providers; confViews then starts
        // a fresh load for the same position.
        confViews();
    }

    @Override
    public int getGridLoadDelay() {
        return GRID_LOAD_DELAY;
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, so this page never consumes the back press.
        return false;
    }

    @Override
    public void save() {

    }
}
