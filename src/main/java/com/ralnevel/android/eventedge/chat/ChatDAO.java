/*
 * Stores and reads chat messages in chat_conversations. The two loaders feed the conversation
 * screen and the recent-conversations list, using the current EVENT_ID and PROFILE_ID.
 * insertConversations stores synced messages, and updateConversations settles a pending send by
 * its l_ts. The remaining methods count unread messages, mark them read or delete an event's chat.
 * Every write prints and swallows its exception, so callers cannot tell success from failure.
 */
package com.ralnevel.android.eventedge.chat;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 1:1 chat (table chat_conversations). status: 'P' waiting to be sent, 'read', 'U' unread, 'N' refused.
 */
public class ChatDAO {

	private static final String READ = "read";
	/**
	 * Builds a profile's full name. With no matching profile, both parts become '' and TRIM turns
	 * ' ' into '', so such rows still match a '%%' search.
	 */
	private static final String NAME = "TRIM(IFNULL(p.first_name,'') || ' ' || IFNULL(p.last_name,''))";
	private static final String INSERT_CHAT = "INSERT INTO chat_conversations (pk_chat_id, from_profile_id, "
			+ "to_profile_id, fk_event_id, msg, status, modified) VALUES (?,?,?,?,?,?,?)";
	/**
	 * Takes messages in both directions between the two profiles. rowid is exposed as _id for
	 * cursor adapters, and l_ts breaks ties between messages with the same modified time.
	 */
	private static final String GET_CONVERSATION = "SELECT c.rowid AS _id, c.msg, c.modified, p.picture, "
			+ "c.from_profile_id AS profile_id, c.status FROM chat_conversations c "
			+ "LEFT JOIN acnt_profiles p ON p.profile_id = c.from_profile_id AND p.fk_event_id = c.fk_event_id "
			+ "WHERE c.fk_event_id = ? AND ((c.from_profile_id = ? AND c.to_profile_id = ?) OR (c.from_profile_id = ? AND c.to_profile_id = ?)) "
			+ "ORDER BY c.modified, c.l_ts";
	/**
	 * Groups messages by the other profile. In each group, msg comes from the row with the largest
	 * modified, which is SQLite's rule for a bare column next to a single MAX. cnt counts incoming
	 * messages whose status is neither 'read' nor 'P'. The parameters, in order, are: me, me,
	 * event, me, me, event, name pattern.
	 */
	private static final String GET_RECENT = "SELECT t.other AS _id, t.msg AS msg, t.modified AS modified, " + NAME + " AS title, p.picture, t.cnt, "
			+ "0 AS is_admin_msg FROM (SELECT CASE WHEN c.from_profile_id = ? THEN c.to_profile_id ELSE c.from_profile_id END AS other, "
			+ "c.msg, MAX(c.modified) AS modified, SUM(CASE WHEN c.from_profile_id != ? AND c.status NOT IN ('read', 'P') THEN 1 ELSE 0 END) AS cnt "
			+ "FROM chat_conversations c WHERE c.fk_event_id = ? AND (c.from_profile_id = ? OR c.to_profile_id = ?) GROUP BY other) t "
			+ "LEFT JOIN acnt_profiles p ON p.profile_id = t.other AND p.fk_event_id = ? WHERE " + NAME + " LIKE ? ";
	// the message board of the organisers as one more conversation
	private static final String GET_ADMIN_ROW = "UNION ALL SELECT -1, (SELECT message_text FROM event_chat_messages WHERE fk_event_id = ? "
			+ "AND status = 'A' ORDER BY post_time DESC LIMIT 1), (SELECT MAX(post_time) FROM event_chat_messages WHERE fk_event_id = ? "
			+ "AND status = 'A'), '', '', 0, 1 WHERE EXISTS (SELECT 1 FROM event_chat_messages WHERE fk_event_id = ? AND status = 'A') ";
	/**
	 * Counts messages from one profile to the current user that are neither read nor pending.
	 */
	private static final String GET_UNREAD = "SELECT COUNT(*) FROM chat_conversations WHERE from_profile_id = ? AND to_profile_id = ? "
			+ "AND fk_event_id = ? AND status NOT IN ('read', 'P')";

	public static Loader<Cursor> getChatConversationsList(Activity activity, String attendeeId) {
		String me = EventEdgeApplication.PROFILE_ID;
		// The argument order follows the two direction pairs in GET_CONVERSATION: me to attendee,
		// then attendee to me.
		return new SQLiteCursorLoader(activity, DatabaseUtil.getmOpenHelper(), GET_CONVERSATION,
				new String[]{EventEdgeApplication.EVENT_ID, me, attendeeId, attendeeId, me});
	}

