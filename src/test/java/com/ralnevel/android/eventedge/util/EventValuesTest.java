/*
 * Checks two kinds of per-event values. EventPreferenceUtil preferences are keyed by name and
 * event id, and EventSettings are read from the event_settings table, where only active rows
 * count. Each test writes values for two events and reads them back, showing that one event's
 * values don't show up for the other and that defaults come back when nothing is found.
 */
package com.ralnevel.android.eventedge.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventValuesTest {

	@Test
	public void preferencesArePerEventAndLogoutForgetsTheUser() {
		EventPreferenceUtil.savePreference("logged_in", true, "1");
		EventPreferenceUtil.savePreference("device_key", "key-1", "1");
		// language_id is saved twice for event 1, and only the later value, 2, is kept.
		EventPreferenceUtil.savePreference("language_id", 3, "1");
		EventPreferenceUtil.savePreference("language_id", 2, "1");
		EventPreferenceUtil.savePreference("device_key", "key-2", "2");

		assertTrue(EventPreferenceUtil.getBoolean("logged_in", "1"));
		// logged_in was saved only for event 1, so event 2 reads false.
		assertFalse(EventPreferenceUtil.getBoolean("logged_in", "2"));
		assertEquals(2, EventPreferenceUtil.getInt("language_id", "1", 1));
		// Event 2 has no saved language_id, so the given default, 1, comes back.
		assertEquals(1, EventPreferenceUtil.getInt("language_id", "2", 1));
		assertEquals("key-2", EventPreferenceUtil.getPreference("device_key", "2"));
		assertEquals("none", EventPreferenceUtil.getString("user_email", "1", "none"));

		// With LoginOptional, clear removes the login flag but keeps device_key. With
		// LoginRequired it removes device_key too, and only for the given event.
		EventPreferenceUtil.clear("1", Constants.EventLoginType.LoginOptional);
		assertFalse(EventPreferenceUtil.getBoolean("logged_in", "1"));
		assertEquals("key-1", EventPreferenceUtil.getPreference("device_key", "1"));
		EventPreferenceUtil.clear("1", Constants.EventLoginType.LoginRequired);
		assertNull(EventPreferenceUtil.getPreference("device_key", "1"));
		assertEquals("key-2", EventPreferenceUtil.getPreference("device_key", "2"));
	}

	@Test
	public void settingsArePerEventAndOnlyActiveOnesCount() throws Exception {
		SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
		String insert = "INSERT INTO event_settings (setting_name, setting_value, status, fk_event_id) VALUES (?,?,?,?)";
		// Columns are name, value, status and event id. Rows with status A count, and the showHelp
		// row has status D.
		database.execSQL(insert, new String[]{"available_seat", "1", "A", "1"});
		database.execSQL(insert, new String[]{"team_size", "5", "A", "1"});
		database.execSQL(insert, new String[]{"showHelp", "1", "D", "1"});
		database.execSQL(insert, new String[]{"event_timezone", "Asia/Tokyo", "A", "2"});

		assertTrue(EventSettings.getBoolean("available_seat", "1"));
		assertFalse(EventSettings.getBoolean("available_seat", "2"));
		// Because of its D status, showHelp is ignored: it reads false by default and true when
		// true is passed as the default.
		assertFalse(EventSettings.getBoolean("showHelp", "1"));
		assertTrue(EventSettings.getBoolean("showHelp", "1", true));
		assertEquals(5, EventSettings.getInt("team_size", "1", 3));
		// team_size exists only for event 1, so event 2 falls back to the default, 3.
		assertEquals(3, EventSettings.getInt("team_size", "2", 3));
		assertEquals("Asia/Tokyo", EventSettings.getString("event_timezone", "2"));
		// event_timezone is set only for event 2, so event 1 returns the default, "UTC".
		assertEquals("UTC", EventSettings.getString("event_timezone", "1", "UTC"));
	}
}
