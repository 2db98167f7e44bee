/*
 * Process-wide settings stored in the private preferences file "AppSettings". The single instance
 * reads the labels-hidden flag once when it is created and writes it back on every change. get and
 * set read and write any string key directly.
 */
package com.fenvovex.fhomeradio.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsUtils {
    private final Context context;
    private static final String PREFS_NAME = "AppSettings";

    private static SettingsUtils instance;

    /**
     * Only the context from the first call is kept; contexts passed in later calls are ignored.
     */
    public static SettingsUtils getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsUtils(context);
        }

        return instance;
    }

    private boolean labelsHidden;

    private SettingsUtils(Context _context) {
        context = _context;
        load();
    }

    public boolean labelsAreHidden() { return labelsHidden; }
    public void setLabelsAreHidden(boolean labelsAreHidden) {
        this.labelsHidden = labelsAreHidden;

        save();
    }



    private void load() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        labelsHidden = settings.getBoolean("labelsHidden", false);
    }

    private void save() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("labelsHidden", labelsHidden);

        // commit writes synchronously before returning, and set does the same.
        editor.commit();
    }

    public String get(String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        // A missing key returns "".
        return settings.getString(key, "");
    }

    public void set(String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(key, value);

        editor.commit();
    }
}
