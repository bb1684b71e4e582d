/*
 * Builds the SQLite queries and cursor loaders for pod seating in the current event: the sessions
 * an attendee is seated at, the attendees of one table or of a name/company search, and the
 * signed-in profile as a PodAttendeeVO. Seating rows, tables and agendas count only with status
 * 'A', and profiles with status 'D' or 'I' are left out of the attendee lists. Every query binds
 * EventEdgeApplication.EVENT_ID.
 */
package com.ralnevel.android.eventedge.pod;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

/**
 * Pods: meeting tables (event_pod_tables) of agenda sessions and the attendees seated at them (event_pod_attendees)
 */
public class PodDAO {

	/**
	 * GROUP BY table_id folds several seating rows for one table into a single row. groupby keeps
	 * only the date of start_time for sectioning and ordering, so '2015-05-12 09:00:00' becomes
	 * '2015-05-12'.
	 */
	private static final String GET_SESSIONS = "SELECT table_id AS _id, agenda_title, location_name, start_time, end_time,"
			+ " strftime('%Y-%m-%d', start_time) AS groupby, table_num, table_id"
			+ " FROM event_pod_attendees"
			+ " JOIN event_pod_tables ON fk_table_id = table_id AND event_pod_tables.status = 'A'"
			+ " JOIN event_agendas ON agenda_id = event_pod_tables.fk_agenda_id AND event_agendas.status = 'A'"
			+ ScheduleDAO.JOIN_AGENDA_LOCATION + ScheduleDAO.JOIN_LOCATION
			+ " WHERE event_pod_attendees.fk_profile_id = ? AND event_pod_attendees.status = 'A'"
			+ " AND event_pod_tables.fk_event_id = ?"
			+ " GROUP BY table_id ORDER BY groupby, start_time, agenda_title";

	/**
	 * The text ends in "AND ", so a caller must append exactly one condition (BY_TABLE or BY_NAME)
	 * and then ATTENDEES_ORDER. The event id is always the first bound value.
	 */
	private static final String GET_ATTENDEES = "SELECT profile_id AS _id, TRIM(first_name || ' ' || last_name) AS name,"
			+ " company, designation, picture FROM event_pod_attendees"
			+ " JOIN event_pod_tables ON fk_table_id = table_id AND event_pod_tables.status = 'A'"
			+ " JOIN acnt_profiles ON profile_id = fk_profile_id AND acnt_profiles.fk_event_id = event_pod_tables.fk_event_id"
			+ " AND acnt_profiles.status NOT IN ('D', 'I')"
			+ " WHERE event_pod_attendees.status = 'A' AND event_pod_tables.fk_event_id = ? AND ";
	private static final String BY_TABLE = "table_id = ?";
	/**
	 * "name" is the result-column alias, which SQLite accepts in WHERE. The same search pattern is
	 * bound twice, once for each LIKE.
	 */
	private static final String BY_NAME = "(name LIKE ? OR company LIKE ?)";
	private static final String ATTENDEES_ORDER = " GROUP BY profile_id ORDER BY name COLLATE NOCASE";

	private static final String GET_MY_ATTENDEE = "SELECT profile_id, TRIM(first_name || ' ' || last_name), company,"
			+ " designation, picture FROM acnt_profiles WHERE profile_id = ? AND fk_event_id = ?";

	// the pod sessions of attendee ARG_ATTENDEE_ID
	public static Loader<Cursor> getSessionList(Activity activity, Bundle args) {
		// args must be non-null and carry the attendee id. The bound values follow the placeholder
		// order: profile first, then event.
		return new SQLiteCursorLoader(activity, DatabaseUtil.getmOpenHelper(), GET_SESSIONS, new String[] {
				args.getString(PodListActivity.ARG_ATTENDEE_ID), EventEdgeApplication.EVENT_ID });
	}

	// the attendees of pod table PodDetailsListFragment.ARG_TABLE_ID, else those matching "searchText"
	static Loader<Cursor> getAttendeeList(Activity activity, Bundle args) {
		// A table id takes precedence, so any search text in the same bundle is then ignored.
		if (args.containsKey(PodDetailsListFragment.ARG_TABLE_ID)) {
			return new SQLiteCursorLoader(activity, DatabaseUtil.getmOpenHelper(), GET_ATTENDEES + BY_TABLE
					+ ATTENDEES_ORDER, new String[] { EventEdgeApplication.EVENT_ID,
					args.getString(PodDetailsListFragment.ARG_TABLE_ID) });
		}
		// A missing "searchText" gives "%%", which matches every attendee whose name or company is
		// not NULL.
		String search = "%" + args.getString("searchText", "") + "%";
		return new SQLiteCursorLoader(activity, DatabaseUtil.getmOpenHelper(), GET_ATTENDEES + BY_NAME
				+ ATTENDEES_ORDER, new String[] { EventEdgeApplication.EVENT_ID, search, search });
	}

	/**
	 * Returns null when the profile row is missing or the query throws, so callers must handle
	 * null.
	 */
	public static PodDetailsListFragment.PodAttendeeVO getMyAttendeeVO() {
		PodDetailsListFragment.PodAttendeeVO vo = null;
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_MY_ATTENDEE,
					new String[] { EventEdgeApplication.PROFILE_ID, EventEdgeApplication.EVENT_ID });
			if (cursor.moveToFirst()) {
				vo = new PodDetailsListFragment.PodAttendeeVO();
				vo.profileId = cursor.getString(0);
				vo.name = cursor.getString(1);
				vo.company = cursor.getString(2);
				vo.designation = cursor.getString(3);
				vo.picture = cursor.getString(4);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return vo;
	}
}
