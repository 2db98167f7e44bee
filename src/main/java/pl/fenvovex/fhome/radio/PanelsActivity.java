/*
 * Ties the activity lifecycle to the shared connection and panel managers. onCreate builds the
 * views and schedules the network job, onResume asks the connection initializer to connect and
 * wakes the panel manager, and onStop unregisters from EventBus and pauses that manager.
 * Connection problems come back as EventBus events and as callbacks from the server search and the
 * password dialog. These callbacks read and set the flags mPaused, mSearchRunning and
 * mLANReconnecting, which decide whether a late callback still acts. Switching server cancels the
 * pending REST requests and only then restarts the app.
 */
package pl.fenvovex.fhome.radio;

import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenvovex.fhomeradio.common.dialogs.Dialogs;
import com.fenvovex.fhomeradio.common.service.ImageCropService;
import com.fenvovex.fhomeradio.common.utils.UserSettings;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.event.NetworkConnectionStatusChangeEvent;
import pl.com.fenvovex.fhome.db.event.ServerVersionChangedEvent;
import pl.com.fenvovex.fhome.db.event.StartChangePassActivityEvent;
import pl.com.fenvovex.fhome.db.event.StartEditorActivityEvent;
import pl.com.fenvovex.fhome.db.event.StartServerSettingsEvent;
import pl.com.fenvovex.fhome.db.event.SwitchServerEvent;
import pl.com.fenvovex.fhome.db.event.TurnOnCloudEvent;
import pl.com.fenvovex.fhome.db.manager.ConnectionStatus;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.util.OperationFinishedListener;
import pl.com.fenvovex.fhome.db.views.SnackbarWrapper;
import pl.com.fenvovex.fhome.rest.RestApplication;
import pl.com.fenvovex.fhome.rest.event.AppVersionChangedEvent;
import pl.com.fenvovex.fhome.rest.event.networkstate.ConnectionAddressTypeChangeEvent;
import pl.com.fenvovex.fhome.rest.event.networkstate.LanAddressLostEvent;
import pl.com.fenvovex.fhome.rest.event.networkstate.NetworkOKEvent;
import pl.com.fenvovex.fhome.rest.event.networkstate.NetworkStateChangedEvent;
import pl.fenvovex.fhome.radio.activities.ChangePasswordActivity;
import pl.fenvovex.fhome.radio.dialogs.PanelsActivityDialogs;
import pl.fenvovex.fhome.radio.event.CurrentConnectionNameChangedEvent;
import pl.fenvovex.fhome.radio.grid.BaseActivity;
import pl.fenvovex.fhome.radio.grid.dialogs.ConnectionCloudInfoDialog;
import pl.fenvovex.fhome.radio.grid.events.PanelLoadedEvent;
import pl.fenvovex.fhome.radio.grid.events.PanelLoadedFailedEvent;
import pl.fenvovex.fhome.radio.grid.managers.AuthenticationManager;
import pl.fenvovex.fhome.radio.grid.managers.PanelManager;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerFactory;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerV3;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerV4;
import pl.fenvovex.fhome.radio.grid.utils.ConnectionUtils;
import pl.fenvovex.fhome.radio.grid.views.PanelsPagerView;
import pl.fenvovex.fhome.radio.listener.PasswordDialogListener;
import pl.fenvovex.fhome.radio.listener.SystemStatusHttpCallbackListener;
import pl.fenvovex.fhome.radio.managers.ScreenManager;
import pl.fenvovex.fhome.radio.managers.ServerConnectionInitializer;
import pl.fenvovex.fhome.radio.managers.ToolbarManager;
import pl.fenvovex.fhome.radio.service.NetworkSchedulerService;
import pl.fenvovex.fhome.radio.utils.NavigationUtils;
import pl.fenvovex.fhome.radio.views.StatusBar;
import pl.fenvovex.radio.searchserver.HomerSearchListener;
import pl.fenvovex.radio.searchserver.HomerSearcher;

/**
 * The app's main screen: connects to the current server (ServerConnectionInitializer), shows its
 * panels as pages (PanelsPagerView) under a toolbar with the drawer (ToolbarManager) and the
 * connection status strip (StatusBar), and reacts to the connection, drawer and version events.
 */
public class PanelsActivity extends BaseActivity implements HomerSearchListener, PasswordDialogListener {

    private final String TAG = PanelsActivity.class.getSimpleName();

    /**
     * JobScheduler replaces a scheduled job that has the same id, so each onCreate leaves a single
     * network job rather than adding another.
     */
    private static final int NETWORK_JOB_ID = 1;

