/*
 * Lets the user pick cells from the panel manager's full cell list and add them to the panel whose
 * position arrives in the intent. While the screen is shown, panel updates are paused and pending
 * REST requests cancelled; onPause lifts the pause and resumes the manager. Selection, filtering,
 * sorting and the unused-only view live in CellListAdapter, and the Add button shows only while a
 * cell is selected. Adding runs on a worker thread, then reports on the main looper to close the
 * dialog and finish. Back instead resets the panel's cells and returns the position with
 * RESULT_OK.
 */
package pl.fenvovex.fhome.radio.grid;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.fenvovex.fhomeradio.common.dialogs.Dialogs;
import com.fenvovex.fhomeradio.common.utils.SimpleStatusListener;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.Panel;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.views.SnackbarWrapper;
import pl.com.fenvovex.fhome.rest.RestApplication;
import pl.fenvovex.fhome.radio.grid.adapters.CellListAdapter;
import pl.fenvovex.fhome.radio.grid.managers.PanelManager;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerV3;
import pl.fenvovex.fhome.radio.grid.utils.NavigationUtils;

public class ChooseCellActivity extends BaseActivity {
    private final String TAG = ChooseCellActivity.class.getSimpleName();

    private CellListAdapter mAdapter;
    private ListView mRecyclerView;
    private Button mBtnAdd;
    /**
     * Index of the target panel in getPanels(), or 0 when the extra is absent. It is put back into
     * every result intent.
     */
    private int mPosition;

