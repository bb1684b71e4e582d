package com.ralnevel.android.eventedge.util;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a (temporary) file off the main thread. */
public class DeleteFileTask extends AsyncTask<String, Void, Void> {

	public void delete(String path) {
		// The thread pool lets deletions run in parallel instead of queueing behind other tasks;
		// like any AsyncTask, an instance can run only once.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
	}

	@Override
	protected Void doInBackground(String... paths) {
		for (String path : paths) {
			// Null paths are skipped, and the result of File.delete is ignored, so a missing file
			// fails silently.
			if (path != null) {
				new File(path).delete();
			}
		}
		return null;
	}
}
