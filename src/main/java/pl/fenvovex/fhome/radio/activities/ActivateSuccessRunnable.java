/*
 * Runs on the UI thread after a successful activation. It closes the entry dialog and any progress
 * dialog, then finishes the activity with RESULT_OK so its caller sees success.
 */
package pl.fenvovex.fhome.radio.activities;

import android.app.Activity;

class ActivateSuccessRunnable implements Runnable {

    final ActivateAccountListener listener;

    ActivateSuccessRunnable(ActivateAccountListener listener) {
        this.listener = listener;
    }

    public void run() {
        if (listener.dialog != null) {
            listener.dialog.dismiss();
        }
        if (listener.activity.progressDialog != null) {
            listener.activity.progressDialog.dismiss();
        }
        listener.activity.setResult(Activity.RESULT_OK);
        listener.activity.finish();
    }
}
