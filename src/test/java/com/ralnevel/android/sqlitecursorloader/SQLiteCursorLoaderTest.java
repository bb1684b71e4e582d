/*
 * Checks SQLiteCursorLoader against a two-row table built through DatabaseUtil. It covers one
 * parameterised query, a list of queries whose results come back as one merged cursor, and an
 * insert made through the loader that a later query sees.
 */
package com.ralnevel.android.sqlitecursorloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.ralnevel.android.storage.DatabaseConfig;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SQLiteCursorLoaderTest {

	@Test
	public void runsItsQueriesAndInsertsOnTheHelper() {
		Context context = RuntimeEnvironment.getApplication();
		DatabaseUtil.init(context, "loader.db", 1, new DatabaseConfig() {
			@Override
			public void onCreate(SQLiteDatabase database) throws Exception {
				database.execSQL("CREATE TABLE chat_conversations (msg TEXT)");
				// Seeds rows 'a' and 'b', so each count below can be traced: one row matches 'b',
				// and there are two rows in all.
				database.execSQL("INSERT INTO chat_conversations VALUES ('a'), ('b')");
			}

			@Override
			public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) throws Exception {
			}
		});
		SQLiteOpenHelper helper = DatabaseUtil.getmOpenHelper();
		String query = "SELECT msg FROM chat_conversations WHERE msg = ?";

		SQLiteCursorLoader loader = new SQLiteCursorLoader(context, helper, query, new String[] {"b"});
		Cursor cursor = loader.loadInBackground();
		cursor.moveToFirst();
		assertEquals(1, cursor.getCount());
		assertEquals("b", cursor.getString(0));

		// The first query bound to 'a' yields one row, and the unfiltered second query, whose
		// argument entry is null, yields both rows, so the merged cursor counts 1 + 2 = 3.
		Cursor merged = new SQLiteCursorLoader(context, helper,
				new ArrayList<String>(Arrays.asList(query, "SELECT msg FROM chat_conversations")),
				new ArrayList<String[]>(Arrays.asList(new String[] {"a"}, null))).loadInBackground();
		assertEquals(3, merged.getCount());

		// Makes AsyncTask work run inline on the calling thread, and idling the main looper
		// afterwards delivers anything posted back, so the insert has finished before the count is
		// read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ContentValues values = new ContentValues();
		values.put("msg", "b");
		loader.insert("chat_conversations", null, values);
		shadowOf(Looper.getMainLooper()).idle();
		// A second 'b' row now exists, so the same 'b' query returns 2 instead of 1.
		assertEquals(2, loader.loadInBackground().getCount());
	}
}
