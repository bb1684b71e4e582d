/*
 * Holds one process-wide SQLiteOpenHelper, built by init, whose create and upgrade steps run the
 * given DatabaseConfig. init must be called before getDatabaseInstance, which opens the writable
 * database. getDatabaseInstance turns both a missing init and an SQLiteException into DbException.
 * deleteDatabase closes the helper and removes the file named at init.
 */
package com.ralnevel.android.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.Closeable;

public class DatabaseUtil {

	private static Context mContext;
	private static String mName;
	private static SQLiteOpenHelper mOpenHelper;

	public static synchronized void init(Context context, String name, int version, final DatabaseConfig config) {
		// The application context is kept so that the static field does not hold on to an
		// activity.
		mContext = context.getApplicationContext();
		mName = name;
		mOpenHelper = new SQLiteOpenHelper(mContext, name, null, version) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				try {
					config.onCreate(db);
				} catch (Exception e) {
					// The error is wrapped in an unchecked SQLiteException because helper
					// callbacks cannot throw checked exceptions; getDatabaseInstance then reports
					// it as a DbException.
					throw new SQLiteException("onCreate failed: " + e.getMessage(), e);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				try {
					config.onUpgrade(db, oldVersion, newVersion);
				} catch (Exception e) {
					throw new SQLiteException("onUpgrade failed: " + e.getMessage(), e);
				}
			}
		};
	}

	public static SQLiteOpenHelper getmOpenHelper() {
		return mOpenHelper;
	}

	public static synchronized SQLiteDatabase getDatabaseInstance() throws DbException {
		if (mOpenHelper == null) {
			throw new DbException("DatabaseUtil.init was not called");
		}
		try {
			return mOpenHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			throw new DbException(e);
		}
	}

	/**
	 * Either argument may be null; the first close that throws ends the method, with only a
	 * printed trace.
	 */
	public static void closeResource(SQLiteStatement statement, Closeable resource) {
		try {
			if (statement != null) {
				statement.close();
			}
			if (resource != null) {
				resource.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void deleteDatabase() {
		if (mOpenHelper != null) {
			// The helper is closed first so that no open connection holds the file. The helper
			// stays set, so a later getDatabaseInstance reopens it and builds a new database
			// through onCreate.
			mOpenHelper.close();
			mContext.deleteDatabase(mName);
		}
	}
}
