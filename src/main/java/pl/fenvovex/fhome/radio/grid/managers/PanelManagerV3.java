/*
 * Keeps one websocket link to a home server open over one of three routes: LAN, WAN or a cloud
 * proxy. Three ConnectionStateListener objects, handed to SocketUtils in the constructor, react to
 * CONNECTING, CONNECTED and DISCONNECTED events. They arm and cancel a timeout, record the route
 * on the current NetworkConnection and publish status through NetworkConnectionManager and
 * EventBus. Each failure calls checkConnection(false), which picks the next route from
 * mLastTypeConnection and the Wi-Fi state. On connect, checkProjectVersion fetches the system
 * status, then panelConfig and loadAllStatus bring in cells and their states. Request methods take
 * the login and hashed password from the current connection and hand them to SocketUtils, and
 * bounded error and log lists feed getReport.
 */
package pl.fenvovex.fhome.radio.grid.managers;

import android.app.Activity;
import android.text.TextUtils;

import com.fenvovex.fhomeradio.common.CommonApplication;
import com.fenvovex.fhomeradio.common.diagnostic.Log;
import com.fenvovex.fhomeradio.common.utils.SecurityUtils;
import com.fenvovex.fhomeradio.common.utils.SocketUtils;
import com.fenvovex.fhomeradio.common.utils.UserSettings;
import com.google.gson.Gson;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections4.CollectionUtils;
import org.greenrobot.eventbus.EventBus;

import pl.com.fenvovex.fhome.db.customtype.AddressType;
import pl.com.fenvovex.fhome.db.dao.Cell;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.ProxySettings;
import pl.com.fenvovex.fhome.db.event.InvalidUUIDOfServer;
import pl.com.fenvovex.fhome.db.event.NetworkConnectionStatusChangeEvent;
import pl.com.fenvovex.fhome.db.event.ServerVersionChangedEvent;
import pl.com.fenvovex.fhome.db.manager.ConnectionStatus;
import pl.com.fenvovex.fhome.db.service.CellService;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.util.OperationFinishedListener;
import pl.com.fenvovex.fhome.db.util.Version;
import pl.com.fenvovex.fhome.rest.event.networkstate.LanAddressLostEvent;
import pl.com.fenvovex.fhome.rest.model.cell.CellConfig;
import pl.com.fenvovex.fhome.rest.model.cell.CellList;
import pl.com.fenvovex.fhome.rest.model.config.Config;
import pl.com.fenvovex.fhome.rest.model.panel.allpanels.AllPanels;
import pl.minebex.websocketcloudclient.CloudError;
import pl.minebex.websocketcloudclient.data.CameraConfig;
import pl.minebex.websocketcloudclient.data.StatusTouches;
import pl.minebex.websocketcloudclient.data.SystemStatus;
import pl.minebex.websocketcloudclient.data.Touches;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;
import pl.minebex.websocketcloudclient.session.ConnectionState;
import pl.minebex.websocketcloudclient.session.ConnectionStateListener;
import pl.minebex.websocketcloudclient.session.NotificationListener;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.events.PanelLoadedEvent;
import pl.fenvovex.fhome.radio.grid.utils.AppVersionManager;

public class PanelManagerV3 extends PanelManager implements SocketUtils.SocketUtilsListener {
    /**
     * Log tag taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Delay in milliseconds passed to Timer.schedule; LAN and WAN attempts that are still
     * connecting after this long are cut off and the rotation moves on.
     */
    private final int SOCKET_TIMEOUT_TIME = 4000;
    /**
     * Route the current timeout timer was armed for; the timer task reads it to decide whether to
     * act.
     */
    private AddressType mTypeConnection;
    /**
     * Route last tried or last connected; checkConnection's switch reads it to choose the next
     * route. UNKNOWN, set here and again by disconnectAll, makes the next pass start with LAN when
     * on Wi-Fi and with WAN otherwise.
     */
    private AddressType mLastTypeConnection = AddressType.UNKNOWN;
    /**
     * Set by every CONNECTING branch and cleared on CONNECTED, DISCONNECTED, timeout and
     * disconnectAll; the timeout task does nothing once it is false.
     */
    private boolean mIsConnecting = false;

    /**
     * Set to 1 after a LAN drop and to 0 elsewhere; in this class it is only read by toString, so
     * it shows up in getReport.
     */
    private int mLanErroCount = 0;


    /**
     * Per-route lists of recent connection failures, capped by addError and printed by getReport.
     */
    private List<Throwable> mLanErrorList = new ArrayList<>();
    private List<Throwable> mWanErrorList = new ArrayList<>();
    private List<Throwable> mCloudErrorList = new ArrayList<>();
    /**
     * In-memory trace of manager activity, capped by addLog and printed at the end of getReport.
     */
    private List<Log> mLogList = new ArrayList<>();

    /**
     * Lock shared by both sendXEvent overloads, so only one send is issued to SocketUtils at a
     * time; the asynchronous replies are not covered by it.
     */
    private Object objectXEvent = new Object();

    /**
     * Receives status changes the server pushes without being asked.
     */
    private NotificationListener<StatusTouches> notificationListener = new NotificationListener<StatusTouches>() {


        @Override
        public void notificationReceived(StatusTouches statusTouches) {
            Gson gson = new Gson();
            String statusTouchesString = gson.toJson(statusTouches);
            android.util.Log.d(TAG, "notification(), " + statusTouchesString);
            addLog("notification(): " + statusTouchesString);
            // StatusTouches and CellList are different types, so the object goes out to JSON and
            // back into CellList; this works only while both share the same field names.
            CellList statusTouches2 = gson.fromJson(statusTouchesString, CellList.class);

            // Passes a null listener because no caller is waiting on a pushed update.
            handleStatusResponse(statusTouches2.getCellStatuses(), null);

            // A pushed notification can only arrive over a live link, so the status is forced to
            // CONNECTED if it says anything else.
            if (NetworkConnectionManager.instance().getStatus() != ConnectionStatus.CONNECTED) {
                NetworkConnectionManager.instance().setForceConnectionStatus(ConnectionStatus.CONNECTED);
            }
        }

    };

