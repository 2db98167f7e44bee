/*
 * Starts and restarts the panel activity's connection to a home server, and turns cloud remote
 * access on or off for the current connection. preConnect checks whether the current network may
 * be used and picks a saved connection through setupCurrentConnection. connect then starts a
 * search, opens settings or passes the connection to connectStep2. connectStep2 asks for a
 * password, asks for a system status check when version data is missing, or goes to connectStep4,
 * which starts the connection and queues view setup and panel loading on the UI thread. reconnect
 * retries connectStep2 after a delay through ConnectAgainHandler. State lives in the shared
 * NetworkConnectionManager, UserSettings, panel manager and the activity, not in this object.
 */
package pl.fenvovex.fhome.radio.managers;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.fenvovex.fhomeradio.common.utils.UserSettings;

import pl.com.fenvovex.fhome.db.customtype.AddressType;
import pl.com.fenvovex.fhome.db.customtype.ServerRemoteAccessMode;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.ProxySettings;
import pl.com.fenvovex.fhome.db.manager.ConnectionStatus;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.views.SnackbarWrapper;
import pl.minebex.websocketcloudclient.CloudError;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;
import pl.fenvovex.fhome.radio.FHomeApplication;
import pl.fenvovex.fhome.radio.PanelsActivity;
import pl.fenvovex.fhome.radio.R;
import pl.fenvovex.fhome.radio.activities.ServerCloudSettingActivity;
import pl.fenvovex.fhome.radio.activities.ServerConfigurationActivity;
import pl.fenvovex.fhome.radio.dialogs.PanelsActivityDialogs;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerV3;
import pl.fenvovex.fhome.radio.grid.utils.AppVersionManager;
import pl.fenvovex.fhome.radio.grid.utils.ConnectionUtils;
import pl.fenvovex.fhome.radio.utils.SystemStatusUtils;

public class ServerConnectionInitializer {

    /**
     * Used as the log tag by every log call here, including those in ConnectAgainHandler, which
     * reads it from the enclosing instance.
     */
    private final String TAG = ServerConnectionInitializer.class.getSimpleName();

    private NetworkConnectionManager networkConnectionManager;
    private UserSettings userSettings;

    /**
     * Private, so Factory.get is the only way to create one; each instance holds the shared
     * manager and settings singletons looked up at construction time.
     */
    private ServerConnectionInitializer() {
        networkConnectionManager = NetworkConnectionManager.instance();
        userSettings = UserSettings.getInstance(FHomeApplication.context());
    }

    /**
     * Outside the app's first run, the saved current connection is taken and REST resources are
     * refreshed for it with the stored userId before delegating. On the first run the connection
     * passed on stays null, so the overload must choose one through setupCurrentConnection.
     */
    public void preConnect(final PanelsActivity parentActivity,
                           boolean isPreviousConnectionPasswordRequired,
                           String expectedNetworkName) {
        NetworkConnection lastNetworkConnection = null;
        if(!FHomeApplication.getInstance().isFirstRun()) {
            lastNetworkConnection = NetworkConnectionManager.instance().getCurrentConnection();
            if(lastNetworkConnection != null) {
                String restUser = UserSettings.getInstance(parentActivity).getString("userId");
                FHomeApplication.getRestResourceManager().updateResources(lastNetworkConnection, restUser);
            }
        }
        // Cleared on every call, so only the first call in the process skips reading the saved
        // connection.
        FHomeApplication.getInstance().setFirstRun(false);

        preConnect(parentActivity, lastNetworkConnection, isPreviousConnectionPasswordRequired, expectedNetworkName);
    }

