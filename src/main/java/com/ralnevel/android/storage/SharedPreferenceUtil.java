/*
 * Wraps one static preferences file and one shared editor. Reads go straight to the file, while
 * writes wait on the editor until save() commits them all together. init must run before any other
 * call, because every method uses the static fields it sets.
 */
package com.ralnevel.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide key/value store. putValue/clear only stage the change; save() writes it.
 */
public class SharedPreferenceUtil {

	private static final String PREF_NAME = "shared_preference";

	private static SharedPreferences preferences;
	private static SharedPreferences.Editor editor;

	public static void init(Context context) {
		preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// One editor is reused for every staged change, so changes collect across calls until the
		// next commit.
		editor = preferences.edit();
	}

	public static void putValue(String key, String value) {
		editor.putString(key, value);
	}

	public static void putValue(String key, boolean value) {
		editor.putBoolean(key, value);
	}

	public static void putValue(String key, int value) {
		editor.putInt(key, value);
	}

	public static String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public static int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public static boolean contains(String key) {
		return preferences.contains(key);
	}

	public static void clear() {
		// Within one commit, a staged clear is applied before the staged puts, whatever order they
		// were called in.
		editor.clear();
	}

	public static void save() {
		// commit writes synchronously, and its success flag is discarded.
		editor.commit();
	}
}
