/*
 * Reads per-event settings from table event_settings, considering only rows whose status is 'A'.
 * getString does the query, and the typed getters convert its text. An empty, missing or
 * unreadable value gives the caller's fallback.
 */
package com.ralnevel.android.eventedge.util;

import android.database.Cursor;
import android.text.TextUtils;

import com.ralnevel.android.storage.DatabaseUtil;

/**
 * Per-event settings from table event_settings; the same API as SocialSettings.
 */
public class EventSettings {

	private static final String GET_SETTING = "SELECT setting_value FROM event_settings where fk_event_id = ? AND status = 'A' AND setting_name=?";

	public static String getString(String settingName, String eventId) {
		return getString(settingName, eventId, null);
	}

	public static String getString(String settingName, String eventId, String fallbackValue) {
		Cursor cursor = null;
		String value = null;
		try {
			// The arguments are ordered eventId then settingName, matching the placeholders in
			// GET_SETTING.
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_SETTING, new String[]{eventId, settingName});
			if (cursor.moveToFirst()) {
				value = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		// Empty and missing values both give the fallback.
		return TextUtils.isEmpty(value) ? fallbackValue : value;
	}

	public static boolean getBoolean(String settingName, String eventId) {
		return getBoolean(settingName, eventId, false);
	}

	public static boolean getBoolean(String settingName, String eventId, boolean fallbackValue) {
		String stringValue = getString(settingName, eventId);
		// Only "1" is true; any other non-empty text is false.
		return TextUtils.isEmpty(stringValue) ? fallbackValue : stringValue.equals("1");
	}

	public static int getInt(String settingName, String eventId) {
		return getInt(settingName, eventId, 0);
	}

	public static int getInt(String settingName, String eventId, int fallbackValue) {
		int value = fallbackValue;
		String strValue = getString(settingName, eventId);
		if (!TextUtils.isEmpty(strValue)) {
			try {
				// A value that fails to parse, such as "12px", is logged and the fallback is
				// returned.
				value = Integer.parseInt(strValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}
}
