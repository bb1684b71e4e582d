package com.ralnevel.android.syncutility;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installs query-log updates: each item {"log_id", "query"[, "args"]} is one SQL statement.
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
			String query = update.optString("query");
			if (!TextUtils.isEmpty(query)) {
				JSONArray args = update.optJSONArray("args");
				if (args == null) {
					database.execSQL(query);
				} else {
					Object[] bindArgs = new Object[args.length()];
					for (int j = 0; j < args.length(); j++) {
						bindArgs[j] = args.isNull(j) ? null : args.get(j);
					}
					database.execSQL(query, bindArgs);
				}
			}
			installId = update.optString("log_id", installId);
		}
		return installId;
	}

	public static void finishInstall(String installId, String eventId) throws DbException {
		SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
		if (!database.inTransaction()) {
			return;
		}
		if (!TextUtils.isEmpty(installId)) {
			database.setTransactionSuccessful();
		}
		database.endTransaction();
		if (!TextUtils.isEmpty(installId)) {
			EventPreferenceUtil.savePreference("log_id", installId, eventId);
		}
	}
}
