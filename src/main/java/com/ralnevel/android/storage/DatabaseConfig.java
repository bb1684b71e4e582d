/*
 * Steps that DatabaseUtil's helper runs when the database is first created or when its version
 * number rises.
 */
package com.ralnevel.android.storage;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseConfig {

	void onCreate(SQLiteDatabase database) throws Exception;

	void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) throws Exception;
}
