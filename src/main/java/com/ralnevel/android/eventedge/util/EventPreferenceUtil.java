/*
 * Stores and reads per-event preferences in table event_preferences, keyed by preference name and
 * event id. The typed savers turn values into strings, and the typed getters turn them back. An
 * empty or missing value falls back to the getter's default. clear removes one event's rows at
 * log-out.
 */
package com.ralnevel.android.eventedge.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.ralnevel.android.storage.DatabaseUtil;

/**
 * Per-event preferences in table event_preferences; eventId "-1" holds the app-level ones.
 */
public class EventPreferenceUtil {

	private static final String GET_PREFERENCE = "SELECT pref_value FROM event_preferences WHERE pref_name = ? AND fk_event_id = ?";
	/**
	 * INSERT OR REPLACE overwrites a row when a unique constraint of the table matches, so saving
	 * the same key again updates it.
	 */
	private static final String SAVE_PREFERENCE = "INSERT OR REPLACE INTO event_preferences (pref_name, pref_value, fk_event_id) VALUES (?,?,?)";
	// what an event keeps after a log-out when its log-in is optional: the device registration, language and sync point
	private static final String CLEAR_USER_PREFERENCES = "fk_event_id = ? AND pref_name NOT IN ('device_key', 'app_device_id', 'language_id', 'log_id')";

	public static void savePreference(String key, String value, String eventId) {
		SQLiteStatement statement = null;
		try {
			statement = DatabaseUtil.getDatabaseInstance().compileStatement(SAVE_PREFERENCE);
			statement.bindString(1, key);
			// null is saved as "", which every getter treats as missing, so the default comes
			// back.
			statement.bindString(2, value == null ? "" : value);
			statement.bindString(3, eventId);
			statement.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The statement is closed on success and on failure alike.
			DatabaseUtil.closeResource(statement, null);
		}
	}

	public static void savePreference(String key, boolean value, String eventId) {
		// Booleans are stored as "1" or "0"; getBoolean reads only "1" as true.
		savePreference(key, value ? "1" : "0", eventId);
	}

	public static void savePreference(String key, int value, String eventId) {
		savePreference(key, String.valueOf(value), eventId);
	}

	public static String getPreference(String key, String eventId) {
		Cursor cursor = null;
		String value = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_PREFERENCE, new String[]{key, eventId});
			// No matching row leaves value null, as does a failed query.
			if (cursor.moveToFirst()) {
				value = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return value;
	}

	public static String getString(String key, String eventId) {
		return getString(key, eventId, null);
	}

	public static String getString(String key, String eventId, String defaultValue) {
		String value = getPreference(key, eventId);
		return TextUtils.isEmpty(value) ? defaultValue : value;
	}

	public static boolean getBoolean(String key, String eventId) {
		return getBoolean(key, eventId, false);
	}

	public static boolean getBoolean(String key, String eventId, boolean defaultValue) {
		String value = getPreference(key, eventId);
		// Any non-empty value other than "1" is false; for example, a stored "true" reads as
		// false.
		return TextUtils.isEmpty(value) ? defaultValue : value.equals("1");
	}

	public static int getInt(String key, String eventId) {
		return getInt(key, eventId, 0);
	}

	public static int getInt(String key, String eventId, int defaultValue) {
		try {
			// Integer.parseInt throws NumberFormatException for null as well, so a missing, empty
			// or non-numeric value such as "abc" returns the default.
			return Integer.parseInt(getPreference(key, eventId));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Forgets the user of an event at log-out; an event that requires log-in forgets its device registration too.
	 */
	public static void clear(String eventId, Constants.EventLoginType eventLoginType) {
		try {
			// Log-in-required events lose every preference row; other events keep the names listed
			// in CLEAR_USER_PREFERENCES.
			if (eventLoginType == Constants.EventLoginType.LoginRequired) {
				DatabaseUtil.getDatabaseInstance().delete("event_preferences", "fk_event_id = ?", new String[]{eventId});
			} else {
				DatabaseUtil.getDatabaseInstance().delete("event_preferences", CLEAR_USER_PREFERENCES, new String[]{eventId});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
