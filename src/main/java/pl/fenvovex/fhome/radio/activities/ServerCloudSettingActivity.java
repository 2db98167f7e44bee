/*
 * Edits the cloud login details (email, password, friendly name) for one stored network connection
 * and links that connection to a cloud account. onCreate loads the connection by the id passed in
 * the launching intent, prefills the email from the "proxy" preferences and restores saved edits.
 * The list rows and edit dialogs read and write the shared email, password and friendlyName
 * fields, and the login row sends those same fields to the cloud. A successful login either
 * registers the connection as a new cloud resource or links it to an existing one. Both paths end
 * in updateProxySettings, which stores the result on the connection and then shows a dialog whose
 * OK button finishes with RESULT_OK.
 */
package pl.fenvovex.fhome.radio.activities;

import android.annotation.SuppressLint;
import com.fenvovex.fhomeradio.common.utils.Constant;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvovex.fhomeradio.common.dialogs.Dialogs;
import com.fenvovex.fhomeradio.common.utils.CloudErrorUtils;
import com.fenvovex.fhomeradio.common.utils.UserSettings;
import com.google.android.material.textfield.TextInputLayout;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import pl.com.fenvovex.fhome.db.customtype.ServerRemoteAccessMode;
import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.dao.ProxySettings;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.service.ProxySettingsService;
import pl.minebex.websocketcloudclient.CloudError;
import pl.minebex.websocketcloudclient.data.Resource;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;
import pl.minebex.websocketcloudclient.session.CloudClientSession;
import pl.fenvovex.fhome.radio.FHomeApplication;
import pl.fenvovex.fhome.radio.R;
import pl.fenvovex.fhome.radio.grid.BaseActivity;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerFactory;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerV3;
import pl.fenvovex.fhome.radio.utils.Validator;

/**
 * Every clickable row view uses this activity as its click listener, and onClick tells rows apart
 * by the Integer tag that getView stores on each view.
 */
