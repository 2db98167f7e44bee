package pl.fenvovex.fhome.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

import pl.com.fenvovex.fhome.db.DbApplication;

/**
 * Supplies the key of the encrypted database. The key is made at random on first use and kept in
 * the app's private preferences, so every install has its own and none is written in the code.
 */
public class NativeConfiguration {

    private static final String PREFERENCES_NAME = "db_configuration";
    private static final String KEY_DB_KEY = "db_key";
    private static final int KEY_BYTES = 32;

    public static synchronized String getDbKey() {
        SharedPreferences preferences = DbApplication.context().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String key = preferences.getString(KEY_DB_KEY, null);
        if (key == null) {
            byte[] bytes = new byte[KEY_BYTES];
            new SecureRandom().nextBytes(bytes);
            StringBuilder builder = new StringBuilder(KEY_BYTES * 2);
            for (byte b : bytes) {
                builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            key = builder.toString();
            // commit, not apply: the key must be on disk before a database is encrypted with it.
            preferences.edit().putString(KEY_DB_KEY, key).commit();
        }
        return key;
    }
}
