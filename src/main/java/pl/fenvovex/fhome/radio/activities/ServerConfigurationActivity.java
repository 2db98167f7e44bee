/*
 * Lets the user edit one stored network connection: its name, its WAN address and its remote
 * access mode (disabled, WAN or cloud). onCreate loads the connection by the id extra, attaches
 * validators and click listeners, and draws the current mode. A choice from the remote-access list
 * goes through setRemoteMode, which either stores WAN or disabled mode directly or, for cloud,
 * first checks Wi-Fi and the server over HTTP or WebSocket and then opens the cloud settings
 * screen for a result. mConnection, accessMode, popup and progressDialog are shared by these
 * paths, by the async callbacks and by the worker thread in checkServerConfiguration. Saving from
 * the menu validates the fields, writes the connection and posts a sticky name-changed event.
 */
package pl.fenvovex.fhome.radio.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.fenvovex.fhomeradio.common.CommonApplication;
import com.fenvovex.fhomeradio.common.dialogs.Dialogs;
import com.fenvovex.fhomeradio.common.utils.CloudErrorUtils;
import com.fenvovex.fhomeradio.common.utils.UserSettings;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import pl.com.fenvovex.fhome.db.customtype.AddressType;
import pl.com.fenvovex.fhome.db.customtype.ServerRemoteAccessMode;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.ProxySettings;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.views.SnackbarWrapper;
import pl.com.fenvovex.fhome.rest.httpinterceptor.HttpRequestAdditionalParameters;
import pl.com.fenvovex.fhome.rest.resource.HttpCallbackListener;
import pl.com.fenvovex.fhome.rest.resource.HttpStatus;
import pl.minebex.websocketcloudclient.CloudError;
import pl.minebex.websocketcloudclient.data.SystemStatus;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;
import pl.fenvovex.fhome.radio.FHomeApplication;
import pl.fenvovex.fhome.radio.R;
import pl.fenvovex.fhome.radio.customview.EditTextValidated;
import pl.fenvovex.fhome.radio.dialogs.PanelsActivityDialogs;
import pl.fenvovex.fhome.radio.event.CurrentConnectionNameChangedEvent;
import pl.fenvovex.fhome.radio.grid.BaseActivity;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerFactory;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerV3;
import pl.fenvovex.fhome.radio.grid.utils.ConnectionUtils;
import pl.fenvovex.fhome.radio.validator.TextValidatorWatcher;

/**
 * Receives clicks from views whose tag is an Integer index; onClick acts only on
 * INDEX_REMOTE_ACCESS_LIST and INDEX_REMOTE_WAN_CONFIG and ignores every other index.
 */