public class ServerCloudSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Stays null until the delayed runnable in onCreate builds it, so code that refreshes the list
     * must not run before then.
     */
    private ListAdapter listAdapter;
    private NetworkConnectionManager networkConnectionManager;
    /**
     * Holds at most one AlertDialog at a time: each show method dismisses the previous dialog
     * before storing the new one, and onDestroy dismisses whatever is left.
     */
    private AlertDialog popup;
    /**
     * Loaded once in onCreate and never null after it. updateProxySettings changes its remote
     * access mode and proxy data and then persists them.
     */
    private NetworkConnection connection;

    /**
     * These indices are list positions, view tags and the "what" keys of updateItemDate all at
     * once, so renumbering one changes all three uses together.
     */
    private static final int INDEX_REMOTE_ACCESS_MODE = 0;
    private static final int INDEX_REMOTE_ACCESS_INFO = 1;
    private static final int INDEX_REMOTE_ACCESS_NAME = 2;
    private static final int INDEX_REMOTE_EMAIL = 3;
    private static final int INDEX_REMOTE_PASSWORD = 4;
    private static final int INDEX_REMOTE_FRIENDLY_NAME = 5;
    private static final int INDEX_REMOTE_LOGIN = 6;
    private static final int INDEX_REMOTE_CREATE = 7;
    private static final int INDEX_REMOTE_RESET = 8;
    /**
     * Request code for the account creation screen, checked again in onActivityResult.
     */
    private static final int REQUEST_CODE_CREATE = 1000;
    private final String TAG = ServerCloudSettingActivity.class.getSimpleName();
    /**
     * An empty string means "not set": the rows show the noneValue text for it and
     * signUpToCloudAccount rejects it before any network call.
     */
    private String email = "";
    private String password = "";
    private String friendlyName = "";
    /**
     * Together with hasRegisteredData this picks the text of the info row and the login button
     * label (register when false, login when true).
     */
    private boolean serverIsRegistered = false;
    private boolean hasRegisteredData = false;
    /**
     * A new session is made for each login attempt. The success callback disconnects it and sets
     * it to null once the resource list has been read.
     */
    private CloudClientSession cloudClientSession;
    /**
     * Copy of the last resource list fetched from the cloud. After a relation_exists or timeout
     * error it is reused to reopen the resource chooser without fetching again.
     */
    private List<Resource> mResources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes full screen only when the user setting "systemBar" is true. The window flags are
        // set before setContentView so the layout is measured with them in place.
        if (UserSettings.getInstance(this).getBoolean("systemBar")) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.server_configuration);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.configurationRemoteCloudName));
            getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_arrow));
        }


        networkConnectionManager = NetworkConnectionManager.instance();

        // The default of -1 stands for "no id was passed". Any negative id is rejected below, so
        // the activity fails at once instead of running without a connection.
        final long connectionId = getIntent().getLongExtra("connectionId", -1);

        if (connectionId < 0) {
            throw new RuntimeException("Error in server configuration - no valid connection id");
        }

        connection = networkConnectionManager.getConnection(connectionId);

        if (connection == null) {
            throw new RuntimeException("Error in server configuration - no valid connection");
        }


        // The email is preloaded from the "proxy" preferences. loadInstanceState runs after this,
        // so after a recreation the saved edit wins over the stored value.
        SharedPreferences proxySettings = getSharedPreferences("proxy", MODE_PRIVATE);
        email = proxySettings.getString("email", "");
        setHeaderName(connection.getName());

        // On a fresh start the bundle is null and the values set above are kept.
        loadInstanceState(savedInstanceState);

        // The adapter is created 70 ms after onCreate. Until then listAdapter is null, and
        // updateItemDate would fail on notifyDataSetChanged.
        new Handler().postDelayed(new Runnable() {

            public void run() {

                // The list view is found inside the delayed runnable, after the content view has
                // been set and the activity has had a frame to lay out.
                ListView view = (ListView) ServerCloudSettingActivity.this.findViewById(R.id.serverConfigurationItems);

                listAdapter = new ListAdapter(ServerCloudSettingActivity.this, R.layout.server_configuration_item);

                view.setAdapter(listAdapter);
                // RESULT_CANCELED is the default result. Only onFinish changes it to RESULT_OK, so
                // leaving with back or up reports no change to the caller.
                setResult(RESULT_CANCELED);

            }

        }, 70);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both dialogs are dismissed here so that none stays attached to the window of a destroyed
        // activity. The fields are cleared so later callbacks see null.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            popup = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The three edited values are saved so that a rotation does not lose what the user typed
        // before logging in.
        outState.putString("email", email);
        outState.putString("password", password);
        outState.putString("friendlyName", friendlyName);
        //do zapamietywania czy po otrzymaniu danych rejestracji serwer byl zarejestrowany
        if (hasRegisteredData)
            outState.putBoolean("registered", serverIsRegistered);

        super.onSaveInstanceState(outState);
    }

    /**
     * A null bundle means a first start, so the fields keep their initial or preference values.
     */
    private void loadInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            email = savedInstanceState.getString("email");
            password = savedInstanceState.getString("password");
            friendlyName = savedInstanceState.getString("friendlyName");
        }
    }

    private void setHeaderName(String name) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the create screen counts. The email is re-read from the "proxy"
        // preferences, and the adapter is refreshed only if it already exists, because the result
        // can arrive before the delayed adapter creation has run.
        if (requestCode == REQUEST_CODE_CREATE) {
            if(resultCode == RESULT_OK){
                SharedPreferences proxySettings = getSharedPreferences("proxy", MODE_PRIVATE);
                email = proxySettings.getString("email", "");
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Holds no items of its own: getCount fixes the row count and getView builds each row from the
     * activity's fields. A call to notifyDataSetChanged therefore redraws every row from the
     * current field values.
     */
    private class ListAdapter extends ArrayAdapter<NetworkConnection> {

        public ListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            // Web socket panels show 7 rows and others show 8. Together with the position shift in
            // getView, this makes the rows cover indices 1–7 in web socket mode and 0–7 otherwise.
            return FHomeApplication.getPanelManager().isWebSocket() ? 7 : 8;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater li = (LayoutInflater) ServerCloudSettingActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and convertView is ignored. The item layout
            // has label, row and button parts, and each case picks one as clickView, which the
            // final block makes visible.
            View row = li.inflate(R.layout.server_configuration_item, null);
            // In web socket mode the position moves up by one, so adapter position 0 shows index 1
            // (the info row) and adapter position 3 shows index 4 (password).
            if(FHomeApplication.getPanelManager().isWebSocket()) {
                ++position;
            }
            View clickView = null;
            switch (position) {

            //***********************************//
            // Remote access mode - sekcja aktualnie niewidoczna dl tej wersji //
            //***********************************//
                case INDEX_REMOTE_ACCESS_MODE: {
                    clickView = row.findViewById(R.id.configurationItemLabel);
                    TextView textView = (TextView) row.findViewById(R.id.labelText);
                    textView.setText(R.string.configurationRemoteAccessLabel);
                    // This branch only runs outside web socket mode, because in that mode position
                    // 0 is shifted to 1 and case 0 is never reached.
                    if(FHomeApplication.getPanelManager().isWebSocket()) {
                        textView.setVisibility(View.GONE);
                        clickView.setVisibility(View.GONE);
                    }
                    break;
                }
                // The text reads "checking" until hasRegisteredData is true. After that it reads
                // registered or not registered according to serverIsRegistered.
                case INDEX_REMOTE_ACCESS_INFO: {
                    clickView = row.findViewById(R.id.configurationItemRow);
                    TextView textView = (TextView) row.findViewById(R.id.itemName);
                    if (hasRegisteredData) {
                        if (serverIsRegistered) {
                            textView.setText(R.string.serverRegisteredInfo);
                        } else {
                            textView.setText(R.string.serverNotRegisteredYetInfo);
                        }
                    } else {
                        textView.setText(R.string.checkingServerIsRegisteredInfo);
                    }
                    if(FHomeApplication.getPanelManager().isWebSocket()) {
                        textView.setVisibility(View.GONE);
                        clickView.setVisibility(View.GONE);
                        // Set to null so the closing block does not make the hidden view visible
                        // again. The row stays in the list but shows nothing.
                        clickView = null;
                    }
                    TextView valueText = (TextView) row.findViewById(R.id.itemValue);
                    valueText.setVisibility(View.GONE);
                    break;
                }
                case INDEX_REMOTE_ACCESS_NAME: {
                    clickView = row.findViewById(R.id.configurationItemLabel);
                    TextView textView = (TextView) row.findViewById(R.id.labelText);
                    textView.setText(R.string.configurationRemoteCloudName);
                    break;
                }
                case INDEX_REMOTE_EMAIL: {
                    clickView = row.findViewById(R.id.configurationItemRow);
                    clickView.setOnClickListener(ServerCloudSettingActivity.this);
                    TextView textView = (TextView) row.findViewById(R.id.itemName);
                    textView.setText(R.string.email);
                    TextView valueText = (TextView) row.findViewById(R.id.itemValue);
                    // An empty email is shown as the noneValue text. Any other value is shown as
                    // typed.
                    if (email.equals("")) {
                        valueText.setText(R.string.noneValue);
                    } else {
                        valueText.setText(email);
                    }
                    break;
                }
                case INDEX_REMOTE_PASSWORD: {
                    clickView = row.findViewById(R.id.configurationItemRow);
                    clickView.setOnClickListener(ServerCloudSettingActivity.this);
                    TextView textView = (TextView) row.findViewById(R.id.itemName);
                    textView.setText(R.string.password);
                    TextView valueText = (TextView) row.findViewById(R.id.itemValue);
                    if (password.equals("")) {
                        valueText.setText(R.string.noneValue);
                    } else {
                        // The password text itself is never shown: any non-empty value is shown as
                        // five asterisks.
                        valueText.setText("*****");
                    }
                    break;
                }
                case INDEX_REMOTE_FRIENDLY_NAME: {

                    clickView = row.findViewById(R.id.configurationItemRow);
                    clickView.setOnClickListener(ServerCloudSettingActivity.this);
                    TextView textView = (TextView) row.findViewById(R.id.itemName);
                    textView.setText(R.string.connectionName);
                    TextView valueText = (TextView) row.findViewById(R.id.itemValue);
                    if (friendlyName.equals("")) {
                        valueText.setText(R.string.noneValue);
                    } else {
                        valueText.setText(friendlyName);
                    }

                    break;
                }
                case INDEX_REMOTE_LOGIN: {

                    clickView = row.findViewById(R.id.configurationItemButton);
                    clickView.setOnClickListener(ServerCloudSettingActivity.this);
                    TextView textView = (TextView) row.findViewById(R.id.buttonText);
                    // Web socket panels always read "login". Others take their label from
                    // getCurrentLoginStateTextId.
                    if(FHomeApplication.getPanelManager().isWebSocket()) {
                        textView.setText(R.string.login);
                    } else {
                        textView.setText(getCurrentLoginStateTextId());
                    }
                    ImageView imageView = (ImageView) row.findViewById(R.id.buttonIcon);
                    imageView.setBackgroundResource(R.drawable.icon_edit);
                    break;
                }
                case INDEX_REMOTE_CREATE: {

                    clickView = row.findViewById(R.id.configurationItemButton);
                    clickView.setOnClickListener(ServerCloudSettingActivity.this);
                    TextView textView = (TextView) row.findViewById(R.id.buttonText);
                    textView.setText(R.string.createAccount);
                    ImageView imageView = (ImageView) row.findViewById(R.id.buttonIcon);
                    imageView.setBackgroundResource(R.drawable.icon_add);
                    break;
                }
                case INDEX_REMOTE_RESET: {

                    clickView = row.findViewById(R.id.configurationItemButton);
                    clickView.setOnClickListener(ServerCloudSettingActivity.this);
                    TextView textView = (TextView) row.findViewById(R.id.buttonText);
                    textView.setText(R.string.resetPassword);
                    ImageView imageView = (ImageView) row.findViewById(R.id.buttonIcon);
                    imageView.setBackgroundResource(R.drawable.icon_edit);
                    break;
                }
            }
            // The tag is the shifted index, not the adapter position, so onClick can compare it
            // directly with the INDEX constants. For example, in web socket mode adapter position
            // 5 is tagged 6, which is the login row.
            if (clickView != null) {
                clickView.setTag(position);
                clickView.setVisibility(View.VISIBLE);
            }
            return row;
        }

        /**
         * Chooses the register label while serverIsRegistered is false and the login label once it
         * is true.
         */
        private int getCurrentLoginStateTextId() {
            if (!serverIsRegistered) { //niezarejestrowano konta na tym serwerze
                return R.string.register;
            } else {
                return R.string.login;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only views that had a listener set in getView reach this method, and each of those views
        // carries an Integer tag from getView.
        final Integer index = (Integer) view.getTag();

        // The password row opens the password dialog and the friendly name row opens the general
        // edit dialog. Any other tag value matches no case and does nothing.
        switch (index) {
            case INDEX_REMOTE_EMAIL:
                showEmailEditDialog();
                break;
            case INDEX_REMOTE_PASSWORD:
                showPasswordDialog(index);
                break;
            case INDEX_REMOTE_FRIENDLY_NAME:
                showEditDialog(index);
                break;
            case INDEX_REMOTE_LOGIN: {
                signUpToCloudAccount();
                break;
            }
            case INDEX_REMOTE_CREATE: {
                runCreateCloudAccountActivity();
                break;
            }
        }
    }


    /**
     * Short form with no listener on the OK button: tapping OK just closes the dialog.
     */
    private void showAlertInfoDialog(final int titleID, final int messageID) {
        showAlertInfoDialog(titleID, messageID, null);
    }

    /**
     * Cloud callbacks may arrive off the UI thread, so the dialog is built inside runOnUiThread.
     * When the message is configurationDone, OK finishes the activity and any passed listener is
     * ignored.
     */
    private void showAlertInfoDialog(final int titleID, final int messageID, final DialogInterface.OnClickListener okButtonListener) {

        runOnUiThread(new Runnable() {

            public void run() {

                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ServerCloudSettingActivity.this);
                dlgAlert.setTitle(titleID);
                dlgAlert.setMessage(messageID);

                if (R.string.configurationDone != messageID) {
                    dlgAlert.setNegativeButton(R.string.ok, okButtonListener);
                } else {
                    dlgAlert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            onFinish();
                        }
                    });
                }

                // The dialog is shown only when Dialogs.canShowDialog allows it. The previous
                // popup is dismissed only in that case, so a refused show leaves the old dialog in
                // place.
                if (Dialogs.canShowDialog(ServerCloudSettingActivity.this)) {
                    if (popup != null) {
                        popup.dismiss();
                        popup = null;
                    }
                    popup = dlgAlert.show();
                }


            }
        });
    }

    /**
     * Offers a choice among existing cloud resources. Tapping an item links this connection to
     * that resource, "register new" creates a new resource, and cancel (button or back) also
     * removes the logging progress dialog.
     */
    private void showDialogWithResources(final List<Resource> resources) {

        runOnUiThread(new Runnable() {

            public void run() {

                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ServerCloudSettingActivity.this);
                dlgAlert.setTitle(R.string.select_resource_from_list);

                // The plain ArrayAdapter fills each item's text view with the Resource's toString
                // value.
                final ArrayAdapter<Resource> arrayAdapter = new ArrayAdapter<Resource>(ServerCloudSettingActivity.this, R.layout.item_list_resource);
                arrayAdapter.addAll(resources);
                dlgAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        dialog.dismiss();
                    }
                });

                // Shows progress again and asks the panel manager, cast to PanelManagerV3, to add
                // a resource using the current email, password and friendly name. The result goes
                // to operationResultListener.
                dlgAlert.setPositiveButton(R.string.register_new, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showLoggingProgress();
                        String errorMessage = "showDialogWithResources(), resource size:" + mResources.size()
                                + ", cloud address: " + Constant.CLOUD_URL;
                        String email = ServerCloudSettingActivity.this.email;
                        String friendlyName = ServerCloudSettingActivity.this.friendlyName;
                        ((PanelManagerV3) FHomeApplication.getPanelManager()).addResourceToCloudAccount(
                                ServerCloudSettingActivity.this.email, ServerCloudSettingActivity.this.password,
                                ServerCloudSettingActivity.this.friendlyName, operationResultListener);
                    }
                });
                dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        dialog.dismiss();
                    }
                });

                dlgAlert.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index "which" is the tapped position in arrayAdapter, so the
                        // matching Resource gives the unique id that is stored in the proxy
                        // settings.
                        Resource resource = arrayAdapter.getItem(which);
                        updateProxySettings(resource.getUniqueId());
                    }
                });

                // Unlike showAlertInfoDialog, this method dismisses the old popup before checking
                // Dialogs.canShowDialog.
                if (popup != null) {
                    popup.dismiss();
                    popup = null;
                }
                if (Dialogs.canShowDialog(ServerCloudSettingActivity.this)) {
                    popup = dlgAlert.show();
                }
            }
        });
    }


    /**
     * The only place the result becomes RESULT_OK. It runs from the configurationDone dialog and
     * from the registered dialog.
     */
    private void onFinish() {
        setResult(RESULT_OK);
        this.finish();
    }

    /**
     * Metoda pokazuje dialog z poprawnym zarejestrowanie serwerem
     */
    private void showServerRegisteredDialog() {

        // The dialog is titled with the connection's name and confirms the registration. It is the
        // last step of updateProxySettings, and its OK button finishes the activity.
        runOnUiThread(new Runnable() {

            public void run() {

                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ServerCloudSettingActivity.this);
                dlgAlert.setTitle(connection.getName());
                dlgAlert.setMessage(R.string.serverRegistered);
                dlgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        onFinish();
                    }
                });
                if (popup != null) {
                    popup.dismiss();
                    popup = null;
                }
                popup = dlgAlert.show();

            }
        });
    }

    private void showEmailEditDialog() {
        // The email dialog replaces whatever popup was open. Both OK and the keyboard "done"
        // action store the typed text through updateItemDate.
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);

        final View dialogView = LayoutInflater.from(ServerCloudSettingActivity.this).inflate(R.layout.emaildialog, null);
        TextView inputBox = (TextView) dialogView.findViewById(R.id.dialoganswer);

        dlgAlert.setView(dialogView);
        dlgAlert.setTitle(R.string.email);

        inputBox.setText(email);
        inputBox.setSelectAllOnFocus(true);
        inputBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        inputBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The "done" action does the same as OK, and returning true consumes the event.
                // Any other action returns false and is left to the system.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String value = ((EditText) dialogView.findViewById(R.id.dialoganswer)).getText().toString();
                    updateItemDate(INDEX_REMOTE_EMAIL, value);
                    if (popup != null) {
                        popup.dismiss();
                    }
                    return true;
                }
                return false;

            }
        });

        dlgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                String value = ((EditText) dialogView.findViewById(R.id.dialoganswer)).getText().toString();
                updateItemDate(INDEX_REMOTE_EMAIL, value);

            }
        });

        dlgAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        popup = dlgAlert.show();

    }

    /**
     * Metoda pobierajaca nowe wartosci konfiguracji z dialogu
     */
    @SuppressLint("InflateParams")
    public void showPasswordDialog(final int what) {
        // Reuses the password layout with the login section hidden, so only the password field is
        // shown. The "what" value is passed on unchanged to updateItemDate.
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);

        final View dialogView = LayoutInflater.from(ServerCloudSettingActivity.this).inflate(R.layout.passworddialog, null);
        View loginLayout = dialogView.findViewById(R.id.loginLayout);
        loginLayout.setVisibility(View.GONE);
        TextInputLayout passwordLayout = (TextInputLayout) dialogView.findViewById(R.id.passwordLayout);
        passwordLayout.setHint(getString(R.string.password));
        ((EditText) dialogView.findViewById(R.id.passwordText)).setText(password);
        ((EditText) dialogView.findViewById(R.id.passwordText)).setSelectAllOnFocus(true);
        ((EditText) dialogView.findViewById(R.id.passwordText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Reads passwordText, the same field the OK button reads.
                    EditText editText = (EditText) dialogView.findViewById(R.id.passwordText);
                    // The view is looked up again from dialogView each time, and a missing field
                    // only skips storing the value; the dialog still closes.
                    if(editText != null) {
                        String value = editText.getText().toString();
                        updateItemDate(what, value);
                    }

                    if (popup != null) {
                        popup.dismiss();
                    }
                    return true;
                }
                return false;

            }
        });

        dlgAlert.setView(dialogView);

        dlgAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (popup != null) {
                    popup.dismiss();
                }
            }
        });
        dlgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String value = ((EditText) dialogView.findViewById(R.id.passwordText)).getText().toString();
                updateItemDate(what, value);
                dialog.dismiss();
            }
        });

        // The dialog cannot be cancelled from outside, so it closes only through OK, cancel or the
        // keyboard "done" action. It is assigned to popup without dismissing the previous one
        // first.
        dlgAlert.setCancelable(false);
        popup = dlgAlert.show();

    }

    /**
     * Metoda pobierajaca nowe wartosci konfiguracji z dialogu
     */
    private void showEditDialog(final int what) {
        // Builds a single-field dialog whose title, initial text and input type come from "what".
        // The password case makes the text masked input, and the friendly name case uses plain
        // text.
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);

        final View dialogView = LayoutInflater.from(ServerCloudSettingActivity.this).inflate(R.layout.editdialog, null);
        EditText inputBox = (EditText) dialogView.findViewById(R.id.dialoganswer);

        dlgAlert.setView(dialogView);

        // A "what" value that matches neither case leaves the dialog untitled and the field empty.
        switch (what) {
            case INDEX_REMOTE_PASSWORD:
                dlgAlert.setTitle(R.string.password);
                inputBox.setText(password);
                inputBox.setSelectAllOnFocus(true);
                inputBox.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                break;

            case INDEX_REMOTE_FRIENDLY_NAME:
                dlgAlert.setTitle(R.string.connectionName);
                inputBox.setText(friendlyName);
                inputBox.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }

        inputBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String value = ((EditText) dialogView.findViewById(R.id.dialoganswer)).getText().toString();
                    updateItemDate(what, value);
                    if (popup != null) {
                        popup.dismiss();
                    }
                    return true;
                }
                return false;

            }
        });

        dlgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                String value = ((EditText) dialogView.findViewById(R.id.dialoganswer)).getText().toString();
                updateItemDate(what, value);
            }
        });

        dlgAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        popup = dlgAlert.show();

    }


    /**
     * Metoda odpowiedzialna na zmodyfikowanie wybranej wartosci w konfiguracji
     *
     * @param what  - wybrana wartosc konfiguracji
     * @param value - nowa wartosc
     */
    protected void updateItemDate(int what, String value) {

        // Stores the value in the field that "what" selects and then redraws every row. Values of
        // "what" other than email, password and friendly name only redraw the list, and
        // listAdapter must already exist when this runs.
        switch (what) {
            case INDEX_REMOTE_EMAIL:
                email = value;
                break;
            case INDEX_REMOTE_PASSWORD:
                password = value;
                break;
            case INDEX_REMOTE_FRIENDLY_NAME:
                friendlyName = value;
                break;
        }
        listAdapter.notifyDataSetChanged();
        return;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: empty email, invalid email, empty
     * password, then friendly name. For example, a 21-character friendly name passes the first
     * three checks and shows the friendlyNameToLong message; an empty friendly name shows the same
     * message.
     */
    private void signUpToCloudAccount() {
        //check email
        if (TextUtils.isEmpty(email)) {
            showAlertInfoDialog(R.string.error, R.string.noEmailMessage);
            return;
        }

        if (!checkEmail(email)) {
            showAlertInfoDialog(R.string.error, R.string.emailInvalidMessage);
            return;
        }

        //check password
        if (TextUtils.isEmpty(password)) {
            showAlertInfoDialog(R.string.error, R.string.noPasswordMessage);
            return;
        }

        if (TextUtils.isEmpty(friendlyName) || friendlyName.length() > 20) {
            showAlertInfoDialog(R.string.error, R.string.friendlyNameToLong);
            return;
        }
        // The progress dialog is shown on the UI thread before the work moves to a background
        // thread, so the cloud calls do not block the screen.
        showLoggingProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only servers whose version PanelManagerFactory.isServerWithWebSocket accepts go
                // on to the cloud. For others the progress dialog is simply hidden.
                if (PanelManagerFactory.isServerWithWebSocket(connection.getHomerVersion())) {
                    runProcessAddResourceToCloudAccount();
                } else {
                    hideProgressDialog();
                }
            }
        }).start();
    }

    private void runProcessAddResourceToCloudAccount() {
        // The session signs in to Constant.CLOUD_URL with the entered email and password and
        // fetches that account's resources. The result arrives through the listener below.
        cloudClientSession = new CloudClientSession(URI.create(Constant.CLOUD_URL), email, password);
        cloudClientSession.getResources(new OperationResultListener<List<Resource>>() {
            @Override
            public void success(List<Resource> data) {
                // The list is copied into mResources so that the error handlers of
                // operationResultListener can reopen the chooser later.
                mResources = new ArrayList<>(data);
                Log.d(TAG, "resource size: " + mResources.size());
                String errorMessage = "resource size:" + mResources.size() + ", cloud address: " + Constant.CLOUD_URL;
                // Acts only when the panel manager reports web socket mode. The session is closed
                // in both branches below before the next step.
                if (FHomeApplication.getPanelManager().isWebSocket()) {
                    errorMessage += ", is web socket";
                    // With no resources, the connection is registered directly as a new resource.
                    // Otherwise the user chooses from the list or picks "register new".
                    if (data.size() == 0) {
                        cloudClientSession.disconnect();
                        cloudClientSession = null;
                        ((PanelManagerV3) FHomeApplication.getPanelManager()).addResourceToCloudAccount(email, password, friendlyName, operationResultListener);
                    } else {
                        cloudClientSession.disconnect();
                        cloudClientSession = null;
                        showDialogWithResources(data);
                    }
                }
            }

            @Override
            public void failure(final Throwable error) {
                // Runs on the UI thread and clears both dialogs before showing the error, so only
                // the error dialog remains.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        if (popup != null) {
                            popup.dismiss();
                            popup = null;
                        }
                        if (error instanceof CloudError) {
                            String status = ((CloudError) error).getStatus();
                            // Friendly name errors are matched on both the status and the message
                            // text, and either match shows the same friendlyNameToLong message
                            // used by the local length check.
                            if ("friendly_name_is_not_valid_utf8_string".equals(status) || "friendly_name_has_invalid_length".equals(status) ||
                                    "friendly_name_is_not_valid_utf8_string".equals(error.getMessage()) || "friendly_name_has_invalid_length".equals(error.getMessage())) {
                                showAlertInfoDialog(R.string.error, R.string.friendlyNameToLong);
                            } else {
                                // Other cloud errors are turned into a message by CloudErrorUtils.
                                // Any failure that is not a CloudError is reported as an invalid
                                // email or password.
                                int message = CloudErrorUtils.getTextForError((CloudError) error);
                                showAlertInfoDialog(R.string.error, message);
                            }
                        } else {
                            showAlertInfoDialog(R.string.error, R.string.invalidEmailOrPasswordMessage);
                        }

                    }
                });
            }
        });
    }

    /**
     * Shared by both paths that add a resource, the direct one and "register new". On success it
     * receives the unique id of the new resource.
     */
    private OperationResultListener<String> operationResultListener = new OperationResultListener<String>() {
        @Override
        public void success(final String uniqueId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Sets the connection to cloud mode and saves it before updateProxySettings
                    // fills in the proxy data and saves again.
                    connection.setRemoteAccessMode(ServerRemoteAccessMode.CLOUD);
                    networkConnectionManager.update(connection);
                    hideProgressDialog();
                    updateProxySettings(uniqueId);
                }
            });
        }

        @Override
        public void failure(final Throwable error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The popup is dismissed before the error is shown. showAlertInfoDialog posts
                    // to the UI thread again, so the error dialog appears after this runnable
                    // finishes.
                    if (popup != null) {
                        popup.dismiss();
                    }
                    hideProgressDialog();
                    if (error instanceof CloudError) {
                        CloudError err = (CloudError) error;
                        Log.e(TAG, "error add resource to cloud: " + err);
                        // For relation_exists and OPERATION_TIMEOUT, tapping OK reopens the
                        // chooser with mResources, so the user can pick an existing resource
                        // instead. The timeout status is compared without regard to case.
                        if ("relation_exists".equals(err.getStatus())) {
                            showAlertInfoDialog(R.string.error, R.string.cloud_error_relation_exist, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showDialogWithResources(mResources);
                                }
                            });
                        } else if ("OPERATION_TIMEOUT".equalsIgnoreCase(err.getStatus())) {
                            showAlertInfoDialog(R.string.error, R.string.operationTimeout, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showDialogWithResources(mResources);
                                }
                            });
                        } else if ("CANT_CONNECT".equalsIgnoreCase(err.getStatus())) {
                            showAlertInfoDialog(R.string.error, R.string.connectionTestFailedTitle);
                        } else {
                            int message = CloudErrorUtils.getTextForError(err);
                            showAlertInfoDialog(R.string.error, message);
                        }
                    }
                    ((PanelManagerV3) FHomeApplication.getPanelManager()).clearListner();
                }
            });
        }
    };


    /**
     * Metoda zapamietuje dane proxy dla serwera
     */
    private void updateProxySettings(String uniqueId) {

        // A connection without proxy settings first gets a new ProxySettings object, saved through
        // ProxySettingsService and attached to the connection, so the setters below always have an
        // object to work on.
        ProxySettings proxySettings = connection.getProxySettings();

        if (proxySettings == null) {
            proxySettings = new ProxySettings();
            ProxySettingsService.instance().save(proxySettings);
            connection.setProxySettings(proxySettings);
            connection.update();
        }

        // The connection is saved in cloud mode before its proxy fields change. Those fields are
        // written through to the database afterwards by
        // networkConnectionManager.updateProxySetting.
        connection.setRemoteAccessMode(ServerRemoteAccessMode.CLOUD);
        connection.update();
        // The device UUID comes from the resource, and the login, password and alias come from the
        // values entered on this screen.
        connection.getProxySettings().setDeviceUUID(uniqueId);
        connection.getProxySettings().setProxyLogin(email);
        connection.getProxySettings().setProxyPassword(password);
        connection.getProxySettings().setProxyAlias(friendlyName);

        connection.setProxySupport(true);

        // Refreshes the rows, saves the proxy data, then shows the dialog whose OK button finishes
        // the activity with RESULT_OK.
        listAdapter.notifyDataSetChanged();
        networkConnectionManager.updateProxySetting(connection);
        showServerRegisteredDialog();
        return;
    }

    /**
     * Holds at most one progress dialog. Every method that shows or hides it dismisses the old one
     * and sets this field to null.
     */
    private ProgressDialog progressDialog;

    /**
     * Builds a dialog, so it must run on the UI thread, as every shown call of it does. It cannot
     * be cancelled, so only hideProgressDialog or the error and cancel handlers remove it.
     */
    private void showLoggingProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.logging));
        progressDialog.show();
    }


    /**
     * Posts the dismissal to the UI thread, so background threads such as the login thread may
     * call it directly.
     */
    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {

            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }


    @Override
    protected void onResume() {
        // The panel manager is paused every time this screen comes to the front, before the base
        // class resumes.
        FHomeApplication.getPanelManager().pause();
        super.onResume();
    }


    private void runCreateCloudAccountActivity() {
        // Passes the connection id and the current email and password to the create screen. Its
        // result comes back in onActivityResult under REQUEST_CODE_CREATE.
        Intent intent = new Intent(this, ServerCloudCreateActivity.class);
        intent.putExtra("connectionId", connection.getId());
        intent.putExtra("email", email);
        intent.putExtra("password", password);
        startActivityForResult(intent, REQUEST_CODE_CREATE);
    }

    private boolean checkEmail(String email) {
        // All email format rules live in Validator.isValidEmail. signUpToCloudAccount only reaches
        // this after it has rejected an empty email.
        return Validator.isValidEmail(email);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar up arrow acts like the back button, so the activity closes with
        // RESULT_CANCELED unless onFinish has already set RESULT_OK.
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }
}