    /**
     * A null connection means none is chosen yet: the overload selects one and connects. A
     * non-null connection is treated as already chosen: panels resume and the code either asks for
     * a password or just refreshes the background. The network check after both branches runs
     * either way.
     */
    public void preConnect(final PanelsActivity parentActivity,
                           NetworkConnection networkConnection,
                           boolean isPreviousConnectionPasswordRequired,
                           String expectedNetworkName) {

        // Passed on as a boxed Boolean, so a missing setting reaches isAllowedGSMConnection
        // without a default being applied here.
        Boolean wifiOnly = userSettings.getBoolean("wifiOnly");
        boolean connectPermitted = networkConnectionManager.isAllowedGSMConnection(parentActivity, wifiOnly);

        if (connectPermitted) {
            if (networkConnection == null) {
                // The status is reset only for the non-WebSocket panel manager; the flag passed
                // with it is true when no current connection is saved yet.
                if(!EditorApplication.getPanelManager().isWebSocket()) {
                    boolean isFirstRun = NetworkConnectionManager.instance().getCurrentConnection() == null;
                    networkConnectionManager.setConnectionStatus(1, isFirstRun);
                }
                // The cache is cleared before a connection is chosen, and resume runs only after
                // connect has been called for the chosen connection.
                FHomeApplication.getPanelManager().clearCache();
                final NetworkConnection networkConnection2 = setupCurrentConnection(parentActivity, expectedNetworkName);
                connect(parentActivity, networkConnection2, isPreviousConnectionPasswordRequired);
                FHomeApplication.getPanelManager().resume();

            } else {
                FHomeApplication.getPanelManager().resume();

                if (networkConnectionManager.isPasswordRequired(networkConnection, isPreviousConnectionPasswordRequired, userSettings.getBoolean("askForPassword"))) {
                    parentActivity.showPasswordDialog(false);
                } else {
                    parentActivity.updateBackground();
                }
            }
            // Also runs after a connection attempt in the branch above, so a missing network still
            // ends in a FAILED status and a closed configuration dialog.
            if (!networkConnectionManager.isNetworkConnected(parentActivity)) {
                parentActivity.closeAppConfigDialog();
                SnackbarWrapper.make(parentActivity, R.string.toastNoNetwork, -1).show();
                NetworkConnectionManager.instance().setConnectionStatus(ConnectionStatus.FAILED);
            }
        } else {
            // When the manager refuses the current network under the wifiOnly setting, only a
            // message is shown and no connection state changes.
            SnackbarWrapper.make(parentActivity, R.string.toastWifiRequired, 0).show();
        }
    }

    /**
     * Resolution order: the manager's current connection; otherwise the default connection,
     * replaced by the last connection used in the current Wi-Fi network if one is stored for that
     * SSID. The result then fixes the manager's address type and the app's project version; a null
     * result clears the project version and the panel cache.
     */
    public NetworkConnection setupCurrentConnection(PanelsActivity parentActivity, String expectedNetworkName) {
        NetworkConnection networkConnection = NetworkConnectionManager.instance().getCurrentConnection();

        if (networkConnection == null) {
            networkConnection = networkConnectionManager.getDefaultConnection();

            String sSid = ConnectionUtils.getNetworkSSID(parentActivity, 1, 100L, expectedNetworkName);

            if (sSid != null && sSid.length() > 0) {
                // strip surrounding quotes from the SSID
                if (sSid.length() > 1 && sSid.charAt(0) == '"' && sSid.charAt(sSid.length() - 1) == '"') {
                    // For example a quoted Home (six characters) becomes Home. The length > 1
                    // check stops a lone quote character from reaching substring(1, 0), which
                    // would throw.
                    sSid = sSid.substring(1, sSid.length() - 1);
                }

                // No stored connection for this SSID leaves the default connection in place.
                NetworkConnection lastNetworkConnection = networkConnectionManager.getLastConnectionInNetwork(sSid);

                if (lastNetworkConnection != null) {
                    networkConnection = lastNetworkConnection;
                }
            }
        }

        if (networkConnection != null) {
            // The activity's reconnect flag decides whether this connection may update its LAN
            // address; connectStep4 sets that flag to false.
            networkConnection.setCanUpdateLanAddress(parentActivity.getCanReconnect());

            networkConnectionManager.setAddressType(networkConnection.getLastAddressType());
            // A stored type of UNKNOWN is replaced by LAN when a LAN address is set and by WAN
            // otherwise, so the manager never keeps UNKNOWN here.
            if (networkConnectionManager.getAddressType() == AddressType.UNKNOWN) {
                if (!TextUtils.isEmpty(networkConnection.getLanAddress())) {
                    networkConnectionManager.setAddressType(AddressType.LAN);
                } else {
                    networkConnectionManager.setAddressType(AddressType.WAN);
                }
            }
            AppVersionManager.instance().setProjectVersion(networkConnection.getProjectVersion());
        } else {
            AppVersionManager.instance().clearProjectVersion();
            FHomeApplication.getPanelManager().clearCache();
        }

        // A null result leaves the activity's previous current connection untouched.
        if (networkConnection != null) {
            parentActivity.setCurrentConnection(networkConnection);
        }
        return networkConnection;
    }

