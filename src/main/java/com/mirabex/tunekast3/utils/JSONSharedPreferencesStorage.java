package com.mirabex.tunekast3.utils;

import android.content.SharedPreferences;

import com.mirabex.tunekast3.parsers.ParserFactory;

/**
 * Model objects kept as JSON text in preferences.
 */
public class JSONSharedPreferencesStorage {
	/**
	 * @return the object stored under key, or null when there is none or it can't be read
	 */
	public static Object get(String key, Class<?> type, SharedPreferences preferences) {
		String json = preferences.getString(key, null);
		// The caller casts the result to type.
		return json == null ? null : ParserFactory.fromJson(json, type);
	}

	/**
	 * Stores value under key as JSON; null removes the key.
	 */
	public static void put(String key, Object value, SharedPreferences preferences) {
		if (value == null) {
			// commit() writes synchronously, so the change is stored when put returns.
			preferences.edit().remove(key).commit();
		} else {
			preferences.edit().putString(key, ParserFactory.toJson(value)).commit();
		}
	}
}