    /**
     * Handles state changes of the cloud (proxy) link.
     */
    private ConnectionStateListener connectionStateCloudListener = new ConnectionStateListener() {

        @Override
        public void onConnectionStateChanged(ConnectionState connectionState, Throwable throwable) {
            android.util.Log.d(TAG, "onConnectionCloudStateChanged(), state: " + connectionState.name());
            addLog("onConnectionCloudStateChanged(), state: " + connectionState.name(), throwable);
            addCloudError(throwable);

            NetworkConnection nc = mNetworkConnectionManager.getCurrentConnection();
            switch (connectionState) {
                case CONNECTING:
                    // Recording PROXY here means that if this attempt fails, checkConnection
                    // carries on from the cloud route: to LAN on Wi-Fi, to WAN otherwise.
                    mLastTypeConnection = AddressType.PROXY;
                    mIsConnecting = true;
                    // The timer is armed for PROXY, but its task returns without acting for that
                    // route, so a cloud attempt is cut off only by its own DISCONNECTED event.
                    startTimeoutTimer(AddressType.PROXY);
                    checkToNotifyConnecting();
                    break;
                case CONNECTED:

                    // Cached cells, providers and statuses are cleared before any data from the
                    // newly reached server is loaded.
                    connectedToNewServer();
                    // Resets the cloud error flag so a later cloud failure posts its error event
                    // again.
                    mSocketUtils.setCloudErrorState(0);
                    mIsConnecting = false;
                    stopTimeoutTimer();

                    // Stores the route that worked on the persisted connection record.
                    if (nc != null) {
                        nc.setLastAddressType(AddressType.PROXY);
                        nc.update();
                    }

                    NetworkConnectionManager.instance().setForceConnectionStatus(ConnectionStatus.CONNECTED);
                    // Starts the post-connect chain: system status, then configuration and cell
                    // statuses.
                    checkProjectVersion();
                    break;
                case DISCONNECTED:
                    // If SocketUtils reports a local link active or connecting, this drop is not a
                    // loss of service. The LAN and WAN CONNECTED branches close the cloud link
                    // themselves. Such a drop only stops the timer, with no failover and no
                    // disconnected status.
                    if (mSocketUtils.isLocalConnecting()) {
                        stopTimeoutTimer();
                        return;
                    }
                    mLanErroCount = 0;
                    mIsConnecting = false;
                    mSocketUtils.disconnect();
                    stopTimeoutTimer();

                    checkToNotifyDisconnected();

                    // A CloudError message picks the reaction. Account or unique-ID problems and
                    // RESOURCE_NOT_CONNECTED post CONNECTION_ERROR, set the error flag and call
                    // disconnectAll, so the rotation stops. RESOURCE_NOT_RESPONSE posts once while
                    // the error is not already shown and does not retry. Any other CloudError
                    // retries with the error state cleared.
                    if (throwable != null && throwable instanceof CloudError) {
                        CloudError cloudError = (CloudError) throwable;
                        if (cloudError.getMessage().equalsIgnoreCase(CloudError.Code.NOT_FOUND_UNIQUE_ID.name())
                                || cloudError.getMessage().equalsIgnoreCase(CloudError.Code.ACCOUNT_NOT_ACTIVATED.name())
                                || cloudError.getMessage().equalsIgnoreCase(CloudError.Code.ACCOUNT_BLOCKED.name())
                                || cloudError.getMessage().equalsIgnoreCase(CloudError.Code.ACCOUNT_NOT_EXIST.name())) {
                            EventBus.getDefault().post(new NetworkConnectionStatusChangeEvent(ConnectionStatus.CONNECTION_ERROR, cloudError, null));
                            mSocketUtils.setCloudErrorState(1);
                            // disconnectAll also resets mLastTypeConnection to UNKNOWN and drops
                            // the pending listener, which checkToNotifyDisconnected has already
                            // failed just above.
                            disconnectAll();
                        } else if (cloudError.getMessage().equalsIgnoreCase(CloudError.Code.RESOURCE_NOT_CONNECTED.name())) {
                            disconnectAll();
                            EventBus.getDefault().post(new NetworkConnectionStatusChangeEvent(ConnectionStatus.CONNECTION_ERROR, cloudError, null));
                            mSocketUtils.setCloudErrorState(1);
                        } else if (cloudError.getMessage().equalsIgnoreCase(CloudError.Code.RESOURCE_NOT_RESPONSE.name())) {
                            if (!mSocketUtils.isCloudErrorShowed()) {
                                EventBus.getDefault().post(new NetworkConnectionStatusChangeEvent(ConnectionStatus.CONNECTION_ERROR, cloudError, null));
                            }
                            mSocketUtils.setCloudErrorState(1);
                        } else {
                            checkConnection(true);
                        }

                        android.util.Log.d(TAG, "cloud error connection: ", throwable);
                        // Returning here skips the plain checkConnection(false) below, so each
                        // CloudError branch decides on its own whether to retry.
                        return;
                    }

                    // A drop without a CloudError continues the rotation from PROXY.
                    checkConnection(false);
                    break;

            }
        }
    };

    /**
     * Handles state changes of the LAN link.
     */
    private ConnectionStateListener connectionStateLanListener = new ConnectionStateListener() {

        @Override
        public void onConnectionStateChanged(ConnectionState connectionState, Throwable throwable) {
            android.util.Log.d(TAG, "onConnectionLanStateChanged(), state: " + connectionState.name());
            addLog("onConnectionLanStateChanged(), state: " + connectionState.name(), throwable);
            addLanError(throwable);
            NetworkConnection nc = mNetworkConnectionManager.getCurrentConnection();
            switch (connectionState) {
                case CONNECTING:
                    mIsConnecting = true;
                    mLastTypeConnection = AddressType.LAN;
                    startTimeoutTimer(AddressType.LAN);
                    checkToNotifyConnecting();

                    // If Wi-Fi is already gone, a DISCONNECTED event is fed straight into this
                    // same listener, so the rotation moves on at once instead of waiting for the
                    // 4000 ms timeout.
                    if (!NetworkConnectionManager.instance().isWifiConnected(EditorApplication.context())) {
                        connectionStateLanListener.onConnectionStateChanged(ConnectionState.DISCONNECTED, null);
                    }
                    break;
                case CONNECTED:
                    connectedToNewServer();
                    mLanErroCount = 0;
                    mIsConnecting = false;
                    stopTimeoutTimer();

                    if (nc != null) {
                        nc.setLastAddressType(AddressType.LAN);
                        nc.update();
                    }

                    // Closes the cloud link once LAN is up, so only one link stays open; the cloud
                    // listener's DISCONNECTED then takes its early return at the local-connection
                    // check.
                    mSocketUtils.disconnectCloud();

                    NetworkConnectionManager.instance().setForceConnectionStatus(ConnectionStatus.CONNECTED);
                    checkProjectVersion();

                    break;
                case DISCONNECTED:
                    mLanErroCount = 1;
                    mIsConnecting = false;
                    mSocketUtils.disconnect();
                    stopTimeoutTimer();

                    // A LAN drop while still on Wi-Fi may mean the server changed its local IP, so
                    // LanAddressLostEvent is posted to ask for a new one; checkIpOfServerIsChanged
                    // checks Wi-Fi again itself.
                    if (NetworkConnectionManager.instance().isWifiConnected(EditorApplication.context())) {
                        checkIpOfServerIsChanged();
                    }

                    checkToNotifyDisconnected();

                    // mLastTypeConnection is LAN here, set on CONNECTING, so the next attempt is
                    // WAN.
                    checkConnection(false);
                    break;

            }
        }
    };

