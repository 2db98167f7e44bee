package pl.fenvovex.fhome.radio.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks of user input.
 */
public class Validator {

    /**
     * False for null or empty text.
     */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