    private PanelsActivityDialogs mDialogs;
    private ToolbarManager mToolbarManager;
    private StatusBar mStatusBar;
    private PanelsPagerView mPanelsPagerView;
    private ServerConnectionInitializer mConnectionInitializer;
    /**
     * Null when no search is running; created lazily in startSearchingHomer and dropped again in
     * cancelSearchServer.
     */
    private HomerSearcher mHomerSearcher;

    /**
     * The connection this screen works with; ConnectAgainHandler retries only while it is unchanged.
     */
    private NetworkConnection mCurrentConnection;

    /**
     * Copied into the connection's canUpdateLanAddress when it is set up; cleared once connected.
     */
    private Boolean mCanReconnect = true;
    /**
     * Set once the user typed a password, so the next connect attempt does not ask again.
     */
    private boolean mIgnorePasswordRequest = false;
    /**
     * Set when the connection list was opened because there was nothing to connect to.
     */
    private boolean mSettingEntered = false;
    /**
     * True while the LAN is searched again for the current server's new address.
     */
    private boolean mLANReconnecting = false;
    /**
     * Set by onActivityResult when the editor returns, and consumed by the next onResume, which
     * clears the panel manager's cache.
     */
    private boolean mIsBackFromEditor = false;
    /**
     * Cleared by a server version change until the user confirms its dialog.
     */
    private boolean mCanOpenEditor = true;
    /**
     * True only between startSearchingHomer and the search's result or its cancellation;
     * onSearchFinished drops any result that arrives while it is false.
     */
    private boolean mSearchRunning = false;
    /**
     * Starts true and is true from onPause until the next onResume; event handlers use it to skip
     * dialogs and page updates while the screen is not in front.
     */
    private boolean mPaused = true;
    /**
     * Last known active network type, null when there is none.
     */
    private Integer mLastNetworkInterface;

