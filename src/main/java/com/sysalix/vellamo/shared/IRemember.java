package com.sysalix.vellamo.shared;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Persistent key/value store of the app, kept in the SharedPreferences file named by
 * VellamoBuildConfig.APP_SHARED_PREF_NAME. Each test* returns the given default when the key was
 * never set.
 */
public final class IRemember {

	private IRemember() {
	}

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences(VellamoBuildConfig.APP_SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}

	public static boolean test(Context c, String key, boolean defaultValue) {
		return prefs(c).getBoolean(key, defaultValue);
	}

	public static void set(Context c, String key, boolean value) {
		// apply() updates the in-memory values at once, so a test right after sees the new value;
		// the disk write follows later.
		prefs(c).edit().putBoolean(key, value).apply();
	}

	/**
	 * Stores newValue and returns the value the key held before (defaultValue if none).
	 */
	public static boolean testAndSet(Context c, String key, boolean newValue, boolean defaultValue) {
		// The read and the write are two separate calls, not one atomic step.
		final boolean previous = test(c, key, defaultValue);
		set(c, key, newValue);
		return previous;
	}

	public static String testString(Context c, String key, String defaultValue) {
		return prefs(c).getString(key, defaultValue);
	}

	public static void setString(Context c, String key, String value) {
		prefs(c).edit().putString(key, value).apply();
	}

	public static int testInt(Context c, String key, int defaultValue) {
		return prefs(c).getInt(key, defaultValue);
	}

	public static void setInt(Context c, String key, int value) {
		prefs(c).edit().putInt(key, value).apply();
	}

	/** Dates are kept as milliseconds since the epoch. */
	public static Date testDate(Context c, String key, Date defaultValue) {
		final SharedPreferences p = prefs(c);
		// Without this check a missing key would read as 0, the epoch itself, instead of
		// defaultValue.
		if (!p.contains(key))
			return defaultValue;
		return new Date(p.getLong(key, 0));
	}

	public static void setDate(Context c, String key, Date value) {
		// A null date removes the key, so testDate then gives its default again.
		if (value == null)
			remove(c, key);
		else
			prefs(c).edit().putLong(key, value.getTime()).apply();
	}

	public static void remove(Context c, String key) {
		prefs(c).edit().remove(key).apply();
	}
}
