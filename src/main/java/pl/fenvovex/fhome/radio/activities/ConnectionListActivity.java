/*
 * Shows the saved server connections as a list framed by a header, an add row, a search row, a
 * second label and a settings row, and lets the user connect to, configure, remove or
 * re-authenticate each one. Adding goes through child activities or a LAN search whose
 * HomerSearcher callbacks feed a picker; the picked server is kept in lanFoundConnection while a
 * status query, a password dialog and an authentication check run. Connection status, invalid-UUID
 * and panel-loaded events arrive over EventBus between onResume and onStop. Success either ends
 * the activity with RESULT_OK and a connectionAdded extra or restarts the app after switching
 * connections.
 */
package pl.fenvovex.fhome.radio.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.fenvovex.fhomeradio.common.dialogs.Dialogs;
import com.fenvovex.fhomeradio.common.utils.UserSettings;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.event.DeleteNetworkConnectionImageEvent;
import pl.com.fenvovex.fhome.db.event.InvalidUUIDOfServer;
import pl.com.fenvovex.fhome.db.event.NetworkConnectionStatusChangeEvent;
import pl.com.fenvovex.fhome.db.manager.ConnectionStatus;
import pl.com.fenvovex.fhome.db.service.CellService;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.service.PanelService;
import pl.com.fenvovex.fhome.db.util.OperationFinishedListener;
import pl.com.fenvovex.fhome.db.util.Version;
import pl.com.fenvovex.fhome.db.views.SnackbarWrapper;
import pl.com.fenvovex.fhome.rest.RestApplication;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.model.system.SystemStatus;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;
import pl.com.fenvovex.fhome.rest.resource.HttpStatus;
import pl.minebex.websocketcloudclient.data.Touches;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;
import pl.fenvovex.fhome.radio.FHomeApplication;
import pl.fenvovex.fhome.radio.R;
import pl.fenvovex.fhome.radio.adapters.ServerListAdapter;
import pl.fenvovex.fhome.radio.dialogs.HomerProgressDialog;
import pl.fenvovex.fhome.radio.dialogs.PanelsActivityDialogs;
import pl.fenvovex.fhome.radio.grid.BaseActivity;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.dialogs.ConnectionCloudInfoDialog;
import pl.fenvovex.fhome.radio.grid.events.PanelLoadedEvent;
import pl.fenvovex.fhome.radio.grid.managers.AuthenticationManager;
import pl.fenvovex.fhome.radio.grid.managers.PanelManager;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerFactory;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerV3;
import pl.fenvovex.fhome.radio.listener.PasswordDialogListener;
import pl.fenvovex.fhome.radio.managers.ScreenManager;
import pl.fenvovex.fhome.radio.utils.NavigationUtils;
import pl.fenvovex.radio.searchserver.HomerSearchListener;
import pl.fenvovex.radio.searchserver.HomerSearcher;

/**
 * Acts as HomerSearchListener for LAN search progress and results, and as PasswordDialogListener
 * for the password dialog opened on a found server; changeUser passes its own listener instead of
 * this one.
 */
public class ConnectionListActivity extends BaseActivity implements HomerSearchListener, PasswordDialogListener {

    /**
     * Request code for the add-connection children (manual edit or cloud list); onActivityResult
     * connects to the connectionId they return when they come back OK.
     */
    private static final int REQUEST_ADD = 1001;

    private final String TAG = ConnectionListActivity.class.getSimpleName();

    private ListAdapter listAdapter;

    private NetworkConnectionManager networkConnectionManager;
    /**
     * Set in onCreate when the os.name property contains "blackberry" or "qnx"; when true,
     * addNewConnection skips the mode picker and opens the edit screen directly.
     */
    private boolean isBlackBerry;
    /**
     * The single blocking "please wait" dialog; showProgress replaces it and hideProgressDialog
     * dismisses and nulls it, both on the UI thread.
     */
    private ProgressDialog progressDialog;
    /**
     * Picker of servers found by the LAN search, kept so a newer result or onPause can dismiss the
     * previous one.
     */
    private AlertDialog connectionListDialog;
    /**
     * Created lazily by startSearchServer and dropped by cancelSearchServer, so a search started
     * after a cancel gets a fresh instance.
     */
    private HomerSearcher homerSearcher;
    /**
     * Horizontal progress dialog of the LAN search; onSearchFinished dismisses and nulls it, which
     * also makes onUpdateProgress ignore late updates.
     */
    private ProgressDialog progressDialogHomerSearcher;
    /**
     * True unless a search is running: upnpSearch clears it and the cancel listener sets it.
     * onSearchFinished drops results while it is true, so results of a cancelled search never
     * reach the picker.
     */
    private boolean isSearcherCancel = true;
    /**
     * Server being added from the LAN search. Set from the picker, replaced by the manager's
     * current connection after the status query, and replaced again by the stored copy in
     * initNetworkConnection; passwordEntered and loadPanels read it.
     */
    private NetworkConnection lanFoundConnection;

    /**
     * Set when new credentials are accepted in changeUser and cleared on every menu choice; a
     * CONNECTED status with this set runs checkCredentials even without a visible password dialog.
     */
    private boolean mChangeUser = false;
    /**
     * Holds the password and other panel dialogs; closeAll is called before most new dialogs, so
     * at most one of them is meant to be open.
     */
    private PanelsActivityDialogs dialogs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserSettings userSettings = UserSettings.getInstance(this);
        // The "systemBar" setting switches the window to full screen before the layout is set.
        if (userSettings.getBoolean("systemBar")) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The "denySleep" setting decides whether the screen is kept on while this list is shown.
        ScreenManager.instance().checkKeepScreenOn(this, userSettings.getBoolean("denySleep"));

