/*
 * Reads and updates the event's chat messages in SQLite and tracks how many visible ones the user
 * has not read yet. getMessages gives a cursor loader over active messages of the current event,
 * newest first, filtered by a LIKE pattern. getUnreadCount counts active posts newer than a
 * per-event stored post time, and markMessageAsRead moves that stored value up to the latest post
 * time. postMessage does not write the table but queues a request, while the updateGeofecneMessage
 * overloads make stored messages visible by setting status 'A' and a post time.
 */
package com.ralnevel.android.eventedge.messageboard;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Message board of the event (table event_chat_messages). Geofence and beacon messages become
 * visible (status 'A') when they were triggered. Read state: preference "msgboard_last_read".
 */
public class MsgBoardDAO {

	private static final String KEY_LAST_READ = "msgboard_last_read";
	/**
	 * The second parameter is the search wrapped in '%' by getMessages, so an empty search becomes
	 * "%%", which matches every row whose message_text is not NULL.
	 */
	private static final String GET_MESSAGES = "SELECT message_id AS _id, nick_name, message_text, post_time, img "
			+ "FROM event_chat_messages WHERE fk_event_id = ? AND status = 'A' AND message_text LIKE ? ORDER BY post_time DESC";
	private static final String GET_UNREAD = "SELECT COUNT(*) FROM event_chat_messages WHERE fk_event_id = ? AND status = 'A' "
			+ "AND post_time > ?";
	private static final String GET_LAST_POST = "SELECT MAX(post_time) FROM event_chat_messages WHERE fk_event_id = ? AND status = 'A'";
	private static final String TRIGGER_MESSAGE = "UPDATE event_chat_messages SET status = 'A', post_time = ? WHERE message_id = ?";

	static Loader<Cursor> getMessages(Context context, Bundle args) {
		// A null bundle or a missing "key_search" both fall back to the empty search, so the
		// loader then returns all active messages.
		String search = args == null ? null : args.getString("key_search");
		return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), GET_MESSAGES,
				new String[]{EventEdgeApplication.EVENT_ID, "%" + (search == null ? "" : search) + "%"});
	}

	public static int getUnreadCount(String eventId) {
		Cursor cursor = null;
		try {
			// Until markMessageAsRead has stored a value for this event, the count is taken
			// against Constants.EMPTY_DATE_STR.
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_UNREAD, new String[]{eventId,
					EventPreferenceUtil.getString(KEY_LAST_READ, eventId, Constants.EMPTY_DATE_STR)});
			// COUNT(*) always yields one row, so the fallback 0 below is reached only when the
			// query throws.
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return 0;
	}

	public static void markMessageAsRead() {
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_LAST_POST, new String[]{EventEdgeApplication.EVENT_ID});
			// MAX over no rows still returns one row holding NULL, so this check leaves the stored
			// last-read value unchanged when the event has no active messages.
			if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
				EventPreferenceUtil.savePreference(KEY_LAST_READ, cursor.getString(0), EventEdgeApplication.EVENT_ID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
	}

	/**
	 * Queues the message for the server; it shows once the next sync brings it back with its id.
	 */
	public static boolean postMessage(Activity activity, String nickName, String message) {
		try {
			// The post time comes from ScheduleDAO's server time rather than the device clock. The
			// method returns false only when building or queuing the request throws.
			String now = ScheduleDAO.getServerCurrentTime();
			String uid = String.valueOf(System.currentTimeMillis());
			JSONObject request = AccountsAPI.getEERequestJSONObject();
			request.put("nick_name", nickName).put("message_text", message).put("post_time", now).put("_uid", uid);
			QueueDAO.addToQueue(activity, request, "event_chat_messages", "postMessage");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void updateGeofecneMessage(String messageId, String postTime) {
		try {
			// The bound values follow the placeholder order, post time first and then id. The
			// WHERE clause does not check the event, and an unknown id updates nothing.
			DatabaseUtil.getDatabaseInstance().execSQL(TRIGGER_MESSAGE, new Object[]{postTime, messageId});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateGeofecneMessage(JSONArray messages) {
		// Entries that are not JSON objects are skipped. optString turns a missing key into an
		// empty string, which is then passed on as the id or time.
		for (int i = 0; i < messages.length(); i++) {
			JSONObject obj = messages.optJSONObject(i);
			if (obj != null) {
				updateGeofecneMessage(obj.optString("message_id"), obj.optString("post_time"));
			}
		}
	}

	public static void clearMessages(String eventId) {
		try {
			// The last-modified reset runs only after the delete succeeds. If the delete throws,
			// both steps are skipped.
			DatabaseUtil.getDatabaseInstance().delete("event_chat_messages", "fk_event_id = ?", new String[]{eventId});
			CommonsDAO.resetLastModified("event_chat_messages", eventId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
