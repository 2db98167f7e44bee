/*
 * Receives an email address fetched through an anonymous cloud session. On success it posts a
 * SetEmailRunnable to the UI thread, which writes the address into the dialog's answer field and
 * disconnects the session.
 */
package pl.fenvovex.fhome.radio.activities;

import android.util.Log;
import android.view.View;

import pl.minebex.websocketcloudclient.operation.OperationResultListener;
import pl.minebex.websocketcloudclient.session.CloudAnonymousSession;

class FetchedEmailListener implements OperationResultListener<String> {

    final ServerCloudCreateActivity activity;
    final View dialogView;
    final CloudAnonymousSession session;


    FetchedEmailListener(ServerCloudCreateActivity activity, View dialogView, CloudAnonymousSession session) {
        this.activity = activity;
        this.dialogView = dialogView;
        this.session = session;
    }

    @Override
    public void success(String email) {
        activity.runOnUiThread(new SetEmailRunnable(this, email));
    }

    @Override
    public void failure(Throwable error) {
        Log.e(activity.TAG, "failure ", error);
    }
}
