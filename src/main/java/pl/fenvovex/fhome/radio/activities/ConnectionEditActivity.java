/*
 * Lets the user create or edit a stored server connection, probe the server, store the record and
 * load its panels. onCreate loads an existing NetworkConnection by the "connectionId" intent extra
 * or starts a blank one, restores unsaved values from the saved state, and initView fills the
 * form. Save validates the fields and copies them into the shared connection object. An existing
 * record is then updated directly, while a new one runs connect(), which asks for the server's
 * system status over a plain WebSocket, then a secure one, then REST. A successful status fills in
 * UUID and version, stores the record and starts an authentication check, and EventBus status and
 * panel events finish the activity with RESULT_OK or ask for credentials again.
 */
package pl.fenvovex.fhome.radio.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvovex.fhomeradio.common.CommonApplication;
import com.fenvovex.fhomeradio.common.dialogs.Dialogs;
import com.fenvovex.fhomeradio.common.utils.UserSettings;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.com.fenvovex.fhome.db.customtype.AddressType;
import pl.com.fenvovex.fhome.db.customtype.ServerRemoteAccessMode;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.ProxySettings;
import pl.com.fenvovex.fhome.db.event.NetworkConnectionStatusChangeEvent;
import pl.com.fenvovex.fhome.db.manager.ConnectionStatus;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.service.ProxySettingsService;
import pl.com.fenvovex.fhome.db.views.SnackbarWrapper;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.model.system.SystemStatus;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;
import pl.com.fenvovex.fhome.rest.resource.HttpStatus;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;
import pl.minebex.websocketcloudclient.session.ConnectionState;
import pl.minebex.websocketcloudclient.session.ConnectionStateListener;
import pl.minebex.websocketcloudclient.session.LocalClientToResourceSession;
import pl.fenvovex.fhome.radio.FHomeApplication;
import pl.fenvovex.fhome.radio.R;
import pl.fenvovex.fhome.radio.dialogs.PanelsActivityDialogs;
import pl.fenvovex.fhome.radio.grid.BaseActivity;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.dialogs.ConnectionCloudInfoDialog;
import pl.fenvovex.fhome.radio.grid.events.PanelLoadedEvent;
import pl.fenvovex.fhome.radio.grid.events.PanelLoadedFailedEvent;
import pl.fenvovex.fhome.radio.grid.managers.AuthenticationManager;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerFactory;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerV3;
import pl.fenvovex.fhome.radio.listener.PasswordDialogListener;

public class ConnectionEditActivity extends BaseActivity {

    private final String TAG = ConnectionEditActivity.class.getSimpleName();

    /**
     * The record being edited. Every form step, status callback and save writes into this one
     * object, so it also carries the values the server reported back.
     */
    private NetworkConnection connection;
    private EditText mPassEditText,
            mNameEditText, mLanEditText,
            mLoginEditText, mWanEditText;
    private AlertDialog mAlertInfoDialog;
    private boolean mAutoConnection = false;
    /**
     * Set in onCreate and restored from saved state; save() reads it to choose between a direct
     * update and a full connect. A restore without the key reads false.
     */
    private Boolean isNewConnection;

    /**
     * At most one progress dialog is kept; each path that shows one dismisses the old one first,
     * and hideProgressDialog clears the field to null.
     */
    private ProgressDialog progressDialog;
    private NetworkConnectionManager networkConnectionManager;
    private boolean hasPasswordEdited;
    private PanelsActivityDialogs dialogs;
    /**
     * Set in checkPasswordAndShowDialogIfNeeded to the stored record found by the reported device
     * UUID. onPanelsLoadedFailed does nothing while it is null, and the password dialog reads the
     * server version from it and writes the re-entered credentials into it.
     */
    private NetworkConnection newConnection = null;
    private LinearLayout mSaveLayout, mConnectLayout, mAssosiatedLayout;
    private RelativeLayout mAutoConnectLayout;
    private TextView mAssosiatedEditText;
    private Switch mAutoConnectionSwitch;

