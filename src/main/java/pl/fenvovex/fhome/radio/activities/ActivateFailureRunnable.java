/*
 * Runs on the UI thread after a failed activation. It hides the activity's progress dialog if one
 * exists and sets the activation error text on the dialog's answer field, leaving that dialog
 * open.
 */
package pl.fenvovex.fhome.radio.activities;

import android.widget.EditText;

import pl.fenvovex.fhome.radio.R;

class ActivateFailureRunnable implements Runnable {

    final ActivateAccountListener listener;

    ActivateFailureRunnable(ActivateAccountListener listener) {
        this.listener = listener;
    }

    public void run() {
        if (listener.activity.progressDialog != null) {
            listener.activity.progressDialog.dismiss();
        }
        EditText editText = listener.dialogView.findViewById(R.id.dialoganswer);
        editText.setError(listener.activity.getString(R.string.activate_account_error));
    }
}
