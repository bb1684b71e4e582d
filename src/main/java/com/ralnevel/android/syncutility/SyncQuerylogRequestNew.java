/*
 * Fetches an event's query log with a blocking GET and returns the body as a UTF-8 string. It
 * returns null on any status other than 200 and on any exception. The URL carries the event, the
 * last installed log id, the selected language and the app version. The whole body is buffered in
 * memory, and the listener, if set, is told each new whole percentage of the announced length.
 */
package com.ralnevel.android.syncutility;

import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * GET of the query log of an event: every change after the event's last installed log id
 * (preference "log_id"), as a JSON array.
 */
public class SyncQuerylogRequestNew {

	public static final String QUERYLOG_PATH = "webservices/sync/querylog.php";

	public interface ProgressListener {
		void onProgress(int percent);
	}

	private final ProgressListener listener;

	public SyncQuerylogRequestNew(ProgressListener listener) {
		this.listener = listener;
	}

	public String doGet(String eventId) {
		HttpURLConnection connection = null;
		try {
			String logId = EventPreferenceUtil.getString("log_id", eventId);
			if (TextUtils.isEmpty(logId)) {
				// With no stored id nothing has been installed yet, so the log is requested from
				// 0.
				logId = "0";
			}
			String url = UrlUtil.EE_BASE_URL + QUERYLOG_PATH + "?event_id=" + URLEncoder.encode(eventId, "UTF-8")
					+ "&log_id=" + URLEncoder.encode(logId, "UTF-8")
					+ "&lang_id=" + LanguagesDAO.getSelectedLanguage(eventId)
					+ "&app_version=" + URLEncoder.encode(String.valueOf(EventEdgeApplication.versionName), "UTF-8");
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(60000);
			// Only 200 is accepted, so other 2xx codes such as 204 also give null, unlike in
			// HttpGetRequest.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			int length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read, total = 0, lastPercent = -1;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				total += read;
				if (listener != null && length > 0) {
					// The product is computed in long so that total * 100 cannot overflow an int
					// for bodies above about 21 MB; 4096 bytes of 16384 gives 25.
					int percent = (int) (total * 100L / length);
					// Only a change of whole percent is reported, so several chunks that fall
					// within one percent cause just one call.
					if (percent != lastPercent) {
						lastPercent = percent;
						listener.onProgress(percent);
					}
				}
			}
			in.close();
			// The bytes are decoded only after the full body is read, so a multi-byte character
			// split across chunks stays intact.
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
