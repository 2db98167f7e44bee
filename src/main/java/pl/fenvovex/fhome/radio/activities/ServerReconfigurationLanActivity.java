/*
 * Edits the LAN access of one stored connection through form fields: address and password in
 * validating text fields, the associated Wi-Fi picked from the device's configured networks, and
 * an auto-connect switch toggled by tapping its row. onCreate loads the connection from the
 * "connectionId" extra, binds the views and fills them through init. Validators are attached in
 * initFieldWatchers, detached in onPause and attached again in onResume. The save menu item runs
 * validateTextFields, which either writes the values back and stores the connection through the
 * manager or shows an error dialog.
 */
package pl.fenvovex.fhome.radio.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.fenvovex.fhomeradio.common.utils.UserSettings;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.views.SnackbarWrapper;
import pl.fenvovex.fhome.radio.R;
import pl.fenvovex.fhome.radio.customview.EditTextValidated;
import pl.fenvovex.fhome.radio.grid.BaseActivity;
import pl.fenvovex.fhome.radio.validator.TextValidatorWatcher;

/**
 * Activity for reconfiguring the local (LAN) access of a connection.
 */
public class ServerReconfigurationLanActivity extends BaseActivity {

    private final String TAG = ServerReconfigurationLanActivity.class.getSimpleName();

    /**
     * Working copy of the auto-connect flag. The row's click handler keeps it in step with the
     * switch, and save reads it.
     */
    private boolean mAutoConnection = false;

    /**
     * Error dialog from showAlertInfoDialog, tracked so that a second one is not stacked on top
     * and so that onPause can close it.
     */
    private AlertDialog mAlertInfoDialog;

    private EditTextValidated mLanEditText;

    private EditTextValidated mPassEditText;

    /**
     * The watchers are held in fields so the same instances can be removed and added again across
     * pause and resume.
     */
    private TextValidatorWatcher mLanEditTextWatcher;

    private TextValidatorWatcher mPasswordEditTextWatcher;

    private TextView mAssosiatedEditText;
    private LinearLayout mAssosiatedLayout;

    private RelativeLayout mAutoConnectLayout;

    private Switch mAutoConnectionSwitch;