    /**
     * Three cases: no connection while on Wi-Fi starts the server search; a connection gets its
     * header, REST resources and connectStep2; no connection off Wi-Fi opens settings unless the
     * user is already there, in which case nothing happens.
     */
    public void connect(PanelsActivity parentActivity, NetworkConnection networkConnection, boolean isIgnorePasswordRequest) {
        if (networkConnection == null && networkConnectionManager.isWifiConnected(parentActivity)) {
            String searchMessage = parentActivity.getString(R.string.searchingHomer);
            parentActivity.startSearchingHomer(searchMessage);
        } else if (networkConnection != null) {
            parentActivity.getToolbarManager().updateHeaderBackground(networkConnection);
            String userId = UserSettings.getInstance(parentActivity).getString("userId");
            FHomeApplication.getRestResourceManager().updateResources(networkConnection, userId);
            connectStep2(parentActivity, networkConnection, isIgnorePasswordRequest);
        } else if (!parentActivity.isSettingEntered()) {
            parentActivity.gotoSettings();
        }
    }

    /**
     * Skips the status check only when the connection has a non-empty homer version and a non-null
     * project version; then it either shows the password dialog or connects through connectStep4.
     * Otherwise the versions are logged and a system status check is sent to the activity's
     * listener, and this method does nothing more.
     */
    public void connectStep2(final PanelsActivity parentActivity, NetworkConnection networkConnection, boolean isIgnorePasswordRequest) {
        TextView connectionName = (TextView) parentActivity.findViewById(R.id.connectionName);
        if (connectionName != null) {
            connectionName.setText(networkConnection.getName());
        }

        Log.i(TAG, "connectStep2()");
        if(networkConnection != null && !TextUtils.isEmpty(networkConnection.getHomerVersion()) && networkConnection.getProjectVersion() != null) {
            if (networkConnectionManager.isPasswordRequired(networkConnection, isIgnorePasswordRequest, userSettings.getBoolean("askForPassword"))) {
                parentActivity.showPasswordDialog(false);
            } else {
                connectStep4(parentActivity, networkConnection);
            }
            // Returning here keeps the status check for connections that lack version data.
            return;
        }

        String hv = networkConnection != null ? networkConnection.getHomerVersion() : null;
        Integer pv = networkConnection != null ? networkConnection.getProjectVersion() : null;
        Log.i(TAG, String.format("No version info: hv: %s, pv: %s", hv, pv));
        SystemStatusUtils.checkSystemStatus(parentActivity.getSystemStatusHttpCallbackListener(), networkConnection);
    }

    /**
     * Same as the three-argument form with isStatusConnected true, so the status is set to
     * CONNECTING.
     */
    public void connectStep3(PanelsActivity parentActivity, NetworkConnection networkConnection) {
        connectStep3(parentActivity, networkConnection, true);
    }

    public void connectStep3(PanelsActivity parentActivity, NetworkConnection networkConnection, boolean isStatusConnected) {
        // Clears the activity's ignore-password flag, which ConnectAgainHandler reads for later
        // retries, so those retries consider the password again.
        parentActivity.setIgnorePasswordRequest(false);

        if (isStatusConnected) {
            networkConnectionManager.setConnectionStatus(ConnectionStatus.CONNECTING);
        }

        if(networkConnection != null && !TextUtils.isEmpty(networkConnection.getHomerVersion())) {
            networkConnection.setHomerVersion(networkConnection.getHomerVersion());
        }

        connectStep4(parentActivity, networkConnection);
    }

