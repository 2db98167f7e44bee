/*
 * Writes a fetched email into the answer field of the listener's dialog view on the UI thread,
 * then disconnects the listener's session once the fetch is done.
 */
package pl.fenvovex.fhome.radio.activities;

import android.widget.EditText;

import pl.fenvovex.fhome.radio.R;

class SetEmailRunnable implements Runnable {
    final FetchedEmailListener listener;
    final String email;
    SetEmailRunnable(FetchedEmailListener listener, String email) {
        this.listener = listener;
        this.email = email;
    }

    public void run() {
        ((EditText)listener.dialogView.findViewById(R.id.dialoganswer)).setText(email);
        listener.session.disconnect();
    }
}
