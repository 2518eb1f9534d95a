/*
 * Keeps every value in one private preferences file named "setting". Writes go through apply, so
 * reads see the new value at once while the disk write happens in the background. The overload is
 * chosen by the value's type, and reading a key with a type other than the one stored throws
 * ClassCastException.
 */
package com.priteno.core.ui.widget.smilePicker.setting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values in the app's setting preferences.
 */
public class SettingHelper {

	private static final String SETTING_FILE = "setting";

	/**
	 * Only static helpers, so no instances.
	 */
	private SettingHelper() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE);
	}

	public static void setEditor(Context context, String key, String value) {
		// Each write opens its own editor and applies it.
		prefs(context).edit().putString(key, value).apply();
	}

	public static void setEditor(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static void setEditor(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	public static String getSharedPreferences(Context context, String key, String defaultValue) {
		// Returns defaultValue when the key has never been written.
		return prefs(context).getString(key, defaultValue);
	}

	public static boolean getSharedPreferences(Context context, String key, boolean defaultValue) {
		return prefs(context).getBoolean(key, defaultValue);
	}

	public static int getSharedPreferences(Context context, String key, int defaultValue) {
		return prefs(context).getInt(key, defaultValue);
	}
}