    /**
     * Window flags and the no-title feature are set before setContentView, because a window
     * feature has to be requested before the content is installed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserSettings userSettings = UserSettings.getInstance(this);
        // The "systemBar" setting hides the status bar.
        if (userSettings.getBoolean("systemBar")) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The screen's own toolbar carries the drawer toggle, so the theme's action bar is dropped.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_panels);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The title is hidden because the connection name is shown in its own TextView by
            // updateConnectionName.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mDialogs = PanelsActivityDialogs.Factory.get(this);
        mConnectionInitializer = ServerConnectionInitializer.Factory.get();
        mToolbarManager = new ToolbarManager();
        // The drawer is attached to the toolbar just made the action bar; savedInstanceState is
        // handed on for the drawer's restored state.
        mToolbarManager.getNavigationDrawer(this, savedInstanceState, toolbar);
        mStatusBar = new StatusBar(this);
        mPanelsPagerView = findViewById(R.id.panelsPagerView);
        // Subscribes the pager to its events before the first onResume builds the pages.
        mPanelsPagerView.initEvents();

        // Read after setContentView, so updateConnectionName can find its TextView.
        mCurrentConnection = NetworkConnectionManager.instance().getCurrentConnection();
        updateConnectionName();

        // Baseline for onNetworkStateChanged: the first event is compared with this value, so an
        // event that reports the same network changes nothing.
        mLastNetworkInterface = readNetworkInterface();
        scheduleNetworkJob();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus throws on a second registration of the same subscriber, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Events are not received while stopped, so the status strip is set from the manager's
        // present status instead of waiting for the next event.
        mStatusBar.setConnectionStatus(this, NetworkConnectionManager.instance().getStatus());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;

        UserSettings userSettings = UserSettings.getInstance(this);
        // Read on every resume, so a change made in the settings screen applies when the user
        // comes back.
        boolean denySleep = userSettings.getBoolean("denySleep");
        ScreenManager.instance().checkKeepScreenOn(this, denySleep);
        // The screen is dimmed after inactivity only while sleep is allowed.
        ScreenManager.instance().setActive(this, !denySleep);
        ScreenManager.instance().startTurnOffScreenTimer(this);

        // Runs before the pager's onResume, so the pages are rebuilt from fresh data and not from
        // the cache.
        if (mIsBackFromEditor) {
            // The editor may have changed panels and cells; they are read again.
            mIsBackFromEditor = false;
            FHomeApplication.getPanelManager().clearCache();
            FHomeApplication.getPanelManager().clearProvidersAfterRefresh();
        }
        mPanelsPagerView.onResume(getSupportFragmentManager(), false);

        // The first call sets up and connects; later ones resume the manager of the current
        // connection.
        mConnectionInitializer.preConnect(this, mIgnorePasswordRequest, Context.WIFI_SERVICE);

        // Fetched after preConnect, which may have set up the manager for the current connection.
        PanelManager panelManager = FHomeApplication.getPanelManager();
        // pause() closed a web-socket manager's session; it connects again for the pushed states.
        if (panelManager.isWebSocket() && NetworkConnectionManager.instance().getCurrentConnection() != null) {
            ((PanelManagerV3) panelManager).checkConnection();
        }
        if (panelManager instanceof PanelManagerV4) {
            // The manager's pause() unregisters it with the application context.
            ((PanelManagerV4) panelManager).registerBatteryBroadCastRecevier(getApplicationContext());
        }
    }

    /**
     * mPaused is set first, so events handled from here on already see the screen as paused.
     */
    @Override
    protected void onPause() {
        mPaused = true;
        // Any search results still on their way are dropped, because cancelSearchServer clears
        // mSearchRunning.
        cancelSearchServer();
        mDialogs.closeAll();
        ScreenManager.instance().setActive(this, false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Unregistered before the manager is paused, so none of this screen's handlers run on
        // events that the pause causes.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Paused only once another screen covers this one: a camera screen opened from a cell
        // still finds the manager's session open when it starts.
        FHomeApplication.getPanelManager().pause();
        super.onStop();
    }

    /**
     * Releases the pager's pages; onDestroy also runs after restartApp has replaced this screen.
     */
    @Override
    protected void onDestroy() {
        mPanelsPagerView.dispose(false);
        super.onDestroy();
    }

    /**
     * An open drawer closes first, then the pager may take the press, for example to leave a
     * nested page; only when neither takes it is the default back run.
     */
    @Override
    public void onBackPressed() {
        if (mToolbarManager.isOpened()) {
            mToolbarManager.hide();
            return;
        }
        if (mPanelsPagerView.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(), requestCode: " + requestCode + ", resultCode: " + resultCode);
        if (requestCode == NavigationUtils.ConnectionListActivityRequested.REQUEST_CODE) {
            // A missing Intent or a missing extra counts as no new connection.
            if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("connectionAdded", false)) {
                // A connection was added and made current: connect to it from the start.
                FHomeApplication.getInstance().setFirstRun(true);
                NavigationUtils.restartApp(this);
            } else {
                // onResume connects again to whatever is current now.
                refreshServerList();
            }
        } else if (requestCode == NavigationUtils.RequestEditServerActivity.REQUEST_CODE
                || requestCode == NavigationUtils.RequestImageCropActivity.REQUEST_CODE) {
            // After editing a server or cropping its image, the stored connection may have a new
            // name or a new background.
            NetworkConnection connection = NetworkConnectionManager.instance().getCurrentConnection();
            if (connection != null) {
                setCurrentConnection(connection);
                mToolbarManager.updateHeaderBackground(connection);
            }
            refreshServerList();
            // Reloads the background image, which the crop screen may have replaced.
            updateBackground();
        } else if (requestCode == pl.fenvovex.fhome.radio.grid.utils.NavigationUtils.EditorPanelGridRequested.REQUEST_CODE) {
            // Only marks the return here; the reload waits for onResume, which follows this call.
            setIsBackFromEditor(true);
        }
    }

    // ---- members used by ServerConnectionInitializer, PanelsActivityDialogs and the listeners ----

    public NetworkConnection getCurrentConnection() {
        return mCurrentConnection;
    }

    public void setCurrentConnection(NetworkConnection connection) {
        mCurrentConnection = connection;
        updateConnectionName();
    }

    /**
     * Never null: the field starts as true and its setter takes a primitive boolean.
     */
    public Boolean getCanReconnect() {
        return mCanReconnect;
    }

    public void setCanReconnect(boolean canReconnect) {
        mCanReconnect = canReconnect;
    }

    public boolean isIgnorePasswordRequest() {
        return mIgnorePasswordRequest;
    }

    public void setIgnorePasswordRequest(boolean ignorePasswordRequest) {
        mIgnorePasswordRequest = ignorePasswordRequest;
    }

    public boolean isSettingEntered() {
        return mSettingEntered;
    }

    public void setLANReconnecting(boolean lanReconnecting) {
        mLANReconnecting = lanReconnecting;
    }

    public void setIsBackFromEditor(boolean isBackFromEditor) {
        mIsBackFromEditor = isBackFromEditor;
    }

    /**
     * Cleared by onServerVersionChanged; onStartEditor refuses to open the editor while it is
     * false.
     */
    public void setmCanOpenEditor(boolean canOpenEditor) {
        mCanOpenEditor = canOpenEditor;
    }

    public ToolbarManager getToolbarManager() {
        return mToolbarManager;
    }

    /**
     * A new listener each time, carrying the current ignore-password flag.
     */
    public SystemStatusHttpCallbackListener getSystemStatusHttpCallbackListener() {
        // Built on each call, so a listener made earlier keeps the ignore-password value that held
        // when it was made.
        return new SystemStatusHttpCallbackListener.Builder()
                .parentActivity(this)
                .userSettings(UserSettings.getInstance(this))
                .ignorePasswordRequest(mIgnorePasswordRequest)
                .get();
    }

    /**
     * Opens the connection list (settings); its result is handled in onActivityResult.
     */
    public void gotoSettings() {
        // Set before the list is opened, so it is already true when the result comes back.
        mSettingEntered = true;
        NavigationUtils.ConnectionListActivityRequested.requestedActivity(this);
    }

    /**
     * Rebuilds the pages and refreshes the name, background and cloud item, then marks the current
     * server in the drawer.
     */
    public void confMainView() {
        Log.d(TAG, "confMainView()");
        mPanelsPagerView.confView(getSupportFragmentManager(), false);
        updateConnectionName();
        updateBackground();
        updateToolbarCloudItem();
        NetworkConnection connection = NetworkConnectionManager.instance().getCurrentConnection();
        // A connection without an id has no drawer entry to mark.
        if (connection != null && connection.getId() != null) {
            mToolbarManager.setActiveServer(connection.getId());
        }
    }

    public void updateBackground() {
        final NetworkConnection connection = NetworkConnectionManager.instance().getCurrentConnection();
        View container = findViewById(R.id.mainContainer);
        if (connection == null || container == null) {
            return;
        }
        // Posted so the container is measured; an unmeasured view gets no image.
        container.post(new Runnable() {
            @Override
            public void run() {
                ImageCropService.instance().loadCroppedBackground(PanelsActivity.this, connection);
            }
        });
    }

    public void updateToolbarCloudItem() {
        mToolbarManager.updateCloudItem(this);
    }

    /**
     * Posted to the UI thread, so it can be called from network callbacks.
     */
    public void closeAppConfigDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialogs.close(PanelsActivityDialogs.DialogKey.APP_CONFIGURATION);
            }
        });
    }

    /**
     * Asks for the current connection's password, and for its login on web-socket servers.
     */
    public void showPasswordDialog(final boolean wrongPass) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialogs.close(PanelsActivityDialogs.DialogKey.APP_CONFIGURATION);
                NetworkConnection connection = NetworkConnectionManager.instance().getCurrentConnection();
                // False when there is no connection, so the dialog then asks only for the
                // password.
                boolean showLogin = connection != null && PanelManagerFactory.isServerWithWebSocket(connection.getHomerVersion());
                mDialogs.showPasswordDialog(PanelsActivity.this, wrongPass, PanelsActivity.this, showLogin);
            }
        });
    }

    /**
     * Connects to a connection just picked from the search results (already made current).
     */
    public void checkPasswordAndConnect(boolean isIgnorePasswordRequest, NetworkConnection connection) {
        // The connection is stored on this screen and the drawer is redrawn before connecting, so
        // both already show the server picked.
        setCurrentConnection(connection);
        refreshServerList();
        mConnectionInitializer.connect(this, connection, isIgnorePasswordRequest);
    }

    /**
     * Switches to the last auto-connect connection of this Wi-Fi network. False when there is
     * none, or when it is the current one.
     */
    public boolean changeConnectionBySSID(String ssid) {
        NetworkConnection connection = NetworkConnectionManager.instance().getLastConnectionInNetwork(ssid);
        NetworkConnection current = NetworkConnectionManager.instance().getCurrentConnection();
        // For example, if both the last connection of the SSID and the current one have id 5,
        // nothing changes and false is returned; a current connection without an id never matches.
        if (connection == null
                || (current != null && current.getId() != null && current.getId().equals(connection.getId()))) {
            return false;
        }
        // A pending LAN search for the old server no longer applies once another connection is
        // chosen.
        setLANReconnecting(false);
        switchConnection(connection);
        return true;
    }

    public void startSearchingHomer(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "startSearchingHomer()");
                ProgressDialog progressDialog = mDialogs.getSearchingHomerDialog(PanelsActivity.this, message);
                // The search runs even when the dialog cannot be shown, for example while the
                // activity is finishing.
                if (Dialogs.canShowDialog(PanelsActivity.this)) {
                    progressDialog.show();
                }
                if (mHomerSearcher == null) {
                    mHomerSearcher = new HomerSearcher();
                }
                // Set before the search starts, so a result that comes back quickly is still
                // accepted by onSearchFinished.
                mSearchRunning = true;
                mHomerSearcher.searchForHomer(PanelsActivity.this);
            }
        });
    }

    public void cancelSearchServer() {
        Log.d(TAG, "cancelSearchServer(), homerSearch: " + mHomerSearcher);
        // Cleared first, so results that the cancelled searcher still delivers are dropped in
        // onSearchFinished.
        mSearchRunning = false;
        if (mHomerSearcher != null) {
            mHomerSearcher.cancelSearch();
            mHomerSearcher = null;
        }
    }

    // ---- server search (HomerSearchListener) ----

    @Override
    public void onFindConnection(NetworkConnection connection) {
        // Only logs each find; the full list arrives once in onSearchFinished.
        Log.d(TAG, "onFindConnection(), " + (connection != null ? connection.getLanAddress() : null));
    }

    @Override
    public void onUpdateProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null once the dialog is closed, for example after a cancel; the progress is then
                // ignored.
                ProgressDialog progressDialog = mDialogs.getSearchingHomerProgressDialog();
                if (progressDialog != null) {
                    progressDialog.setProgress(progress);
                }
            }
        });
    }

    /**
     * Results of a cancelled search are dropped. A LAN re-search looks for the current server;
     * otherwise the servers found are offered.
     */
    @Override
    public void onSearchFinished(final List<NetworkConnection> connections) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Also drops a second result for the same search, because the flag is cleared just
                // below.
                if (!mSearchRunning) {
                    return;
                }
                mSearchRunning = false;
                mDialogs.close(PanelsActivityDialogs.DialogKey.SEARCHING_HOMER);
                // A LAN re-search looks only for the current server and never offers the list,
                // even when several servers are found.
                if (mLANReconnecting) {
                    updateLanAddress(connections);
                } else if (connections == null || connections.isEmpty()) {
                    mDialogs.showNoHomerFoundDialog(PanelsActivity.this);
                } else {
                    mDialogs.showFoundConnectionsList(PanelsActivity.this, connections);
                }
            }
        });
    }

    /**
     * Stores the LAN address found for the current server (same device UUID) and connects again;
     * without it, the reconnecting-failed dialog is shown.
     */
    private void updateLanAddress(List<NetworkConnection> connections) {
        NetworkConnection current = NetworkConnectionManager.instance().getCurrentConnection();
        NetworkConnection found = null;
        if (current != null && connections != null) {
            for (NetworkConnection connection : connections) {
                // equalsIgnoreCase returns false for a null argument, so a current connection
                // without a UUID never matches; the first match in the list wins.
                if (connection.getDeviceUUID() != null && connection.getDeviceUUID().equalsIgnoreCase(current.getDeviceUUID())) {
                    found = connection;
                    break;
                }
            }
        }
        if (found == null) {
            mDialogs.showReconnectingFailedDialog(this, Context.WIFI_SERVICE);
            return;
        }
        Log.d(TAG, "updateLanAddress(), new LAN address: " + found.getLanAddress());
        // The new address is saved together with a reset error count, so errors counted at the old
        // address do not count against the new one.
        current.setLanAddress(found.getLanAddress());
        current.setCanUpdateLanAddress(true);
        current.setErrorCount(0);
        current.update();

        setLANReconnecting(false);
        setCanReconnect(true);
        setCurrentConnection(current);
        // Sessions still open to the old address are closed before the new connect.
        FHomeApplication.getPanelManager().disconnectAll();
        // Passes true so the connect does not ask for a password again.
        mConnectionInitializer.connect(this, current, true);
    }

    // ---- password dialog (PasswordDialogListener) ----

    /**
     * Checks the typed credentials on the server; on success the password is kept as valid and
     * the connection goes on without asking again.
     */
    @Override
    public void passwordEntered(String password, String login) {
        final NetworkConnection connection = NetworkConnectionManager.instance().getCurrentConnection();
        if (connection == null) {
            closeAppConfigDialog();
            return;
        }
        final boolean webSocket = PanelManagerFactory.isServerWithWebSocket(connection.getHomerVersion());
        // For example, a web-socket server with login "  " is rejected because the trimmed login
        // is empty; other servers ignore the login.
        if (TextUtils.isEmpty(password) || (webSocket && (login == null || TextUtils.isEmpty(login.trim())))) {
            closeAppConfigDialog();
            SnackbarWrapper.make(this, webSocket ? R.string.badPasswordOrLogin : R.string.badPassword, Snackbar.LENGTH_SHORT).show();
            showPasswordDialog(true);
            return;
        }

        // Saved before the check, so updateResources and AuthenticationManager already use the
        // typed values.
        connection.setPassword(password);
        connection.setLogin(login);
        connection.update();
        String userId = UserSettings.getInstance(this).getString("userId");
        FHomeApplication.getRestResourceManager().updateResources(connection, userId);

        // The listener's callbacks are each posted to the UI thread, since they touch dialogs and
        // the connection flow.
        new AuthenticationManager().checkAuthentication(connection, new AuthenticationManager.ResultListener() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Marked valid and saved before connecting, so the connect sees the new
                        // state.
                        connection.setValidPassword(true);
                        connection.update();
                        closeAppConfigDialog();
                        setIgnorePasswordRequest(true);
                        mConnectionInitializer.connect(PanelsActivity.this, connection, true);
                    }
                });
            }

            @Override
            public void onFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Saved as invalid, then the dialog opens again in its wrong-password
                        // form.
                        connection.setValidPassword(false);
                        connection.update();
                        closeAppConfigDialog();
                        SnackbarWrapper.make(PanelsActivity.this, webSocket ? R.string.badPasswordOrLogin : R.string.badPassword, Snackbar.LENGTH_SHORT).show();
                        showPasswordDialog(true);
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                // Neither success nor rejection: the password is left unmarked and the connection
                // is retried.
                Log.e(TAG, "passwordEntered(), authentication check error", e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeAppConfigDialog();
                        SnackbarWrapper.make(PanelsActivity.this, R.string.toastNotConnected, Snackbar.LENGTH_SHORT).show();
                        // The retry goes on with the typed password.
                        setIgnorePasswordRequest(true);
                        mConnectionInitializer.reconnect(PanelsActivity.this, connection);
                    }
                });
            }
        });
    }

    @Override
    public void dialogCanceled(int whatToDo) {
        // The dialog is closed whatever whatToDo holds.
        closeAppConfigDialog();
    }

    // ---- events ----

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatusChanged(NetworkConnectionStatusChangeEvent event) {
        // A null status changes nothing, not even the status strip.
        if (event.getStatus() == null) {
            return;
        }
        int status = event.getStatus();
        mStatusBar.setConnectionStatus(this, status);
        switch (status) {
            // The other codes only update the status strip.
            case 4:
                // The server answers again, so a later loss of its address may be searched for.
                if (mLANReconnecting && !mSearchRunning) {
                    setLANReconnecting(false);
                }
                break;
            // credentials rejected
            case 16:
            case 17:
                // While paused, no dialog is shown; it is left to a later status event.
                if (!mPaused) {
                    showPasswordDialog(true);
                }
                break;
            // cloud error
            case 18:
                // Looked up by tag, so repeated cloud errors show one dialog, not a stack of them.
                if (!mPaused && getSupportFragmentManager().findFragmentByTag(ConnectionCloudInfoDialog.class.getSimpleName()) == null) {
                    ConnectionCloudInfoDialog.getInstance(event.getCloudError())
                            .show(getSupportFragmentManager(), ConnectionCloudInfoDialog.class.getSimpleName());
                }
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionAddressTypeChanged(ConnectionAddressTypeChangeEvent event) {
        mStatusBar.setDisplayedStatus(this, event.getCurrentAddressType());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPanelLoaded(PanelLoadedEvent event) {
        Log.d(TAG, "onPanelLoaded()");
        closeAppConfigDialog();
        // The progress is still closed above, even while paused.
        if (mPaused) {
            // onResume rebuilds the pages.
            return;
        }
        mPanelsPagerView.updatePanels();

        // A server whose panels are not in the app yet is offered once the import into the editor.
        NetworkConnection connection = NetworkConnectionManager.instance().getCurrentConnection();
        // Boolean.TRUE.equals treats a null flag as not shown yet.
        if (connection != null && !mPanelsPagerView.hasPanels()
                && !Boolean.TRUE.equals(connection.getImportPanelsDialogShown())) {
            // Saved before the dialog opens, so it is offered only once per connection.
            connection.setImportPanelsDialogShown(true);
            connection.update();
            mDialogs.showImportServerPanelsDialog(this);
        }
    }

    /**
     * The manager's refresh loop loads the panels again; only the progress is closed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPanelLoadedFailed(PanelLoadedFailedEvent event) {
        Log.w(TAG, "onPanelLoadedFailed()");
        closeAppConfigDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwitchServer(SwitchServerEvent event) {
        NetworkConnection current = NetworkConnectionManager.instance().getCurrentConnection();
        if (current != null && current.getId() != null && current.getId() == event.getServerId()) {
            return;
        }
        // An id that matches no stored connection is logged and the switch is skipped.
        NetworkConnection connection = NetworkConnectionManager.instance().getConnection(event.getServerId());
        if (connection == null) {
            Log.w(TAG, "onSwitchServer(), no connection with id " + event.getServerId());
            return;
        }
        switchConnection(connection);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartServerSettings(StartServerSettingsEvent event) {
        gotoSettings();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTurnOnCloud(TurnOnCloudEvent event) {
        NetworkConnection connection = NetworkConnectionManager.instance().getCurrentConnection();
        if (connection == null) {
            return;
        }
        // Turning cloud access off on a web-socket server waits for the cloud; the progress is
        // closed by cloudAccessSelected.
        if (ConnectionUtils.isEnabledRemoteMode(connection) && FHomeApplication.getPanelManager().isWebSocket()) {
            // The progress appears only when remote mode is on and the manager uses web sockets.
            mDialogs.showConfigurationProgress(this);
        }
        mConnectionInitializer.cloudAccessSelected(this, mDialogs);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartEditor(StartEditorActivityEvent event) {
        // The editor needs a current server, so without one only a snackbar is shown.
        if (NetworkConnectionManager.instance().getCurrentConnection() == null) {
            SnackbarWrapper.make(this, R.string.toastNotConnected, Snackbar.LENGTH_SHORT).show();
            return;
        }
        // After a server version change the user confirms its dialog first.
        if (!mCanOpenEditor) {
            mDialogs.showServerVersionChangedDialog(this);
            return;
        }
        pl.fenvovex.fhome.radio.grid.utils.NavigationUtils.EditorPanelGridRequested.requestedActivity(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartChangePass(StartChangePassActivityEvent event) {
        NetworkConnection connection = NetworkConnectionManager.instance().getCurrentConnection();
        if (connection == null) {
            return;
        }
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        // The password screen gets the connection's id; that id may be null for an unsaved
        // connection.
        intent.putExtra("connectionId", connection.getId());
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerVersionChanged(ServerVersionChangedEvent event) {
        Log.d(TAG, "onServerVersionChanged()");
        // Cleared before the dialog is shown, so the editor stays closed until the dialog's side
        // sets the flag again.
        setmCanOpenEditor(false);
        mDialogs.showServerVersionChangedDialog(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppVersionChanged(AppVersionChangedEvent event) {
        Log.d(TAG, "onAppVersionChanged()");
        mDialogs.showImportServerPanelsDialog(this);
    }

    /**
     * The server stopped answering at its LAN address: the LAN is searched for its new one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLanAddressLost(LanAddressLostEvent event) {
        Log.d(TAG, "onLanAddressLost(), reconnecting: " + mLANReconnecting);
        // A search is already running, or the screen is not in front; either way no second search
        // starts.
        if (mLANReconnecting || mPaused) {
            return;
        }
        NetworkConnection connection = NetworkConnectionManager.instance().getCurrentConnection();
        // The LAN can be searched only over Wi-Fi.
        if (connection == null || !NetworkConnectionManager.instance().isWifiConnected(this)) {
            return;
        }
        // Set before the search, so onSearchFinished takes the LAN branch and calls
        // updateLanAddress.
        setLANReconnecting(true);
        startSearchingHomer(getString(R.string.reconnectingHomer));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkOK(NetworkOKEvent event) {
        // The server answers again, so the LAN state ends, unless a search is still running; its
        // result is still handled.
        if (mLANReconnecting && !mSearchRunning) {
            setLANReconnecting(false);
        }
    }

    /**
     * A lost network shows as failed. When another network comes up, a web-socket manager picks
     * its way (LAN, WAN, cloud) again; REST requests choose their address on each call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkStateChanged(NetworkStateChangedEvent event) {
        Integer networkInterface = event.getCurrentInterface();
        // A negative interface is treated as no network, the same as null.
        if (networkInterface != null && networkInterface < 0) {
            networkInterface = null;
        }
        // For example: last null and new 1 gives true; last 1 and new null gives true; both null
        // gives false; last 1 and new 1 gives false.
        boolean changed = networkInterface == null ? mLastNetworkInterface != null : !networkInterface.equals(mLastNetworkInterface);
        // Stored even while paused, so after onResume the next event is compared with the present
        // network.
        mLastNetworkInterface = networkInterface;
        Log.d(TAG, "onNetworkStateChanged(), interface: " + networkInterface + ", changed: " + changed);
        if (!changed || mPaused) {
            return;
        }
        if (networkInterface == null) {
            // No network at all: the status is set to failed, and the manager is left alone.
            NetworkConnectionManager.instance().setConnectionStatus(ConnectionStatus.FAILED);
            return;
        }
        PanelManager panelManager = FHomeApplication.getPanelManager();
        if (panelManager.isWebSocket() && NetworkConnectionManager.instance().getCurrentConnection() != null) {
            // Old sessions opened on the previous network are closed before the manager checks its
            // connection again.
            panelManager.disconnectAll();
            ((PanelManagerV3) panelManager).checkConnection();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onCurrentConnectionNameChanged(CurrentConnectionNameChangedEvent event) {
        // The event is removed so it is handled once, and not delivered again when onStart
        // registers next time.
        EventBus.getDefault().removeStickyEvent(event);
        NetworkConnection connection = NetworkConnectionManager.instance().getCurrentConnection();
        if (connection != null) {
            setCurrentConnection(connection);
        }
        refreshServerList();
    }

    // ---- helpers ----

    /**
     * Makes the connection current and starts the app again on it, once pending requests of the
     * previous one are cancelled.
     */
    private void switchConnection(final NetworkConnection connection) {
        Log.d(TAG, "switchConnection(), " + connection.getName());
        PanelManager panelManager = FHomeApplication.getPanelManager();
        // The old server's manager is paused, disconnected and emptied before the current
        // connection is replaced.
        panelManager.pause();
        panelManager.disconnectAll();
        panelManager.clearCache();
        // The current connection is cleared before the new one is set.
        NetworkConnectionManager.instance().clearCurrentConnection();
        NetworkConnectionManager.instance().setCurrentConnection(connection);
        // With firstRun set, the restarted main screen connects again from the start, as on a
        // fresh launch.
        FHomeApplication.getInstance().setFirstRun(true);
        // The restart waits until every pending request is cancelled; runOnUiThread is used
        // because the callback's thread is not fixed.
        RestApplication.getRestClient().cancelAllRequests(new OperationFinishedListener() {
            @Override
            public void onFinished() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NavigationUtils.restartApp(PanelsActivity.this);
                    }
                });
            }
        });
    }

    /**
     * Returns without change when the layout has no name view.
     */
    private void updateConnectionName() {
        TextView connectionName = findViewById(R.id.connectionName);
        if (connectionName == null) {
            return;
        }
        // Prefers this screen's connection and falls back to the manager's current one; an empty
        // name is shown when neither exists.
        NetworkConnection connection = mCurrentConnection != null
                ? mCurrentConnection : NetworkConnectionManager.instance().getCurrentConnection();
        connectionName.setText(connection != null ? connection.getName() : "");
    }

    /**
     * Rebuilds the drawer's server entries from the stored connections.
     */
    private void refreshServerList() {
        List<IProfile> profiles = new ArrayList<IProfile>();
        // A null list leaves the drawer with no server entries.
        List<NetworkConnection> connections = NetworkConnectionManager.instance().getConnections();
        if (connections != null) {
            for (NetworkConnection connection : connections) {
                profiles.add(mToolbarManager.createTab(connection, this));
            }
        }
        // The active entry is marked after the rebuild, because the rebuild replaces the entries.
        mToolbarManager.updateToolbar(profiles, this);
        NetworkConnection current = NetworkConnectionManager.instance().getCurrentConnection();
        if (current != null && current.getId() != null) {
            mToolbarManager.setActiveServer(current.getId());
        }
    }

    private Integer readNetworkInterface() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // The active network's type is returned only while it is connected, otherwise null, the
        // same value that onNetworkStateChanged uses for no network.
        return activeNetwork != null && activeNetwork.isConnected() ? activeNetwork.getType() : null;
    }

    /**
     * NetworkSchedulerService listens for network changes (posting NetworkStateChangedEvent) while
     * a network is up.
     */
    private void scheduleNetworkJob() {
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // No scheduler service means no job, and network changes then only show through the
        // screen's other events.
        if (jobScheduler == null) {
            return;
        }
        // NETWORK_TYPE_ANY lets the job run only while some network is up.
        JobInfo jobInfo = new JobInfo.Builder(NETWORK_JOB_ID, new ComponentName(this, NetworkSchedulerService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        jobScheduler.schedule(jobInfo);
    }
}
