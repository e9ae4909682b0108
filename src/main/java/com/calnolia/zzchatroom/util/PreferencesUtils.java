/*
 * Reads and writes single boolean and long values in the app's default SharedPreferences, fetching
 * that preferences object from the given context on each call. Writes use commit, so they reach
 * storage before the method returns and block the calling thread meanwhile.
 */
package com.calnolia.zzchatroom.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Values kept in the app's default SharedPreferences.
 */
public class PreferencesUtils {

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	/** The stored value, -1 when none is stored. */
	public static Long getLong(Context context, String key) {
		// The -1 default is widened to long and boxed, so the result is never null.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, -1);
	}

	public static void putLong(Context context, String key, long value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).commit();
	}
}
