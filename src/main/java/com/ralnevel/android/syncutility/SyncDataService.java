/*
 * A JobIntentService that downloads an event's query log through SyncQuerylogRequestNew. It passes
 * the log to SyncDAO in chunks of CHUNK_SIZE between initSync and finishInstall, and reports each
 * stage by local broadcast. The static interrupted flag is cleared by enqueueWork, set by
 * interrupt(), and checked after the download and before each chunk. On success it reloads AppUtil
 * settings and may fetch language data.
 */
package com.ralnevel.android.syncutility;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

import org.json.JSONArray;

/**
 * First download of an event: fetches the event's whole query log and installs it.
 * Broadcasts "SyncDataServiceStatus": 1 downloading, 5 progress ("SyncDataServiceProgress" %),
 * 2 installing, 6 done, -1 failed or cancelled.
 */
public class SyncDataService extends JobIntentService {

	private static final int JOB_ID = 2;
	public static final String BROADCAST_ACTION = "com.ralnevel.android.eventedge.SyncDataService";
	private static final int CHUNK_SIZE = 200;

	/**
	 * This is volatile because interrupt() is called from another thread while the job runs.
	 */
	private static volatile boolean interrupted;

	public static void enqueueWork(Context context, Intent intent) {
		// The flag is reset before queuing, so an earlier cancel does not abort the new job.
		interrupted = false;
		enqueueWork(context, SyncDataService.class, JOB_ID, intent);
	}

	public static void interrupt() {
		interrupted = true;
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		String eventId = intent.getStringExtra("eventID");
		sendStatus(1, 0);
		String json = new SyncQuerylogRequestNew(new SyncQuerylogRequestNew.ProgressListener() {
			@Override
			public void onProgress(int percent) {
				sendStatus(5, percent);
			}
		}).doGet(eventId);
		if (interrupted || TextUtils.isEmpty(json)) {
			sendStatus(-1, 0);
			return;
		}
		sendStatus(2, 0);
		String installId = null;
		boolean started = false;
		try {
			JSONArray updates = new JSONArray(json);
			SyncDAO.initSync();
			// started is set only after initSync returns, so finishInstall never runs for a sync
			// that was not begun.
			started = true;
			for (int i = 0; i < updates.length() && !interrupted; i += CHUNK_SIZE) {
				JSONArray chunk = new JSONArray();
				// 450 updates make chunks 0-199, 200-399 and 400-449.
				for (int j = i; j < Math.min(i + CHUNK_SIZE, updates.length()); j++) {
					chunk.put(updates.get(j));
				}
				String chunkInstallId = SyncDAO.saveData(chunk);
				if (!TextUtils.isEmpty(chunkInstallId)) {
					// The last non-empty id returned by any chunk wins.
					installId = chunkInstallId;
				}
				// For 450 updates the progress reads 44, 88 and then 100.
				sendStatus(5, Math.min(i + CHUNK_SIZE, updates.length()) * 100 / updates.length());
			}
			if (interrupted) {
				installId = null;
			} else if (installId == null) {
				// nothing new: the event is already up to date if it has an installed log id
				String logId = EventPreferenceUtil.getString("log_id", eventId);
				// A stored "0" counts as nothing installed, so this case reports failure.
				installId = "0".equals(logId) ? null : logId;
			}
		} catch (Exception e) {
			e.printStackTrace();
			installId = null;
		} finally {
			if (started) {
				try {
					// After initSync this runs on success, on failure and on cancel; the last two
					// pass a null id.
					SyncDAO.finishInstall(installId, eventId);
				} catch (Exception e) {
					e.printStackTrace();
					// A failing finishInstall turns the result into a failure broadcast.
					installId = null;
				}
			}
		}
		if (TextUtils.isEmpty(installId)) {
			sendStatus(-1, 0);
		} else {
			AppUtil.initSettings();
			// after a change of language the event's texts come in that language
			if (LanguagesDAO.getSelectedLanguage(eventId) > 1) {
				// Only a selected language id above 1 triggers this language data sync.
				LanguagesDAO.syncLanguageData(String.valueOf(LanguagesDAO.getSelectedLanguage(eventId)), eventId, true);
			}
			sendStatus(6, 100);
		}
	}

	private void sendStatus(int status, int progress) {
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("SyncDataServiceStatus", status);
		if (status == 5) {
			intent.putExtra("SyncDataServiceProgress", progress);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
