/*
 * Manages one connection at a time from the app to a resource: either a local websocket session to
 * its LAN or WAN address, or a session through the cloud relay. It routes every resource request
 * through whichever of the two is active. The connectBy methods tear down the previous session of
 * the same kind and build a new one, attaching the shared status-touches listener plus the
 * listener for that route, and record the connection id and the isCloud flag. Request methods call
 * getClientToResourceSession, which picks a session by isCloud and, when that session is null,
 * reconnects to NetworkConnectionManager's current connection; if still no session results, the
 * listener receives a CANT_CONNECT failure. A cloud error state, applied through a posted Handler
 * task, stops new cloud sessions from being built until a different connection id is requested or
 * the state is reset.
 */
package com.fenvovex.fhomeradio.common.utils;

import android.os.Handler;
import android.util.Log;

import java.net.URI;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.ProxySettings;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.minebex.websocketcloudclient.CloudError;
import pl.minebex.websocketcloudclient.data.CameraConfig;
import pl.minebex.websocketcloudclient.data.StatusTouches;
import pl.minebex.websocketcloudclient.data.SystemStatus;
import pl.minebex.websocketcloudclient.data.Touches;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;
import pl.minebex.websocketcloudclient.session.ClientToResourceSession;
import pl.minebex.websocketcloudclient.session.CloudClientToResourceSession;
import pl.minebex.websocketcloudclient.session.ConnectionState;
import pl.minebex.websocketcloudclient.session.ConnectionStateListener;
import pl.minebex.websocketcloudclient.session.LocalClientToResourceSession;
import pl.minebex.websocketcloudclient.session.NotificationListener;

public class SocketUtils {

    /**
     * Log tag taken from the runtime class's simple name, shared by every log call below.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Given to every session this class builds, local or cloud, and detached again in the
     * disconnect methods.
     */
    private NotificationListener<StatusTouches> mStatusTouchesNotificationListener;
    /**
     * Attached by connectByLocal, and called directly with DISCONNECTED when the connection has no
     * LAN address.
     */
    private ConnectionStateListener mConnectionLanStateListener;
    /**
     * Attached by connectByWan, and called directly with DISCONNECTED when the connection has no
     * WAN address.
     */
    private ConnectionStateListener mConnectionWanStateListener;
    /**
     * Attached by connectByCloud, and called directly with DISCONNECTED when the proxy login is
     * missing.
     */
    private ConnectionStateListener mConnectionCloudStateListener;

    private CloudClientToResourceSession mCloudClientToResourceSession;
    /**
     * One local session serves both the LAN and WAN routes, so connecting by one route replaces a
     * session made by the other.
     */
    private LocalClientToResourceSession mLocalClientToResourceSession;
    /**
     * Id of the last connection a session was built for, shared by the local and cloud routes. The
     * connectBy methods use it to skip reconnecting the same connection, and connectByCloud uses
     * it to notice a switch that resets the cloud error state.
     */
    private Long mConnectedId;
    private SocketUtilsListener mSocketUtilsListener;

    /**
     * Instance constants, not static; they are the two values mCloudErrorState is compared
     * against.
     */
    public final int CLOUD_ERROR_STATE_CAN_CONNECT = 0;
    public final int CLOUD_ERROR_STATE_NOT_AVAILABLE = 1;

    private int mCloudErrorState = CLOUD_ERROR_STATE_CAN_CONNECT;

    /**
     * Chooses which session getClientToResourceSession returns. connectByCloud sets it true, and
     * connectByLocal and connectByWan set it false. disconnectCloud clears it, but only when a
     * cloud session existed.
     */
    private boolean isCloud = false;
    /**
     * Volatile because it is written inside a task posted to the handler and in connectByCloud,
     * and read through isCloudErrorShowed.
     */
    private volatile boolean isCloudErrorShowed = false;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this object, so
     * construction needs a thread with a Looper, and posted tasks run on that thread.
     */
    private Handler handler = new Handler();


    /**
     * Only stores the callbacks; no session exists until a connectBy method is called.
     */
    public SocketUtils(NotificationListener<StatusTouches> statusTouchesNotificationListener,
                       ConnectionStateListener connectionCloudStateListener,
                       ConnectionStateListener connectionLanStateListener,
                       ConnectionStateListener connectionWanStateListener,
                       SocketUtilsListener socketUtilsListener) {

        Log.d(TAG, "constructor()");

        this.mStatusTouchesNotificationListener = statusTouchesNotificationListener;
        this.mConnectionLanStateListener = connectionLanStateListener;
        this.mConnectionWanStateListener = connectionWanStateListener;
        this.mConnectionCloudStateListener = connectionCloudStateListener;
        this.mSocketUtilsListener = socketUtilsListener;
    }

