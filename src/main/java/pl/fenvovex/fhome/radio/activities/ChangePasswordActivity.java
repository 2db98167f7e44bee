/*
 * Password-change screen for one stored connection, picked by the id in the intent. onCreate looks
 * up the connection and closes the screen when none is found. The save item of the menu runs
 * changePassword, which checks the fields locally, shows a blocking progress dialog and sends the
 * request through the panel manager. Both listener branches post their work to the UI thread:
 * success stores the new password and finishes with RESULT_OK, failure shows an error dialog. The
 * progressDialog field is shared by those callbacks and onDestroy, which dismisses it.
 */
package pl.fenvovex.fhome.radio.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.fenvovex.fhomeradio.common.dialogs.Dialogs;
import com.fenvovex.fhomeradio.common.utils.CloudErrorUtils;
import com.fenvovex.fhomeradio.common.utils.UserSettings;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.minebex.websocketcloudclient.CloudError;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;
import pl.fenvovex.fhome.radio.FHomeApplication;
import pl.fenvovex.fhome.radio.R;
import pl.fenvovex.fhome.radio.grid.BaseActivity;
import pl.fenvovex.fhome.radio.grid.managers.PanelManager;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerV3;

/**
 * Changes the password of a server: old password, new password and its repeat. Offered only for
 * the current web-socket server (the drawer's item), whose PanelManagerV3.changePassword takes the
 * change.
 */
public class ChangePasswordActivity extends BaseActivity {

    public static final String INTENT_KEY_CONNECTION_ID = "connectionId";
    private final String TAG = ChangePasswordActivity.class.getSimpleName();

    private NetworkConnection mConnection;
    private EditText mOldPassword;
    private EditText mNewPassword;
    private EditText mRepeatPassword;
    private ProgressDialog progressDialog;
    private AlertDialog mAlertInfoDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the user setting "systemBar" is on, the window goes fullscreen and the status bar
        // is hidden.
        if (UserSettings.getInstance(this).getBoolean("systemBar")) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_change_password);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.change_pass);
            final Drawable upArrow = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_arrow);
            actionBar.setHomeAsUpIndicator(upArrow);
        }

        // An intent without the extra asks for id -1; a null connection shows an error toast and
        // finishes before any view is looked up.
        long connectionId = getIntent().getLongExtra(INTENT_KEY_CONNECTION_ID, -1L);
        mConnection = NetworkConnectionManager.instance().getConnection(connectionId);
        if (mConnection == null) {
            Log.e(TAG, "no valid connection for id " + connectionId);
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mOldPassword = findViewById(R.id.changePasswordOld);
        mNewPassword = findViewById(R.id.changePasswordNew);
        mRepeatPassword = findViewById(R.id.changePasswordRepeat);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here covers a request still running when the screen goes away, including the
        // failure path that returns early.
        hideProgressDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu is shared with the image crop screen; its save item (menuImageCropSave) starts
        // the password change.
        getMenuInflater().inflate(R.menu.image_crop_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.menuImageCropSave) {
            changePassword();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void changePassword() {
        final String oldPassword = mOldPassword.getText().toString();
        final String newPassword = mNewPassword.getText().toString();
        String repeatedPassword = mRepeatPassword.getText().toString();

        // An empty repeat field needs no check of its own: with old "a", new "b" and an empty
        // repeat, the equality test fails and the mismatch message is shown.
        if (oldPassword.isEmpty() || newPassword.isEmpty()) {
            showAlertInfoDialog(R.string.error, R.string.noPasswordMessage);
            return;
        } else if (!newPassword.equals(repeatedPassword)) {
            showAlertInfoDialog(R.string.error, R.string.passwordMissmatchMessage);
            return;
        }

        PanelManager panelManager = FHomeApplication.getPanelManager();
        // Indeterminate and not cancelable (the last two arguments), so the user cannot dismiss it
        // while the request runs.
        progressDialog = ProgressDialog.show(this, getString(R.string.change_pass), getString(R.string.please_wait), true, false);
        // Both new-password arguments take the plain new password; the manager hashes one for the
        // sha1 field and the other for the sha512 field.
        ((PanelManagerV3) panelManager).changePassword(oldPassword, newPassword, newPassword, new OperationResultListener<Void>() {
            @Override
            public void success(Void aVoid) {
                Log.d(TAG, "changePassword() success");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The stored password changes only after the server accepts the change, so
                        // a failed request leaves it as it was.
                        NetworkConnectionManager.instance().updateCurrentPassword(newPassword);
                        hideProgressDialog();
                        Toast.makeText(ChangePasswordActivity.this, R.string.passwordChanged, Toast.LENGTH_LONG).show();
                        // Tells the calling activity that the password was changed.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }

            @Override
            public void failure(final Throwable error) {
                Log.w(TAG, "changePassword() failure", error);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A screen destroyed meanwhile (rotated, closed) has no window for the
                        // error dialog.
                        if (!Dialogs.canShowDialog(ChangePasswordActivity.this)) {
                            return;
                        }
                        hideProgressDialog();
                        // A CloudError is mapped to its own message text; any other throwable gets
                        // the generic server error text.
                        int message = error instanceof CloudError
                                ? CloudErrorUtils.getTextForError((CloudError) error) : R.string.unknownServerError;
                        showAlertInfoDialog(R.string.error, message);
                    }
                });
            }
        });
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so a second call does
        // nothing.
        progressDialog = null;
    }

    private void showAlertInfoDialog(final int titleId, final int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setNegativeButton(R.string.ok, null);
        // A new dialog is shown only when none from this screen is on screen, so repeated taps on
        // save do not stack error dialogs.
        if (mAlertInfoDialog == null || !mAlertInfoDialog.isShowing())
            mAlertInfoDialog = builder.show();
    }
}
