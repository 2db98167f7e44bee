package pl.fenvovex.fhome.radio.utils;

import android.app.Activity;

/**
 * Helpers shared by the app's screens.
 */
public class CommonUtils {

    /**
     * The activity's simple class name, for log lines.
     */
    public static String getActivityName(Activity activity) {
        return activity.getClass().getSimpleName();
    }
}