    /**
     * Turns a stored address string into the websocket URI; used for both LAN and WAN addresses.
     */
    public interface SocketUtilsListener {
        URI getLocalAddressForSocket(String address);
    }

    public void connectByLocal(NetworkConnection networkConnection) throws NullPointerException {
        Log.d(TAG, "connectByLocal()");

        // Keeps a live or still-connecting local session when it belongs to the same connection
        // id. Any state other than DISCONNECTED counts as in use.
        if (mLocalClientToResourceSession != null && mLocalClientToResourceSession.getConnectionState() != ConnectionState.DISCONNECTED
                && networkConnection.getId().equals(mConnectedId)) {
            return;
        }

        // Runs before the address check, so the old local session is dropped even when the new
        // connection has no LAN address. The cloud session is left as is.
        disconnectLocal();

        if (networkConnection != null && !android.text.TextUtils.isEmpty(networkConnection.getLanAddress())) {
            Log.d(TAG, "connectByLocal(), start");

            mLocalClientToResourceSession = new LocalClientToResourceSession(mSocketUtilsListener.getLocalAddressForSocket(networkConnection.getLanAddress()));
            mLocalClientToResourceSession.setStatusTouchesChangedListener(mStatusTouchesNotificationListener);
            mLocalClientToResourceSession.setConnectionStateListener(mConnectionLanStateListener);
            // Id is recorded only after the session and its listeners are in place.
            mConnectedId = networkConnection.getId();
            isCloud = false;

            Log.d(TAG, "connectByLocal(), end");
        } else {
            // With no LAN address, only the LAN listener is told the route is down; no session is
            // created and isCloud is left unchanged.
            if (mConnectionLanStateListener != null)
                mConnectionLanStateListener.onConnectionStateChanged(ConnectionState.DISCONNECTED, null);

            Log.d(TAG, "connectByLocal(), nothing");
        }
    }

    public void connectByWan(NetworkConnection networkConnection) throws NullPointerException {
        Log.d(TAG, "connectByWan()");

        // Same guard as connectByLocal, and it checks the local session, because the WAN route
        // uses the same session type.
        if (mLocalClientToResourceSession != null && mLocalClientToResourceSession.getConnectionState() != ConnectionState.DISCONNECTED
                && networkConnection.getId().equals(mConnectedId)) {
            Log.d(TAG, "connectByWan(), local client is in state diff that disconnected");
            return;
        }

        if (networkConnection != null && !android.text.TextUtils.isEmpty(networkConnection.getWanAddress())) {

            Log.d(TAG, "connectByWan(), connect to new resource: " + networkConnection.getWanAddress());

            // Unlike connectByLocal, the old local session is torn down only once a usable WAN
            // address is known.
            disconnectLocal();
            mConnectedId = networkConnection.getId();
            mLocalClientToResourceSession = new LocalClientToResourceSession(mSocketUtilsListener.getLocalAddressForSocket(networkConnection.getWanAddress()));
            mLocalClientToResourceSession.setStatusTouchesChangedListener(mStatusTouchesNotificationListener);
            mLocalClientToResourceSession.setConnectionStateListener(mConnectionWanStateListener);
            isCloud = false;

            Log.d(TAG, "connectByWan(), end");
        } else {
            // With no WAN address, the WAN listener hears DISCONNECTED and then disconnect() drops
            // both the cloud and local sessions.
            if (mConnectionWanStateListener != null) {
                mConnectionWanStateListener.onConnectionStateChanged(ConnectionState.DISCONNECTED, null);
            }

            disconnect();
        }
    }