	public static Loader<Cursor> getConversationsList(FragmentActivity activity, Bundle args) {
		String me = EventEdgeApplication.PROFILE_ID;
		String eventId = EventEdgeApplication.EVENT_ID;
		String search = args.getString(RecentListFragment.KEY_SEARCH);
		ArrayList<String> params = new ArrayList<String>();
		// A null search becomes '%%', which matches every name.
		String[] recentArgs = {me, me, eventId, me, me, eventId, "%" + (search == null ? "" : search) + "%"};
		for (String arg : recentArgs) {
			params.add(arg);
		}
		StringBuilder sql = new StringBuilder(GET_RECENT);
		// The organisers' row is added only for an unfiltered list when feature 9 is on. Its three
		// event ids follow the seven GET_RECENT arguments, matching the placeholder order of the
		// combined query.
		if (TextUtils.isEmpty(search) && CommonsDAO.hasFeature(9)) {
			sql.append(GET_ADMIN_ROW);
			params.add(eventId);
			params.add(eventId);
			params.add(eventId);
		}
		// Appended last so the ORDER BY sorts the whole UNION ALL, both parts together, by newest
		// message time.
		sql.append("ORDER BY modified DESC");
		return new SQLiteCursorLoader(activity, DatabaseUtil.getmOpenHelper(), sql.toString(),
				params.toArray(new String[params.size()]));
	}

	/**
	 * Stores synced messages; on the first sync (not onlyNewItems) old messages count as read.
	 */
	public static void insertConversations(JSONArray conversations, boolean onlyNewItems, String attendeeId) {
		try {
			SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			for (int i = 0; i < conversations.length(); i++) {
				JSONObject obj = conversations.optJSONObject(i);
				String from = obj.optString("from_profile_id");
				// For example, with onlyNewItems true, a message from any profile other than
				// attendeeId is stored as 'U'. On a first sync, every message is stored as read.
				String status = onlyNewItems && !from.equals(attendeeId) ? "U" : READ;
				// Deleting by pk_chat_id first makes a resync replace a row instead of duplicating
				// it.
				database.delete("chat_conversations", "pk_chat_id = ?", new String[]{obj.optString("pk_chat_id")});
				// A missing fk_event_id falls back to the current event. An exception stops the
				// loop but keeps the rows already written.
				database.execSQL(INSERT_CHAT, new Object[]{obj.optString("pk_chat_id"), from, obj.optString("to_profile_id"),
						obj.optString("fk_event_id", EventEdgeApplication.EVENT_ID), obj.optString("msg"), status,
						obj.optString("modified")});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Result of sending the pending message l_ts: 200 keeps it with the server id and time, else it is refused.
	 */
	public static void updateConversations(JSONObject result, String l_ts) {
		try {
			// Rows are matched by l_ts, and on success pk_chat_id is set from the response.
			if (result.optInt("code") == 200) {
				// A missing modified binds null, so IFNULL keeps the stored time.
				DatabaseUtil.getDatabaseInstance().execSQL("UPDATE chat_conversations SET pk_chat_id = ?, modified = "
								+ "IFNULL(?, modified), status = ? WHERE l_ts = ?",
						new Object[]{result.optString("pk_chat_id"), result.optString("modified", null), READ, l_ts});
			} else {
				DatabaseUtil.getDatabaseInstance().execSQL("UPDATE chat_conversations SET status = 'N' WHERE l_ts = ?",
						new Object[]{l_ts});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getUnreadCount(String attendeeId) {
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_UNREAD,
					new String[]{attendeeId, EventEdgeApplication.PROFILE_ID, EventEdgeApplication.EVENT_ID});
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

	public static void markChatAsRead(String attendeeId) {
		// Only 'U' rows become read; rows with any other status are left as they are.
		execute("UPDATE chat_conversations SET status = 'read' WHERE from_profile_id = ? AND fk_event_id = ? AND status = 'U'",
				attendeeId, EventEdgeApplication.EVENT_ID);
	}

	public static void markAllChatAsRead(String eventId) {
		execute("UPDATE chat_conversations SET status = 'read' WHERE fk_event_id = ? AND status = 'U'", eventId);
	}

	public static void clearChatData(String eventId) {
		execute("DELETE FROM chat_conversations WHERE fk_event_id = ?", eventId);
	}

	private static void execute(String sql, Object... args) {
		try {
			DatabaseUtil.getDatabaseInstance().execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