    /**
     * True while the full list is shown; the menu then offers the unused-only view and hides the
     * show-all item. When false, it is the reverse.
     */
    private boolean mIsShowAll = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_cell);
        // Pausing here and again in onResume keeps panel updates stopped while the screen is
        // visible, since onPause undoes it.
        EditorApplication.getPanelManager().pauseAll(true);
        RestApplication.getRestClient().cancelAllRequests();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.editor_choose_cell);
            getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_arrow));
        }

        mPosition = getIntent().getIntExtra(NavigationUtils.ChooseCellRequested.ARG_POSITION, 0);

        mRecyclerView = (ListView) findViewById(R.id.recyclerView);
        mBtnAdd = (Button) findViewById(R.id.chooseCellAdd);
        mBtnAdd.setOnClickListener(onClickListener);

        // The list starts from cells the manager already holds and is sorted before the refresh
        // below replaces it with fresh data.
        final List<Cell> allCells = EditorApplication.getPanelManager().getAllCells();
        mAdapter = new CellListAdapter(allCells);
        mAdapter.sortAlphabetic(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                toggleSelection(mAdapter.getItem(i));
            }
        });

        // If refreshCells throws before its listener is in place, any progress dialog it opened is
        // closed here and the screen keeps the cached list.
        try{
            refreshCells();
        } catch (Exception e) {
            Log.d(TAG, "error refresh cell");
            closeRefreshingCellsProgress();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EditorApplication.getPanelManager().pauseAll(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EditorApplication.getPanelManager().pauseAll(false);
        EditorApplication.getPanelManager().resume(true);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The result is set first, and finish comes later from the add listener, so the caller
            // gets the position only after the add task reports.
            final Intent intent = new Intent();
            intent.putExtra(NavigationUtils.ChooseCellRequested.ARG_POSITION, mPosition);
            setResult(RESULT_OK, intent);
            addCells();
        }
    };

    private void toggleSelection(Cell obj) {
        Log.d(TAG, "toggleSelection()");
        mAdapter.toggleSelection(obj);
        // Each toggle recomputes the button's visibility from the adapter's count. For example,
        // selecting one cell shows the button and deselecting that cell hides it again.
        mBtnAdd.setVisibility(mAdapter.getSelectedItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.choose_cell_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.menuActionSearch);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filter text is lowercased before it reaches the adapter. Submitting is consumed
                // with no further action, so filtering happens only as the user types.
                mAdapter.getFilter().filter(newText.toLowerCase());
                mBtnAdd.setVisibility(mAdapter.getSelectedItemCount() > 0 ? View.VISIBLE : View.GONE);
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu()");
        // Shows exactly one of the two view-switch items, the one leading away from the current
        // view. onMenuOpened applies the same rule when the menu opens that way.
        if (!mIsShowAll) {
            menu.findItem(R.id.menuChooseSortUnSave).setVisible(false);
            menu.findItem(R.id.menuChooseSortAll).setVisible(true);
        } else {
            menu.findItem(R.id.menuChooseSortUnSave).setVisible(true);
            menu.findItem(R.id.menuChooseSortAll).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        Log.d(TAG, "onMenuOpened()");
        if (!mIsShowAll) {
            menu.findItem(R.id.menuChooseSortUnSave).setVisible(false);
            menu.findItem(R.id.menuChooseSortAll).setVisible(true);
        } else {
            menu.findItem(R.id.menuChooseSortUnSave).setVisible(true);
            menu.findItem(R.id.menuChooseSortAll).setVisible(false);
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (menuItem.getItemId() == R.id.menuChooseSortAll) {
            mIsShowAll = true;
            if (mAdapter != null) {
                mAdapter.showAll();
            }
            // Visibility is recomputed after switching views because the selection count, not the
            // rows shown, decides it.
            mBtnAdd.setVisibility(mAdapter.getSelectedItemCount() > 0 ? View.VISIBLE : View.GONE);
            return true;
        } else if (menuItem.getItemId() == R.id.menuChooseSortAlphabetic) {
            if (mAdapter != null) {
                mAdapter.sortAlphabetic(getBaseContext());
            }
        } else if (menuItem.getItemId() == R.id.menuChooseSortUnSave) {
            mIsShowAll = false;
            if (mAdapter != null) {
                mAdapter.showUnused();
                mBtnAdd.setVisibility(mAdapter.getSelectedItemCount() > 0 ? View.VISIBLE : View.GONE);
            }
            return true;
        } else if (menuItem.getItemId() == R.id.menuChooseSelectAllCells) {
            mIsShowAll = false;
            if (mAdapter != null) {
                // Select all and unselect all set the button directly, since the outcome is known:
                // everything selected or nothing.
                mBtnAdd.setVisibility(View.VISIBLE);
                mAdapter.selectAll();
            }
            return true;
        } else if (menuItem.getItemId() == R.id.menuChooseUnselectAllCells) {
            mIsShowAll = false;
            if (mAdapter != null) {
                mBtnAdd.setVisibility(View.GONE);
                mAdapter.clearSelections();
            }
            return true;
        } else if (menuItem.getItemId() == R.id.menuChooseRefreshCells) {
            mIsShowAll = false;
            refreshCells();
            return true;
        }
        return false;
    }

    /**
     * Opens the cancellable progress dialog, then asks the manager to reload cells for the current
     * network connection. Both outcomes are handled on the UI thread.
     */
    private void refreshCells() {
        showRefreshingCellsProgress();
        final NetworkConnection currentConnection = NetworkConnectionManager.instance().getCurrentConnection();
        EditorApplication.getPanelManager().refreshCells(currentConnection, new SimpleStatusListener() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "refreshCells onSuccess");
                        // Panels are reloaded only outside websocket mode. In websocket mode the
                        // status of all cells is requested afterwards instead, and that cast
                        // relies on the websocket manager being a PanelManagerV3.
                        if (!EditorApplication.getPanelManager().isWebSocket()) EditorApplication.getPanelManager().loadPanels();

                        final List<Cell> cells = EditorApplication.getPanelManager().getAllCells();
                        // The adapter gets the manager's new list and is sorted alphabetically
                        // again, as in onCreate.
                        mAdapter.updateModelData(cells);
                        mAdapter.sortAlphabetic(ChooseCellActivity.this);
                        closeRefreshingCellsProgress();
                        PanelManager panelManager = EditorApplication.getPanelManager();
                        if (panelManager.isWebSocket()) {
                            ((PanelManagerV3) panelManager).loadAllStatus(null);
                        }
                    }
                });
            }

            @Override
            public void onError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "refreshCells onHttpError");
                        // The error text depends on whether the manager is in websocket mode, and
                        // the dialog is closed either way.
                        if (EditorApplication.getPanelManager().isWebSocket()) {
                            SnackbarWrapper.make(ChooseCellActivity.this, getString(R.string.editor_refreshing_cells_error_websocket), -1).show();
                        } else {
                            SnackbarWrapper.make(ChooseCellActivity.this, getString(R.string.editor_refreshing_cells_error), -1).show();
                        }
                        closeRefreshingCellsProgress();
                    }
                });
            }
        });
    }

    /**
     * Leaving by back adds nothing: the panel at mPosition has its cells reset and is saved
     * through updatePanel. The position then goes back with RESULT_OK, just as after adding.
     */
    @Override
    public void onBackPressed() {
        //reset cells when closing
        final Panel panel = EditorApplication.getPanelManager().getPanels().get(mPosition);
        panel.resetCells();
        EditorApplication.getPanelManager().updatePanel(panel);

        final Intent intent = new Intent();
        intent.putExtra(NavigationUtils.ChooseCellRequested.ARG_POSITION, mPosition);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The dialog cannot be cancelled and is shown only if Dialogs.canShowDialog allows it. Both
     * listener outcomes close it and finish, so the screen ends whichever way the task reports.
     */
    private void addCells() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.adding_cells));
        progressDialog.setCancelable(false);
        if (Dialogs.canShowDialog(this)) {
            progressDialog.show();
        }
        SimpleStatusListener listener = new SimpleStatusListener() {
            @Override
            public void onSuccess() {
                Dialogs.close(ChooseCellActivity.this, progressDialog);
                finish();
            }

            @Override
            public void onError() {
                Dialogs.close(ChooseCellActivity.this, progressDialog);
                finish();
            }
        };
        new AddCellsAsyncTask(listener).start();
    }

    /**
     * A plain Thread in the style of AsyncTask: run() calls doInBackground, then onPostExecute.
     * The latter also runs after either early return, so the listener gets onSuccess in those
     * cases too, and this task never calls onError.
     */
    private class AddCellsAsyncTask extends Thread {
        private final SimpleStatusListener listener;

        public AddCellsAsyncTask(SimpleStatusListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            super.run();
            doInBackground();
            onPostExecute();
        }

        private void doInBackground() {
            // A negative position cannot index a panel, so it is reported as an unexpected error
            // on the UI thread and nothing is added.
            if (mPosition < 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SnackbarWrapper.make(ChooseCellActivity.this, getString(R.string.general_unexpected_error), -1).show();
                    }
                });
                return;
            }

            final List<Cell> selectedCells = mAdapter.getSelectedItems();
            Log.d(TAG, String.format("onClick(), selected cell count: %d", selectedCells.size()));

            List<Panel> panels = EditorApplication.getPanelManager().getPanels();
            Panel panel = null;
            // The panel is taken only when the list is non-empty and the position is in range. For
            // example, with 3 panels position 2 is used, while position 3 leaves panel null and
            // the task stops after logging.
            if (CollectionUtils.isNotEmpty(panels) && panels.size() > mPosition) {
                panel = panels.get(mPosition);
            }

            if (panel == null) {
                Log.e(TAG, "AddCellsAsyncTask panel is null");
                return;
            }

            // Null entries in the selection are skipped; each other cell is added through the
            // manager's addCellToPanel one at a time.
            for (Cell cell : selectedCells) {
                if (cell != null) {
                    EditorApplication.getPanelManager().addCellToPanel(cell, panel);
                }
            }

            //reset cells
            panel.resetCells();
            // The manager is refreshed after the reset, still on the worker thread, before
            // onPostExecute posts the result.
            EditorApplication.getPanelManager().refresh();
        }

        private void onPostExecute() {
            // Posting to the main looper runs the listener's dialog close and finish on the UI
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            });
        }
    }

    // Refreshing cells list
    private ProgressDialog mRefreshingCellsProgress;

    /**
     * Builds the dialog once and reuses it on later refreshes. Its Cancel button cancels all
     * pending REST requests and closes it. The work goes through runOnUiThread, so this can be
     * called from any thread.
     */
    public void showRefreshingCellsProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRefreshingCellsProgress == null) {
                    mRefreshingCellsProgress = new ProgressDialog(ChooseCellActivity.this);
                    mRefreshingCellsProgress.setMessage(getString(R.string.editor_refreshing_cells));
                    mRefreshingCellsProgress.setCancelable(false);
                    mRefreshingCellsProgress.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            RestApplication.getRestClient().cancelAllRequests();
                            closeRefreshingCellsProgress();
                        }
                    });
                }

                if (Dialogs.canShowDialog(ChooseCellActivity.this)) {
                    mRefreshingCellsProgress.show();
                }
            }
        });
    }

    /**
     * Dismisses only a dialog that exists and is showing, so it does nothing before the first
     * refresh or on a second call. It does not switch threads, so callers must already be on the
     * UI thread.
     */
    public void closeRefreshingCellsProgress() {
        if (mRefreshingCellsProgress != null && mRefreshingCellsProgress.isShowing()) {
            mRefreshingCellsProgress.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The refresh dialog is dismissed before super.onDestroy(), so it is not left attached to
        // a window that is being torn down.
        closeRefreshingCellsProgress();
        super.onDestroy();
    }
}