    public void connectByCloud(NetworkConnection networkConnection) {
        Log.d(TAG, "connectByCloud()");

        // Keeps a cloud session that is not DISCONNECTED when it belongs to the same connection
        // id.
        if (mCloudClientToResourceSession != null && mCloudClientToResourceSession.getConnectionState() != ConnectionState.DISCONNECTED
                && networkConnection.getId().equals(mConnectedId)) {
            Log.d(TAG, "connectByCloud(), cloud client is in state diff that coonnected");
            return;
        }

        // A different connection clears the error recorded for the previous one. For example, with
        // NOT_AVAILABLE stored while id 5 was current, a call for id 7 resets the state to
        // CAN_CONNECT and goes on to build a session.
        if (!networkConnection.getId().equals(mConnectedId)) {
            mCloudErrorState = CLOUD_ERROR_STATE_CAN_CONNECT;
            isCloudErrorShowed = false;

            Log.d(TAG, "connectByCloud(), cloud error showed false");
        }

        Log.d(TAG, "connectByCloud(), cloud error state: " + mCloudErrorState);

        // When NOT_AVAILABLE is stored for the same id, no session is built, yet isCloud below is
        // still set to true.
        if (mCloudErrorState != CLOUD_ERROR_STATE_NOT_AVAILABLE) {
            ProxySettings proxySettings = networkConnection.getProxySettings();
            // A cloud session needs a non-empty proxy login; the device UUID from the same
            // settings goes with it.
            if (proxySettings != null && !android.text.TextUtils.isEmpty(proxySettings.getProxyLogin())) {
                Log.d(TAG, "connectByCloud(), connect to new resource");

                // Only the previous cloud session is closed here; any local session stays open.
                disconnectCloud();

                mConnectedId = networkConnection.getId();
                mCloudClientToResourceSession = new CloudClientToResourceSession(
                        URI.create(Constant.CLOUD_URL),
                        proxySettings.getProxyLogin(),
                        proxySettings.getDeviceUUID());
                mCloudClientToResourceSession.setStatusTouchesChangedListener(mStatusTouchesNotificationListener);
                mCloudClientToResourceSession.setConnectionStateListener(mConnectionCloudStateListener);
            } else {
                Log.d(TAG, "connectByCloud(), proxy settings is null");

                // Missing proxy login: the cloud listener hears DISCONNECTED, both sessions are
                // dropped, and the method returns before isCloud is set.
                if (mConnectionCloudStateListener != null) {
                    mConnectionCloudStateListener.onConnectionStateChanged(ConnectionState.DISCONNECTED, null);
                }

                disconnect();

                return;
            }
        }

        isCloud = true;

        Log.d(TAG, "connectByCloud(), end");
    }

    /**
     * The new state is applied later on the handler's thread, not during this call, so
     * getCloudErrorState called right after may still return the old value. Any state other than
     * CAN_CONNECT marks the error as shown.
     */
    public void setCloudErrorState(final int state){
        handler.post(new Runnable() {
            @Override
            public void run() {
                mCloudErrorState = state;

                if (state != CLOUD_ERROR_STATE_CAN_CONNECT) {
                    isCloudErrorShowed = true;
                } else {
                    isCloudErrorShowed = false;
                }
            }
        });
    }

    public int getCloudErrorState(){
        return mCloudErrorState;
    }

    public void disconnectCloud() {
        Log.d(TAG, "disconnectCloud()");

        if (mCloudClientToResourceSession != null) {
            Log.d(TAG, "disconnectCloud(), remove connection");

            // Listeners are detached before disconnect so the closing session reports no state
            // changes to the callers' listeners.
            mCloudClientToResourceSession.setConnectionStateListener(null);
            mCloudClientToResourceSession.setStatusTouchesChangedListener(null);
            mCloudClientToResourceSession.disconnect();
            mCloudClientToResourceSession = null;

            isCloud = false;
        }
    }

    public void disconnectLocal() {
        Log.d(TAG, "disconnectLocal()");

        // Drops the local session used by either the LAN or WAN route; isCloud and mConnectedId
        // are left unchanged.
        if (mLocalClientToResourceSession != null) {
            Log.d(TAG, "disconnectLocal(), remove connection");

            mLocalClientToResourceSession.setStatusTouchesChangedListener(null);
            mLocalClientToResourceSession.setConnectionStateListener(null);
            mLocalClientToResourceSession.disconnect();
            mLocalClientToResourceSession = null;
        }
    }

    public void disconnect() {
        Log.d(TAG, "disconnect()");

        // The cloud session is dropped before the local one. An exception from either is logged
        // and swallowed, and if disconnectCloud throws, disconnectLocal is not reached.
        try {
            disconnectCloud();

            disconnectLocal();
        } catch (Exception e) {
            Log.e(TAG, "timer timeout socket disconnect error", e);
        }
    }

