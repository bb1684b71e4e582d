/*
 * Stores and lists in-app notifications for the current event in acnt_notifications. New contact
 * and team requests first hide earlier matching rows and then insert a fresh one, so normally one
 * copy per requester or request stays visible. Hiding only sets visible to 0 and keeps the row.
 * getNotifications returns a loader whose query merges the visible rows with one synthesized row
 * per unread chat sender. Every write and lookup prints and swallows its exceptions.
 */
package com.ralnevel.android.eventedge.social;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

/**
 * In-app notifications (table acnt_notifications): type 1 contact request (action_id = requester),
 * type 3 team join request (extra1 = team name, extra2 = request id); type 2 rows are unread chats.
 */
public class NotificationDAO {

	/**
	 * getNotification fills only these four fields; extra1, visibility and time are not read back.
	 */
	public static class NotificationVO {
		public String id;
		public int type;
		public String actionId;
		public String extra2;
	}

	private static final String INSERT_NOTIFICATION = "INSERT INTO acnt_notifications (type, action_id, extra1, extra2, "
			+ "visible, modified, fk_event_id) VALUES (?,?,?,?,?,?,?)";
	/**
	 * The first branch returns visible notification rows, with notification_id cast to text so
	 * that it can share the _id column with the chat branch. The chat branch groups unread
	 * messages (status not 'read' or 'P') sent to me by sender and emits type 2, id 'chat' plus
	 * the sender id, the message count as msg_count and the newest time. SQLite takes the bare
	 * c.msg from the row that holds MAX(c.modified). All rows sort newest first by sort_time.
	 */
	private static final String GET_NOTIFICATIONS = "SELECT CAST(n.notification_id AS TEXT) AS _id, "
			+ "TRIM(IFNULL(p.first_name,'') || ' ' || IFNULL(p.last_name,'')) AS main_title, n.modified AS sub_title, "
			+ "n.action_id, n.type, p.picture AS icon, n.extra1 AS title, n.extra2 AS title2, 0 AS msg_count, n.modified AS sort_time "
			+ "FROM acnt_notifications n LEFT JOIN acnt_profiles p ON p.profile_id = n.action_id AND p.fk_event_id = n.fk_event_id "
			+ "WHERE n.fk_event_id = ? AND n.visible = 1 "
			+ "UNION ALL SELECT 'chat' || c.from_profile_id, TRIM(IFNULL(p.first_name,'') || ' ' || IFNULL(p.last_name,'')), "
			+ "MAX(c.modified), c.from_profile_id, 2, p.picture, c.msg, NULL, COUNT(*), MAX(c.modified) "
			+ "FROM chat_conversations c LEFT JOIN acnt_profiles p ON p.profile_id = c.from_profile_id AND p.fk_event_id = c.fk_event_id "
			+ "WHERE c.fk_event_id = ? AND c.to_profile_id = ? AND c.status NOT IN ('read', 'P') GROUP BY c.from_profile_id "
			+ "ORDER BY sort_time DESC";
	private static final String GET_NOTIFICATION = "SELECT notification_id, type, action_id, extra2 "
			+ "FROM acnt_notifications WHERE notification_id = ?";

	public static Loader<Cursor> getNotifications(FragmentActivity activity) {
		// The argument order matches the placeholders: the event id for the notification branch,
		// then the event id and my profile id for the chat branch.
		return new SQLiteCursorLoader(activity, DatabaseUtil.getmOpenHelper(), GET_NOTIFICATIONS,
				new String[]{EventEdgeApplication.EVENT_ID, EventEdgeApplication.EVENT_ID, EventEdgeApplication.PROFILE_ID});
	}

	/**
	 * Returns null when the id is missing or the query fails.
	 */
	public static NotificationVO getNotification(String id) {
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_NOTIFICATION, new String[]{id});
			if (cursor.moveToFirst()) {
				NotificationVO vo = new NotificationVO();
				vo.id = cursor.getString(0);
				vo.type = cursor.getInt(1);
				vo.actionId = cursor.getString(2);
				vo.extra2 = cursor.getString(3);
				return vo;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return null;
	}

	public static void addNewContactRequestNotification(String fromProfileId, boolean visible, String modified) {
		// one open request per attendee
		changeNotificationVisibility(fromProfileId, "1");
		// The insert runs after the hide, so the new row is the only visible type 1 row from this
		// attendee.
		insert(1, fromProfileId, null, null, visible, modified);
	}

	public static void addTeamRequestNotification(String fromProfileId, String teamName, String requestId,
												  boolean visible, String modified) {
		// Hides any earlier type 3 row carrying the same request id, so a repeated team request
		// leaves one visible entry.
		changeNotificationVisibilityByExtra2(requestId, 3);
		insert(3, fromProfileId, teamName, requestId, visible, modified);
	}

	/**
	 * Hides one notification by its id.
	 */
	public static void changeNotificationVisibility(String id) {
		// This overload matches on notification_id only and does not filter by event, unlike the
		// other two.
		update("notification_id = ?", new String[]{id});
	}

	/**
	 * Hides the notifications of one type (e.g. "1" contact request) from one attendee.
	 */
	public static void changeNotificationVisibility(String actionId, String type) {
		update("action_id = ? AND type = ? AND fk_event_id = ?", new String[]{actionId, type, EventEdgeApplication.EVENT_ID});
	}

	/**
	 * The type is converted to a string because selection arguments must be strings.
	 */
	public static void changeNotificationVisibilityByExtra2(String extra2, int type) {
		update("extra2 = ? AND type = ? AND fk_event_id = ?", new String[]{extra2, String.valueOf(type), EventEdgeApplication.EVENT_ID});
	}

	/**
	 * Only visible changes (to 0); the rows remain, and GET_NOTIFICATIONS leaves them out through
	 * its visible = 1 filter.
	 */
	private static void update(String where, String[] args) {
		try {
			ContentValues values = new ContentValues();
			values.put("visible", 0);
			DatabaseUtil.getDatabaseInstance().update("acnt_notifications", values, where, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * visible is stored as 1 or 0; extra1 and extra2 may be null, as with contact requests.
	 */
	private static void insert(int type, String actionId, String extra1, String extra2, boolean visible, String modified) {
		try {
			DatabaseUtil.getDatabaseInstance().execSQL(INSERT_NOTIFICATION, new Object[]{type, actionId, extra1, extra2,
					visible ? 1 : 0, modified, EventEdgeApplication.EVENT_ID});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
