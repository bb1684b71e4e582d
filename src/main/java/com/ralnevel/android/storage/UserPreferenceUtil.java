package com.ralnevel.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's key/value store. clear only stages the change; save() writes it.
 */
public class UserPreferenceUtil {

	private static final String PREF_NAME = "user_preference";

	private static SharedPreferences.Editor editor;

	public static void init(Context context) {
		editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
	}

	public static void clear() {
		editor.clear();
	}

	public static void save() {
		editor.commit();
	}
}
