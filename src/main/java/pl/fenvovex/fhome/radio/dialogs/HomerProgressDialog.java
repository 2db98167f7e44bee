package pl.fenvovex.fhome.radio.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

/**
 * Progress dialog of the server search. The two ints are View visibilities (View.VISIBLE,
 * View.GONE) of the progress texts of the horizontal style: the percentage ("42%") and the
 * number ("42/100"). A text that is not VISIBLE is left empty.
 */
public class HomerProgressDialog extends ProgressDialog {

    public HomerProgressDialog(Context context, int percentVisibility, int numberVisibility) {
        super(context);
        if (percentVisibility != View.VISIBLE) {
            setProgressPercentFormat(null);
        }
        if (numberVisibility != View.VISIBLE) {
            setProgressNumberFormat(null);
        }
    }
}
