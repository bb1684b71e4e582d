/*
 * Copies a URL's bytes into a local file on whichever thread runs it. While reading it reports
 * whole-percent progress, then makes one onDownload call with the outcome, the map id, the path
 * and the URL. The outcome is true only if the whole stream was read and the output closed without
 * error. Otherwise the file is deleted before the callback runs.
 */
package com.ralnevel.android.localbitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url to localPath (run it on a Thread), reporting progress and the result to the callback.
 * A partly written file is deleted when the download fails.
 */
public class DownloadFileToSD implements Runnable {

	private static final int BUFFER_SIZE = 4096;

	public interface Callback {
		void onDownload(boolean isSuccessfully, int mapId, String localPath, String url);

		void onProgress(int mapId, int progress);
	}

	private final int mapId;
	private final String url;
	private final String localPath;
	private final Callback callback;

	public DownloadFileToSD(int mapId, String url, String localPath, Callback callback) {
		this.mapId = mapId;
		this.url = url;
		this.localPath = localPath;
		this.callback = callback;
	}

	@Override
	public void run() {
		// The download runs first, so onDownload comes after every onProgress call and on the same
		// worker thread.
		callback.onDownload(download(), mapId, localPath, url);
	}

	private boolean download() {
		File file = new File(localPath);
		boolean success = false;
		InputStream is = null;
		OutputStream os = null;
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(15000);
			// This is -1 when the server sends no length, and in that case progress is never
			// reported.
			int totalSize = urlConnection.getContentLength();
			is = urlConnection.getInputStream();
			os = new FileOutputStream(file);
			long totalRead = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			int bufferLength;
			while ((bufferLength = is.read(buffer)) > 0) {
				os.write(buffer, 0, bufferLength);
				totalRead += bufferLength;
				if (totalSize > 0) {
					// The multiplication is done in long before dividing: 2048 bytes read of 8192
					// gives 25.
					callback.onProgress(mapId, (int) (totalRead * 100 / totalSize));
				}
			}
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Data may not be fully written if closing fails, so a failed close counts as a
				// failed download.
				success = false;
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (!success) {
			// This also removes the empty file that was created before a read failed.
			file.delete();
		}
		return success;
	}
}
