/*
 * Static helpers that read and write single values in the app's default SharedPreferences, fetched
 * from the given context on every call. Each save opens an editor, puts one value and calls apply,
 * which updates memory at once and writes to disk asynchronously, so a read right after a save
 * sees the new value. Reads return a fixed fallback when the key is absent: null for strings and
 * string sets, -1 for long and int, and false or a caller-chosen value for booleans.
 */
package pl.com.fenvovex.fhome.db.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class SharedPreferencesUtils {

	/**
	 * Sentinel returned by readLong and readInt for missing keys, so callers cannot tell an absent
	 * key from a stored -1.
	 */
	public static final Long DEFAULT_LONG = -1L;
	public static final Integer DEFAULT_INT = -1;

	public static void saveBoolean(Context context, String key, Boolean value) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean(key, value);
		editor.apply();
	}

	public static void saveString(Context context, String key, String value) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString(key, value);
		editor.apply();
	}

	public static void saveStringSet(Context context, String key, Set<String> values) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putStringSet(key, values);
		editor.apply();
	}

	public static void saveLong(Context context, String key, long value) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putLong(key, value);
		editor.apply();
	}

	public static void saveInt(Context context, String key, int value) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt(key, value);
		editor.apply();
	}

	public static String readString(Context context, String key) {
		return getSharedPreferences(context).getString(key, null);
	}

	public static Set<String> readStringSet(Context context, String key) {
		return getSharedPreferences(context).getStringSet(key, null);
	}

	public static long readLong(Context context, String key) {
		return getSharedPreferences(context).getLong(key, DEFAULT_LONG);
	}

	public static boolean readBoolean(Context context, String key) {
		return readBoolean(context, key, false);
	}

	public static int readInt(Context context, String key) {
		return getSharedPreferences(context).getInt(key, DEFAULT_INT);
	}

	public static boolean readBoolean(Context context, String key, boolean defaultValue) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		return sharedPreferences.getBoolean(key, defaultValue);
	}

	private static SharedPreferences.Editor getEditor(Context context) {
		return getSharedPreferences(context).edit();
	}

	private static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
