package com.lanmevia.solar.util;

import android.content.Context;

/**
 * App settings in one shared-preferences file; the forms with a file argument use that file (a
 * device's MAC). An unset flag reads true, an unset text "nil".
 */
public class PreferencesUtils {
	/**
	 * DeviceTestCase.knownDevice writes this file by name, so the two must match.
	 */
	private static final String FILE = "config";

	public static boolean getSharePreBoolean(Context context, String key) {
		// Unset reads true, so a flag that was never written counts as on.
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(key, true);
	}

	public static String getSharePreStr(Context context, String key) {
		return getSharePreStr(context, FILE, key);
	}

	public static String getSharePreStr(Context context, String file, String key) {
		// A MAC file and "config" are separate: the same key in each holds its own value.
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "nil");
	}

	public static void putSharePre(Context context, String key, boolean value) {
		// commit writes before returning, so a read right after sees the value.
		context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	public static void putSharePre(Context context, String key, String value) {
		putSharePre(context, FILE, key, value);
	}

	public static void putSharePre(Context context, String file, String key, String value) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
