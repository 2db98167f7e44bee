/*
 * Holds the app's user-editable preferences as one in-memory list of SettingItem objects, backed
 * by the SharedPreferences file named by PREFS_NAME. getInstance creates the single shared
 * instance, and its constructor runs load, which reads each stored value with its default and
 * wraps it in an item with a localized name and description. Lookups by id scan that list. Every
 * item setter stores the new value in the item and then calls save, which rewrites all items to
 * the preferences file. The user id is the exception: it is read straight from the preferences and
 * never held in the list.
 */
package com.fenvovex.fhomeradio.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.fenvovex.fhomeradio.common.R;

import java.util.ArrayList;

public class UserSettings {

    /**
     * Non-static inner class, so each item is bound to the UserSettings instance that created it,
     * and its setters can call that instance's save. Only the value field that matches type is
     * meaningful, and save uses type to pick which one to persist.
     */
    public class SettingItem {

        /**
         * Type codes read by save: TYPE_BOOLEAN persists booleanValue, TYPE_STRING persists
         * stringValue and TYPE_FONT persists longValue.
         */
        public static final int TYPE_BOOLEAN = 1;
        public static final int TYPE_STRING = 3;
        public static final int TYPE_FONT = 4;

        private final String id;
        private final String name;
        private final String description;
        private final int type;
        /**
         * Display flag only; save never writes it, so it is true again for every item whenever
         * load rebuilds the list.
         */
        private boolean visible = true;

        private boolean booleanValue;
        private long longValue;
        private String stringValue;

        /**
         * Shared by the three public constructors, which differ only in which value field they
         * set; the other two fields keep their Java defaults of false, 0 and null.
         */
        private SettingItem(final String id, final String name, final String description, final int type) {
            super();
            this.id = id;
            this.name = name;
            this.description = description;
            this.type = type;
        }

        public SettingItem(final String id, final String name, final String description, final int type, final boolean booleanValue) {
            this(id, name, description, type);
            this.booleanValue = booleanValue;
        }

        public SettingItem(final String id, final String name, final String description, final int type, final long longValue) {
            this(id, name, description, type);
            this.longValue = longValue;
        }

        public SettingItem(final String id, final String name, final String description, final int type, final String stringValue) {
            this(id, name, description, type);
            this.stringValue = stringValue;
        }

        public String getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public String getDescription() {
            return this.description;
        }

        public int getType() {
            return this.type;
        }

        public boolean getBoolean() {
            return this.booleanValue;
        }

        public long getLong() {
            return this.longValue;
        }

        public String getString() {
            return this.stringValue;
        }

        /**
         * Each setter persists at once, and save writes every item, not just this one.
         */
        public void setBoolean(boolean value) {
            this.booleanValue = value;

            save();
        }

        public void setLong(long value) {
            this.longValue = value;

            save();
        }

        public void setString(String value) {
            this.stringValue = value;

            save();
        }

        public boolean isVisible() {
            return this.visible;
        }

        public void setVisible(final boolean visible) {
            this.visible = visible;
        }

    }

    public static final String PREFS_NAME = "UserSettings";

    public static final String SETTING_USERID = "userId";
    public static final String SETTING_VIBRATING = "vibrating";
    public static final String SETTING_DENYSLEEP = "denySleep";
    public static final String SETTING_WIFIONLY = "wifiOnly";
    public static final String SETTING_ASKFORPASSWORD = "askForPassword";
    public static final String SETTING_AUTOSTART = "autostart";
    public static final String SETTING_SYSTEMBAR = "systemBar";
    public static final String SETTING_CELL_FONT_SIZE = "cellFontSize";
    public static final String SETTING_AUTO_TURN_OFF_SCREEN_DELAY_MILIS = "autoTurnOffScreen";

    public static final String SETTING_CLOUD_ONLY = "cloud_only";

    /**
     * Created lazily by getInstance and then kept for the life of the process, together with the
     * Context it captured.
     */
    private static UserSettings instance;
    private final ArrayList<SettingItem> items = new ArrayList<UserSettings.SettingItem>();
    private final Context context;

    private UserSettings(final Context context) {
        super();
        this.context = context;
        load();
    }

    public ArrayList<SettingItem> getItems() {
        return this.items;
    }

    /**
     * Only the context from the first call is used; later calls return the existing instance and
     * ignore their argument.
     */
    public static UserSettings getInstance(final Context context) {
        if (instance == null) {
            instance = new UserSettings(context);
        }
        return instance;
    }

    /**
     * Linear scan by id; an id with no matching item yields false.
     */
    public boolean getBoolean(final String id) {
        for (final SettingItem item : this.items) {
            if (item.getId().equals(id)) {
                return item.getBoolean();
            }
        }
        return false;
    }