    /**
     * Turns off the activity's reconnect flag, which setupCurrentConnection copies into
     * setCanUpdateLanAddress on its next run. It then starts the connection and queues two UI
     * tasks. runOnUiThread runs at once on the UI thread and queues in order otherwise, so
     * confMainView always runs before loadPanels.
     */
    private void connectStep4(final PanelsActivity parentActivity, NetworkConnection networkConnection) {
        Log.i(TAG, "connectStep4()");
        parentActivity.setCanReconnect(false);
        networkConnectionManager.connect(networkConnection);

        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                parentActivity.confMainView();
            }
        });

        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FHomeApplication.getPanelManager().loadPanels();
            }
        });
    }

    /**
     * Each call makes a new handler, so a retry queued by an earlier call is not cancelled by this
     * one. After 5000 ms the handler retries connectStep2 only if the connection is still current.
     */
    public void reconnect(PanelsActivity parentActivity, NetworkConnection networkConnection) {
        final ConnectAgainHandler handler = new ConnectAgainHandler(parentActivity);
        handler.sleep(5000L, networkConnection);
    }

    /**
     * Inner, non-static class so it can call connectStep2 and log with the outer TAG. It uses the
     * no-argument Handler constructor, so reconnect must run on a thread that has a Looper.
     */
    public class ConnectAgainHandler extends Handler {

        private PanelsActivity parentActivity;
        private NetworkConnection appropriateConnection;

        public ConnectAgainHandler(PanelsActivity parentActivity) {
            this.parentActivity = parentActivity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Compares ids with equals: if the user switched connections during the delay, the
            // message is dropped.
            if(parentActivity.getCurrentConnection() != null
                    && parentActivity.getCurrentConnection().getId().equals(appropriateConnection.getId())) {
                Log.i(TAG, "handleMessage()");
                // Retries with the activity's current connection object, not the stored one; only
                // the ids are known to match.
                connectStep2(parentActivity, parentActivity.getCurrentConnection(), parentActivity.isIgnorePasswordRequest());
            }
        }

        /**
         * Any pending message of what 0 on this handler is removed first, so repeated calls leave
         * just one retry pending, for the latest connection.
         */
        public void sleep(long delayMillis, NetworkConnection appropriateConnection) {
            this.removeMessages(0);
            this.appropriateConnection = appropriateConnection;
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

    /**
     * When remote mode is enabled, it is turned off. For the WebSocket manager this first removes
     * the resource from the cloud account and needs a LAN or WAN address; otherwise it is cleared
     * locally. When remote mode is off, a server settings screen is opened with autoCloud set for
     * this connection, again only with a LAN or WAN address.
     */
    public void cloudAccessSelected(final PanelsActivity parentActivity, final PanelsActivityDialogs dialogs) {
        final NetworkConnection currentConnection =  NetworkConnectionManager.instance().getCurrentConnection();
        if(ConnectionUtils.isEnabledRemoteMode(currentConnection)) {
            if(FHomeApplication.getPanelManager().isWebSocket()) {
                // An address type other than LAN or WAN ends the action with a closed dialog and
                // an error message.
                if(currentConnection.getLastAddressType() != AddressType.LAN &&
                        currentConnection.getLastAddressType() != AddressType.WAN) {
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogs.close(PanelsActivityDialogs.DialogKey.CONFIGURATION);
                            SnackbarWrapper.make(parentActivity, R.string.configurationNoLanConnectionError2, -1).show();
                        }
                    });
                } else {
                    // Reached only after isWebSocket() returned true, and it uses the proxy login
                    // and password stored on the connection.
                    ProxySettings proxySettings = currentConnection.getProxySettings();
                    ((PanelManagerV3) FHomeApplication.getPanelManager()).removeResourceToCloudAccount(proxySettings.getProxyLogin(), proxySettings.getProxyPassword(), new OperationResultListener<Void>() {
                        @Override
                        public void success(Void aVoid) {
                            // Connection changes and UI updates are placed on the UI thread
                            // because the listener's calling thread is not fixed here.
                            parentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "success(), remove resource from cloud account");
                                    currentConnection.setRemoteAccessMode(ServerRemoteAccessMode.DISABLED);
                                    currentConnection.setProxySettingId(null);
                                    currentConnection.setProxySettings(null);

                                    NetworkConnectionManager.instance().update(currentConnection, true);
                                    dialogs.close(PanelsActivityDialogs.DialogKey.CONFIGURATION);
                                    parentActivity.updateToolbarCloudItem();
                                }
                            });
                        }

                        @Override
                        public void failure(Throwable throwable) {
                            Log.e(TAG, "failure() remove resource from cloud account", throwable);
                            // a missing relation means the resource is already detached from the account
                            if ("relation_not_found".equals(((CloudError) throwable).getStatus())) {
                                // Handled the same way as success: remote mode is turned off, the
                                // proxy link is removed and the change is saved. Any other failure
                                // is only logged, and the dialog stays open.
                                parentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "success(), remove resource from cloud account");
                                        currentConnection.setRemoteAccessMode(ServerRemoteAccessMode.DISABLED);
                                        currentConnection.setProxySettingId(null);
                                        currentConnection.setProxySettings(null);

                                        NetworkConnectionManager.instance().update(currentConnection, true);
                                        dialogs.close(PanelsActivityDialogs.DialogKey.CONFIGURATION);
                                        parentActivity.updateToolbarCloudItem();
                                    }
                                });
                            }
                        }
                    });
                }

            } else {
                // Without the WebSocket manager no cloud call is made; the connection is cleared
                // and saved at once.
                currentConnection.setRemoteAccessMode(ServerRemoteAccessMode.DISABLED);
                currentConnection.setProxySettingId(null);
                currentConnection.setProxySettings(null);

                NetworkConnectionManager.instance().update(currentConnection, true);
                parentActivity.updateToolbarCloudItem();
            }
        } else {
            // With proxy settings and a network connection, only the WebSocket manager acts; with
            // another manager nothing happens.
            if (currentConnection.getProxySettings() != null && networkConnectionManager.isNetworkConnected(parentActivity)) {
                if(FHomeApplication.getPanelManager().isWebSocket()) {
                    Log.e(TAG, "check server configuration()");
                    if(currentConnection.getLastAddressType() != AddressType.LAN &&
                            currentConnection.getLastAddressType() != AddressType.WAN) {
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogs.close(PanelsActivityDialogs.DialogKey.CONFIGURATION);
                                SnackbarWrapper.make(parentActivity, R.string.configurationNoLanConnectionError, -1).show();
                            }
                        });
                    } else {
                        Intent serverSettingsIntent;
                        // isWebSocket() was already true on this path, so the cloud settings
                        // screen is the one opened here.
                        if (FHomeApplication.getPanelManager().isWebSocket()) {
                            serverSettingsIntent = new Intent(parentActivity, ServerCloudSettingActivity.class);
                            serverSettingsIntent.putExtra("connectionId", currentConnection.getId());

                        } else {
                            serverSettingsIntent = new Intent(parentActivity, ServerConfigurationActivity.class);
                        }
                        serverSettingsIntent.putExtra("autoCloud", true);
                        serverSettingsIntent.putExtra("connectionId", currentConnection.getId());
                        parentActivity.startActivity(serverSettingsIntent);
                    }
                }
            } else {
                // Reached when the connection has no proxy settings or the device has no network;
                // the screen opened then depends on isWebSocket().
                if(currentConnection.getLastAddressType() != AddressType.LAN &&
                        currentConnection.getLastAddressType() != AddressType.WAN) {
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogs.close(PanelsActivityDialogs.DialogKey.CONFIGURATION);
                            SnackbarWrapper.make(parentActivity, R.string.configurationNoLanConnectionError, -1).show();
                        }
                    });
                } else {
                    Intent serverSettingsIntent;
                    if (FHomeApplication.getPanelManager().isWebSocket()) {
                        serverSettingsIntent = new Intent(parentActivity, ServerCloudSettingActivity.class);
                        serverSettingsIntent.putExtra("connectionId", currentConnection.getId());

                    } else {
                        serverSettingsIntent = new Intent(parentActivity, ServerConfigurationActivity.class);
                    }
                    serverSettingsIntent.putExtra("autoCloud", true);
                    serverSettingsIntent.putExtra("connectionId", currentConnection.getId());
                    parentActivity.startActivity(serverSettingsIntent);
                }
            }
        }


    }

    /**
     * get builds a new instance on every call, with nothing cached, so callers share state only
     * through the singletons and the activity.
     */
    public static final class Factory {
        public static ServerConnectionInitializer get() {
            return new ServerConnectionInitializer();
        }
    }
}
