/*
 * Stores server calls in request_queue and replays them as JSON-RPC 2.0 posts. addToQueue inserts
 * a row and tries a flush right away; sendQueueWhenOnline, also called by the dashboard after each
 * sync, checks connectivity and the row count before running sendQueue on the app's thread pool.
 * sendQueue is synchronized, so two flushes never run at the same time, and a row leaves the table
 * only after the server has answered it.
 */
package com.ralnevel.android.eventedge.dispatcher;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.http.HttpBlockingPostRequest;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.Date;

import org.json.JSONObject;

/**
 * Offline queue of server calls (table request_queue): each is sent as the JSON-RPC call `method`
 * with the payload as its params, and removed once the server has answered it.
 */
public class QueueDAO {

	private static final String INSERT_REQUEST = "INSERT INTO request_queue (table_name, method, request, created) VALUES (?,?,?,?)";
	/**
	 * ORDER BY queue_id replays calls in the order they were queued.
	 */
	private static final String GET_REQUESTS = "SELECT queue_id, method, request FROM request_queue ORDER BY queue_id";

	public static void addToQueue(Context context, JSONObject request, String table, String method) {
		SQLiteStatement statement = null;
		try {
			statement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_REQUEST);
			statement.bindString(1, table);
			statement.bindString(2, method);
			statement.bindString(3, request.toString());
			statement.bindString(4, DateUtil.getDBDate(new Date()));
			statement.executeInsert();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
		sendQueueWhenOnline(context);
	}

	/** Sends the queued calls in the background if there are any and the device is online. */
	public static void sendQueueWhenOnline(Context context) {
		if (NetworkUtil.isOnline(context) && hasQueuedCalls()) {
			EventEdgeApplication.threadPool.execute(new Runnable() {
				@Override
				public void run() {
					sendQueue();
				}
			});
		}
	}

	private static boolean hasQueuedCalls() {
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT COUNT(*) FROM request_queue", null);
			// COUNT(*) always yields one row; any error counts as an empty queue.
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
	}

	/** Sends the queued calls in order; stops at the first one the server does not answer. */
	static synchronized void sendQueue() {
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_REQUESTS, null);
			while (cursor.moveToNext()) {
				long queueId = cursor.getLong(0);
				// Stopping at the first unanswered call keeps it and all later rows for the next
				// flush, so order is kept; stored JSON that fails to parse throws and also ends
				// this pass.
				if (!send(queueId, cursor.getString(1), new JSONObject(cursor.getString(2)))) {
					break;
				}
				DatabaseUtil.getDatabaseInstance().delete("request_queue", "queue_id = ?", new String[]{String.valueOf(queueId)});
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
	}

	private static boolean send(long id, String method, JSONObject params) throws Exception {
		// The queue id doubles as the JSON-RPC id.
		JSONObject call = new JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params);
		String response = new HttpBlockingPostRequest(UrlUtil.EE_BASE_URL + "webservices/post/index.php").doPost(null, call.toString(), 0);
		try {
			if (response == null) {
				return false;
			}
			JSONObject answer = new JSONObject(response);
			// An "error" reply counts as answered, so that row is deleted too; a null or
			// unparsable response returns false and keeps the row.
			return answer.has("result") || answer.has("error");
		} catch (Exception e) {
			return false;
		}
	}
}