    /**
     * Loaded once in onCreate; save writes the fields into it and hands it to the manager.
     */
    private NetworkConnection connection;
    private NetworkConnectionManager networkConnectionManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UserSettings.getInstance(this).getBoolean("systemBar")) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.server_reconfiguration_lan);
        networkConnectionManager = NetworkConnectionManager.instance();
        // A missing extra yields -1, so the activity stops with an exception instead of editing an
        // unknown connection.
        final long connectionId = getIntent().getLongExtra("connectionId", -1);
        if (connectionId < 0) {
            throw new RuntimeException("Error in server configuration - no valid connection id");
        }
        connection = networkConnectionManager.getConnection(connectionId);
        if (connection == null) {
            throw new RuntimeException("Error in server configuration - no valid connection");
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.configurationLocalAccessConfigure));
            actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_arrow));
        }

        mAssosiatedEditText = (TextView) findViewById(R.id.reconfigurationAssociatedWifi);
        mAssosiatedLayout = (LinearLayout) findViewById(R.id.reconfigurationAssociateLayout);
        mLanEditText = (EditTextValidated) findViewById(R.id.reconfigurationWanLan);
        mPassEditText = (EditTextValidated) findViewById(R.id.reconfigurationWanPassword);
        mAutoConnectLayout = (RelativeLayout) findViewById(R.id.reconfigurationAutomaticLayout);
        mAutoConnectionSwitch = (Switch) findViewById(R.id.reconfigurationAutoSwitch);
        // The views must be looked up before init, which fills them and wires their listeners.
        init();
    }

    private void init() {
        initFieldWatchers();
        // A null Wi-Fi name leaves the text empty and shows the none value as a hint instead.
        if(connection.getAssociatedWiFi() != null) {
            mAssosiatedEditText.setText(connection.getAssociatedWiFi());
        } else {
            mAssosiatedEditText.setHint(getResources().getString(R.string.noneValue));
        }
        mAssosiatedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAssociatedNetworkList();
            }
        });

        // The row shows and keeps the stored value until it is tapped.
        mAutoConnection = Boolean.TRUE.equals(connection.getAutoConnect());
        mAutoConnectionSwitch.setChecked(mAutoConnection);
        // Tapping anywhere on the row flips the flag and mirrors it on the switch; the stored
        // connection is untouched until save.
        mAutoConnectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAutoConnection = !mAutoConnection;
                mAutoConnectionSwitch.setChecked(mAutoConnection);
            }
        });
        // A null address or password leaves the field as the layout defines it.
        if(connection.getLanAddress() != null) {
            mLanEditText.setText(connection.getLanAddress());
        }
        if(connection.getPassword() != null) {
            mPassEditText.setText(connection.getPassword());
        }
    }

    private void initFieldWatchers() {
        mLanEditTextWatcher = new TextValidatorWatcher() {
            @Override
            public boolean validate(final String text) {
                return URLUtil.isValidUrl("http://" + text);
            }
        };
        mLanEditText.setTextValidatorListener(mLanEditTextWatcher);

        mPasswordEditTextWatcher = new TextValidatorWatcher() {
            @Override
            public boolean validate(final String text) {
                // Any non-empty text passes.
                return !TextUtils.isEmpty(text);
            }
        };
        mPassEditText.setTextValidatorListener(mPasswordEditTextWatcher);
    }

    private void showAssociatedNetworkList() {
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        // With no WifiManager, or with Wi-Fi switched off, a short snackbar is shown instead of
        // the chooser.
        if (null == wifiManager || ! wifiManager.isWifiEnabled()) {
			SnackbarWrapper.make(this, R.string.toastWifiNotEnabled, Snackbar.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.selectWifi);

        // These are the networks saved on the device, not scan results. Surrounding quotes are
        // stripped, so an SSID stored as "HomeNet" with quotes is listed as HomeNet.
        List<WifiConfiguration> configurationList = wifiManager.getConfiguredNetworks();
        final String[] ssidNames = new String[configurationList.size()];
        int listIndex = 0;
        for (WifiConfiguration config : configurationList) {
            String ssidName = config.SSID;
            // strip the surrounding quotes of the SSID
            if ( (ssidName.length() > 0) && (ssidName.charAt(0) == '\"')
                    && (ssidName.charAt(ssidName.length() - 1) == '\"')) {
                ssidName = ssidName.substring(1, ssidName.length() - 1);
            }
            ssidNames[listIndex++] = ssidName;
        }

        builder.setItems(ssidNames, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int item) {
                // The choice goes into the connection object at once and into the text view; it is
                // stored only if save later runs update.
                updateConnection(ssidNames[item], item);
                mAssosiatedEditText.setText(ssidNames[item]);
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sets only the associated Wi-Fi on the in-memory connection.
     */
    private void updateConnection(final String id, final Object object) {
        connection.setAssociatedWiFi(id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing before adding keeps a single copy of each watcher, because onCreate has already
        // attached them before the first onResume.
        mLanEditText.removeTextValidatorListener(mLanEditTextWatcher);
        mLanEditText.setTextValidatorListener(mLanEditTextWatcher);
        mPassEditText.removeTextValidatorListener(mPasswordEditTextWatcher);
        mPassEditText.setTextValidatorListener(mPasswordEditTextWatcher);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An open error dialog is closed so that it does not outlive the paused screen.
        if (mAlertInfoDialog != null && mAlertInfoDialog.isShowing()) {
            mAlertInfoDialog.dismiss();
        }
        // The watchers are detached on pause; they are attached again on resume.
        mLanEditText.removeTextValidatorListener(mLanEditTextWatcher);
        mPassEditText.removeTextValidatorListener(mPasswordEditTextWatcher);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        final MenuInflater menuInflater = getMenuInflater();
        // The menu resource is shared; of its items, only menuImageCropSave is handled here, and
        // it acts as save.
        menuInflater.inflate(R.menu.image_crop_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(final int featureId, final Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // This ID represents the Home or Up button
            this.onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menuImageCropSave) {
            validateTextFields();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void validateTextFields() {
        // Both fields must report valid; otherwise an error dialog asks for the required data and
        // nothing is stored.
        if (mLanEditText.isValid() && mPassEditText.isValid()) {
            save();
        } else {
            showAlertInfoDialog(getString(R.string.error), getString(R.string.fill_required_data));
        }
    }

    private void showAlertInfoDialog(final String title, final String message) {
        // Posting to the UI thread lets this method be called from any thread; a dialog that is
        // already showing is kept rather than stacked.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(ServerReconfigurationLanActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNegativeButton(R.string.ok, null);
                if (mAlertInfoDialog == null || !mAlertInfoDialog.isShowing()) {
                    mAlertInfoDialog = builder.show();
                }
            }

        });
    }

    private void save() {
        // The password is taken as typed. The address is taken only when its field is not empty,
        // so an empty field keeps the stored address. The Wi-Fi name was already set when it was
        // picked.
        connection.setPassword(mPassEditText.getText().toString());
        connection.setAutoConnect(mAutoConnection);
        if(!TextUtils.isEmpty(mLanEditText.getText())) {
            connection.setLanAddress(mLanEditText.getText().toString());
        }
        networkConnectionManager.update(connection);
        // Closes the screen after storing; no result is set for the caller.
        onBackPressed();
    }
}
