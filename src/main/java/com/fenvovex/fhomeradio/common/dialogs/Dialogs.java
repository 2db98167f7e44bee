/*
 * Static helpers that build and show AlertDialogs, and that dismiss a dialog only while its
 * activity can still host it.
 */
package com.fenvovex.fhomeradio.common.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fenvovex.fhomeradio.common.R;

public class Dialogs {

    public static Dialog show(Context context, int titleId, int messageId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(titleId);
        alertDialogBuilder.setMessage(messageId);

        // The single OK button is attached as the negative button with no listener, so tapping it
        // just dismisses the dialog.
        alertDialogBuilder.setNegativeButton(R.string.ok, null);

        return alertDialogBuilder.show();
    }

    public static Dialog show(Context context, String message, DialogInterface.OnClickListener positiveListener,
                              DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton(R.string.ok, positiveListener);
        alertDialogBuilder.setNegativeButton(R.string.cancel, negativeListener);
        // Not cancelable, so back or an outside tap does nothing; the user must pick OK or Cancel,
        // which runs the matching listener.
        alertDialogBuilder.setCancelable(false);
        return alertDialogBuilder.show();
    }

    public static void close(Activity activity, Dialog dialog) {
        // Skips dismiss when the activity is null or finishing, or the dialog is null or not
        // showing.
        if (activity != null && !activity.isFinishing()
                && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static boolean canShowDialog(Activity activity) {
        // activity must be non-null; returns false once it is finishing or destroyed, when a new
        // dialog should not be shown.
        return  !activity.isFinishing() && !activity.isDestroyed();
    }
}