        setContentView(R.layout.connections);

        dialogs = PanelsActivityDialogs.Factory.get(this);
        ActionBar actionBar = getSupportActionBar();
        // The toolbar is set up only when the theme provides an action bar; the up arrow is
        // handled in onOptionsItemSelected.
        if (actionBar != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.settings));
            getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_arrow));

        }

        String osName = System.getProperty("os.name").toLowerCase();
        isBlackBerry = osName.contains("blackberry") || osName.contains("qnx");

        networkConnectionManager = NetworkConnectionManager.instance();

        // The footer shows version name and code, e.g. name 2.1 and code 40 give "v2.1 (build
        // 40)"; if the package lookup fails the footer keeps the text from the layout.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            TextView tv = findViewById(R.id.footerText);
            tv.setText("v" + version + " (build " + verCode + ")");
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    @Override
    protected void onPause() {
        // Dismisses every dialog the activity owns so none outlives the paused window, resumes the
        // shared panel manager, and stops any running LAN search.
        super.onPause();

        if (progressDialog != null) progressDialog.dismiss();
        if (connectionListDialog != null && connectionListDialog.isShowing()) {
            connectionListDialog.dismiss();
            connectionListDialog = null;
        }
        if (dialogs != null) dialogs.closeAll();
        FHomeApplication.getPanelManager().resume();
        cancelSearchServer();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // A V3 panel manager drops its connections while this list is shown; any failure here is
        // only logged so the list still loads.
        try {
            final PanelManager panelManager = FHomeApplication.getPanelManager();
            if (panelManager instanceof PanelManagerV3) {
                panelManager.disconnectAll();
            }
        } catch (Exception e) {
            Log.e(TAG, "onResume(), ", e);
        }

        // Registering only when not yet registered keeps a second resume from hitting EventBus's
        // exception for a duplicate registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The adapter is rebuilt on each resume so changes made in child screens show up; a null
        // list leaves the previous adapter in place.
        ListView connectionList = findViewById(R.id.connectionList2);
        List<NetworkConnection> connections = networkConnectionManager.getConnections();
        if (connections != null) {
            listAdapter = new ListAdapter(this, R.layout.connection_item, connections);
            connectionList.setAdapter(listAdapter);
        }
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onResume, so status and panel events are not handled
        // while the activity is stopped.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
        // A child reporting connectionAdded is treated as done whatever the request code: the same
        // flag is passed up to this activity's caller and the list closes.
        if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("connectionAdded", false)) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("connectionAdded", true);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else if (requestCode == REQUEST_ADD) {
            if (resultCode == RESULT_OK) {
                long connectionId = data.getLongExtra("connectionId", -1);
                if (connectionId != -1) {
                    NetworkConnection connection = networkConnectionManager.getConnection(connectionId);
                    connectTo(connection);
                }
            } else {
                final PanelManager panelManager = FHomeApplication.getPanelManager();
                if (panelManager instanceof PanelManagerV3) {
                    ((PanelManagerV3) panelManager).checkConnection();
                }
            }
        } else {
            // Any other return, such as from configuration or password change, also asks a V3
            // manager to re-check its connection.
            final PanelManager panelManager = FHomeApplication.getPanelManager();
            if (panelManager instanceof PanelManagerV3) {
                ((PanelManagerV3) panelManager).checkConnection();
            }
        }
    }

    /**
     * Reuses an existing searcher or creates one; progress and results come back through
     * onUpdateProgress and onSearchFinished.
     */
    public void startSearchServer() {
        Log.d(TAG, "startSearchServer(), homerSearch: " + homerSearcher);
        if (homerSearcher == null) {
            homerSearcher = new HomerSearcher();
        }
        homerSearcher.searchForHomer(this);
    }

    public void cancelSearchServer() {
        Log.d(TAG, "cancelSearchServer(), homerSearch: " + homerSearcher);
        // Does nothing when no search exists or when Dialogs.canShowDialog refuses this activity;
        // in that second case the searcher is kept.
        if (homerSearcher == null || !Dialogs.canShowDialog(this)) return;
        homerSearcher.cancelSearch();
        homerSearcher = null;
    }

    /**
     * Opens the way to add a server: the edit screen directly when isBlackBerry is set, otherwise
     * a picker of add modes.
     */
    public void addNewConnection() {
        if (isBlackBerry) {
            Intent i = new Intent(this, ConnectionEditActivity.class);
            startActivity(i);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.addNewConnection);

            // Mode index 1 opens the cloud server list and any other index the manual edit screen;
            // both start with REQUEST_ADD so their result lands in onActivityResult.
            builder.setItems(R.array.addNewServerModes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // A V3 manager drops its connections before the add screen opens.
                    final PanelManager panelManager = FHomeApplication.getPanelManager();
                    if (panelManager instanceof PanelManagerV3) {
                        panelManager.disconnectAll();
                    }
                    Intent intent;
                    if (which == 1) {
                        intent = new Intent(ConnectionListActivity.this, ServerCloudSocketListActivity.class);
                    } else {
                        intent = new Intent(ConnectionListActivity.this, ConnectionEditActivity.class);
                    }

                    startActivityForResult(intent, REQUEST_ADD);
                }
            });

            builder.show();
        }
    }

    /**
     * Cancelling the password dialog for a found server only removes progress; lanFoundConnection
     * is left as it is.
     */
    @Override
    public void dialogCanceled(int reason) {
        hideProgressDialog();
    }

    @Override
    public void passwordEntered(String password, String login) {
        // Rejects an empty password and, for a websocket manager, a login that is blank after
        // trimming; e.g. password "x" with login "  " fails here. The rejection shows the
        // bad-credentials message and reopens the dialog flagged as wrong.
        if (TextUtils.isEmpty(password) ||
                EditorApplication.getPanelManager().isWebSocket() && TextUtils.isEmpty(login.trim())) {
            hideProgressDialog();
            SnackbarWrapper.make(ConnectionListActivity.this, FHomeApplication.getPanelManager().
                    isWebSocket() ? R.string.badPasswordOrLogin : R.string.badPassword, Snackbar.LENGTH_SHORT).show();
            showPasswordDialog(true, FHomeApplication.getPanelManager().isWebSocket());
            return;
        }

        // Without a found server there is nothing to store, so the user only gets a general error.
        if (lanFoundConnection == null) {
            hideProgressDialog();
            SnackbarWrapper.make(ConnectionListActivity.this, getString(R.string.general_unexpected_error), Snackbar.LENGTH_SHORT).show();
            return;
        }
        showProgress(getString(R.string.please_wait));
        // Credentials are set on the found connection before initNetworkConnection adds or updates
        // it in the manager.
        lanFoundConnection.setPassword(password);
        lanFoundConnection.setLogin(login);

        initNetworkConnection();
    }

    /**
     * Stores the found server and starts authentication. Returns true when a connection with the
     * same device UUID already existed and was updated, false when a new one was added.
     */
    private boolean initNetworkConnection() {
        NetworkConnection newConnection = lanFoundConnection;

        if (networkConnectionManager.hasSimilarConnection(newConnection.getDeviceUUID())) {

            // Existing server: the stored record is updated from the found one and reloaded by
            // UUID, so lanFoundConnection now points to the stored entity; panels load only after
            // the user confirms the dialog, which cannot be cancelled.
            networkConnectionManager.update(newConnection);
            newConnection = lanFoundConnection = networkConnectionManager.getConnection(newConnection.getDeviceUUID());
            networkConnectionManager.connect(newConnection);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.connectionUpdated, newConnection.getName()));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    loadPanels();
                }
            });
            builder.setCancelable(false);
            builder.show();
            return true;
        } else {
            // New server: the panel cache and current connection are cleared first so nothing from
            // the previous server mixes in; an empty password becomes "" before the record is
            // added, given proxy settings and reloaded by UUID.
            FHomeApplication.getPanelManager().clearCache();
            networkConnectionManager.clearCurrentConnection();
            if (TextUtils.isEmpty(lanFoundConnection.getPassword())) {
                lanFoundConnection.setPassword("");
            }

            networkConnectionManager.addConnection(newConnection);
            networkConnectionManager.createProxySetting(newConnection);
            newConnection = lanFoundConnection = networkConnectionManager.getConnection(newConnection.getDeviceUUID());
            networkConnectionManager.connect(newConnection);

            loadPanels();
            return false;
        }
    }

    /**
     * Returns a copy without the element at index; e.g. five items and index 4 give the first
     * four. A null array or an index outside 0 to length-1 returns the same array unchanged.
     */
    private CharSequence[] removeTheElement(CharSequence[] arr, int index) {
        if (arr == null || index < 0 || index >= arr.length) {
            return arr;
        }
        CharSequence[] anotherArray = new CharSequence[arr.length - 1];
        // k advances only for kept elements, so the copy is one shorter and has no gap.
        for (int i = 0, k = 0; i < arr.length; i++) {
            if (i == index) {
                continue;
            }
            anotherArray[k++] = arr[i];
        }
        return anotherArray;
    }

    /**
     * Builds the menu for one connection from one of two arrays, chosen by whether the server
     * version supports websocket.
     */
    public void onConnectionClick(final NetworkConnection connection) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(connection.getName());

        final CharSequence[] items;
        final boolean webSocket;
        if (PanelManagerFactory.isServerWithWebSocket(connection.getHomerVersion())) {
            items = getResources().getTextArray(R.array.connectionMenuCloud2);
            webSocket = true;
        } else {
            items = getResources().getTextArray(R.array.connectionMenu);
            webSocket = false;
        }
        Version version252 = new Version("2.5.2");
        Version version = new Version(connection.getHomerVersion());
        // For websocket servers a five-item menu loses its last entry, so which ranges 0 to 3 and
        // CHANGE_PASS cannot be picked there; the indices in ConnectionMenuItems must match the
        // array order.
        builder.setItems(webSocket && items.length == 5 ? removeTheElement(items, 4) : items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Reset on every choice so only a change of user confirmed from this menu makes a
                // later CONNECTED status check credentials.
                mChangeUser = false;
                switch (which) {
                    case ConnectionMenuItems.CONNECT:
                        // Existing V3 connections are dropped before switching to another server.
                        closeSocketIfExist();
                        connectTo(connection);
                        break;
                    case ConnectionMenuItems.CONFIGURATION:
                        Intent intent = new Intent(ConnectionListActivity.this, ServerConfigurationActivity.class);
                        intent.putExtra("connectionId", connection.getId());
                        startActivity(intent);
                        break;
                    case ConnectionMenuItems.REMOVE_FROM_LIST:
                        closeSocketIfExist();
                        // Removing the current connection takes a path that also clears the
                        // current connection and restarts the app.
                        if (isCurrentConnection(connection)) {
                            showRemoveCurrentConnectionDialog(connection);
                        } else {
                            showRemoveConnectionDialog(connection);
                        }
                        break;
                    case ConnectionMenuItems.CHANGE_USER:
                        Log.d(TAG, "change user");
                        changeUser(connection, false);
                        break;
                    case ConnectionMenuItems.CHANGE_PASS:
                        Intent changePassIntent = new Intent(ConnectionListActivity.this, ChangePasswordActivity.class);
                        changePassIntent.putExtra("connectionId", connection.getId());
                        startActivity(changePassIntent);
                        break;
                    default:
                        Log.e(TAG, "option not found");
                }
            }
        });

        builder.show();
    }

    /**
     * Only a PanelManagerV3 gets disconnectAll; other managers stay connected.
     */
    private void closeSocketIfExist() {
        final PanelManager panelManager = FHomeApplication.getPanelManager();
        if (panelManager instanceof PanelManagerV3) {
            panelManager.disconnectAll();
        }
    }

    /**
     * Compares ids, so two objects for the same stored record count as the same; false when no
     * connection is current.
     */
    private boolean isCurrentConnection(NetworkConnection connection) {
        return networkConnectionManager.getCurrentConnection() != null && networkConnectionManager.getCurrentConnection().getId().equals(connection.getId());
    }

    /**
     * Runs on the UI thread because it is also reached from network callbacks. Closes other
     * dialogs and asks for new credentials, with showWrongPass marking an earlier rejection; a
     * null connection only closes dialogs.
     */
    private void changeUser(final NetworkConnection connection, final boolean showWrongPass) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogs.closeAll();
                if (connection == null) return;

                dialogs.showPasswordDialog(ConnectionListActivity.this, showWrongPass, PanelManagerFactory.isServerWithWebSocket(connection.getHomerVersion()), new PasswordDialogListener() {
                    @Override
                    public void dialogCanceled(int reason) {
                        dialogs.closeAll();
                    }

                    @Override
                    public void passwordEntered(String password, String login) {
                        // Accepted credentials wipe the connection's cells, panels,
                        // config-downloaded and valid-password flags so the new user's data is
                        // fetched fresh, then the record is saved and connectTo reconnects, ending
                        // in an app restart.
                        if (!TextUtils.isEmpty(password) &&
                                !(EditorApplication.getPanelManager().isWebSocket() && TextUtils.isEmpty(login.trim()))) {
                            // Set before connecting so a CONNECTED status runs checkCredentials
                            // for the new user.
                            mChangeUser = true;
                            NetworkConnectionManager.instance().clearCurrentConnection();
                            PanelManager panelManager = FHomeApplication.getPanelManager();
                            panelManager.pause();
                            panelManager.clearCache();
                            deleteRelationshipsForConnection(connection);
                            connection.resetCells();
                            connection.resetPanels();
                            connection.setConfigDownloaded(false);
                            connection.setPassword(password);
                            connection.setLogin(login);
                            connection.setValidPassword(false);
                            connection.setImportPanelsDialogShown(false);

                            connection.update();

                            NetworkConnectionManager.instance().update(connection);
                            connectTo(connection);
                        } else {
                            // An empty password or login goes down the same path as a rejected
                            // one: the dialog comes back for this server, with the wrong-password flag.
                            changeUser(connection, true);
                        }
                    }
                });
            }
        });
    }


    /**
     * Posts an event so image data of the connection can be removed, then deletes the connection's
     * stored cells and panels, each only when its collection is not empty.
     */
    private void deleteRelationshipsForConnection(NetworkConnection connection) {
        EventBus.getDefault().post(new DeleteNetworkConnectionImageEvent(connection));
        if (CollectionUtils.isNotEmpty(connection.getCells())) {
            connection.resetCells();
            CellService.instance().delete(connection.getCells());
        }
        if (CollectionUtils.isNotEmpty(connection.getPanels())) {
            connection.resetPanels();
            PanelService.instance().delete(connection.getPanels());
        }
    }

    /**
     * On confirmation every pending REST request is cancelled first; the deletion runs on the UI
     * thread only after the cancel finishes, since it rebuilds the list view.
     */
    private void showRemoveConnectionDialog(final NetworkConnection connection) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.questionRemoveConnection);
        builder.setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                RestApplication.getRestClient().cancelAllRequests(new OperationFinishedListener() {
                    @Override
                    public void onFinished() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deleteConnection(connection);
                            }
                        });
                    }
                });
            }
        });
        // No closes the dialog without any other action.
        builder.setNegativeButton(R.string.buttonNo, null);
        builder.show();
    }

    /**
     * Pauses the panel manager, clears its cache only when the removed connection is the current
     * one (matched by non-null id), removes the connection and rebuilds the list with a new
     * adapter.
     */
    private void deleteConnection(NetworkConnection connection) {
        FHomeApplication.getPanelManager().pause();
        NetworkConnection currentConnection = NetworkConnectionManager.instance().getCurrentConnection();
        if (connection != null && connection.getId() != null && currentConnection != null && connection.getId().equals(currentConnection.getId())) {
            FHomeApplication.getPanelManager().clearCache();
        }
        networkConnectionManager.remove(connection);

        List<NetworkConnection> connections = networkConnectionManager.getConnections();
        listAdapter = new ListAdapter(ConnectionListActivity.this, R.layout.connection_item, connections);
        ListView connectionList = findViewById(R.id.connectionList2);
        connectionList.setAdapter(listAdapter);
        SnackbarWrapper.make(ConnectionListActivity.this, R.string.connectionRemoved, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Same confirm-then-cancel-requests flow as showRemoveConnectionDialog, but with the
     * current-connection question and deleteCurrentConnection as the result.
     */
    private void showRemoveCurrentConnectionDialog(final NetworkConnection connection) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.questionRemoveCurrentConnection);
        builder.setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                RestApplication.getRestClient().cancelAllRequests(new OperationFinishedListener() {
                    @Override
                    public void onFinished() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                deleteCurrentConnection(connection);
                            }
                        });
                    }
                });

            }
        });
        builder.setNegativeButton(R.string.buttonNo, null);
        builder.show();
    }

    /**
     * Tears down everything tied to the current server: panel manager paused and cache cleared,
     * websocket connections closed, current connection cleared before removal, then the list
     * rebuilt and the app restarted.
     */
    private void deleteCurrentConnection(NetworkConnection connection) {

        FHomeApplication.getPanelManager().pause();
        FHomeApplication.getPanelManager().clearCache();
        if (FHomeApplication.getPanelManager().isWebSocket()) {
            FHomeApplication.getPanelManager().disconnectAll();
        }
        networkConnectionManager.clearCurrentConnection();
        networkConnectionManager.remove(connection);
        List<NetworkConnection> connections = networkConnectionManager.getConnections();

        listAdapter = new ListAdapter(ConnectionListActivity.this, R.layout.connection_item, connections);
        ListView connectionList = findViewById(R.id.connectionList2);
        connectionList.setAdapter(listAdapter);
        SnackbarWrapper.make(ConnectionListActivity.this, R.string.connectionRemoved, Snackbar.LENGTH_SHORT).show();
        NavigationUtils.restartApp(this);
    }

    /**
     * Verifies the current connection's credentials after a CONNECTED status. Progress is shown on
     * the UI thread, then a new background thread waits one second before checking; an interrupt
     * only cuts the wait short.
     */
    private void checkCredentials() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(getString(R.string.please_wait));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        final PanelManager panelManager = FHomeApplication.getPanelManager();
                        // A websocket manager is cast to PanelManagerV3 and checked by fetching
                        // touches. Success pauses, disconnects and clears the manager, cancels
                        // REST requests, sets the current connection again, reloads panel
                        // providers and finishes with connectionAdded; failure reopens the
                        // change-user dialog flagged wrong.
                        if (panelManager.isWebSocket()) {
                            ((PanelManagerV3) panelManager).getTouches(new OperationResultListener<Touches>() {
                                @Override
                                public void success(Touches data) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            FHomeApplication.getPanelManager().pause();
                                            FHomeApplication.getPanelManager().disconnectAll();
                                            FHomeApplication.getPanelManager().clearCache();
                                            RestApplication.getRestClient().cancelAllRequests(new OperationFinishedListener() {
                                                @Override
                                                public void onFinished() {
                                                    NetworkConnectionManager.instance().setCurrentConnection(NetworkConnectionManager.instance().getCurrentConnection());
                                                    FHomeApplication.getPanelManager().loadAllPanelsProvider(FHomeApplication.context());

                                                    Intent resultIntent = new Intent();
                                                    resultIntent.putExtra("connectionAdded", true);
                                                    setResult(RESULT_OK, resultIntent);
                                                    finish();
                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void failure(Throwable error) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgressDialog();
                                            dialogs.closeAll();
                                            changeUser(NetworkConnectionManager.instance().getCurrentConnection(), true);
                                        }
                                    });
                                }
                            });
                        } else {
                            // Other managers use AuthenticationManager and the outcome is stored
                            // as validPassword on the connection; success loads panels, failure
                            // reopens the change-user dialog flagged wrong.
                            final NetworkConnection connection = NetworkConnectionManager.instance().getCurrentConnection();
                            new AuthenticationManager().checkAuthentication(connection, new AuthenticationManager.ResultListener() {
                                @Override
                                public void onSuccess() {
                                    connection.setValidPassword(true);
                                    networkConnectionManager.update(connection);
                                    FHomeApplication.getPanelManager().loadPanels();
                                }

                                @Override
                                public void onFailed() {
                                    connection.setValidPassword(false);
                                    networkConnectionManager.update(connection);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgressDialog();
                                            dialogs.closeAll();
                                            changeUser(connection, true);
                                        }
                                    });
                                }

                                @Override
                                public void onError(Throwable t) {
                                    // An error during the check is handled exactly like a rejected
                                    // password.
                                    onFailed();
                                }
                            });
                        }
                    }

                }).start();
            }
        });
    }


    /**
     * Makes the connection current, clears the panel cache and reloads the panel providers, then
     * restarts the app. Websocket managers restart right away; the REST path first cancels all
     * pending requests, marks the next start as a first run and sets the current connection again
     * in the callback before restarting.
     */
    private void connectTo(final NetworkConnection connection) {
        NetworkConnectionManager.instance().clearCurrentConnection();
        NetworkConnectionManager.instance().setCurrentConnection(connection);
        FHomeApplication.getPanelManager().clearCache();
        FHomeApplication.getPanelManager().loadAllPanelsProvider(FHomeApplication.context());

        if (FHomeApplication.getPanelManager().isWebSocket()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NetworkConnectionManager.instance().clearCurrentConnection();
                    NetworkConnectionManager.instance().setCurrentConnection(connection);
                    NavigationUtils.restartApp(ConnectionListActivity.this);
                }
            });
        } else {
            FHomeApplication.getPanelManager().clearCache();
            RestApplication.getRestClient().cancelAllRequests(new OperationFinishedListener() {
                @Override
                public void onFinished() {
                    NetworkConnectionManager.instance().clearCurrentConnection();
                    NetworkConnectionManager.instance().setCurrentConnection(connection);
                    FHomeApplication.getInstance().setFirstRun(true);
                    NavigationUtils.restartApp(ConnectionListActivity.this);
                }
            });
        }
    }

    /**
     * Starts a LAN search only on Wi-Fi; without it the user just gets a Wi-Fi-unavailable
     * message.
     */
    private void upnpSearch() {
        if (networkConnectionManager.isWifiConnected(this)) {
            hideProgressDialog();
            // Cleared before the search starts so onSearchFinished accepts this search's results.
            isSearcherCancel = false;
            progressDialogHomerSearcher = new HomerProgressDialog(this, 0, 8);
            progressDialogHomerSearcher.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialogHomerSearcher.setMessage(getString(R.string.searchingHomer));
            // The bar runs from 0 to 100 and is fed by onUpdateProgress.
            progressDialogHomerSearcher.setMax(100);
            progressDialogHomerSearcher.setProgress(0);
            // Cancelling the bar marks the search cancelled before stopping it, so a result that
            // still arrives is dropped.
            progressDialogHomerSearcher.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    isSearcherCancel = true;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    cancelSearchServer();
                }
            });

            progressDialogHomerSearcher.show();

            startSearchServer();
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionListActivity.this);
                    builder.setMessage(R.string.wifiNotAvailable);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.show();
                }
            });
        }
    }

    @Override
    public void onSearchFinished(final List<NetworkConnection> connections) {
        Log.d("IPSCAN", String.format("onSearchFinished %d", connections.size()));
        if (isSearcherCancel) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown when Dialogs.canShowDialog refuses the activity.
                if (!Dialogs.canShowDialog(ConnectionListActivity.this)) return;
                if (progressDialogHomerSearcher != null) {
                    progressDialogHomerSearcher.dismiss();
                    progressDialogHomerSearcher = null;
                }
                hideProgressDialog();
                // A found server matching a stored connection by device UUID refreshes that stored
                // LAN address; unknown servers are only offered in the picker.
                for (NetworkConnection conn : connections) {
                    NetworkConnection connection = networkConnectionManager.getConnection(conn.getDeviceUUID());
                    if (connection != null) {
                        connection.setLanAddress(conn.getLanAddress());
                        networkConnectionManager.update(connection);
                    }
                }

                refreshConnectionsList();

                // An empty result shows a failure message instead of an empty picker.
                if (connections.size() == 0) {
                    SnackbarWrapper.make(ConnectionListActivity.this, R.string.toastUPnPFailed, Snackbar.LENGTH_SHORT).show();
                } else {
                    showFoundConnectionsList(connections);
                }
            }
        });
    }

    @Override
    public void onUpdateProgress(int counter) {

        if (progressDialogHomerSearcher != null) {

            progressDialogHomerSearcher.setProgress(counter);
        }
    }

    /**
     * Rebuilds the adapter from the manager so updated LAN addresses appear in the list.
     */
    private void refreshConnectionsList() {
        List<NetworkConnection> connections = networkConnectionManager.getConnections();
        listAdapter = new ListAdapter(this, R.layout.connection_item, connections);
        ListView connectionList = findViewById(R.id.connectionList2);
        connectionList.setAdapter(listAdapter);
    }

    /**
     * Picking a row stores that found server in lanFoundConnection and continues with
     * checkPasswordAndStore.
     */
    private void showFoundConnectionsList(final List<NetworkConnection> connections) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.selectWiHome));

        builder.setAdapter(new ServerListAdapter(this, connections), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();

                lanFoundConnection = connections.get(item);
                checkPasswordAndStore();
            }
        });

        // A picker still on screen from an earlier search is dismissed so only the new one is kept
        // and shown.
        if (connectionListDialog != null && connectionListDialog.isShowing()) {
            connectionListDialog.dismiss();
            connectionListDialog = null;
        }
        connectionListDialog = builder.show();
    }

    /**
     * Prepares the found server: an empty password becomes "", all manager connections are dropped
     * and the REST resources are pointed at the server with the stored userId.
     */
    private void checkPasswordAndStore() {
        showProgress(getString(R.string.please_wait));

        if (TextUtils.isEmpty(lanFoundConnection.getPassword())) {
            lanFoundConnection.setPassword("");
        }

        FHomeApplication.getPanelManager().disconnectAll();

        String userId = UserSettings.getInstance(getApplicationContext()).getString("userId");
        FHomeApplication.getRestResourceManager().updateResources(lanFoundConnection, userId);

        // Servers without websocket support are connected and asked for their system status, and
        // systemStatusHttpCallbackListener goes on to the password dialog; websocket servers go
        // straight to the dialog with a login field.
        if (!PanelManagerFactory.isServerWithWebSocket(lanFoundConnection.getHomerVersion())) {
            networkConnectionManager.connect(lanFoundConnection);
            FHomeApplication.getRestResourceManager().settingsResource().systemStatus(
                    systemStatusHttpCallbackListener,
                    lanFoundConnection,
                    HttpRequestAdditionalParameters.Builder.empty()
            );
        } else {
            final PanelManager panelManager = FHomeApplication.getPanelManager();
            if (panelManager instanceof PanelManagerV3) {
                panelManager.disconnectAll();
            }
            hideProgressDialog();
            showPasswordDialog(false, PanelManagerFactory.isServerWithWebSocket(lanFoundConnection.getHomerVersion()));
        }
    }

    /**
     * Posts to the UI thread and closes progress and other dialogs first, so only the password
     * dialog remains; login decides whether a login field is asked for, and this activity gets the
     * result.
     */
    private void showPasswordDialog(final boolean showWrongPass, final boolean login) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                dialogs.closeAll();
                dialogs.showPasswordDialog(ConnectionListActivity.this, showWrongPass, login, ConnectionListActivity.this);
            }
        });
    }

    /**
     * Replaces any progress dialog with a new one that cannot be cancelled, shown only when
     * Dialogs.canShowDialog allows; since it calls hideProgressDialog, it also closes every dialog
     * held by dialogs.
     */
    private void showProgress(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                hideProgressDialog();
                if (Dialogs.canShowDialog(ConnectionListActivity.this)) {
                    progressDialog = new ProgressDialog(ConnectionListActivity.this);
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }
        });

    }

    /**
     * Safe to call from any thread: runOnUiThread runs the work at once on the UI thread and posts
     * it otherwise. Exceptions while dismissing are logged, not thrown.
     */
    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (dialogs != null) dialogs.closeAll();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "hideProgressDialog()", e);
                }
            }
        });

    }

    /**
     * Checks lanFoundConnection's credentials and saves the outcome as validPassword on it.
     * Success asks the panel manager to load panels, and the activity closes only when a
     * PanelLoadedEvent reaches onPanelsLoaded; failure or error shows the bad-credentials message
     * and reopens the password dialog.
     */
    private void loadPanels() {
        showProgress(getString(R.string.please_wait));
        AuthenticationManager authenticationManager = new AuthenticationManager();
        authenticationManager.checkAuthentication(lanFoundConnection, new AuthenticationManager.ResultListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "authentication check success");
                lanFoundConnection.setValidPassword(true);
                networkConnectionManager.update(lanFoundConnection);
                FHomeApplication.getPanelManager().loadPanels();
            }

            @Override
            public void onFailed() {
                Log.w(TAG, "authentication check fail");
                lanFoundConnection.setValidPassword(false);
                networkConnectionManager.update(lanFoundConnection);
                onAuthorizationFailed();
            }

            @Override
            public void onError(Throwable t) {
                onFailed();
            }
        });


    }

    /**
     * Ends any pending add or connect: dialogs and progress close and a long message is shown.
     */
    @Subscribe
    public void onInvalidUUID(InvalidUUIDOfServer event) {
        dialogs.closeAll();
        hideProgressDialog();
        SnackbarWrapper.make(this, R.string.invalidUuidOfServer, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Progress is hidden for every status, including ones the switch does not handle.
     */
    @Subscribe
    public void onStatusChanged(NetworkConnectionStatusChangeEvent event) {
        int status = event.getStatus();
        hideProgressDialog();
        switch (status) {
            case ConnectionStatus.CONNECTED:
                // CONNECTED checks credentials only while a password dialog is open or a change of
                // user is pending; any other connect just hides progress.
                if (dialogs.isShowDialog(PanelsActivityDialogs.DialogKey.PASSWORD_DIALOG) || mChangeUser) {
                    checkCredentials();
                }
                break;
            // authorization failures
            case ConnectionStatus.AUTHORIZATION_FAILED:
            case ConnectionStatus.LOGIN_NOT_RECOGNIZED:
                onAuthorizationFailed();
                break;
            // cloud error
            case ConnectionStatus.CONNECTION_ERROR:
                // The tag lookup keeps repeated CONNECTION_ERROR events from stacking several info
                // dialogs.
                if (getSupportFragmentManager().findFragmentByTag(ConnectionCloudInfoDialog.class.getSimpleName()) == null) {
                    ConnectionCloudInfoDialog.getInstance(event.getCloudError()).show(getSupportFragmentManager(), ConnectionCloudInfoDialog.class.getSimpleName());
                }
                break;
        }
    }

    /**
     * Message text and whether the dialog asks for a login follow whether the current panel
     * manager uses websocket.
     */
    private void onAuthorizationFailed() {
        runOnUiThread(new Runnable() {
            public void run() {

                hideProgressDialog();

                SnackbarWrapper.make(ConnectionListActivity.this, FHomeApplication.getPanelManager().isWebSocket() ?
                        R.string.badPasswordOrLogin : R.string.badPassword, Snackbar.LENGTH_SHORT).show();

                showPasswordDialog(true, FHomeApplication.getPanelManager().isWebSocket());
            }
        });
    }

    /**
     * Sets the same result as checkCredentials, so the caller sees connectionAdded whichever path
     * loaded the panels.
     */
    @Subscribe
    public void onPanelsLoaded(PanelLoadedEvent event) {
        hideProgressDialog();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("connectionAdded", true);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Single finds are not handled; only the full list delivered to onSearchFinished is used.
     */
    @Override
    public void onFindConnection(NetworkConnection connection) {
    }


    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar up button behaves exactly like back.
            case android.R.id.home:
                onBackPressed();
                return true;


        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns backFromSettings rather than connectionAdded, and asks a V3 manager to re-check its
     * connection before leaving.
     */
    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("backFromSettings", true);
        setResult(RESULT_OK, resultIntent);
        final PanelManager panelManager = FHomeApplication.getPanelManager();
        if (panelManager instanceof PanelManagerV3) {
            ((PanelManagerV3) panelManager).checkConnection();
        }
        super.onBackPressed();
    }

    /**
     * Positions of entries in the connection menu arrays; the switch in onConnectionClick depends
     * on this order.
     */
    private static class ConnectionMenuItems {
        static final int CONNECT = 0;
        static final int CONFIGURATION = 1;
        static final int REMOVE_FROM_LIST = 2;
        static final int CHANGE_USER = 3;
        static final int CHANGE_PASS = 4;
    }

    /**
     * Handles the system status query sent by checkPasswordAndStore for servers without websocket
     * support.
     */
    private HttpCallbackListener<SystemStatus> systemStatusHttpCallbackListener = new HttpCallbackListener<SystemStatus>() {
        @Override
        public Class<SystemStatus> getResponseClass() {
            return SystemStatus.class;
        }

        @Override
        public void onResponseSuccess(final SystemStatus response, final HttpStatus status, final Map<String, Object> parameters) {
            Log.d(TAG, String.format("system status success. response: [%s], status: [%s]", response, status.getMessage()));
            // lanFoundConnection is replaced by the manager's current connection, takes the server
            // version from the response and is connected again before the password dialog opens.
            lanFoundConnection = NetworkConnectionManager.instance().getCurrentConnection();
            lanFoundConnection.setHomerVersion(response.getHgVersion());
            NetworkConnectionManager.instance().connect(lanFoundConnection);
            hideProgressDialog();
            showPasswordDialog(false, FHomeApplication.getPanelManager().isWebSocket());
        }

        @Override
        public void onResponseError(final String errorMessage, final Throwable throwable, final HttpStatus status) {
            // Response and request errors end the same way: progress closes and a no-server-found
            // message is shown.
            Log.e(TAG, String.format("system status response error. message: [%s], error: [%s], status: [%s]", errorMessage, throwable != null ? throwable.getMessage() : null, status != null ? status.getMessage() : null));
            hideProgressDialog();
            SnackbarWrapper.make(ConnectionListActivity.this, getString(R.string.configurationErrorNoServerFound), Snackbar.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestError(final String errorMessage, final Throwable throwable) {
            Log.e(TAG, String.format("system status request error. message: [%s], error: [%s]", errorMessage, throwable != null ? throwable.getMessage() : null));
            hideProgressDialog();
            SnackbarWrapper.make(ConnectionListActivity.this, getString(R.string.configurationErrorNoServerFound), Snackbar.LENGTH_SHORT).show();
        }
    };

    /**
     * Wraps the connection list with five extra rows. For n connections the rows are: 0 header, 1
     * to n connections, n+1 add, n+2 search, n+3 second label, n+4 settings; with no connections
     * rows 0 to 4 are header, add, search, label, settings.
     */
    private class ListAdapter extends ArrayAdapter<NetworkConnection> {
        private final List<NetworkConnection> items;


        public ListAdapter(ConnectionListActivity connectionListActivity, int p_connection_item, List<NetworkConnection> connections) {
            super(connectionListActivity, p_connection_item, connections);
            items = connections;
        }

        @Override
        public int getCount() {
            // 3 + 2 counts the five fixed rows laid out in getView; e.g. two connections give
            // seven rows.
            return items.size() + 3 + 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call, so a recycled row of another layout never
            // turns up at the wrong position.
            View v;
            // Fixed rows are tested before the header, but with n connections none of n+1, n+2,
            // n+4 can equal 0, so the order does not change the result.
            if (position == items.size() + 1) {
                v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.addconnection_item, null);
            } else if (position == items.size() + 2) {
                v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.findconnection_item, null);
            } else if (position == items.size() + 4) {
                v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.gotosettings_item, null);
            } else if (position == 0) {
                v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.server_configuration_item, null);
                View labelView = v.findViewById(R.id.configurationItemLabel);
                labelView.setVisibility(View.VISIBLE);
                TextView labelTextView = labelView.findViewById(R.id.labelText);
                labelTextView.setText(R.string.connectionList);
            } else if (position == items.size() + 3) {
                v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.server_configuration_item, null);
                View labelView = v.findViewById(R.id.configurationItemLabel);
                labelView.setVisibility(View.VISIBLE);
            } else {
                v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.connection_item, null);
            }

            // Each fixed action row gets its own click handler and returns early, before any
            // connection lookup.
            if (position == items.size() + 1) {
                v.findViewById(R.id.connectionRow).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addNewConnection();
                    }
                });

                return v;
            }

            if (position == items.size() + 2) {
                v.findViewById(R.id.connectionRow).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        upnpSearch();
                    }
                });

                return v;
            }

            if (position == items.size() + 4) {
                v.findViewById(R.id.connectionRow).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ConnectionListActivity.this, UserSettingsActivity.class);
                        startActivity(intent);
                    }
                });
                return v;
            }
            // Label rows have no click action.
            if (position == 0 || position == items.size() + 3) {
                return v;
            }
            // Connection rows are offset by one for the header: position 1 shows item 0.
            final NetworkConnection o = items.get(position - 1);
            if (o != null) {

                View row = v.findViewById(R.id.connectionRow);
                row.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onConnectionClick(o);
                    }
                });
                // The row carries its connection as tag, alongside the click handler that opens
                // the menu.
                row.setTag(o);

                TextView tt = v.findViewById(R.id.connectionName);
                String connectionName = o.getName();
                // For websocket servers the login is appended, e.g. name "Home" and login "user1"
                // give "Home ( user1 )"; a null login or one containing "null" shows the name
                // alone, as do all other servers.
                String nameText = !PanelManagerFactory.isServerWithWebSocket(o.getHomerVersion()) ? connectionName :
                        ("null".equalsIgnoreCase(o.getLogin()) || o.getLogin() == null || o.getLogin().contains("null")) ? connectionName : connectionName + " ( " + o.getLogin() + " )";
                tt.setText(nameText);
                TextView bt = v.findViewById(R.id.connectionDescription);
                StringBuilder descriptionBuilder = new StringBuilder();

                // LAN and WAN addresses are joined by "/" when both exist, e.g. "a/b", and one
                // shows alone; the proxy login is added only when neither address exists and proxy
                // settings are set.
                descriptionBuilder
                        .append(hasLanAddress(o) ? o.getLanAddress() : "")
                        .append(hasLanAddress(o) && hasWanAddress(o) ? "/" : "")
                        .append(hasWanAddress(o) ? o.getWanAddress() : "")
                        .append(hasProxySettings(o) ? o.getProxySettings().getProxyLogin() : "");

                bt.setText(descriptionBuilder.toString());
            }
            return v;
        }

        private boolean hasProxySettings(NetworkConnection o) {
            // True only when neither address is set, so the proxy login never follows an address
            // in the description.
            return !hasLanAddress(o) && !hasWanAddress(o) && o.getProxySettings() != null;

        }

        private boolean hasWanAddress(NetworkConnection o) {
            return !TextUtils.isEmpty(o.getWanAddress());
        }

        private boolean hasLanAddress(NetworkConnection o) {
            return !TextUtils.isEmpty(o.getLanAddress());
        }

    }
}