    /**
     * To get valid local or cloud session, connecting to the current connection if needed.
     */
    private ClientToResourceSession getClientToResourceSession() {
        Log.d(TAG, "getClientToResourceSession()");

        if (isCloud) {
            // Even after reconnecting, the cloud session can still be null, for example when the
            // proxy login is missing or NOT_AVAILABLE is stored. Callers then report CANT_CONNECT.
            if (mCloudClientToResourceSession == null) {
                connectByCloud(NetworkConnectionManager.instance().getCurrentConnection());
            }

            return mCloudClientToResourceSession;
        } else {
            if (mLocalClientToResourceSession == null) {
                // Any exception from connectByLocal becomes a null return. The cloud branch above
                // has no such catch.
                try {
                    connectByLocal(NetworkConnectionManager.instance().getCurrentConnection());
                } catch (Exception ex) {
                    return null;
                }
            }

            return mLocalClientToResourceSession;
        }
    }

    /***
     * Xevent sended to resource
     */
    public void sendXEvent(String type, String value, String outputPort, String colorFeedback, final OperationResultListener<Void> operationResultListener) {
        Log.d(TAG, "sendXEvent()");

        ClientToResourceSession clientToResourceSession = getClientToResourceSession();

        // Every request method below follows this pattern: delegate to the chosen session, or fail
        // with CANT_CONNECT.
        if (clientToResourceSession != null) {
            clientToResourceSession.sendXevent(type, value, outputPort, colorFeedback, operationResultListener);
        } else {

            // The failure is delivered synchronously on the calling thread, before this method
            // returns.
            CloudError cloudError = new CloudError(CloudError.Code.CANT_CONNECT);
            operationResultListener.failure(cloudError);
        }
    }

    /**
     * Request for change password in resource
     */
    public void changePassword(String login, String password, String newPasswordSha1,
                               String newPasswordSha512, OperationResultListener<Void> operationResultListener) {
        Log.d(TAG, "changePassword()");

        ClientToResourceSession clientToResourceSession = getClientToResourceSession();

        if (clientToResourceSession != null) {
            // Both new-password hashes are supplied by the caller and forwarded unchanged.
            clientToResourceSession.changePassword(login, password, newPasswordSha1, newPasswordSha512, operationResultListener);
        } else {

            CloudError cloudError = new CloudError(CloudError.Code.CANT_CONNECT);
            operationResultListener.failure(cloudError);
        }
    }

    /**
     * Request for touches status from resource
     */
    public void statusTouches(String login, String password, OperationResultListener<StatusTouches> operationResultListener) {
        Log.d(TAG, "statusTouches()");

        ClientToResourceSession clientToResourceSession = getClientToResourceSession();
        if (clientToResourceSession != null) {
            // The result arrives as a StatusTouches object through operationResultListener,
            // separate from the notification listener attached to the session.
            clientToResourceSession.statusTouches(login, password, operationResultListener);
        } else {

            CloudError cloudError = new CloudError(CloudError.Code.CANT_CONNECT);
            operationResultListener.failure(cloudError);
        }
    }

    /**
     * Import new configuration
     */
    public void importConfiguration(String base64, String password, OperationResultListener<String> operationResultListener) {
        Log.d(TAG, "importConfiguration()");

        ClientToResourceSession clientToResourceSession = getClientToResourceSession();

        if (clientToResourceSession != null) {
            // The base64 configuration payload is passed to the session unchanged.
            clientToResourceSession.importConfiguration(base64, password, operationResultListener);
        } else {

            CloudError cloudError = new CloudError(CloudError.Code.CANT_CONNECT);
            operationResultListener.failure(cloudError);
        }
    }


    /**
     * Export configuration
     */
    public void exportConfiguration(String login, String password, String file, OperationResultListener<String> operationResultListener) {
        Log.d(TAG, "importConfiguration()");

        ClientToResourceSession clientToResourceSession = getClientToResourceSession();

        if (clientToResourceSession != null) {
            // Yields the exported configuration as a String through the listener.
            clientToResourceSession.exportConfiguration(login, password, file, operationResultListener);
        } else {

            CloudError cloudError = new CloudError(CloudError.Code.CANT_CONNECT);
            operationResultListener.failure(cloudError);
        }
    }

    /***
     * To get system status
     */
    public void systemStatus(OperationResultListener<SystemStatus> operationResultListener) {
        Log.d(TAG, "systemStatus()");

        ClientToResourceSession clientToResourceSession = getClientToResourceSession();

        if (clientToResourceSession != null) {
            // Takes no credentials, unlike most other requests here.
            clientToResourceSession.systemStatus(operationResultListener);
        } else {

            CloudError cloudError = new CloudError(CloudError.Code.CANT_CONNECT);
            operationResultListener.failure(cloudError);
        }
    }