    /**
     * Selectors for the indexed updateConnection overload. The shown code passes only the Wi-Fi
     * one; CONNECT and SAVE have no case in its switch, so passing them changes nothing.
     */
    private static final int INDEX_CONNECTION_LAN = 0;
    private static final int INDEX_CONNECTION_WAN = 1;
    private static final int INDEX_CONNECTION_PASSWORD = 2;
    private static final int INDEX_CONNECTION_CONNECT = 3;
    private static final int INDEX_CONNECTION_NAME = 4;
    private static final int INDEX_CONNECTION_COLOR = 5;
    private static final int INDEX_CONNECTION_WIFI = 6;
    private static final int INDEX_CONNECTION_ASSOCIATE = 7;
    private static final int INDEX_CONNECTION_SAVE = 8;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored "systemBar" user setting hides the status bar on this screen.
        if (UserSettings.getInstance(this).getBoolean("systemBar")) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.connection_edit_new);

        // Set up the actionbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_arrow)
            );
        }

        dialogs = PanelsActivityDialogs.Factory.get(this);
        networkConnectionManager = NetworkConnectionManager.instance();

        // -1 marks a new record; any id of 0 or more loads that stored connection.
        long connectionId = getIntent().getLongExtra("connectionId", -1);

        if (connectionId > -1) {
            connection = networkConnectionManager.getConnection(connectionId);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(connection.getName());
            }
            isNewConnection = false;
            hasPasswordEdited = true;
        } else {
            connection = new NetworkConnection();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getResources().getString(R.string.addNewServerLabel));
            }
            isNewConnection = true;
            hasPasswordEdited = false;
        }

        mAssosiatedEditText = findViewById(R.id.connectionEditAssociatedWifi);
        mAssosiatedLayout = findViewById(R.id.connectionEditAssociateLayout);
        mNameEditText = findViewById(R.id.connectionEditName);
        mLanEditText = findViewById(R.id.connectionEditLan);
        mWanEditText = findViewById(R.id.connectionEditWan);
        mLoginEditText = findViewById(R.id.connectionEditLogin);
        mPassEditText = findViewById(R.id.connectionEditPassword);
        mSaveLayout = findViewById(R.id.connectionEditSave);
        mConnectLayout = findViewById(R.id.connectionEditConnect);
        mAutoConnectLayout = findViewById(R.id.connectionAutomaticLayout);
        mAutoConnectionSwitch = findViewById(R.id.connectionEditAutoSwitch);


        // After a rotation or process restore, the Bundle values replace those loaded above so
        // edits survive. This must run before initView copies the record into the fields. Keys
        // missing from the Bundle come back as null, 0 or false.
        if (savedInstanceState != null) {
            connection.setName(savedInstanceState.getString("connection.name"));
            connection.setLanAddress(savedInstanceState.getString("connection.lanAddress"));
            connection.setWanAddress(savedInstanceState.getString("connection.wanAddress"));
            connection.setDeviceUUID(savedInstanceState.getString("connection.deviceUUID"));
            connection.setPassword(savedInstanceState.getString("connection.password"));
            connection.setColor(savedInstanceState.getInt("connection.color"));
            isNewConnection = savedInstanceState.getBoolean("isNewConnection");
            connection.setAssociatedWiFi(savedInstanceState.getString("connection.associatedWiFi"));
            connection.setAutoConnect(savedInstanceState.getBoolean("connection.autoConnect"));
        }

        // Default result until a save or a panel load succeeds, so leaving with Back reports
        // cancellation to the caller.
        setResult(RESULT_CANCELED);

        initView();

        setTestData();

    }

    /**
     * Copies the record into the form and wires the row click handlers. The login and password
     * fields are not filled from the record, so they start empty even for a stored connection.
     */
    private void initView() {
        mNameEditText.setText(connection.getName());
        mLanEditText.setText(connection.getLanAddress());
        mWanEditText.setText(connection.getWanAddress());
        mAssosiatedEditText.setText(connection.getAssociatedWiFi());
        // getAutoConnect may be null on a fresh record; comparing against Boolean.TRUE turns null
        // into false instead of failing on unboxing.
        mAutoConnection = Boolean.TRUE.equals(connection.getAutoConnect());
        mAutoConnectionSwitch.setChecked(mAutoConnection);

        // Wifi

        mAssosiatedEditText.setHint(getResources().getString(R.string.noneValue));
        mAssosiatedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAssociatedNetworkList();
            }
        });

        // Automatic
        mAutoConnectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle state lives in mAutoConnection and the switch only mirrors it;
                // updateConnection reads the field, not the switch.
                mAutoConnection = !mAutoConnection;
                mAutoConnectionSwitch.setChecked(mAutoConnection);
            }
        });

        // buttons
        mConnectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connect copies the form into the record first so connect() sees the typed
                // addresses; unlike Save it skips the field checks.
                updateConnection();
                connect();
            }
        });
        mSaveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save runs the field checks, and save() only when they pass.
                validateTextFields();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Dismisses open dialogs so none stays attached to a window that is going to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        if(mAlertInfoDialog!=null && mAlertInfoDialog.isShowing()){
            mAlertInfoDialog.dismiss();
        }
    }

    /**
     * Stores the record fields under the keys onCreate reads back. Addresses are trimmed and
     * skipped when null, and the password comes from getCurrentPassword. The record holds form
     * values only once updateConnection has run, so this method stores the record as last copied,
     * not the current text.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (connection != null) {
            outState.putString("connection.name", connection.getName());
            if (connection.getLanAddress()!=null)
                outState.putString("connection.lanAddress", connection.getLanAddress().trim());
            if (connection.getWanAddress() != null)
                outState.putString("connection.wanAddress", connection.getWanAddress().trim());
            outState.putString("connection.password", connection.getCurrentPassword());
            outState.putString("connection.deviceUUID", connection.getDeviceUUID());
            outState.putInt("connection.color", connection.getColor());
            outState.putBoolean("isNewConnection", isNewConnection);
            outState.putString("connection.associatedWiFi", connection.getAssociatedWiFi());
            outState.putBoolean("connection.autoConnect", connection.getAutoConnect());
        }
    }


    /**
     * Lists the Wi-Fi networks configured on the device and lets the user pick one as the network
     * tied to this server. When Wi-Fi is off it shows a message and returns.
     */
    private void showAssociatedNetworkList() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (!wifiManager.isWifiEnabled()) {
                SnackbarWrapper.make(this, R.string.toastWifiNotEnabled, -1).show();
                return;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.selectWifi);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // One slot per configured network, filled in list order, so a dialog index maps straight
        // to a name.
        final String[] ssidNames = new String[configuredNetworks.size()];
        int counter = 0;
        for (WifiConfiguration eachConfig : configuredNetworks) {
            String connectionName = eachConfig.SSID;
            // SSIDs of named networks come wrapped in double quotes; only a value quoted at both
            // ends is unwrapped, so the quoted Home becomes Home, while a value without quotes is
            // kept as it is.
            if (connectionName.length() > 0 && connectionName.charAt(0) == '"' && connectionName.charAt(connectionName.length() - 1) == '"') {
                connectionName = connectionName.substring(1, connectionName.length() - 1);
            }

            ssidNames[counter++] = connectionName;
        }
        builder.setItems(ssidNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The choice goes into the record at once and into the shown text;
                // updateConnection() later copies that text back, so both stay the same.
                updateConnection(INDEX_CONNECTION_WIFI, ssidNames[which], which);
                mAssosiatedEditText.setText(ssidNames[which]);
            }
        });
        builder.show();
    }

    /**
     * Sets one record field chosen by an INDEX_CONNECTION_ constant. For the colour and
     * auto-connect cases obj is unboxed to an int, with null read as 0, and any positive value
     * turns auto-connect on. Setting WAN also switches remote access to WAN when the address is
     * non-empty and to DISABLED otherwise, as the no-argument updateConnection does.
     */
    private void updateConnection(int index, String value, Object obj) {
        // obj must be an Integer or null; any other type fails the cast.
        int intValue = obj != null ? (Integer) obj : 0;
        switch (index) {
            case INDEX_CONNECTION_LAN:
                connection.setLanAddress(value);
                break;
            case INDEX_CONNECTION_WAN:
                connection.setWanAddress(value);
                if (!TextUtils.isEmpty(connection.getWanAddress())) {
                    connection.setRemoteAccessMode(ServerRemoteAccessMode.WAN);
                } else {
                    connection.setRemoteAccessMode(ServerRemoteAccessMode.DISABLED);
                }
                break;
            case INDEX_CONNECTION_PASSWORD:
                connection.setPassword(value);
                break;
            case INDEX_CONNECTION_NAME:
                connection.setName(value);
                break;
            case INDEX_CONNECTION_COLOR:
                connection.setColor(intValue);
                break;
            case INDEX_CONNECTION_WIFI:
                connection.setAssociatedWiFi(value);
                break;
            case INDEX_CONNECTION_ASSOCIATE:
                connection.setAutoConnect(intValue>0);
                break;
        }
    }


    private void connect() {

        Log.d(TAG, "connect()");
        final String address = (ServerRemoteAccessMode.WAN.equals(connection.getRemoteAccessMode())) ?
                connection.getWanAddress() :
                connection.getLanAddress();

        String myaddress = address.trim();
        if(!URLUtil.isValidUrl("https://"+myaddress)){
            showAlertInfoDialog(R.string.error, R.string.lanWanError);
            return;
        }

        // A leftover progress dialog is dismissed first so only one is on screen.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.connecting));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Points the app-wide REST resources at this address and password before any request
        // below, including the REST fallbacks.
        this.updateApiConfig(myaddress, connection.getPassword());
        // A typed login selects the WebSocket route.
        if (!TextUtils.isEmpty(mLoginEditText.getText().toString())) {
            URI address2 = URI.create("ws://" + myaddress + ":56789");
            Log.d(TAG, "connect() address: " + address2.toString());
            LocalClientToResourceSession localClientToResourceSession = new LocalClientToResourceSession(address2);
            localClientToResourceSession.setConnectionStateListener(new ConnectionStateListener() {
                @Override
                public void onConnectionStateChanged(ConnectionState state, Throwable cause) {
                    Log.d(TAG, "connect(), onConnectionStateChanged(), state: " + state.name());
                    // Only DISCONNECTED is acted on; other states are just logged.
                    switch (state) {
                        case DISCONNECTED:
                            // plain socket failed, retry over a secure socket
                            localClientToResourceSession.setConnectionStateListener(null);
                            localClientToResourceSession.disconnect();
                            URI secureAddress = URI.create("wss://" + myaddress + ":56789");
                            Log.d(TAG, "connect() address2 : " + secureAddress.toString());
                            LocalClientToResourceSession secureSession = new LocalClientToResourceSession(secureAddress);
                            connectLocalSocket(secureSession);
                            break;
                        default:
                            break;
                    }
                }
            });
            // Sends the status request on the plain session. Its success or failure is handled in
            // checkSystemStatus, while a dropped socket lands in the listener above.
            checkSystemStatus(localClientToResourceSession);
        } else {
            CommonApplication.getRestResourceManager().settingsResource().systemStatus(systemStatusHttpCallbackListener, connection, HttpRequestAdditionalParameters.Builder.empty());
        }
    }


    /**
     * Second socket attempt, on the secure session built by connect(). A DISCONNECTED here goes
     * straight to the REST status request, so there is no third socket try.
     */
    private void connectLocalSocket(LocalClientToResourceSession localClientToResourceSession) {
        Log.d(TAG, "connectLocalSocket() ");
        localClientToResourceSession.setConnectionStateListener(new ConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(ConnectionState state, Throwable cause) {
                Log.d(TAG, "connectLocalSocket(), onConnectionStateChanged(), state: " + state.name());
                switch (state) {
                    case DISCONNECTED:
                        // socket failed as well, fall back to the REST status request
                        localClientToResourceSession.setConnectionStateListener(null);
                        localClientToResourceSession.disconnect();
                        CommonApplication.getRestResourceManager().settingsResource().systemStatus(systemStatusHttpCallbackListener, connection, HttpRequestAdditionalParameters.Builder.empty());
                        break;
                    default:
                        break;
                }
            }
        });
        checkSystemStatus(localClientToResourceSession);
    }


    /**
     * Asks the session for the server's system status. On success, on the UI thread, it fills
     * name, UUID and version, records the current Wi-Fi for LAN connections, makes sure a proxy
     * settings row exists, passes the record to checkPasswordAndShowDialogIfNeeded and closes the
     * session. On failure it closes the session and sends the same query over REST.
     */
    private void checkSystemStatus(LocalClientToResourceSession localClientToResourceSession) {
        Log.d(TAG, "checkSystemStatus()");
        localClientToResourceSession.systemStatus(new OperationResultListener<pl.minebex.websocketcloudclient.data.SystemStatus>() {
            @Override
            public void success(pl.minebex.websocketcloudclient.data.SystemStatus systemStatus) {
                Log.d(TAG, "checkSystemStatus(), success() socket: " + systemStatus.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A name typed by the user wins; the server name is used only when the
                        // field was left empty.
                        if (TextUtils.isEmpty(connection.getName())) {
                            connection.setName(systemStatus.getServerName());
                        }
                        connection.setDeviceUUID(systemStatus.getUuid());
                        connection.setHomerVersion(systemStatus.getHgVersion());

                        // For a LAN connection the Wi-Fi in use now becomes the associated
                        // network, replacing any picked in the form.
                        if (connection.getLastAddressType() == AddressType.LAN) {
                            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (wifiManager != null) {
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                String connName = wifiInfo.getSSID();
                                if (connName == null) {
                                    connName = "";
                                }
                                // Strips the surrounding quotes the platform puts on named SSIDs;
                                // a value of one character is left alone.
                                if (connName.length() > 1 && connName.charAt(0) == '\"') {
                                    connName = connName.substring(1, connName.length() - 1);
                                }
                                connection.setAssociatedWiFi(connName);
                            }
                        }

                        // A record without proxy settings gets a new default row, saved first so
                        // it exists before being linked to the connection.
                        if (connection.getProxySettingId() == null) {
                            ProxySettings proxySettings = new ProxySettings();
                            ProxySettingsService.instance().save(proxySettings);
                            connection.setProxySettings(proxySettings);
                        }

                        checkPasswordAndShowDialogIfNeeded(connection);

                        // Only the status was needed from the socket, so it is closed here; the
                        // listener is cleared first so the close cannot start the wss or REST
                        // fallbacks.
                        localClientToResourceSession.setConnectionStateListener(null);
                        localClientToResourceSession.disconnect();
                    }
                });

            }

            @Override
            public void failure(Throwable e) {
                Log.e(TAG, "checkSystemStatus() failure()", e);
                if (localClientToResourceSession != null) {
                    localClientToResourceSession.setConnectionStateListener(null);
                    localClientToResourceSession.disconnect();
                }
                // A failed socket status query falls back to REST, just as a dropped socket does.
                CommonApplication.getRestResourceManager().settingsResource().systemStatus(systemStatusHttpCallbackListener, connection, HttpRequestAdditionalParameters.Builder.empty());
            }
        });
    }

    /**
     * Shows an error dialog on the UI thread. A new one appears only when no earlier one is still
     * open, so repeated errors do not stack. The dialog is kept in a field so onPause can dismiss
     * it.
     */
    private void showAlertInfoDialog(final int title, final int message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionEditActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNegativeButton(R.string.ok, null);
                if (mAlertInfoDialog == null || !mAlertInfoDialog.isShowing()) {
                    mAlertInfoDialog = builder.show();
                }
            }
        });
    }

    /**
     * Requires a password and, when the panel manager uses WebSocket, a login; if either is
     * missing it shows a message and stops. Otherwise the form is copied into the record. New
     * records go through connect(); an existing one is updated in storage and the activity
     * finishes with RESULT_OK without contacting the server.
     */
    private void save() {
        Log.d(TAG, "save()");
        String myPassword, myUser;
        myPassword = mPassEditText.getText().toString();
        myUser = mLoginEditText.getText().toString().trim();

        if (TextUtils.isEmpty(myPassword) || (EditorApplication.getPanelManager().isWebSocket() && TextUtils.isEmpty(myUser))) {
            int errorMessage = FHomeApplication.getPanelManager().isWebSocket() ?
                    R.string.badPasswordOrLogin :
                    R.string.badPassword;
            SnackbarWrapper.make(this, errorMessage, -1).show();
            return;
        }
        updateConnection();
        if (isNewConnection) {
            connect();
        } else {
            networkConnectionManager.update(connection);
            setResult(RESULT_OK);
            finish();
        }
    }


    /**
     * The user id comes from the stored "userId" setting.
     */
    private void updateApiConfig(String address, String password) {
        final String userId = UserSettings.getInstance(getApplicationContext()).getString("userId");
        FHomeApplication.getRestResourceManager().updateResources(userId, address, password);
    }

    /**
     * Shown after a REST status error, only when Dialogs.canShowDialog allows it; the dialog is
     * built on the UI thread, so callers on any thread can use it.
     */
    private void showConnectionErrorDialog() {
        if (Dialogs.canShowDialog(this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionEditActivity.this);
                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.configurationErrorNoServerFound);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.show();
                }
            });
        }
    }

    /**
     * Same pattern as showConnectionErrorDialog, with the server-not-configured message and a Back
     * button.
     */
    private void showServerNotConfiguredDialog() {
        if (Dialogs.canShowDialog(this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(ConnectionEditActivity.this);
                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.serverNotConfigured);
                    builder.setPositiveButton(R.string.back, null);
                    builder.show();
                }
            });
        }
    }

    /**
     * Makes the probed record the current connection and decides how to store it. The panel cache
     * and all live panel connections are dropped first, then the manager connects to this record,
     * and a PanelManagerV3 also checks the link. If a similar stored connection exists for this
     * device UUID, the record updates it and panels load after the user confirms; otherwise it is
     * added and panels load at once.
     */
    private void checkPasswordAndShowDialogIfNeeded(NetworkConnection connection) {
        Log.d(TAG, "checkPasswordAndShowDialogIfNeeded()");
        FHomeApplication.getPanelManager().clearCache();
        FHomeApplication.getPanelManager().disconnectAll();
        networkConnectionManager.clearCurrentConnection();
        networkConnectionManager.connect(connection);

        if (FHomeApplication.getPanelManager() instanceof PanelManagerV3) {
            ((PanelManagerV3) FHomeApplication.getPanelManager()).checkConnection();
        }

        // Looked up by device UUID before any add below; onPanelsLoadedFailed and the password
        // dialog both read this record.
        newConnection = networkConnectionManager.getConnection(connection.getDeviceUUID());
        if (networkConnectionManager.hasSimilarConnection(connection.getDeviceUUID())) {
            Log.d(TAG, "checkPasswordAndShowDialogIfNeeded(), similar");
            networkConnectionManager.update(connection);
            hideProgressDialog();
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.connectionUpdated, connection.getName()));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadPanels();
                }
            });
            // Not cancelable, so the only way on is OK, which loads the panels.
            builder.setCancelable(false);
            builder.show();
        } else {
            Log.d(TAG, "checkPasswordAndShowDialogIfNeeded(), add");
            networkConnectionManager.addConnection(connection);
            loadPanels();
        }

    }

    /**
     * Replaces any open progress dialog with one showing message; unlike hideProgressDialog it
     * does not post itself, so it has to be called on the UI thread.
     */
    private void showProgress(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Can be called from any thread; the dismissal is posted to the UI thread and clears the field
     * so later checks see no dialog.
     */
    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Checks the credentials against the server before loading panels. On success the password is
     * marked valid, the record is saved and panel loading starts, with the result coming back as a
     * PanelLoadedEvent or PanelLoadedFailedEvent. On failure the password is marked invalid and
     * saved, and the user is asked again.
     */
    private void loadPanels() {
        Log.d(TAG, "loadPanels()");
        showProgress(getString(R.string.checkingServerConfig));
        new AuthenticationManager().checkAuthentication(connection, new AuthenticationManager.ResultListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "authentication check success");
                connection.setValidPassword(true);
                networkConnectionManager.update(connection);
                FHomeApplication.getPanelManager().loadPanels();
            }

            @Override
            public void onFailed() {
                Log.w(TAG, "authentication check fail");
                ConnectionEditActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        connection.setValidPassword(false);
                        networkConnectionManager.update(connection);
                        onAuthorizationFailed();
                    }
                });
            }

            @Override
            public void onError(Throwable error) {
                // Errors are handled the same way as a rejected password.
                onFailed();
            }
        });
    }

    /**
     * Receives connection status changes from EventBus while registered, from onResume until
     * onStop. Rejected credentials ask for the password again; a connection error shows the cloud
     * info dialog.
     */
    @Subscribe
    public void onStatusChanged(NetworkConnectionStatusChangeEvent statusChangeEvent) {
        switch (statusChangeEvent.getStatus()) {
            // credentials rejected
            case ConnectionStatus.AUTHORIZATION_FAILED:
            case ConnectionStatus.LOGIN_NOT_RECOGNIZED:
                hideProgressDialog();
                onAuthorizationFailed();
                break;
            // cloud error
            case ConnectionStatus.CONNECTION_ERROR: {
                hideProgressDialog();

                // The fragment tag lookup keeps a second event from opening another copy of the
                // dialog.
                if (getSupportFragmentManager().findFragmentByTag(ConnectionCloudInfoDialog.class.getSimpleName()) == null) {
                    ConnectionCloudInfoDialog.getInstance(statusChangeEvent.getCloudError())
                            .show(getSupportFragmentManager(), ConnectionCloudInfoDialog.class.getSimpleName());
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Shows the wrong-password message, worded for login and password when the panel manager uses
     * WebSocket, and reopens the password dialog.
     */
    private void onAuthorizationFailed() {
        hideProgressDialog();
        SnackbarWrapper.make(this,
                FHomeApplication.getPanelManager().isWebSocket() ? R.string.badPasswordOrLogin : R.string.badPassword,
                -1).show();
        showPasswordDialog();
    }

    /**
     * Panels have loaded: finishes with RESULT_OK and the extra connectionAdded set to true,
     * unlike the plain RESULT_OK that save() returns for an existing record.
     */
    @Subscribe
    public void onPanelsLoaded(final PanelLoadedEvent e) {
        hideProgressDialog();
        final Intent intent = new Intent();
        intent.putExtra("connectionAdded", Boolean.TRUE);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Asks for credentials again only once a probe has set newConnection; failures outside that
     * flow are logged and ignored.
     */
    @Subscribe
    public void onPanelsLoadedFailed(final PanelLoadedFailedEvent event) {
        if (newConnection == null) {
            Log.w(TAG, "onPanelsLoadedFailed. newConnection is null");
            return;
        }
        checkPasswordAndStore();
    }


    private void checkPasswordAndStore() {
        int message = FHomeApplication.getPanelManager().isWebSocket() ? R.string.badPasswordOrLogin : R.string.badPassword;
        SnackbarWrapper.make(this, message, -1).show();
        showPasswordDialog();
    }


    /**
     * Closes other dialogs and the progress dialog, then asks for a password and login; whether
     * the login is asked for follows the server version stored on newConnection. An empty
     * password, or an empty login when the panel manager uses WebSocket, reopens the dialog; valid
     * input is written into newConnection and the store-and-load step runs again with it.
     */
    private void showPasswordDialog() {
        dialogs.closeAll();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        dialogs.showPasswordDialog(this, false, PanelManagerFactory.isServerWithWebSocket(newConnection.getHomerVersion()), new PasswordDialogListener() {
            @Override
            public void passwordEntered(String password, String user) {
                if (TextUtils.isEmpty(password) ||
                        (EditorApplication.getPanelManager().isWebSocket() && TextUtils.isEmpty(user.trim()))) {
                    // Reopens the same dialog until the input is complete or the user cancels.
                    showPasswordDialog();
                    return;
                }
                newConnection.setPassword(password);
                newConnection.setLogin(user);

                checkPasswordAndShowDialogIfNeeded(newConnection);
            }

            @Override
            public void dialogCanceled(int reason) {
                // Cancel only closes the dialogs; the record keeps its rejected credentials and
                // the activity stays open.
                dialogs.closeAll();
                hideProgressDialog();
            }

        });
    }

    /**
     * Reuses the image crop menu for its save item, which onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.image_crop_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow acts like Back, so the result stays RESULT_CANCELED unless it was set
        // earlier.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // The menu save item goes through the same checks as the Save row.
        if (id == R.id.menuImageCropSave) {
            validateTextFields();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void validateTextFields() {
        if (TextUtils.isEmpty(mPassEditText.getText())) {
            showAlertInfoDialog(R.string.error, R.string.noPasswordMessage);
        } else {
            boolean error = false;
            String lan = mLanEditText.getText().toString().trim();
            String wan = mWanEditText.getText().toString().trim();
            if (TextUtils.isEmpty(mLanEditText.getText()) && TextUtils.isEmpty(mWanEditText.getText())) {
                showAlertInfoDialog(R.string.error, R.string.lanWanError);
                error = true;
            } else {
                if (!TextUtils.isEmpty(lan) && !Patterns.IP_ADDRESS.matcher(lan).matches()) {
                    showAlertInfoDialog(R.string.error, R.string.lanError);
                    error = true;
                } else if (!TextUtils.isEmpty(wan) && !Patterns.IP_ADDRESS.matcher(wan).matches()) {
                    showAlertInfoDialog(R.string.error, R.string.wanError);
                    error = true;
                }
            }
            if (!error) {
                save();
            }
        }
    }

    /**
     * Copies every form field into the record, trimming the addresses. A non-empty WAN switches
     * remote access to WAN and marks WAN as the last address type. Otherwise remote access becomes
     * DISABLED, so connect() probes the LAN address, and the last address type keeps its previous
     * value.
     */
    private void updateConnection() {
        Log.d(TAG, "updateConnection()");
        connection.setName(mNameEditText.getText().toString());
        connection.setLanAddress(mLanEditText.getText().toString().trim());
        connection.setWanAddress(mWanEditText.getText().toString().trim());
        if (!TextUtils.isEmpty(connection.getWanAddress())) {
            connection.setRemoteAccessMode(ServerRemoteAccessMode.WAN);
            connection.setLastAddressType(AddressType.WAN);
        } else {
            connection.setRemoteAccessMode(ServerRemoteAccessMode.DISABLED);
        }
        connection.setPassword(mPassEditText.getText().toString());
        connection.setAssociatedWiFi(mAssosiatedEditText.getText().toString());
        connection.setAutoConnect(mAutoConnection);
        connection.setLogin(mLoginEditText.getText().toString());
    }

    /**
     * Registers for EventBus here and unregisters in onStop; the isRegistered check prevents a
     * second registration when onResume runs again without an onStop in between. The panel manager
     * is paused while this screen is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        EditorApplication.getPanelManager().pause();
    }

    @Override
    protected void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }


    private void setTestData() {
    }

    /**
     * Handles the REST system status result, the last route of connect(). Success works like the
     * socket handler in checkSystemStatus, but without posting to the UI thread, and it dismisses
     * the progress dialog before the store step. Both kinds of error dismiss it and show the
     * no-server dialog.
     */
    private HttpCallbackListener<SystemStatus> systemStatusHttpCallbackListener = new HttpCallbackListener<SystemStatus>() {

        @Override
        public Class<SystemStatus> getResponseClass() {
            return SystemStatus.class;
        }

        @Override
        public void onResponseSuccess(SystemStatus response, HttpStatus status, Map<String, Object> headers) {
            Log.d(TAG, String.format("system status success. response: [%s], status: [%s]", response, status.getMessage()));
            if (TextUtils.isEmpty(connection.getName())) {
                connection.setName(response.getServerName());
            }
            connection.setDeviceUUID(response.getUuid());
            connection.setHomerVersion(response.getHgVersion());

            if (connection.getLastAddressType() == AddressType.LAN) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String connName = wifiInfo.getSSID();
                    if (connName == null) {
                        connName = "";
                    }
                    if (connName.length() > 1 && connName.charAt(0) == '\"') {
                        connName = connName.substring(1, connName.length() - 1);
                    }
                    connection.setAssociatedWiFi(connName);
                }
            }

            if (connection.getProxySettingId() == null) {
                ProxySettings proxySettings = new ProxySettings();
                ProxySettingsService.instance().save(proxySettings);
                connection.setProxySettings(proxySettings);
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            checkPasswordAndShowDialogIfNeeded(connection);
        }

        @Override
        public void onResponseError(String message, Throwable error, HttpStatus status) {
            Log.e(TAG, String.format("system status response error. message: [%s], error: [%s], status: [%s]", message, error.getMessage(), status.getMessage()));
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            showConnectionErrorDialog();
        }

        @Override
        public void onRequestError(String message, Throwable error) {
            Log.e(TAG, String.format("system status request error. message: [%s], error: [%s]", message, error.getMessage()));
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            showConnectionErrorDialog();
        }
    };
}
