package com.ralnevel.android.eventedge;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevel.android.storage.DatabaseConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Creates the app's tables from assets/schema.sql (one statement per line, "--" lines are comments).
 */
public class DatabaseSchema implements DatabaseConfig {

	private final Context context;

	public DatabaseSchema(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	public void onCreate(SQLiteDatabase database) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("schema.sql"), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0 && !line.startsWith("--")) {
					database.execSQL(line);
				}
			}
		} finally {
			reader.close();
		}
	}

	/** The statements are CREATE TABLE IF NOT EXISTS: an upgrade adds the tables a newer schema brings. */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) throws Exception {
		onCreate(database);
	}
}
