/*
 * Checks the database schema the app builds. Every name in TABLES must exist as a table, and
 * writing a sync date twice for the same table and event must leave one row holding the later
 * date. Both checks run against the shared instance from DatabaseUtil under Robolectric.
 */
package com.ralnevel.android.eventedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevel.android.storage.DatabaseUtil;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseSchemaTest {

	// every table the app's SQL names and the offline queue
	private static final String TABLES = "acnt_my_connections acnt_notifications acnt_profile_admin_fields acnt_profile_admin_fields_data"
			+ " acnt_profile_admin_fields_options acnt_profile_contacts acnt_profile_fields_settings acnt_profile_permissions"
			+ " acnt_profile_user_fields acnt_profiles acnt_scanned_users app_user chat_conversations cms_sections event_about_icons"
			+ " event_about_sections event_agenda_categories event_agenda_locations event_agenda_people event_agenda_sponsors"
			+ " event_agendas event_categories event_chat_messages event_check_in event_error_messages event_exhibitors event_favorites"
			+ " event_home_page event_language_masters event_large_aux event_large_aux_data event_locations event_map_pin_connections"
			+ " event_map_pins event_maps event_master event_material_connection event_materials event_other_categories"
			+ " event_other_category_connection event_people event_preferences event_rating event_settings event_small_aux"
			+ " event_small_aux_data event_sponsors event_survey_answers event_survey_connection event_survey_masters"
			+ " event_survey_questions event_survey_responses event_video_connection event_video_masters event_video_parts"
			+ " gmfn_bonus_redeem_log gmfn_bonus_rule_master_count gmfn_bonus_rule_redeem_log gmfn_completed_tasks"
			+ " gmfn_event_bonus_rules gmfn_group_master gmfn_group_tasks gmfn_redeem_code gmfn_redeem_type_master gmfn_task_master"
			+ " gmfn_task_redeem_codes last_sync_info localfiles material_downloads my_attendee_groups question_type_masters"
			+ " social_settings t_my_schedule t_notes travel_aux_fields_data request_queue"
			+ " event_rss_feeds event_areaguide_categories event_areaguide_places event_pod_tables event_pod_attendees event_geofences"
			+ " event_geofence_connections event_map_overlays";

	@Test
	public void applicationCreatesEveryTableAndSyncDatesAreReplaced() throws Exception {
		SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
		Set<String> tables = new HashSet<String>();
		// sqlite_master lists every table in the database; collecting the names into a set lets
		// extra tables pass, so only missing ones fail.
		Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		while (cursor.moveToNext()) {
			tables.add(cursor.getString(0));
		}
		cursor.close();
		// TABLES must keep exactly one space between names, because a doubled space would split
		// into an empty name that no table matches.
		for (String table : TABLES.split(" ")) {
			// The table name is the failure message, so a failure names the missing table.
			assertTrue(table, tables.contains(table));
		}

		// CommonsDAO.updateLastModified writes with INSERT OR REPLACE: one row per table and event
		String insert = "INSERT OR REPLACE INTO last_sync_info (table_name, last_sync_date, fk_event_id) VALUES (?,?,?)";
		database.execSQL(insert, new String[]{"event_favorites", "2016-01-01 10:00:00", "7"});
		// Same table name and event id as the row before, with a later date.
		database.execSQL(insert, new String[]{"event_favorites", "2016-02-01 10:00:00", "7"});
		cursor = database.rawQuery("SELECT last_sync_date FROM last_sync_info WHERE table_name=? AND fk_event_id=?",
				new String[]{"event_favorites", "7"});
		// INSERT OR REPLACE replaces only when a row breaks a unique or primary key, so a single
		// row here shows the schema has such a key and both rows collide on it; without one, the
		// count would be 2.
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		// The replacing row wins, so the later date is what remains.
		assertEquals("2016-02-01 10:00:00", cursor.getString(0));
		cursor.close();
	}
}
