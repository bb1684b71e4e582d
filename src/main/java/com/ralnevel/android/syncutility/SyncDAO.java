/*
 * Writes a batch of sync updates into the database inside one transaction that spans three calls.
 * initSync begins the transaction. saveData turns each update's rows into ContentValues and
 * upserts them. finishInstall marks the transaction successful only when an install id is present,
 * ends it, and then stores the id. Without an id the transaction ends unsuccessfully and every row
 * saved since initSync is rolled back. All three calls must run on one thread, because SQLite
 * transactions belong to the thread that began them.
 */
package com.ralnevel.android.syncutility;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installs query-log updates: each item {"log_id", "table", "rows": [{column: value}]} writes its rows
 * with INSERT OR REPLACE.
 * initSync opens a transaction, saveData runs the statements, finishInstall commits only when
 * an install id came back and stores it as the event's "log_id".
 */
public class SyncDAO {

	public static void initSync() throws DbException {
		DatabaseUtil.getDatabaseInstance().beginTransaction();
	}

	public static String saveData(JSONArray updates) throws DbException, JSONException {
		SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
		String installId = null;
		for (int i = 0; i < updates.length(); i++) {
			JSONObject update = updates.getJSONObject(i);
			String table = update.getString("table");
			// A missing rows entry skips the rows, but the update's log_id still counts.
			JSONArray rows = update.optJSONArray("rows");
			for (int r = 0; rows != null && r < rows.length(); r++) {
				JSONObject row = rows.getJSONObject(r);
				ContentValues values = new ContentValues();
				Iterator<String> columns = row.keys();
				while (columns.hasNext()) {
					String column = columns.next();
					Object value = row.get(column);
					// JSON null is stored as SQL NULL, not as text.
					if (value == JSONObject.NULL) {
						values.putNull(column);
					} else if (value instanceof Integer || value instanceof Long) {
						values.put(column, ((Number) value).longValue());
					} else if (value instanceof Number) {
						values.put(column, ((Number) value).doubleValue());
					} else {
						values.put(column, String.valueOf(value));
					}
				}
				// CONFLICT_REPLACE deletes any row that clashes on a unique key and then inserts
				// the new one, so a row that is sent again overwrites the stored one.
				database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			// The last update that carries a log_id wins, and updates without one keep the
			// previous value: log_id 5 followed by an update with no log_id returns "5".
			installId = update.optString("log_id", installId);
		}
		return installId;
	}

	public static void finishInstall(String installId, String eventId) throws DbException {
		SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
		// Returns without touching preferences when no transaction is open on this thread, for
		// example when initSync was not called.
		if (!database.inTransaction()) {
			return;
		}
		if (!TextUtils.isEmpty(installId)) {
			database.setTransactionSuccessful();
		}
		// The transaction is ended in every case, so an install without an id rolls back and does
		// not leave the transaction open.
		database.endTransaction();
		if (!TextUtils.isEmpty(installId)) {
			// The id is stored only after the commit, and SyncQuerylogRequestNew sends it as
			// log_id so the next request starts after it.
			EventPreferenceUtil.savePreference("log_id", installId, eventId);
		}
	}
}
