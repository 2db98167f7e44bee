package pl.fenvovex.fhome.radio.dialogs;

import android.app.Dialog;

/**
 * Small helpers for dialogs.
 */
public class DialogUtils {

    /**
     * Dismisses the dialog if it is showing; a null dialog is ignored.
     */
    public static void close(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
