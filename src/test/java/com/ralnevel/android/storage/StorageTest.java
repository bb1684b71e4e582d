/*
 * Exercises the storage helpers on Robolectric's application context. DatabaseUtil builds a
 * database through a DatabaseConfig callback and can delete it again. A config whose onCreate
 * throws surfaces as DbException when the database instance is requested. SharedPreferenceUtil
 * keeps a value across a fresh init after save, and drops it after clear and save. Each helper is
 * set up with init before it is used.
 */
package com.ralnevel.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Records that onCreate ran and creates the one table that the first test writes to.
	 */
	private static class TableConfig implements DatabaseConfig {
		boolean created;

		@Override
		public void onCreate(SQLiteDatabase database) throws Exception {
			created = true;
			database.execSQL("CREATE TABLE social_settings (setting_name TEXT, setting_value TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) throws Exception {
		}
	}

	@Test
	public void createsDatabaseThroughConfigAndDeletesIt() throws Exception {
		TableConfig config = new TableConfig();
		DatabaseUtil.init(context, "test.db", 1, config);
		SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
		// The flag shows that the table used below came from this config's onCreate.
		assertTrue(config.created);
		database.execSQL("INSERT INTO social_settings VALUES ('a', '1')");
		Cursor cursor = database.rawQuery("SELECT setting_value FROM social_settings", null);
		assertTrue(cursor.moveToFirst());
		assertEquals("1", cursor.getString(0));
		// closeResource is given null for its first argument and still closes the cursor.
		DatabaseUtil.closeResource(null, cursor);
		assertTrue(cursor.isClosed());

		// The deleted file is looked up by the same name that was passed to init.
		DatabaseUtil.deleteDatabase();
		assertFalse(context.getDatabasePath("test.db").exists());
	}

	@Test
	public void failingConfigRaisesDbException() {
		DatabaseUtil.init(context, "broken.db", 1, new DatabaseConfig() {
			@Override
			public void onCreate(SQLiteDatabase database) throws Exception {
				throw new Exception("no schema");
			}

			@Override
			public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) throws Exception {
			}
		});
		// The plain Exception thrown by onCreate must reach this caller as DbException; if the
		// call returns normally, the test fails.
		try {
			DatabaseUtil.getDatabaseInstance();
			fail("DbException expected");
		} catch (DbException expected) {
		}
	}

	@Test
	public void preferencesAreWrittenOnSaveAndClearedOnLogout() {
		SharedPreferenceUtil.init(context);
		SharedPreferenceUtil.putValue("event_last_tab", 2);
		SharedPreferenceUtil.save();
		// Calling init again before reading checks that the value survives a reload rather than
		// living only in memory.
		SharedPreferenceUtil.init(context);
		assertEquals(2, SharedPreferenceUtil.getInt("event_last_tab", 0));

		// clear is followed by save before the check, in the same way putValue was.
		SharedPreferenceUtil.clear();
		SharedPreferenceUtil.save();
		assertFalse(SharedPreferenceUtil.contains("event_last_tab"));
	}
}
