/*
 * Static wrapper over a single SharedPreferences file named "fenretia". init must run before any
 * other method, since sp stays null until then. Each save uses apply, which updates the in-memory
 * values at once and writes to disk in the background.
 */
package com.fenretia.www.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPreferencesHelper {

	private static SharedPreferences sp;

	public static void init(Context context) {
		sp = context.getSharedPreferences("fenretia", Context.MODE_PRIVATE);
	}

	public static String getString(String key, String def) {
		return sp.getString(key, def);
	}

	public static boolean getBoolean(String key, boolean def) {
		return sp.getBoolean(key, def);
	}

	public static long getLong(String key, long def) {
		return sp.getLong(key, def);
	}

	public static void save(String key, String value) {
		sp.edit().putString(key, value).apply();
	}

	public static void save(String key, boolean value) {
		sp.edit().putBoolean(key, value).apply();
	}

	public static void save(String key, long value) {
		sp.edit().putLong(key, value).apply();
	}

	/**
	 * All entries go into one edit and are applied together; a null value makes putString remove
	 * that key.
	 */
	public static void saveString(Map<String, String> map) {
		SharedPreferences.Editor editor = sp.edit();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.apply();
	}
}