    /**
     * An id with no matching item yields -1 rather than throwing.
     */
    public long getLong(final String id) {
        for (final SettingItem item : this.items) {
            if (item.getId().equals(id)) {
                return item.getLong();
            }
        }
        return -1;
    }

    /**
     * Returns null for an unknown id, and also for boolean or font items, because their
     * stringValue is never set.
     */
    public String getString(final String id) {
        // The device id is not one of the items; it is kept in the prefs by UserSettingsActivity.
        if (SETTING_USERID.equals(id)) {
            // Read fresh from the preferences on each call; if nothing was ever stored, the device
            // model name is returned.
            return this.context.getSharedPreferences(PREFS_NAME, 0).getString(SETTING_USERID, Build.MODEL);
        }
        for (final SettingItem item : this.items) {
            if (item.getId().equals(id)) {
                return item.getString();
            }
        }
        return null;
    }

    /**
     * Defaults apply when a key was never saved: the booleans start false except denySleep, which
     * starts true, and the font size starts at 17.
     */
    private void load() {
        final SharedPreferences settings = this.context.getSharedPreferences(PREFS_NAME, 0);
        final boolean vibrating = settings.getBoolean(SETTING_VIBRATING, false);
        final boolean denySleep = settings.getBoolean(SETTING_DENYSLEEP, true);
        final boolean wifiOnly = settings.getBoolean(SETTING_WIFIONLY, false);
        final boolean askForPassword = settings.getBoolean(SETTING_ASKFORPASSWORD, false);
        final boolean autostart = settings.getBoolean(SETTING_AUTOSTART, false);
        final boolean systemBar = settings.getBoolean(SETTING_SYSTEMBAR, false);
        final long cellFontSize = settings.getLong(SETTING_CELL_FONT_SIZE, 17);
        final boolean cloudOnly = settings.getBoolean(SETTING_CLOUD_ONLY, false);
        // The list is rebuilt from scratch, and the order of the adds below is the order getItems
        // exposes, with vibrating first and cloud_only last.
        this.items.clear();
        this.items.add(new SettingItem(SETTING_VIBRATING, this.context.getString(R.string.settingVibrateName),
                this.context.getString(R.string.settingVibrateDesc), SettingItem.TYPE_BOOLEAN, vibrating));
        this.items.add(new SettingItem(SETTING_WIFIONLY, this.context.getString(R.string.settingWifiOnlyName), this.context
                .getString(R.string.settingWifiOnlyDesc), SettingItem.TYPE_BOOLEAN, wifiOnly));
        this.items.add(new SettingItem(SETTING_AUTOSTART, this.context.getString(R.string.settingAutostartName), "",
                SettingItem.TYPE_BOOLEAN, autostart));
        this.items.add(new SettingItem(SETTING_SYSTEMBAR, this.context.getString(R.string.settingHideSystemBarName),
                this.context.getString(R.string.settingHideSystemBarDesc), SettingItem.TYPE_BOOLEAN, systemBar));
        this.items.add(new SettingItem(SETTING_DENYSLEEP, this.context.getString(R.string.settingDenySleepName), this.context
                .getString(R.string.settingDenySleepDesc), SettingItem.TYPE_BOOLEAN, denySleep));
        // The font size is the only non-boolean item. It uses the long constructor so the value
        // lands in longValue, which save writes back with putLong to match the getLong read above.
        this.items.add(new SettingItem(SETTING_CELL_FONT_SIZE, this.context.getString(R.string.settingCellFontSizeName), "",
                SettingItem.TYPE_FONT, cellFontSize));
        this.items.add(new SettingItem(SETTING_CLOUD_ONLY, this.context.getString(R.string.settingCloudOnlyName), "",
                SettingItem.TYPE_BOOLEAN, cloudOnly));
    }

    /**
     * Writes all items through one editor so the file reflects the whole list; commit blocks until
     * the write finishes.
     */
    private void save() {
        final SharedPreferences.Editor editor = this.context.getSharedPreferences(PREFS_NAME, 0).edit();
        for (final SettingItem item : this.items) {
            switch (item.getType()) {
            case SettingItem.TYPE_BOOLEAN:
                editor.putBoolean(item.getId(), item.getBoolean());
                break;
            case SettingItem.TYPE_STRING:
                editor.putString(item.getId(), item.getString());
                break;
            // Falls into default, which only breaks, so font items get no other value written.
            case SettingItem.TYPE_FONT:
                editor.putLong(item.getId(), item.getLong());
            default:
                break;
            }
        }

        editor.commit();
    }
}
