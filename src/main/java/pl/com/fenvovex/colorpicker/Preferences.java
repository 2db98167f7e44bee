/*
 * Stores each saved color's two-byte form as an int under the key color_<id> in the private
 * SharedPreferences file named colors, and reads it back as two bytes.
 */
package pl.com.fenvovex.colorpicker;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private static final String PREFS_NAME = "colors";
    private static final String PREFS_COLOR_KEY_PREFIX = "color_";

    public static byte[] getSavedColor(Context context, int id) {
        byte[] result = null;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Returns null when the id has never been saved, so callers can tell that case from a
        // stored zero.
        if(!prefs.contains(PREFS_COLOR_KEY_PREFIX + id))
            return null;

        result = intToByteArray(prefs.getInt(PREFS_COLOR_KEY_PREFIX + id, 0));

        return result;
    }

    public static void setSavedColor(Context context, int id, byte[] colorWithLightness) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        // Rebuilds the 16-bit value from the high byte first; the array needs at least two bytes.
        int higher = colorWithLightness[0] & 0xFF;
        int lower = colorWithLightness[1] & 0xFF;
        int colorWithLightnessInt = (higher << 8) + lower;

        editor.putInt(PREFS_COLOR_KEY_PREFIX + id, colorWithLightnessInt);
        // apply commits in memory at once and writes to disk in the background.
        editor.apply();
    }

    private static byte[] intToByteArray(int i) {
        byte[] result = new byte[2];
        result[0] = (byte) (i >>> 8);
        result[1] = (byte) i;

        return result;
    }
}