    /**
     * Handles state changes of the WAN link; it mirrors the LAN listener, except that CONNECTING
     * does not check Wi-Fi and a drop resets the LAN error count to 0.
     */
    private ConnectionStateListener connectionStateWanListener = new ConnectionStateListener() {

        @Override
        public void onConnectionStateChanged(ConnectionState connectionState, Throwable throwable) {
            android.util.Log.d(TAG, "onConnectionWanStateChanged(), state: " + connectionState.name());
            addLog("onConnectionWanStateChanged(), state: " + connectionState.name(), throwable);
            addWanError(throwable);

            NetworkConnection nc = mNetworkConnectionManager.getCurrentConnection();
            switch (connectionState) {
                case CONNECTING:
                    mLastTypeConnection = AddressType.WAN;
                    mIsConnecting = true;
                    startTimeoutTimer(AddressType.WAN);
                    checkToNotifyConnecting();
                    break;
                case CONNECTED:
                    connectedToNewServer();
                    mIsConnecting = false;
                    stopTimeoutTimer();

                    if (nc != null) {
                        nc.setLastAddressType(AddressType.WAN);
                        nc.update();
                    }

                    // As with LAN, a working WAN link closes the cloud link so that two links are
                    // never kept open.
                    mSocketUtils.disconnectCloud();

                    NetworkConnectionManager.instance().setForceConnectionStatus(ConnectionStatus.CONNECTED);
                    checkProjectVersion();
                    break;
                case DISCONNECTED:
                    mLanErroCount = 0;
                    mIsConnecting = false;
                    mSocketUtils.disconnect();
                    stopTimeoutTimer();

                    if (NetworkConnectionManager.instance().isWifiConnected(EditorApplication.context())) {
                        checkIpOfServerIsChanged();
                    }

                    checkToNotifyDisconnected();

                    // With mLastTypeConnection at WAN, the next attempt is the cloud route.
                    checkConnection(false);
                    break;

            }
        }
    };

    /**
     * Owns the actual sockets; every connect, disconnect and request in this class goes through
     * it.
     */
    protected SocketUtils mSocketUtils;

    /**
     * The listener fields are initialised after super() returns but before this body runs, so
     * SocketUtils receives non-null listeners; this class is also passed as the
     * SocketUtilsListener.
     */
    public PanelManagerV3() {
        super();

        mSocketUtils = new SocketUtils(notificationListener, connectionStateCloudListener,
                connectionStateLanListener, connectionStateWanListener, this);
    }

    @Override
    public void pause() {
        super.pause();
        // Pausing closes every link and resets the rotation state, so the next checkConnection
        // starts fresh.
        disconnectAll();
    }

    @Override
    public void pauseAll(boolean wasPaused) {
        super.pauseAll(wasPaused);
    }

    @Override
    public void disconnectAll() {
        super.disconnectAll();

        android.util.Log.d(TAG, "disconnectAll()");
        addLog("disconnectAll()");
        mLanErroCount = 0;
        mIsConnecting = false;
        mLastTypeConnection = AddressType.UNKNOWN;
        clearListner();

        if (connectingThread != null) {
            connectingThread.interrupt();
            connectingThread = null;
        }

        mSocketUtils.disconnect();
        stopTimeoutTimer();

    }

    /**
     * True when SocketUtils reports either a local or a cloud link in progress or open; every
     * connection entry point returns early on true, so only one attempt runs at a time.
     */
    private boolean isConnectingOrConnected() {
        return mSocketUtils.isLocalConnecting() || mSocketUtils.isCloudConnecting();
    }

    /**
     * Makes the LAN attempt of the rotation, after the Wi-Fi-only and busy checks.
     */
    private void tryConnectToLocal() {
        android.util.Log.d(TAG, "tryConnectToLocal()");
        addLog("tryConnectToLocal()");
        if (!canConnectWithSettingsByWiFiOnly()) {
            return;
        }

        if (isConnectingOrConnected()) {
            android.util.Log.d(TAG, "tryConnectToLocal(), some connection exist or is connecting");
            addLog("tryConnectToLocal(), some connection exist or is connecting");
            return;
        }

        android.util.Log.d(TAG, "tryConnectToLocal()after check is connecting");
        NetworkConnection networkConnection = mNetworkConnectionManager.getCurrentConnection();
        // LAN is recorded before the choice below, so if LAN cannot be used the
        // checkConnection(false) call moves on to WAN. Example: Wi-Fi on but no LAN address
        // stored, so the last type is LAN and checkConnection calls switchToWan.
        mLastTypeConnection = AddressType.LAN;
        if (networkConnection != null && !TextUtils.isEmpty(networkConnection.getLanAddress())
                && NetworkConnectionManager.instance().isWifiConnected(CommonApplication.context())) {
            switchToLan();
        } else if (networkConnection != null) {
            checkConnection(false);
        }
    }


    /**
     * Opens the cloud link, but only when the stored proxy settings carry a login.
     */
    public void switchToCloud() {
        android.util.Log.d(TAG, "switchToCloud()");
        addLog("switchToCloud()");

        if (!canConnectWithSettingsByWiFiOnly()) {
            return;
        }

        if (isConnectingOrConnected()) {
            android.util.Log.d(TAG, "switchToCloud(), some connection exist or is connecting");
            addLog("switchToCloud(), some connection exist or is connecting");
            return;
        }

        android.util.Log.d(TAG, "switchToCloud(), after check is connecting");
        addLog("switchToCloud(), after check is connecting");
        NetworkConnection networkConnection = mNetworkConnectionManager.getCurrentConnection();
        if (networkConnection != null && networkConnection.getProxySettings() != null &&
                !TextUtils.isEmpty(networkConnection.getProxySettings().getProxyLogin())) {
            try {
                // The timer is armed before connecting so that any earlier timeout is cancelled;
                // the PROXY task itself does nothing when it fires.
                startTimeoutTimer(AddressType.PROXY);
                mSocketUtils.connectByCloud(networkConnection);
            } catch (Exception e) {
                android.util.Log.e(TAG, "switchToCloud(), error", e);
                // On a thrown error or a missing proxy login, PROXY is marked as tried so the
                // rotation goes on to LAN on Wi-Fi or WAN without it.
                mLastTypeConnection = AddressType.PROXY;
                stopTimeoutTimer();
                checkConnection(false);
            }
        } else {
            mLastTypeConnection = AddressType.PROXY;
            checkConnection(false);
        }

    }

