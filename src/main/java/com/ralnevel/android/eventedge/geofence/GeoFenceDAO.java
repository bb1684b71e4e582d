/*
 * Reads geofences and their message connections from DatabaseUtil's shared database using static,
 * parameterised SQL. Every connection query is built on VALID_CONNECTIONS, so a row counts only
 * when both the connection and its geofence have status 'A'. checkForValidGeofence and
 * getGeofences return an open Cursor that the caller must close, or null when the query throws.
 * The other lookups read one value and pass their cursor to DatabaseUtil.closeResource in finally.
 * Failures are printed and become null or false instead of propagating.
 */
package com.ralnevel.android.eventedge.geofence;

import android.database.Cursor;

import com.google.android.gms.location.Geofence;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

/**
 * Geofences (event_geofences: circles) and the messages connected to them (event_geofence_connections:
 * type 0 on entry, 1 on exit, 2 both, shown delay seconds after the transition)
 */
public class GeoFenceDAO {

	/**
	 * Ends inside a WHERE clause, so each query built on it adds its own conditions with AND.
	 */
	private static final String VALID_CONNECTIONS = " FROM event_geofence_connections"
			+ " JOIN event_geofences ON geofence_id = fk_geofence_id AND event_geofences.status = 'A'"
			+ " WHERE event_geofence_connections.status = 'A'";

	/**
	 * Ends open after "IN (" so that checkForValidGeofence can add one placeholder per id and the
	 * closing parenthesis; connections of type 2 match either transition.
	 */
	private static final String CHECK_FOR_VALID_GEOFENCE = "SELECT event_geofence_connections.fk_feature_id,"
			+ " event_geofence_connections.fk_event_id, row_id, connection_id, fk_geofence_id, delay, type, entry_msg, exit_msg"
			+ VALID_CONNECTIONS + " AND (type = ? OR type = 2) AND fk_geofence_id IN (";

	/**
	 * rawQuery binds every argument as text, and SQLite does not treat text '2' as equal to
	 * integer 2 here, which is why the CAST is needed. Example: a type 2 connection gives exit_msg
	 * for GEOFENCE_TRANSITION_EXIT and entry_msg for GEOFENCE_TRANSITION_ENTER; type 1 gives
	 * exit_msg and type 0 gives entry_msg.
	 */
	private static final String GET_GEOFENCE_DETAIL = "SELECT CASE WHEN type = 1 OR (type = 2 AND CAST(? AS INTEGER) = "
			+ Geofence.GEOFENCE_TRANSITION_EXIT + ") THEN exit_msg ELSE entry_msg END"
			+ VALID_CONNECTIONS + " AND connection_id = ? AND fk_geofence_id = ? AND event_geofence_connections.fk_event_id = ?";

	private static final String IS_GEOFENCE_ACTIVE = "SELECT COUNT(connection_id)" + VALID_CONNECTIONS
			+ " AND connection_id = ? AND event_geofence_connections.fk_event_id = ? AND fk_geofence_id = ? AND row_id = ?";

	private static final String GET_GEOFENCES = "SELECT geofence_id, latitude, longitude, radius FROM event_geofences"
			+ " WHERE status = 'A' AND geofence_id IN (SELECT fk_geofence_id FROM event_geofence_connections WHERE status = 'A')";

	/**
	 * Has no status filter, so inactive geofences count too; on an empty table MAX returns one row
	 * holding NULL.
	 */
	private static final String GET_LATEST_MODIFIED = "SELECT MAX(modified) FROM event_geofences";

	// the messages of the given geofences for a transition (0 entry, 1 exit)
	public static Cursor checkForValidGeofence(ArrayList<String> geofenceIds, int type) {
		StringBuilder sql = new StringBuilder(CHECK_FOR_VALID_GEOFENCE);
		// args[0] binds the type and the ids follow in list order. Example: type 0 with ids
		// ["5","7"] gives "IN (?,?)" and args ["0","5","7"]; an empty list binds only the type.
		String[] args = new String[geofenceIds.size() + 1];
		args[0] = String.valueOf(type);
		for (int i = 0; i < geofenceIds.size(); i++) {
			sql.append(i == 0 ? "?" : ",?");
			args[i + 1] = geofenceIds.get(i);
		}
		sql.append(")");
		try {
			return DatabaseUtil.getDatabaseInstance().rawQuery(sql.toString(), args);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// the message of the connection for the transition (Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT)
	public static String getGeofenceDetail(String connectionId, String geofenceId, String eventId, int transition) {
		String message = null;
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_GEOFENCE_DETAIL,
					new String[] { String.valueOf(transition), connectionId, geofenceId, eventId });
			if (cursor.moveToFirst())
				message = cursor.getString(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return message;
	}

	public static boolean isGeoFenceActive(String connectionId, String eventId, String geofenceId, String rowId) {
		boolean active = false;
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(IS_GEOFENCE_ACTIVE,
					new String[] { connectionId, eventId, geofenceId, rowId });
			// COUNT always returns one row, so the result is true only when at least one active
			// connection matches all four ids.
			active = cursor.moveToFirst() && cursor.getInt(0) > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return active;
	}

	// "yyyy-MM-dd HH:mm:ss" in the server's time zone
	public static String getServerCurrentTimeIn24HourFormat() {
		return ScheduleDAO.getServerCurrentTime();
	}

	// geofence_id, latitude, longitude, radius of each geofence with messages
	static Cursor getGeofences() {
		try {
			return DatabaseUtil.getDatabaseInstance().rawQuery(GET_GEOFENCES, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Latest modified value across all geofences, or null when there are none or the query fails.
	 */
	static String getLatestModified() {
		String modified = null;
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_LATEST_MODIFIED, null);
			if (cursor.moveToFirst())
				modified = cursor.getString(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return modified;
	}
}
