/*
 * Carries the result of a cloud account activation back to the UI thread. Success hands off to
 * ActivateSuccessRunnable and failure to ActivateFailureRunnable. Both runnables read this
 * listener's activity, dialog view and dialog fields.
 */
package pl.fenvovex.fhome.radio.activities;

import android.content.DialogInterface;
import android.view.View;

import pl.minebex.websocketcloudclient.operation.OperationResultListener;

class ActivateAccountListener implements OperationResultListener<Void> {

    final ServerCloudCreateActivity activity;
    final View dialogView;
    final DialogInterface dialog;

    ActivateAccountListener(ServerCloudCreateActivity activity, View dialogView, DialogInterface dialog) {
        this.activity = activity;
        this.dialogView = dialogView;
        this.dialog = dialog;
    }

    @Override
    public void success(Void aVoid) {
        activity.runOnUiThread(new ActivateSuccessRunnable(this));
    }

    @Override
    public void failure(Throwable error) {
        activity.runOnUiThread(new ActivateFailureRunnable(this));

    }
}