    /***
     * Request for camera configuration
     */
    public void cameraConfig(String login, String password, OperationResultListener<CameraConfig> operationResultListener) {
        Log.d(TAG, "cameraConfig()");

        ClientToResourceSession clientToResourceSession = getClientToResourceSession();

        if (clientToResourceSession != null) {
            // Same delegation; the camera configuration comes back through the listener.
            clientToResourceSession.cameraConfig(login, password, operationResultListener);
        } else {


            CloudError cloudError = new CloudError(CloudError.Code.CANT_CONNECT);
            operationResultListener.failure(cloudError);
        }
    }

    public void touches(String login, String password, OperationResultListener<Touches> operationResultListener) {
        Log.d(TAG, "touches()");

        ClientToResourceSession clientToResourceSession = getClientToResourceSession();

        if (clientToResourceSession != null) {
            // Same delegation, yielding a Touches result.
            clientToResourceSession.touches(login, password, operationResultListener);
        } else {
            CloudError cloudError = new CloudError(CloudError.Code.CANT_CONNECT);
            operationResultListener.failure(cloudError);
        }
    }

    public void addAccountToResource(String login, String email, String password, String friendlyName, OperationResultListener<String> operationResultListener) {
        try {
            // Always uses the local session, even when isCloud is true. If connectByLocal builds
            // nothing, the call below throws on the null session, and the catch turns that into
            // CANT_CONNECT.
            if (mLocalClientToResourceSession == null) {
                connectByLocal(NetworkConnectionManager.instance().getCurrentConnection());
            }

            // The session call takes friendlyName before password, unlike the order of this
            // method's parameters.
            mLocalClientToResourceSession.addClientAccount(login, email, friendlyName, password, operationResultListener);
        } catch (Exception e) {
            operationResultListener.failure(new CloudError(CloudError.Code.CANT_CONNECT));
        }
    }

    public void removeAccountToResource(String login, String email, String password, OperationResultListener<Void> operationResultListener) {
        try {
            // Same local-only path as addAccountToResource, with any exception reported as
            // CANT_CONNECT.
            if (mLocalClientToResourceSession == null) {
                connectByLocal(NetworkConnectionManager.instance().getCurrentConnection());
            }

            mLocalClientToResourceSession.deleteClientAccount(login, email, password, operationResultListener);
        } catch (Exception e) {
            operationResultListener.failure(new CloudError(CloudError.Code.CANT_CONNECT));
        }
    }

    public void isBatteryStatusRequired(String serial, OperationResultListener<Boolean> operationResultListener){
        // Asks whether the resource wants battery reports for the given serial, over whichever
        // session is active.
        ClientToResourceSession clientToResourceSession = getClientToResourceSession();

        if (clientToResourceSession != null) {
            clientToResourceSession.isBatteryStatusRequired(serial, operationResultListener);
        } else {
            operationResultListener.failure(new CloudError(CloudError.Code.CANT_CONNECT));
        }
    }

    public void batteryStatus(String serial, int percent, OperationResultListener<Void> operationResultListener){
        ClientToResourceSession clientToResourceSession = getClientToResourceSession();

        if (clientToResourceSession != null) {
            // The percent is forwarded as given, with no range check.
            clientToResourceSession.batteryStatus(serial, percent, operationResultListener);
        } else {
            operationResultListener.failure(new CloudError(CloudError.Code.CANT_CONNECT));
        }
    }

    public boolean isLocalConnecting() {
        Log.d(TAG, "isLocalConnecting(): " + (mLocalClientToResourceSession != null && mLocalClientToResourceSession.getConnectionState() != ConnectionState.DISCONNECTED));
        // True whenever a local session exists in any state other than DISCONNECTED, which
        // includes connecting; covers both LAN and WAN.
        return mLocalClientToResourceSession != null && mLocalClientToResourceSession.getConnectionState() != ConnectionState.DISCONNECTED;

    }

    public boolean isCloudConnecting() {
        Log.d(TAG, "isCloudConnecting(): " + (mCloudClientToResourceSession != null && mCloudClientToResourceSession.getConnectionState() != ConnectionState.DISCONNECTED));
        // Same test as isLocalConnecting, applied to the cloud session.
        return mCloudClientToResourceSession != null && mCloudClientToResourceSession.getConnectionState() != ConnectionState.DISCONNECTED;
    }

    public boolean isCloudErrorShowed(){
        // Reflects the last applied setCloudErrorState task, or the reset in connectByCloud when
        // the connection id changes.
        return isCloudErrorShowed;
    }
}