    /**
     * Opens the WAN link. It has no busy check of its own; it is called only from
     * checkConnection's switch, after that method's own busy check.
     */
    private void switchToWan() {
        android.util.Log.d(TAG, "switchToWan()");
        addLog("switchToWan()");
        if (!canConnectWithSettingsByWiFiOnly()) {
            // Off Wi-Fi with the wifiOnly setting, this marks WAN and re-enters checkConnection,
            // which then posts FAILED at its own Wi-Fi-only check and stops.
            mLastTypeConnection = AddressType.WAN;
            checkConnection(false);
            return;
        }

        android.util.Log.d(TAG, "switchToWan() after check is connecting");
        NetworkConnection networkConnection = mNetworkConnectionManager.getCurrentConnection();

        // In cloud-only mode WAN is skipped; re-entering checkConnection sends the flow to its
        // cloud-only branch.
        if(canConnectWithSettingsByCloudOnly()){
            mLastTypeConnection = AddressType.WAN;
            checkConnection(false);
            return;
        }

        android.util.Log.d(TAG, "switchToWan(), wan: " + (networkConnection != null ? networkConnection.getWanAddress() : "empty"));
        addLog("switchToWan(), wan: " + (networkConnection != null ? networkConnection.getWanAddress() : "empty"));

        if (networkConnection != null && !TextUtils.isEmpty(networkConnection.getWanAddress())) {
            try {
                startTimeoutTimer(AddressType.WAN);
                mSocketUtils.connectByWan(networkConnection);
            } catch (Exception e) {
                // A connect that throws is treated like a failed attempt: WAN is marked and the
                // rotation moves to the cloud.
                mLastTypeConnection = AddressType.WAN;
                stopTimeoutTimer();
                checkConnection(false);
            }

            android.util.Log.d(TAG, "switchToWan(), return true");
        } else {
            android.util.Log.d(TAG, "switchToWan(), return false");
            mLastTypeConnection = AddressType.WAN;
            checkConnection(false);
        }
    }

    /**
     * Background thread started by the public checkConnection(); a new call or disconnectAll
     * interrupts it and replaces it.
     */
    private Thread connectingThread;

