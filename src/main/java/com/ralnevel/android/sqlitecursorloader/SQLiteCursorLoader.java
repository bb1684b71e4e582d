/*
 * Runs one raw query, or several queries merged in list order, on the helper's readable database
 * on the loader's background thread. The queries list and the args list are matched by index and
 * must have the same length. The last delivered cursor is kept, so a restart delivers it again
 * without running a query. A replaced cursor is closed after its successor is delivered, and
 * cursors from a cancelled load or a reset are closed. insert writes on an AsyncTask and then
 * marks the content changed.
 */
package com.ralnevel.android.sqlitecursorloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Loads the cursor of a raw query (or of several queries, merged in order) on the given helper's database.
 */
public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {

	private final SQLiteOpenHelper db;
	private final ArrayList<String> queries;
	private final ArrayList<String[]> args;
	/**
	 * This is the cursor the client currently holds; it is owned here and closed when it is
	 * replaced or the loader is reset.
	 */
	private Cursor lastCursor;

	public SQLiteCursorLoader(Context context, SQLiteOpenHelper db, String rawQuery, String[] args) {
		this(context, db, new ArrayList<String>(Collections.singletonList(rawQuery)),
				new ArrayList<String[]>(Collections.singletonList(args)));
	}

	public SQLiteCursorLoader(Context context, SQLiteOpenHelper db, ArrayList<String> queries, ArrayList<String[]> args) {
		super(context);
		this.db = db;
		this.queries = queries;
		this.args = args;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor[] cursors = new Cursor[queries.size()];
		for (int i = 0; i < cursors.length; i++) {
			cursors[i] = db.getReadableDatabase().rawQuery(queries.get(i), args.get(i));
			// Forces the query to run and fill its window here on the background thread, not later
			// on the thread that reads the cursor.
			cursors[i].getCount();
		}
		// A single query's cursor is returned as it is; with two or more, MergeCursor presents
		// them one after another in list order.
		return cursors.length == 1 ? cursors[0] : new MergeCursor(cursors);
	}

	/** Inserts the row in the background, then reloads. */
	public void insert(final String table, final String nullColumnHack, final ContentValues values) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				db.getWritableDatabase().insert(table, nullColumnHack, values);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread after the insert: a started loader reloads at once, and
				// a stopped one keeps the change for onStartLoading.
				onContentChanged();
			}
		}.execute();
	}

	@Override
	public void deliverResult(Cursor cursor) {
		// A result that arrives after reset has no client to own it, so it is closed and dropped.
		if (isReset()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		Cursor oldCursor = lastCursor;
		lastCursor = cursor;
		if (isStarted()) {
			super.deliverResult(cursor);
		}
		// The old cursor is closed only after the new one is delivered, so the client never holds
		// a closed cursor; the identity check keeps a cursor that onStartLoading delivers again
		// from being closed.
		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (lastCursor != null) {
			deliverResult(lastCursor);
		}
		// Reloads when insert changed the data while the loader was stopped, or when nothing has
		// been loaded yet.
		if (takeContentChanged() || lastCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		// A cancelled load's result is never delivered, so it is closed here.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (lastCursor != null && !lastCursor.isClosed()) {
			lastCursor.close();
		}
		lastCursor = null;
	}
}
