/*
 * Two-value screen orientation mapped from Android's Configuration orientation constants.
 */
package pl.com.fenvovex.fhome.db.customtype;

import android.content.res.Configuration;
import android.util.Log;

public enum Orientation {
    PORTRAIT,
    LANDSCAPE;

    private static final String TAG = Orientation.class.getSimpleName();

    /**
     * Any other value, such as Configuration.ORIENTATION_UNDEFINED, is logged and returns null, so
     * callers must handle null.
     */
    public static Orientation get(int orientation) {
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) return LANDSCAPE;
        if (Configuration.ORIENTATION_PORTRAIT == orientation) return PORTRAIT;

        Log.e(TAG, "Orientation for int value " + orientation + " not found");
        return null;
    }
}