    /**
     * Public entry that runs the rotation with error states cleared on a new thread, so callers on
     * the main thread do not block on connecting. It does nothing while a link is active or
     * connecting.
     */
    public void checkConnection() {
        android.util.Log.d(TAG, "checkConnection()");
        addLog("checkConnection() " + String.valueOf(NetworkConnectionManager.instance().getCurrentConnection()));
        if (!isConnectingOrConnected()) {
            if (connectingThread != null) {
                connectingThread.interrupt();
                connectingThread = null;
            }

            connectingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    android.util.Log.d(TAG, " checkconnection start");
                    checkConnection(true);
                    android.util.Log.d(TAG, " checkconnection end");
                }
            });

            try {
                connectingThread.start();
            } catch (IllegalThreadStateException e) {
                // A failure to start the thread is logged to the report instead of being thrown to
                // the caller.
                addLog("checkConnection() start connecting thread", e);
            }
        }
    }

    /**
     * Core dispatcher for reconnecting. In order: it optionally clears error state, stops if a
     * link is already busy, reports FAILED when Wi-Fi-only blocks, handles cloud-only mode, checks
     * that some address is usable, and then picks the next route.
     */
    private void checkConnection(boolean clearError) {
        String log = "checkConnection(), force: " + clearError + ", settings: " + canConnectWithSettingsByWiFiOnly();
        android.util.Log.d(TAG, log);
        addLog("checkConnection(), force: " + clearError + ", onlyWifi: " + !canConnectWithSettingsByWiFiOnly());

        // Read once up front; the route table below uses this value even if Wi-Fi changes while
        // the method runs.
        boolean wifiConnected = NetworkConnectionManager.instance().isWifiConnected(EditorApplication.context());

        if (clearError) {
            mLanErroCount = 0;
            mSocketUtils.setCloudErrorState(0);
        }

        if (isConnectingOrConnected()) {
            android.util.Log.d(TAG, "some connection exist or is connecting");
            addLog("some connection exist or is connecting");
            return;
        }

        // Off Wi-Fi with the wifiOnly setting, FAILED is posted and no attempt is made; the cloud
        // error flag is reset so a later cloud error is shown again.
        if (!canConnectWithSettingsByWiFiOnly()) {
            mSocketUtils.setCloudErrorState(0);
            EventBus.getDefault().post(new NetworkConnectionStatusChangeEvent(ConnectionStatus.FAILED, null));
            return;
        }

        NetworkConnection networkConnection = mNetworkConnectionManager.getCurrentConnection();

        // Cloud-only mode never falls back to LAN or WAN. Without a proxy password it returns with
        // no attempt and no status event; switchToCloud also needs a proxy login.
        if(canConnectWithSettingsByCloudOnly() && networkConnection != null){
            ProxySettings proxySettings = networkConnection.getProxySettings();
            if(proxySettings != null && !TextUtils.isEmpty(proxySettings.getProxyPassword())){
                switchToCloud();

            }

            return;
        }

        if (networkConnection != null) {
            // With no usable address the method returns quietly, with no event.
            if (!hasUsableAddress(networkConnection, wifiConnected)) {
                return;
            }
            android.util.Log.d(TAG, "checkConnection(), last addressType: " + mLastTypeConnection.name() + ", is wifi connected: " + wifiConnected);
            addLog("checkConnection(), last addressType: " + mLastTypeConnection.name() + ", is wifi connected: " + wifiConnected);
            // Route table off Wi-Fi. WAN goes to cloud, while PROXY, LAN and UNKNOWN go to WAN, so
            // failures alternate WAN and cloud.
            if (!wifiConnected) {
                addLog("checkConnection(). proxy and not wifi");
                switch (mLastTypeConnection) {
                    case WAN:
                        switchToCloud();
                        break;
                    case PROXY:
                        switchToWan();
                        break;

                    case LAN:
                    default:
                        switchToWan();
                        break;
                }

            } else {
                // Route table on Wi-Fi, cycling LAN, WAN, cloud, LAN. Example from UNKNOWN:
                // tryConnectToLocal; the LAN drop leaves LAN, so WAN; the WAN drop leaves WAN, so
                // cloud; a cloud drop leaves PROXY, so LAN again.
                switch (mLastTypeConnection) {
                    case WAN:
                        switchToCloud();
                        break;

                    case PROXY:
                        tryConnectToLocal();
                        break;

                    case LAN:
                        switchToWan();
                        break;


                    default:
                        tryConnectToLocal();
                        break;
                }
            }
        }
    }

    /**
     * A LAN address counts only while on Wi-Fi; a WAN address or a proxy login counts at any time.
     * Example: off Wi-Fi with only a LAN address stored gives false.
     */
    private boolean hasUsableAddress(NetworkConnection nc, boolean wifiConnected) {
        return (wifiConnected && !TextUtils.isEmpty(nc.getLanAddress()))
                || !TextUtils.isEmpty(nc.getWanAddress())
                || (nc.getProxySettings() != null && !TextUtils.isEmpty(nc.getProxySettings().getProxyLogin()));
    }

    @Override
    protected void panelConfig() {
        getTouches(new OperationResultListener<Touches>() {

            @Override
            public void success(Touches touches) {
                android.util.Log.d(TAG, "panelConfig(), success");
                Gson gson = new Gson();
                String config = gson.toJson(touches);
                // Touches is turned into Config through a JSON round trip, as the notification
                // listener does for statuses.
                Config conf = gson.fromJson(config, Config.class);
                android.util.Log.d(TAG, "panelConfig(), success, get from json");

                panelConfigResult(conf);
                android.util.Log.d(TAG, "panelConfig(), success, finish parse config result");
                // Marking the configuration as downloaded makes later loadPanels calls only post
                // PanelLoadedEvent instead of fetching again.
                mNetworkConnectionManager.getCurrentConnection().setConfigDownloaded(true);
                mNetworkConnectionManager.getCurrentConnection().update();
                mPanelsDownloading = false;
                android.util.Log.d(TAG, "loadAllStatus(), from panelConfig");
                // Statuses are loaded only after the cells exist, since loadAllStatus skips its
                // request until the configuration flag set above is true.
                loadAllStatus(null);
                EventBus.getDefault().post(new PanelLoadedEvent());
                NetworkConnectionManager.instance().setForceConnectionStatus(ConnectionStatus.CONNECTED);
                android.util.Log.d(TAG, "panelConfig(), success, finish");
            }

            @Override
            public void failure(Throwable throwable) {
                android.util.Log.d(TAG, "touches() failure()", throwable);
                if (CloudError.Code.CANT_CONNECT.name().equals(throwable.getMessage())) {
                    // On Wi-Fi, CANT_CONNECT posts LanAddressLostEvent; off Wi-Fi nothing happens.
                    checkCanConnect();

                } else if (isCredentialsError(throwable.getMessage())) {
                    EventBus.getDefault().post(new NetworkConnectionStatusChangeEvent(ConnectionStatus.AUTHORIZATION_FAILED, null));
                } else if (CloudError.Code.INVALID_LOGIN.name().equals(throwable.getMessage())) {
                    EventBus.getDefault().post(new NetworkConnectionStatusChangeEvent(ConnectionStatus.LOGIN_NOT_RECOGNIZED, null));
                }
            }
        });
    }

    /**
     * Turns each CellConfig into a Cell through the base class getCell and saves the batch. An
     * entry that throws is logged and skipped, so one bad entry does not lose the rest.
     */
    private void panelConfigResult(Config config) {
        android.util.Log.d(TAG, "panelConfigResult()");
        if (config != null && config.getMobileDisplayProperties() != null &&
                !CollectionUtils.isEmpty(config.getMobileDisplayProperties().getCellConfigs())) {

            List<Cell> cellList = new ArrayList<>();
            android.util.Log.d(TAG, "panelConfigResult(), for start");
            for (int i = 0; i < config.getMobileDisplayProperties().getCellConfigs().size(); i++) {
                android.util.Log.d(TAG, "panelConfigResult(), for position: " + i);
                CellConfig cellConfig = config.getMobileDisplayProperties().getCellConfigs().get(i);
                android.util.Log.d(TAG, "panelConfigResult(), for cellConfig: " + cellConfig.toString());
                try {
                    Cell cell = getCell(null, cellConfig);
                    android.util.Log.d(TAG, "panelConfigResult(), add cell: " + cell.toString());
                    cellList.add(cell);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "panelConfigResult() error", e);
                }

            }
            android.util.Log.d(TAG, "panelConfigResult(), for finish");

            // Saving and resetting the connection's cells happen only when at least one cell was
            // built, so an empty or fully failed config leaves the stored cells as they were.
            if (CollectionUtils.isNotEmpty(cellList)) {
                android.util.Log.d(TAG, "panelConfigResult(), list not empty");
                CellService.instance().save(cellList);
                mNetworkConnectionManager.getCurrentConnection().resetCells();
            }

        } else {
            android.util.Log.w(TAG, "cell configs list is empty");
        }
    }


    @Override
    protected void updateCells(String projectNumber, OperationFinishedListener listener) {
        android.util.Log.d(TAG, "loadAllStatus(), from updateCells");

        loadAllStatus(listener);
    }

    /**
     * Does nothing here; checkProjectVersion calls it after each successful version check, and it
     * is protected so a subclass can add work at that point.
     */
    protected void batteryStatusRequired() {
    }

    @Override
    public void loadPanels() {
        try {
            if (!mNetworkConnectionManager.getCurrentConnection().isConfigDownloaded()) {
                panelConfig();
            } else {
                android.util.Log.d(TAG, "loadPanels, notify onPanelLoaded");
                EventBus.getDefault().post(new PanelLoadedEvent());
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "loadPanels", e);
        }

    }

    @Override
    public void importServerPanelsIntoApp(Activity activity, ImportServerPanelIntoAppStatusListener listener) {
        android.util.Log.e(TAG, "there aren't any panels on server in this version");
    }

    @Override
    protected boolean isAutoRefreshEnable() {
        return false;
    }

    @Override
    protected void allPanelsResult(AllPanels response) {
    }

    @Override
    protected void sendXEvent(Cell cell, String value, boolean key) {
        synchronized (objectXEvent) {
            addLog("sendXEvent() for cell" + cell.getId() + " objectID: " + cell.getObjectId() + ", name: " + cell.getName() + ", value: " + value);
            NetworkConnection networkConnection = mNetworkConnectionManager.getCurrentConnection();
            if (networkConnection != null) {
                String user = networkConnection.getLogin();
                String password = passwordHashed(networkConnection.getPassword());

                mSocketUtils.sendXEvent(String.valueOf(cell.getObjectId()), value, user, password, new OperationResultListener<Void>() {

                    @Override
                    public void success(Void aVoid) {
                        android.util.Log.d(TAG, "sendXEvent(), success");
                        addLog("sendXEvent() success for " + cell.getId() + " objectID: " + cell.getObjectId() + ", name: " + cell.getName() + ", value: " + value);
                        NetworkConnectionManager.instance().setForceConnectionStatus(ConnectionStatus.CONNECTED);
                    }

                    @Override
                    public void failure(Throwable throwable) {
                        android.util.Log.d(TAG, "sendXEvent(), failure", throwable);
                        addLog("sendXEvent(), failure", throwable);
                        if (CloudError.Code.CANT_CONNECT.name().equals(throwable.getMessage())) {
                            checkCanConnect();

                        } else if (isCredentialsError(throwable.getMessage())) {
                            EventBus.getDefault().post(new NetworkConnectionStatusChangeEvent(ConnectionStatus.AUTHORIZATION_FAILED, null));
                        } else if (CloudError.Code.INVALID_LOGIN.name().equals(throwable.getMessage())) {
                            EventBus.getDefault().post(new NetworkConnectionStatusChangeEvent(ConnectionStatus.LOGIN_NOT_RECOGNIZED, null));
                        }
                    }
                });
            }
        }
    }

    /**
     * Same send by raw object id, with the reply handled by the caller's listener; with no current
     * connection that listener is never called.
     */
    public void sendXEvent(String objectID, String value, OperationResultListener<Void> operationResultListener) {
        synchronized (objectXEvent) {
            addLog("sendXEvent() for objectId" + objectID);

            NetworkConnection networkConnection = mNetworkConnectionManager.getCurrentConnection();
            if (networkConnection != null) {
                String user = networkConnection.getLogin();
                String password = passwordHashed(networkConnection.getPassword());

                mSocketUtils.sendXEvent(String.valueOf(objectID), value, user, password, operationResultListener);
            }
        }

    }

    /**
     * Hashing runs on a new thread. The old password and the first new password go through
     * passwordHashed, the second through encrypt512. With no current connection the listener is
     * never called.
     */
    public void changePassword(String oldPassword, String newPasswordForSha1, String newPasswordForSha512, OperationResultListener<Void> operationResultListener) {

        final NetworkConnection networkConnection = mNetworkConnectionManager.getCurrentConnection();
        if (networkConnection != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String user = networkConnection.getLogin();

                    String oldPasswordSha1 = passwordHashed(oldPassword);
                    String newPasswordHashedSha1 = passwordHashed(newPasswordForSha1);
                    String newPasswordHashedSha512 = SecurityUtils.encrypt512(newPasswordForSha512);

                    mSocketUtils.changePassword(user, oldPasswordSha1, newPasswordHashedSha1, newPasswordHashedSha512, operationResultListener);
                }
            }).start();


        }
    }

    /**
     * Requests every cell status. It first starts a reconnect if no link is active, but it still
     * sends the request in the same call without waiting for that reconnect.
     */
    public void loadAllStatus(OperationFinishedListener listener) {
        android.util.Log.d(TAG, "loadAllStatus()");

        final NetworkConnection networkConnection = mNetworkConnectionManager.getCurrentConnection();
        if (networkConnection != null) {
            String user = networkConnection.getLogin();
            String password = passwordHashed(networkConnection.getPassword());

            // An empty hash means passwordHashed failed, so a failed hash skips the request just
            // like a missing login.
            if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)) {
                if (!mSocketUtils.isLocalConnecting() && !mSocketUtils.isCloudConnecting()) {
                    checkConnection(false);
                }

                // Statuses are requested only once the configuration for this connection has been
                // downloaded.
                if (mNetworkConnectionManager.getCurrentConnection().isConfigDownloaded()) {
                    mSocketUtils.statusTouches(user, password, new OperationResultListener<StatusTouches>() {

                        @Override
                        public void success(StatusTouches statusTouches) {
                            android.util.Log.d(TAG, "statusTouches(), success");
                            Gson gson = new Gson();
                            CellList statusTouches2 = gson.fromJson(gson.toJson(statusTouches), CellList.class);

                            handleStatusResponse(statusTouches2.getCellStatuses(), listener);
                            NetworkConnectionManager.instance().setForceConnectionStatus(ConnectionStatus.CONNECTED);
                            android.util.Log.d(TAG, "statusTouches(), success, finish");
                        }

                        @Override
                        public void failure(Throwable throwable) {
                            android.util.Log.d(TAG, "statusTouches() failure()", throwable);
                            if (CloudError.Code.CANT_CONNECT.name().equals(throwable.getMessage())) {
                                checkCanConnect();

                            } else if (isCredentialsError(throwable.getMessage())) {
                                EventBus.getDefault().post(new NetworkConnectionStatusChangeEvent(ConnectionStatus.AUTHORIZATION_FAILED, null));
                            } else if (CloudError.Code.INVALID_LOGIN.name().equals(throwable.getMessage())) {
                                EventBus.getDefault().post(new NetworkConnectionStatusChangeEvent(ConnectionStatus.LOGIN_NOT_RECOGNIZED, null));
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Despite its name, it receives an error message. Only INVALID_PASSWORD counts as a
     * credentials error; INVALID_LOGIN is handled separately by callers.
     */
    private boolean isCredentialsError(String throwable) {
        return CloudError.Code.INVALID_PASSWORD.name().equals(throwable);
    }

    /**
     * Without a current connection the listener gets an UNKNOWN_ERROR failure; a null listener is
     * allowed.
     */
    public void importConfiguration(OperationResultListener<String> importResultListener) {

        final NetworkConnection nc = mNetworkConnectionManager.getCurrentConnection();
        if (nc != null) {
            String user = nc.getLogin();
            String password = passwordHashed(nc.getPassword());

            mSocketUtils.importConfiguration(user, password, importResultListener);
        } else if (importResultListener != null) {
            importResultListener.failure(new CloudError(CloudError.Code.UNKNOWN_ERROR));
        }

    }

    /**
     * Same credential lookup and failure rule as importConfiguration, with the data string passed
     * through to SocketUtils.
     */
    public void exportConfiguration(String data, OperationResultListener<String> exportResultListener) {
        final NetworkConnection nc = mNetworkConnectionManager.getCurrentConnection();
        if (nc != null) {
            String user = nc.getLogin();
            String password = passwordHashed(nc.getPassword());

            mSocketUtils.exportConfiguration(user, password, data, exportResultListener);
        } else if (exportResultListener != null) {
            exportResultListener.failure(new CloudError(CloudError.Code.UNKNOWN_ERROR));
        }

    }

    /**
     * Any exception from encrypt gives an empty string instead of a thrown error; loadAllStatus
     * reads that empty string as missing credentials.
     */
    private String passwordHashed(String password) {
        String passwordHashed = "";
        try {
            passwordHashed = SecurityUtils.encrypt(password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return passwordHashed;
    }

    /**
     * Holds only the most recent request listener, and each new request replaces it.
     * checkToNotifyDisconnected fails it with DISCONNECTED when all links drop, and disconnectAll
     * clears it. sendXEvent and loadAllStatus do not set it.
     */
    private OperationResultListener<?> mLastOperationResultListener;

    /**
     * Unlike the other requests, it passes no credentials and does not check for a current
     * connection.
     */
    public void getSystemStatus(OperationResultListener<SystemStatus> systemStatusOperationResultListener) {
        mLastOperationResultListener = systemStatusOperationResultListener;
        mSocketUtils.systemStatus(systemStatusOperationResultListener);
    }


    /**
     * Recorded as the pending listener before the connection check, so the UNKNOWN_ERROR path also
     * leaves it pending.
     */
    public void getCameraConfig(OperationResultListener<CameraConfig> operationResultListener) {
        mLastOperationResultListener = operationResultListener;
        NetworkConnection nc = mNetworkConnectionManager.getCurrentConnection();
        if (nc != null) {
            String user = nc.getLogin();
            String password = passwordHashed(nc.getPassword());

            mSocketUtils.cameraConfig(user, password, operationResultListener);
        } else if (operationResultListener != null) {
            operationResultListener.failure(new CloudError(CloudError.Code.UNKNOWN_ERROR));
        }
    }

    /**
     * Has no busy or Wi-Fi checks of its own; a thrown connect stops the timer and re-enters the
     * rotation from whatever mLastTypeConnection holds.
     */
    private void switchToLan() {
        android.util.Log.d(TAG, "switchToLan()");

        try {
            startTimeoutTimer(AddressType.LAN);
            mSocketUtils.connectByLocal(mNetworkConnectionManager.getCurrentConnection());
        } catch (Exception e) {

            stopTimeoutTimer();
            checkConnection(false);
        }

    }

    /**
     * Tears everything down first, because switchToLan does not check for an open link. After
     * disconnectAll the last type is UNKNOWN, so if connecting throws, checkConnection on Wi-Fi
     * tries LAN again.
     */
    public void forceSwitchToLan() {
        android.util.Log.d(TAG, "forceSwitchToLan()");
        addLog("forceSwitchToLan()");

        disconnectAll();
        switchToLan();
    }

    /**
     * Links the server resource to a cloud account using the local login, its hash, the cloud user
     * name and the friendly name.
     */
    public void addResourceToCloudAccount(String cloudUserName, String cloudUserPass, String friendlyName, OperationResultListener<String> operationResultListener) {
        android.util.Log.d(TAG, "addResourceToCloudAccount");
        mLastOperationResultListener = operationResultListener;
        NetworkConnection nc = mNetworkConnectionManager.getCurrentConnection();
        if (nc != null) {
            String hgUserName = nc.getLogin();
            String hgUserPass = passwordHashed(nc.getPassword());

            mSocketUtils.addAccountToResource(hgUserName, cloudUserName, hgUserPass, friendlyName, operationResultListener);
        } else {
            if (operationResultListener != null) {
                operationResultListener.failure(new CloudError(CloudError.Code.UNKNOWN_ERROR));
            }
        }
    }

    /**
     * Unlinks the cloud account using the local login and hash; the log text is the same as in the
     * add method.
     */
    public void removeResourceToCloudAccount(String cloudUserName, String cloudUserPass, OperationResultListener<Void> operationResultListener) {
        android.util.Log.d(TAG, "addResourceToCloudAccount");
        mLastOperationResultListener = operationResultListener;
        NetworkConnection nc = mNetworkConnectionManager.getCurrentConnection();
        if (nc != null) {
            String hgUserName = nc.getLogin();
            String hgUserPass = passwordHashed(nc.getPassword());

            mSocketUtils.removeAccountToResource(hgUserName, cloudUserName, hgUserPass, operationResultListener);
        } else {
            if (operationResultListener != null) {
                operationResultListener.failure(new CloudError(CloudError.Code.UNKNOWN_ERROR));
            }
        }
    }

    /**
     * The listener becomes the pending one only when the request is actually sent.
     */
    public void getTouches(OperationResultListener<Touches> operationResultListener) {
        NetworkConnection nc = NetworkConnectionManager.instance().getCurrentConnection();
        if (nc != null) {
            String login = nc.getLogin();
            String password = passwordHashed(nc.getPassword());
            mLastOperationResultListener = operationResultListener;
            mSocketUtils.touches(login, password, operationResultListener);
        } else if (operationResultListener != null) {
            operationResultListener.failure(new CloudError(CloudError.Code.UNKNOWN_ERROR));
        }
    }

    /**
     * Arms a single timeout for a connect attempt. Example: a LAN connect starts at t=0 with no
     * CONNECTED by 4000 ms; the task sees mIsConnecting true and the type LAN, closes the sockets
     * and calls checkConnection(false), which tries WAN. A CONNECTED event before then calls
     * stopTimeoutTimer and nothing fires.
     */
    private void startTimeoutTimer(AddressType typeConnection) {
        android.util.Log.d(TAG, "startTimeoutTimer(), connection type: " + typeConnection);
        this.mTypeConnection = typeConnection;
        // Any earlier timer is cancelled so that only one timeout is pending; a new Timer is
        // needed because a cancelled java.util.Timer cannot schedule again.
        stopTimeoutTimer();
        mSocketTimeoutTimer = new Timer();
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                android.util.Log.d(TAG, "timerTimeout() run(), isConnecting: " + mIsConnecting + " , typeConnection:" + mTypeConnection);
                if (mIsConnecting) {
                    // Cloud attempts are never cut off here; they end only through the cloud
                    // listener.
                    if (mTypeConnection == AddressType.PROXY) {
                        return;
                    }

                    mIsConnecting = false;
                    mSocketUtils.disconnect();
                    checkConnection(false);
                }
            }
        };

        mSocketTimeoutTimer.schedule(timerTask, SOCKET_TIMEOUT_TIME);
    }

    private Timer mSocketTimeoutTimer;

    /**
     * Synchronized on this manager; setting the field to null makes repeated calls do nothing.
     */
    private synchronized void stopTimeoutTimer() {
        android.util.Log.d(TAG, "stopTimeoutTimer()");
        if (mSocketTimeoutTimer != null) {
            try {
                mSocketTimeoutTimer.cancel();
                mSocketTimeoutTimer.purge();
                mSocketTimeoutTimer = null;
            } catch (Exception e) {
                android.util.Log.e(TAG, "stopTimeoutTimer(), error", e);
            }
        }
    }

    /**
     * Drops the pending listener so a later full disconnect does not fail it.
     */
    public void clearListner() {
        mLastOperationResultListener = null;
    }

    @Override
    public boolean isWebSocket() {
        return true;
    }

    @Override
    public URI getLocalAddress(String ipAddress) {
        android.util.Log.d(TAG, "getLocalAddress(), ip: " + ipAddress);
        return URI.create("ws://" + ipAddress + ":56789");
    }

    @Override
    public URI getLocalAddressForSocket(String ipAddress) {
        URI uri = EditorApplication.getPanelManager().getLocalAddress(ipAddress);
        android.util.Log.d(TAG, "getLocalAddressForSocket(), address: " + uri.toString());
        return uri;
    }

    @Override
    public String getVersion() {
        return "V3";
    }

    @Override
    public String toString() {
        return "PanelManagerV3{" +
                "mTypeConnection=" + mTypeConnection +
                ", mIsConnecting=" + mIsConnecting +
                ", mLanErroCount=" + mLanErroCount +
                '}';
    }

    /**
     * Used with a greater-than test in addError, so each error list holds at most 11 entries.
     */
    private final int MAX_ERROR_SIZE = 10;

    /**
     * Null throwables, which the listeners pass on normal transitions, are ignored. The oldest
     * entry is removed before adding once size exceeds the cap. Example: at 11 entries one is
     * removed and the new one added, leaving 11.
     */
    private void addError(List mErrorList, Throwable throwable) {
        if (throwable == null) {
            return;
        }

        if (mErrorList.size() > MAX_ERROR_SIZE) {
            mErrorList.remove(0);
        }

        mErrorList.add(throwable);
    }

    private void addLanError(Throwable throwable) {
        addError(mLanErrorList, throwable);
    }

    private void addWanError(Throwable throwable) {
        addError(mWanErrorList, throwable);
    }

    private void addCloudError(Throwable throwable) {
        addError(mCloudErrorList, throwable);
    }

    @Override
    public void addLog(String title) {
        addLog(title, null);
    }

    @Override
    public void addLog(String title, Throwable throwable) {
        try {
            if (mLogList.size() > 1000) {
                mLogList.remove(0);
            }

            mLogList.add(new Log(title, throwable));
        } catch (Exception ignore) {}
    }

    /**
     * Concatenates toString, then each non-empty error list with index, message and stack trace,
     * then the log entries, skipping null ones. The index is joined straight to the text, giving
     * lines such as "0message: ...".
     */
    public String getReport() {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.toString());

        if (mLanErrorList.size() > 0) {
            stringBuilder.append("\n\n\n lan error\n\n\n");
            for (int i = 0; i < mLanErrorList.size(); i++) {
                stringBuilder.append("\n\n");
                Throwable th = mLanErrorList.get(i);
                stringBuilder.append(i + "message: " + th.getMessage() + "\n");
                stringBuilder.append(android.util.Log.getStackTraceString(th));
            }
        }

        if (mWanErrorList.size() > 0) {
            stringBuilder.append("\n\n\n wan error\n\n\n");
            for (int i = 0; i < mWanErrorList.size(); i++) {
                stringBuilder.append("\n\n");
                Throwable th = mWanErrorList.get(i);
                stringBuilder.append(i + "message: " + th.getMessage() + "\n");
                stringBuilder.append(android.util.Log.getStackTraceString(th));
            }
        }

        if (mCloudErrorList.size() > 0) {
            stringBuilder.append("\n\n\n cloud error\n\n\n");
            for (int i = 0; i < mCloudErrorList.size(); i++) {
                stringBuilder.append("\n\n");
                Throwable th = mCloudErrorList.get(i);
                stringBuilder.append(i + "message: " + th.getMessage() + "\n");
                stringBuilder.append(android.util.Log.getStackTraceString(th));
            }
        }

        stringBuilder.append("\n\n\n");

        stringBuilder.append("\n\n\n PM Logs" + "\n\n\n");

        for (int i = 0; i < mLogList.size(); i++) {
            stringBuilder.append("\n");

            Log log = mLogList.get(i);
            if (log != null) {
                stringBuilder.append(i + ": " + log.toString() + "\n");
            }
        }

        return stringBuilder.toString();
    }

    public boolean isLocal() {
        return mSocketUtils.isLocalConnecting();
    }

    /**
     * Reports FAILED only when neither a local nor a cloud link remains, so one route dropping
     * while another is up does not show a failure. The pending request listener then gets a
     * DISCONNECTED failure.
     */
    private void checkToNotifyDisconnected() {
        if (mSocketUtils.isCloudConnecting() || mSocketUtils.isLocalConnecting()) {
            return;
        }

        NetworkConnectionManager.instance().setForceConnectionStatus(ConnectionStatus.FAILED);

        if (mLastOperationResultListener != null) {
            mLastOperationResultListener.failure(new CloudError(CloudError.Code.DISCONNECTED));
        }
    }

    /**
     * Reports CONNECTING only when no link is active, so a status that is already connected is not
     * downgraded by a second attempt.
     */
    private void checkToNotifyConnecting() {
        if (mSocketUtils.isLocalConnecting() || mSocketUtils.isCloudConnecting()) {
            return;
        }

        NetworkConnectionManager.instance().setForceConnectionStatus(ConnectionStatus.CONNECTING);
    }

    /**
     * On Wi-Fi, posts LanAddressLostEvent so another component can look for the server's new local
     * address.
     */
    private void checkIpOfServerIsChanged() {
        if (NetworkConnectionManager.instance().isWifiConnected(EditorApplication.context())) {
            android.util.Log.d(TAG, "onConnectionLanStateChanged(), send event to search new ip, cloud connecting: " + mSocketUtils.isCloudConnecting());
            EventBus.getDefault().post(new LanAddressLostEvent());
        }
    }

    private void checkCanConnect(){
        if(NetworkConnectionManager.instance().isWifiConnected(EditorApplication.context())){
            checkIpOfServerIsChanged();
        }
    }

    /**
     * Runs after every CONNECTED. It stores proxy support and then checks the server UUID against
     * the stored one, ignoring case. On a match it stores the project version and reloads statuses
     * unless AppVersionManager reports a change. It also posts ServerVersionChangedEvent when the
     * server version differs. On a mismatch it posts InvalidUUIDOfServer. In every success case,
     * panelConfig and the battery hook run afterwards.
     */
    private void checkProjectVersion() {
        getSystemStatus(new OperationResultListener<SystemStatus>() {

            @Override
            public void success(SystemStatus system) {
                android.util.Log.d(TAG, "checkProjectVersion(), success");
                NetworkConnection nc = mNetworkConnectionManager.getCurrentConnection();
                if (nc != null) {
                    nc.setProxySupport(system.isProxySupport());
                    nc.update();

                    if (nc.getDeviceUUID().equalsIgnoreCase(system.getUuid())) {

                        // Integer.valueOf throws NumberFormatException if the project version is
                        // not numeric.
                        nc.setProjectVersion(Integer.valueOf(system.getProjectVersion()));
                        nc.update();

                        boolean versionChanged = AppVersionManager.instance().analyzeProjectVersionChanged(system.getProjectVersion());
                        if (!versionChanged) {
                            android.util.Log.d(TAG, "loadAllStatus() from checkVersion");
                            loadAllStatus(null);
                        }

                        android.util.Log.d(TAG, "loadAllStatus() from checkVersion, connection ver: " + nc.getHomerVersion() + " new version: " + system.getHgVersion());
                        if (!new Version(nc.getHomerVersion()).equals(new Version(system.getHgVersion()))) {
                            EventBus.getDefault().post(new ServerVersionChangedEvent());

                            nc.setHomerVersion(system.getHgVersion());
                            nc.update();
                        }
                    } else {
                        EventBus.getDefault().post(new InvalidUUIDOfServer());
                    }
                }

                panelConfig();
                batteryStatusRequired();
            }

            @Override
            public void failure(Throwable throwable) {
                android.util.Log.d(TAG, "checkProjectVersion() failure()", throwable);
                // If the status request fails, only the cell statuses are reloaded; configuration
                // and version stay as stored.
                loadAllStatus(null);
            }
        });
    }

    /**
     * True on Wi-Fi; off Wi-Fi, false only when the wifiOnly setting is on. Example: mobile data
     * with wifiOnly set gives false, and checkConnection then posts FAILED.
     */
    private boolean canConnectWithSettingsByWiFiOnly() {
        boolean wifiConnected = NetworkConnectionManager.instance().isWifiConnected(EditorApplication.context());
        UserSettings userSettings = UserSettings.getInstance(EditorApplication.context());
        if (wifiConnected) {
            return true;
        } else if (userSettings.getBoolean("wifiOnly")) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * When this setting is on, checkConnection uses only the cloud route and switchToWan hands
     * control back to it.
     */
    private boolean canConnectWithSettingsByCloudOnly() {
        UserSettings userSettings = UserSettings.getInstance(EditorApplication.context());
        return userSettings.getBoolean("cloud_only");
    }

    /**
     * Called first in every CONNECTED branch, so statuses cached from a previous server never mix
     * with the new one.
     */
    private void connectedToNewServer() {
        clearCache();
        clearProviders();
        clearProvidersAfterRefresh();

        if (mCellStatusesMap != null) {
            mCellStatusesMap.clear();
        }
    }
}