public class ServerConfigurationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra holding the long id of the connection to edit; each child screen started from here
     * gets the same id under this key.
     */
    public static final String INTENT_KEY_CONNECTION_ID = "connectionId";
    private final String TAG = ServerConfigurationActivity.class.getSimpleName();
    /**
     * Request codes matched in onActivityResult to decide which remote mode to record when a child
     * screen returns RESULT_OK.
     */
    private static final int REQUEST_CODE_WAN_SETTING = 1000;
    private static final int REQUEST_CODE_CLOUD_SETTONG = 1001;
    private static final int REQUEST_CODE_LAN_SETTING = 1002;
    /**
     * Tag values that onClick reads from the clicked view's tag.
     */
    private final static int INDEX_GENERAL_LABEL = 0;
    private final static int INDEX_GENERAL_NAME = 1;
    private final static int INDEX_GENERAL_COLOR = 2;
    private final static int INDEX_LAN_ACCESS_LABEL = 3;
    private final static int INDEX_REMOTE_ACCESS_LABEL = 5;
    private final static int INDEX_REMOTE_ACCESS_LIST = 6;
    private final static int INDEX_REMOTE_WAN_CONFIG = 7;
    private NetworkConnection mConnection;
    private AlertDialog popup;
    /**
     * Mode being applied; starts DISABLED, is replaced by the connection's mode in onCreate and
     * then by the saved value on recreation, and is written back to the connection by
     * updateConnectionRemoteMode.
     */
    ServerRemoteAccessMode accessMode = ServerRemoteAccessMode.DISABLED;
    private AlertDialog mAlertInfoDialog;
    private EditTextValidated mServerName;
    private EditTextValidated mWanAddress;
    private LinearLayout mWanConfigurationLayout;
    private RelativeLayout mWanSwitchLayout;
    private TextValidatorWatcher mServerNameTextValidatorWatcher;
    private TextValidatorWatcher mWanAddressTextWatcherValidator;
    private NetworkConnectionManager networkConnectionManager;
    private ProgressDialog progressDialog;
    private LinearLayout mCloudConfigurationLayout;
    private TextView mCloudUserName;
    private LinearLayout mServerReconfigurationLayout;
    private LinearLayout mServerWanAddressLayout;
    private TextView mDirectWanText;
    /**
     * Set at the end of onCreate from the os.name system property; when true the remote-access
     * list offers no cloud option.
     */
    private boolean isBlackBerry;
    /**
     * Stays null until removeResourceToCloudAccount creates it, which is why onPause checks it
     * before closing its dialogs.
     */
    private PanelsActivityDialogs mDialogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes fullscreen when the "systemBar" user setting is true.
        if (UserSettings.getInstance(this).getBoolean("systemBar")) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.server_configuration_cloud_wan);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.configurationLocalAccessConfigure));
            final Drawable upArrow = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_arrow);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }

        networkConnectionManager = NetworkConnectionManager.instance();

        // The extra defaults to -1 when absent; when no connection comes back for the id, the
        // screen shows an error toast and finishes without binding any views.
        Long connectionId = getIntent().getLongExtra(INTENT_KEY_CONNECTION_ID, -1L);
        mConnection = networkConnectionManager.getConnection(connectionId);
        if (mConnection == null) {
            Log.e(TAG, "Error in server configuration - no valid mConnection");
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
            finish();
        } else {
            setHeaderName(mConnection.getName());
            // Reads the connection's mode first so that loadInstanceState can override it with the
            // value saved before recreation.
            accessMode = mConnection.getRemoteAccessMode();
            loadInstanceState(savedInstanceState);
            mServerName = (EditTextValidated) findViewById(R.id.serverConfigurationName);
            mCloudConfigurationLayout = (LinearLayout) findViewById(R.id.serverConfigurationCloudLayout);
            mWanConfigurationLayout = (LinearLayout) findViewById(R.id.serverConfigurationWanLayout);
            mDirectWanText = (TextView) findViewById(R.id.serverByWanConfiguration);
            mWanSwitchLayout = (RelativeLayout) findViewById(R.id.serverConfigurationWanSwitchLayout);
            mServerReconfigurationLayout = (LinearLayout) findViewById(R.id.serverConfiguration);
            mServerWanAddressLayout = (LinearLayout) findViewById(R.id.serverConfigurationWanAddressLayout);
            mWanAddress = (EditTextValidated) findViewById(R.id.serverConfigurationWAN);
            mCloudUserName = (TextView) findViewById(R.id.serverByCloudConfiguration);
            // Name is valid when it is non-empty.
            mServerNameTextValidatorWatcher = new TextValidatorWatcher() {
                @Override
                public boolean validate(String value) {
                    return !TextUtils.isEmpty(value);
                }
            };
            mWanAddressTextWatcherValidator = new TextValidatorWatcher() {
                @Override
                public boolean validate(String value) {
                    return URLUtil.isValidUrl("http://" + value);
                }
            };
            mServerName.setTextValidatorListener(mServerNameTextValidatorWatcher);
            mWanAddress.setTextValidatorListener(mWanAddressTextWatcherValidator);
            // initView fills fields and base visibility from the connection once; updateView then
            // adjusts the layouts for the stored mode.
            initView();
            updateView();
            // With the autoCloud extra the screen opens cloud settings right away;
            // onActivityResult then finishes it once any result comes back.
            if (this.getIntent().hasExtra("autoCloud") && getIntent().getBooleanExtra("autoCloud", false))
                runRemoteSettingActivity(ServerRemoteAccessMode.CLOUD);

            // Lower-cased before matching, so either checked substring matches whatever its case
            // in the property.
            String osName = System.getProperty("os.name").toLowerCase();
            isBlackBerry = osName.contains("blackberry") || osName.contains("qnx");
        }
    }

    /**
     * Sets the name field and click handlers once per creation. Reconfiguration is started without
     * a result, LAN setting with one so onActivityResult can refresh the header. When
     * ConnectionUtils reports remote mode on, the cloud layout shows the proxy login; otherwise
     * the WAN layouts are shown and the address is prefilled only if a non-empty one is stored.
     */
    private void initView() {

        mServerName.setText(mConnection.getName());

        mServerReconfigurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ServerConfigurationActivity.this, ServerReconfigurationLanActivity.class);
                intent.putExtra(INTENT_KEY_CONNECTION_ID, mConnection.getId());
                startActivity(intent);
            }
        });

        findViewById(R.id.serverConfigurationLanSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ServerConfigurationActivity.this, ServerLanSettingActivity.class);
                intent.putExtra(INTENT_KEY_CONNECTION_ID, mConnection.getId());
                startActivityForResult(intent, REQUEST_CODE_LAN_SETTING);
            }
        });

        // enable cloud configuration layout:
        Log.d(TAG, "initView(), enable remote mode: " + ConnectionUtils.isEnabledRemoteMode(mConnection));
        if(ConnectionUtils.isEnabledRemoteMode(mConnection)) {
            mCloudConfigurationLayout.setVisibility(View.VISIBLE);
            mCloudConfigurationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSelectRemoteAccessList();
                }
            });
            mCloudUserName.setText(mConnection.getProxySettings().getProxyLogin());
        } else {
            mServerWanAddressLayout.setVisibility(View.VISIBLE);
            mWanConfigurationLayout.setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(mConnection.getWanAddress())) {
                mWanAddress.setText(mConnection.getWanAddress());
            }
        }

        mWanSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectRemoteAccessList();
            }
        });

        // Set after the branch above regardless of which branch ran, so a tap on the cloud layout
        // always opens the remote-access list.
        mCloudConfigurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectRemoteAccessList();
            }
        });
    }

    /**
     * Uses three separate checks, not else-if, and reads the mode from mConnection rather than
     * accessMode, so callers must store the new mode on the connection first. DISABLED hides the
     * WAN address row and labels both entries "disabled"; WAN shows the row; an enabled remote
     * mode then hides the WAN layout and shows the cloud login. Visibility that no check touches
     * keeps what initView set.
     */
    private void updateView() {
        Log.d(TAG, "updateView(), access mode: " + mConnection.getRemoteAccessMode());

        if(ServerRemoteAccessMode.DISABLED.equals(mConnection.getRemoteAccessMode())) {
            mServerWanAddressLayout.setVisibility(View.GONE);
            mDirectWanText.setText(getResources().getString(R.string.disabled));
            mCloudUserName.setText(getResources().getString(R.string.disabled));
        }

        if(ServerRemoteAccessMode.WAN.equals(mConnection.getRemoteAccessMode())) {
            mServerWanAddressLayout.setVisibility(View.VISIBLE);
            mDirectWanText.setText(getResources().getString(R.string.directWan));
        }

        if(ConnectionUtils.isEnabledRemoteMode(mConnection)) {
            mWanConfigurationLayout.setVisibility(View.GONE);
            mCloudConfigurationLayout.setVisibility(View.VISIBLE);
            mCloudUserName.setText(mConnection.getProxySettings().getProxyLogin());
        }
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if(popup != null && popup.isShowing()) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is unboxed from Integer, so every view that uses this listener must carry an
        // Integer tag; a null tag throws here.
        int index = (Integer) v.getTag();
        switch (index) {
            case INDEX_REMOTE_ACCESS_LIST:
                showSelectRemoteAccessList();
                break;
            case INDEX_REMOTE_WAN_CONFIG:
                showWanEditDialog();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved as its int value and turned back into the enum by ServerRemoteAccessMode.forValue
        // in loadInstanceState.
        outState.putInt("remoteAccessMode", accessMode.getValue());
        super.onSaveInstanceState(outState);
    }

    private void loadInstanceState(Bundle savedInstanceState) {
        // The bundle is null on first creation, so the mode taken from the connection stays.
        if (savedInstanceState != null)
            accessMode = ServerRemoteAccessMode.forValue(savedInstanceState.getInt("remoteAccessMode"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the stored connection before checking the result, so changes written by the
        // child screen are seen even when it was cancelled.
        mConnection = networkConnectionManager.getConnection(mConnection.getId());

        // A cancelled or failed child screen leaves the mode unchanged; non-OK results for unknown
        // codes also never reach the superclass.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_WAN_SETTING:
                    setRemoteWanMode();
                    break;
                case REQUEST_CODE_CLOUD_SETTONG:
                    setRemoteCloudMode();
                    break;
                case REQUEST_CODE_LAN_SETTING:
                    mConnection =  networkConnectionManager.getConnection(mConnection.getId());
                    setHeaderName(mConnection.getName());
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
        // In autoCloud mode this screen closes after any result, OK or not, handing control back
        // to the screen that started it.
        if (getIntent().getBooleanExtra("autoCloud", false))
            finish();
    }

    /**
     * Maps the requested mode: WAN passes through, CLOUD goes to the device and server checks and
     * returns without calling runRemoteSettingActivity, and any other value becomes DISABLED. The
     * parameter itself is reassigned before the call at the end.
     */
    protected void setRemoteMode(ServerRemoteAccessMode remoteAccessMode) {
        switch (remoteAccessMode) {
            case WAN:
                remoteAccessMode = ServerRemoteAccessMode.WAN;
                break;
            case CLOUD:
                checkDeviceForCloudConfiguration();
                return;
            default:
                remoteAccessMode = ServerRemoteAccessMode.DISABLED;
        }
        runRemoteSettingActivity(remoteAccessMode);
    }

    /**
     * Cloud setup needs Wi-Fi, otherwise the no-LAN dialog shows. With proxy settings already
     * stored it goes straight to the server check; otherwise a non-cancelable spinner stays up
     * until the system status callback hides it and continues.
     */
    private void checkDeviceForCloudConfiguration() {
        if (!isWifiConnection()) {
            showNoLanConnectionErrorDialog();
            return;
        }
        if (mConnection.getProxySettings() != null) {
            checkServerConfiguration();
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.configurationChecking));
            progressDialog.show();

            // The WebSocket branch casts the panel manager to PanelManagerV3, so a manager
            // reporting WebSocket is expected to be that type.
            if (!FHomeApplication.getPanelManager().isWebSocket()) {
                // HTTP
                CommonApplication.getRestResourceManager().settingsResource()
                        .systemStatus(systemStatusHttpCallbackListener, mConnection, HttpRequestAdditionalParameters.Builder.empty());
            } else {
                // WS
                ((PanelManagerV3) FHomeApplication.getPanelManager()).getSystemStatus(systemStatusOperationResultListener);
            }
        }
    }

    /**
     * True only when Wi-Fi network info exists and reports connected; mobile data alone gives
     * false.
     */
    private boolean isWifiConnection() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return connManager != null && mWifi != null && mWifi.isConnected();
    }

    /**
     * Servers without web socket support get their proxy settings removed and remote mode disabled,
     * others continue with the cloud configuration.
     */
    private void checkServerConfiguration() {
        // The spinner is posted to the UI thread and skipped when Dialogs.canShowDialog refuses,
        // for example while the activity cannot host dialogs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!Dialogs.canShowDialog(ServerConfigurationActivity.this))
                    return;
                progressDialog = new ProgressDialog(ServerConfigurationActivity.this);
                progressDialog.setMessage(getString(R.string.checkingServerConfig));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });

        // The version check runs on a new thread. Servers without WebSocket support get their
        // proxy settings cleared in memory and deleted from storage, then remote mode is disabled
        // on the UI thread; others continue in checkSocketCloud on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!PanelManagerFactory.isServerWithWebSocket(mConnection.getHomerVersion())) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    mConnection.setProxySettings(null);
                    networkConnectionManager.deleteProxySetting(mConnection);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disableRemoteMode();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkSocketCloud();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Needs the last address type to be LAN or WAN, otherwise a snackbar explains it. With
     * WebSocket the target is the cloud settings screen; otherwise it is a new instance of this
     * screen in autoCloud mode, which opens cloud settings itself. Both are started for
     * REQUEST_CODE_CLOUD_SETTONG, so RESULT_OK here sets CLOUD mode.
     */
    private void checkSocketCloud() {
        progressDialog.dismiss();
        progressDialog = null;
        if (mConnection.getLastAddressType() == AddressType.LAN || mConnection.getLastAddressType() == AddressType.WAN) {
            Intent serverCloudSettingActivityIntent = null;
            if (FHomeApplication.getPanelManager().isWebSocket()) {
                serverCloudSettingActivityIntent = new Intent(this, ServerCloudSettingActivity.class);
                serverCloudSettingActivityIntent.putExtra(INTENT_KEY_CONNECTION_ID, mConnection.getId());
            } else {
                serverCloudSettingActivityIntent = new Intent(this, ServerConfigurationActivity.class);

            }
            serverCloudSettingActivityIntent.putExtra("autoCloud", true);
            serverCloudSettingActivityIntent.putExtra(INTENT_KEY_CONNECTION_ID, mConnection.getId());
            startActivityForResult(serverCloudSettingActivityIntent, REQUEST_CODE_CLOUD_SETTONG);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SnackbarWrapper.make(ServerConfigurationActivity.this, R.string.configurationNoLanConnectionError, -1).show();
                }
            });
        }
    }

    /**
     * Going by the click handler below, array entry 0 leads to DISABLED, 1 to CLOUD and 2 to WAN,
     * and the list leaves out the current mode. Example: in WAN mode with proxy support it shows
     * entries 0 and 1, and tapping position 1 calls setRemoteMode(CLOUD).
     */
    private void showSelectRemoteAccessList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.configurationRemoteAccessListTitle);
        String[] remoteAccessList = getResources().getStringArray(R.array.configurationRemoteAccessList);
        Log.d(TAG, "showSelectRemoteAccessList(), size: " + remoteAccessList.length + " support: " + mConnection.getProxySupport() +
                " remote access mode: " + mConnection.getRemoteAccessMode());

        String[] list;
        // Two options only with proxy support and isBlackBerry false; otherwise a single option,
        // with no cloud choice.
        if (!isBlackBerry && mConnection.getProxySupport()) {
            // Without stored proxy settings the cloud entry is relabelled as a registration
            // option; only the array fetched above is changed.
            if (mConnection.getProxySettings() == null)
                remoteAccessList[1] = getString(R.string.configurationRegisterWithCloud);

            list = new String[2];
            switch (mConnection.getRemoteAccessMode()) {
                case WAN:
                    list[0] = remoteAccessList[0];
                    list[1] = remoteAccessList[1];
                    break;
                case CLOUD:
                    list[0] = remoteAccessList[0];
                    list[1] = remoteAccessList[2];
                    break;
                case DISABLED:
                    list[0] = remoteAccessList[1];
                    list[1] = remoteAccessList[2];
                    break;
            }
        } else {
            list = new String[1];
            switch (mConnection.getRemoteAccessMode()) {
                case WAN:
                    list[0] = remoteAccessList[0];
                    break;
                case CLOUD:
                    list[0] = "Error";
                    break;
                case DISABLED:
                    list[0] = remoteAccessList[2];
                    break;
            }
        }
        // The handler checks the same conditions as the builder, so each position maps to the
        // entry shown, provided the mode has not changed while the list is open.
        builder.setItems(list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isBlackBerry && mConnection.getProxySupport()) {
                    switch (mConnection.getRemoteAccessMode()) {
                        case WAN:
                            if (which == 0)
                                setRemoteMode(ServerRemoteAccessMode.DISABLED);
                            else if (which == 1)
                                setRemoteMode(ServerRemoteAccessMode.CLOUD);
                            break;
                        case CLOUD:
                            // Leaving cloud over HTTP just switches to disabled; over WebSocket
                            // the resource is first removed from the cloud account.
                            if (which == 0) {
                                if (!EditorApplication.getPanelManager().isWebSocket()) {
                                    setRemoteMode(ServerRemoteAccessMode.DISABLED);
                                }else {
                                    removeResourceToCloudAccount();
                                }
                            } else if (which == 1)
                                setRemoteMode(ServerRemoteAccessMode.WAN);
                            break;
                        case DISABLED:
                            if (which == 0)
                                setRemoteMode(ServerRemoteAccessMode.CLOUD);
                            else if (which == 1)
                                setRemoteMode(ServerRemoteAccessMode.WAN);
                            break;
                    }
                } else {
                    // The single-option branch has no CLOUD case, so a tap in cloud mode does
                    // nothing.
                    switch (mConnection.getRemoteAccessMode()) {
                        case WAN:
                            if (which == 0)
                                setRemoteMode(ServerRemoteAccessMode.DISABLED);
                            break;
                        case DISABLED:
                            if (which == 0)
                                setRemoteMode(ServerRemoteAccessMode.WAN);
                            break;
                    }
                }
            }
        });
        // Kept in popup so the error dialogs and onDestroy can dismiss it.
        popup = builder.show();
    }

    /**
     * Requires a LAN or WAN last address type and shows the configuration dialog while working.
     * Success, a "relation_not_found" failure and missing proxy settings all reset the connection
     * to disabled with no proxy, saved through update(..., true), then close dialogs and redraw.
     * Any other failure keeps the mode and shows the cloud error text.
     */
    private void removeResourceToCloudAccount() {
        mDialogs = PanelsActivityDialogs.Factory.get(this);
        if (mConnection.getLastAddressType() != AddressType.LAN && mConnection.getLastAddressType() != AddressType.WAN) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialogs.close(PanelsActivityDialogs.DialogKey.CONFIGURATION);
                    SnackbarWrapper.make(ServerConfigurationActivity.this, R.string.configurationNoLanConnectionError2, -1).show();
                }
            });
        } else {
            mDialogs.showAppConfigDialog(this);
            final ProxySettings settings = mConnection.getProxySettings();
            if(settings != null) {
                ((PanelManagerV3) FHomeApplication.getPanelManager()).removeResourceToCloudAccount(settings.getProxyLogin(), settings.getProxyPassword(), new OperationResultListener<Void>() {
                    @Override
                    public void success(Void result) {
                        // update local database state
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "success(), remove resource from cloud account");
                                mConnection.setRemoteAccessMode(ServerRemoteAccessMode.DISABLED);
                                mConnection.setProxySettingId(null);
                                mConnection.setProxySettings(null);
                                NetworkConnectionManager.instance().update(mConnection, true);
                                mDialogs.closeAll();
                                updateView();
                            }
                        });
                    }

                    @Override
                    public void failure(final Throwable throwable) {
                        Log.e(TAG, "failure() remove resource from cloud account", throwable);
                        // The cast requires failures from this call to arrive as CloudError; any
                        // other type throws here.
                        CloudError cloudError = (CloudError) throwable;
                        if ("relation_not_found".equals(cloudError.getStatus())) {
                            // resource is not linked to the cloud account - reset local state
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "success(), remove resource from cloud account");
                                    mConnection.setRemoteAccessMode(ServerRemoteAccessMode.DISABLED);
                                    mConnection.setProxySettingId(null);
                                    mConnection.setProxySettings(null);
                                    NetworkConnectionManager.instance().update(mConnection, true);
                                    mDialogs.closeAll();
                                    updateView();
                                }
                            });
                        } else {
                            // Any other error closes the configuration dialog and says why; the
                            // mode stays as it is.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDialogs.closeAll();
                                    SnackbarWrapper.make(ServerConfigurationActivity.this, CloudErrorUtils.getTextForError(cloudError), -1).show();
                                }
                            });
                        }
                    }
                });
            } else {
                // no proxy settings - reset remote mode:
                mConnection.setRemoteAccessMode(ServerRemoteAccessMode.DISABLED);
                mConnection.setProxySettingId(null);
                mConnection.setProxySettings(null);
                NetworkConnectionManager.instance().update(mConnection, true);
                mDialogs.closeAll();
                updateView();
            }
        }
    }

    /**
     * WAN is stored at once with no extra screen, CLOUD opens the cloud settings screen for a
     * result, and any other mode is stored as disabled.
     */
    private void runRemoteSettingActivity(ServerRemoteAccessMode remoteAccessMode) {
        Intent intent;
        switch (remoteAccessMode) {
            case WAN:
                setRemoteWanMode();
                break;
            case CLOUD:
                intent = new Intent(this, ServerCloudSettingActivity.class);
                intent.putExtra(INTENT_KEY_CONNECTION_ID, mConnection.getId());
                startActivityForResult(intent, REQUEST_CODE_CLOUD_SETTONG);
                break;
            default:
                disableRemoteMode();
                break;
        }
    }

    /**
     * Stops on failed validation. The WAN address is written only when non-empty, so clearing the
     * field keeps the stored address; then the connection is saved, the event posted and the
     * screen left.
     */
    private void saveSettingsConfiguration() {
        if (!validateSettings()) {
            Log.w(TAG, "saveSettingsConfiguration() validation failed. save aborted");
            return;
        }

        mConnection.setAlias(mServerName.getText().toString());

        String wanAddress = mWanAddress.getText().toString();
        if (!TextUtils.isEmpty(wanAddress))
            mConnection.setWanAddress(wanAddress);

        networkConnectionManager.update(mConnection);
        // Sticky, so EventBus keeps the last event of this type and a subscriber registering later
        // still receives it.
        EventBus.getDefault().postSticky(new CurrentConnectionNameChangedEvent());
        setHeaderName(mConnection.getName());
        onBackPressed();
    }

    private boolean validateSettings() {
        // The name must always be valid; the WAN address only outside CLOUD mode. Example: CLOUD
        // mode with a blank name fails, while CLOUD mode with a blank WAN field passes.
        if (((mConnection.getRemoteAccessMode() != ServerRemoteAccessMode.CLOUD) && !mWanAddress.isValid())
                || !mServerName.isValid()) {
            showAlertInfoDialog(R.string.error, R.string.fill_required_data);
            return false;
        }

        return true;
    }

    /**
     * Prefilled with the stored address and selected on focus. The IME Done action and OK both
     * store the typed address and switch to WAN mode without running the WAN validator; Done also
     * dismisses the popup itself, since it is not a dialog button.
     */
    private void showWanEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.editdialog, null);
        EditText editText = (EditText) dialogView.findViewById(R.id.dialoganswer);
        builder.setView(dialogView);
        builder.setTitle(R.string.connectionWanAddress);
        editText.setText(mConnection.getWanAddress());
        editText.setSelectAllOnFocus(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    EditText editText = (EditText) dialogView.findViewById(R.id.dialoganswer);
                    String wan = editText.getText().toString();
                    mConnection.setWanAddress(wan);
                    networkConnectionManager.update(mConnection);
                    setRemoteWanMode();
                    if (popup != null)
                        popup.dismiss();
                    return true;
                }
                return false;
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                EditText editText = (EditText) dialogView.findViewById(R.id.dialoganswer);
                String wan = editText.getText().toString();
                mConnection.setWanAddress(wan);
                networkConnectionManager.update(mConnection);
                setRemoteWanMode();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        popup = builder.show();
    }

    /**
     * Cloud and disabled modes only store and redraw; setRemoteWanMode also calls updateView
     * itself.
     */
    private void setRemoteCloudMode() {
        accessMode = ServerRemoteAccessMode.CLOUD;
        updateConnectionRemoteMode();
    }

    private void setRemoteWanMode() {
        accessMode = ServerRemoteAccessMode.WAN;
        updateConnectionRemoteMode();
        updateView();
    }

    private void disableRemoteMode() {
        accessMode = ServerRemoteAccessMode.DISABLED;
        updateConnectionRemoteMode();
    }

    /**
     * The mode is set on the connection before the save and the redraw because updateView reads it
     * from the connection.
     */
    private void updateConnectionRemoteMode() {
        mConnection.setRemoteAccessMode(accessMode);
        networkConnectionManager.update(mConnection);
        updateView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mServerName.removeTextValidatorListener(mServerNameTextValidatorWatcher);
        mServerName.setTextValidatorListener(mServerNameTextValidatorWatcher);
        mWanAddress.removeTextValidatorListener(mWanAddressTextWatcherValidator);
        mWanAddress.setTextValidatorListener(mWanAddressTextWatcherValidator);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The progress dialog is dismissed but its reference kept; hideProgressDialog or onDestroy
        // clear it later.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (mAlertInfoDialog != null && mAlertInfoDialog.isShowing())
            mAlertInfoDialog.dismiss();

        if (mDialogs != null)
            mDialogs.closeAll();

        // The watchers are detached on pause; they are attached again on resume.
        mServerName.removeTextValidatorListener(mServerNameTextValidatorWatcher);
        mWanAddress.removeTextValidatorListener(mWanAddressTextWatcherValidator);
    }

    /**
     * Accepts a null dialog and always leaves the field null.
     */
    private void hideProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * On success it takes the manager's current connection, records its proxy support from the
     * status and opens cloud settings only when the last address type is LAN; WAN is not enough
     * here, unlike in checkSocketCloud. Failure shows the no-server dialog.
     */
    private OperationResultListener<SystemStatus> systemStatusOperationResultListener = new OperationResultListener<SystemStatus>() {

        @Override
        public void success(SystemStatus result) {
            hideProgressDialog();
            mConnection = NetworkConnectionManager.instance().getCurrentConnection();
            mConnection.setProxySupport(result.isProxySupport());
            if (mConnection.getLastAddressType() == AddressType.LAN)
                runRemoteSettingActivity(ServerRemoteAccessMode.CLOUD);
            else
                showNoLanConnectionErrorDialog();
        }

        @Override
        public void failure(Throwable throwable) {
            hideProgressDialog();
            showNoConnectionErrorDialog();
        }
    };

    /**
     * Same flow as the WebSocket listener, except that the response is not used to update proxy
     * support. Both error callbacks hide the spinner and show the no-server dialog.
     */
    private HttpCallbackListener<pl.com.fenvovex.fhome.rest.model.system.SystemStatus> systemStatusHttpCallbackListener = new HttpCallbackListener<pl.com.fenvovex.fhome.rest.model.system.SystemStatus>() {
        @Override
        public Class<pl.com.fenvovex.fhome.rest.model.system.SystemStatus> getResponseClass() {
            return pl.com.fenvovex.fhome.rest.model.system.SystemStatus.class;
        }

        @Override
        public void onResponseSuccess(pl.com.fenvovex.fhome.rest.model.system.SystemStatus response, HttpStatus status, Map<String, Object> headers) {
            Log.d(TAG, String.format("system status success. response: [%s], status: [%s]", response, status.getMessage()));
            hideProgressDialog();
            mConnection = NetworkConnectionManager.instance().getCurrentConnection();
            if (mConnection.getLastAddressType() == AddressType.LAN)
                runRemoteSettingActivity(ServerRemoteAccessMode.CLOUD);
            else
                showNoLanConnectionErrorDialog();
        }

        @Override
        public void onResponseError(String apiName, Throwable e, HttpStatus status) {
            Log.e(TAG, String.format("system status response error. message: [%s], error: [%s], status: [%s]", apiName, e.getMessage(), status.getMessage()));
            hideProgressDialog();
            showNoConnectionErrorDialog();
        }

        @Override
        public void onRequestError(String apiName, Throwable e) {
            Log.e(TAG, String.format("system status request error. message: [%s], error: [%s]", apiName, e.getMessage()));
            hideProgressDialog();
            showNoConnectionErrorDialog();
        }
    };


    private void setHeaderName(String alias) {
    }

    /**
     * Posts to the UI thread because network callbacks call it; it replaces any showing popup, so
     * only one error dialog is visible.
     */
    private void showNoConnectionErrorDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!Dialogs.canShowDialog(ServerConfigurationActivity.this))
                    return;
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                    popup = null;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(ServerConfigurationActivity.this);
                builder.setTitle(R.string.connectionTestFailedTitle);
                builder.setMessage(R.string.configurationErrorNoServerFound);
                builder.setPositiveButton(R.string.ok, null);
                popup = builder.show();
            }
        });
    }

    /**
     * Same as showNoConnectionErrorDialog, but with the message saying a LAN connection is needed.
     */
    private void showNoLanConnectionErrorDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!Dialogs.canShowDialog(ServerConfigurationActivity.this))
                    return;
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                    popup = null;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(ServerConfigurationActivity.this);
                builder.setTitle(R.string.connectionTestFailedTitle);
                builder.setMessage(R.string.configurationNoLanConnectionError);
                builder.setPositiveButton(R.string.ok, null);
                popup = builder.show();
            }
        });
    }

    /**
     * Built on the calling thread and stored in popup like the other dialogs.
     */
    private void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.noInternetConnection);
        builder.setPositiveButton(R.string.ok, null);
        popup = builder.show();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Reuses the image_crop_menu resource; its save item runs saveSettingsConfiguration.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_crop_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // The up arrow leaves the screen without saving the name or WAN address.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.menuImageCropSave) {
            saveSettingsConfiguration();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the dialog on the UI thread and shows it only when none is already showing, so
     * repeated failed saves do not stack dialogs.
     */
    private void showAlertInfoDialog(final int titleId, final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ServerConfigurationActivity.this);
                builder.setTitle(titleId);
                builder.setMessage(messageId);
                builder.setNegativeButton(R.string.ok, null);
                if (mAlertInfoDialog == null || !mAlertInfoDialog.isShowing())
                    mAlertInfoDialog = builder.show();
            }
        });
    }
}
