/*
 * Wraps one private SharedPreferences file behind static string-keyed getters and putters shared
 * by the whole process.
 */
package com.elrerel.live.lockscreen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static reads and writes over the app's SharedPreferences. LiveLockApplication calls init once
 * when the process starts.
 */
public class UserPreferenceManager {

	/**
	 * Null until init runs, so any get or put before that throws a NullPointerException.
	 */
	private static SharedPreferences mPreferences;

	public static void init(Context context) {
		mPreferences = context.getSharedPreferences("live_lock_preferences", Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value) {
		// apply updates the in-memory copy at once and writes to disk in the background, so a get
		// right after it in this process already sees the value.
		mPreferences.edit().putBoolean(key, value).apply();
	}

	public static String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public static void putString(String key, String value) {
		mPreferences.edit().putString(key, value).apply();
	}
}
