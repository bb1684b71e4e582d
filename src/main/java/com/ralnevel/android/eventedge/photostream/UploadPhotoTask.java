/*
 * Uploads one photo file in the background: the image is read as base64, sent with a caption to
 * the photo-stream service, and the local file is deleted only after a 200 response code. Any
 * exception makes the task result null. Back on the main thread, an optional callback fires on
 * success and a local broadcast reports the outcome either way. The listener is only called if it
 * is set before the task finishes.
 */
package com.ralnevel.android.eventedge.photostream;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.DeleteFileTask;

import java.io.File;

import org.json.JSONObject;

public class UploadPhotoTask extends AsyncTask<String, Void, String> {

	private static final String TAG = "uploading";
	public static final String BROADCAST_ACTION_PHOTO_UPLOAD = "com.ralnevel.android.eventedge.photoupload";
	private Context context;
	private File file;
	private String title;

	public interface onUploadDone {
		public void onComplete();
	}

	onUploadDone monUploadDone;

	public UploadPhotoTask(Context context, File file, String title) {
		this.context = context;
		this.file = file;
		this.title = title;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected String doInBackground(String... arg0) {
		try {
			// The path is returned whenever uploadMedia does not throw, so an empty base64 string
			// skips the upload yet still counts as success.
			uploadMedia(file.getAbsolutePath());
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void uploadMedia(String filePath) throws Exception {

		String base64Image = CommonUtil.getBitmapInBase64(filePath);

		if (!TextUtils.isEmpty(base64Image)) {

			if (EventEdgeApplication.isInDebug) {
				Log.d(TAG, "Uploading media: " + filePath + " , Length:"
						+ base64Image.length());
			}
			JSONObject postParams = AccountsAPI.getEERequestJSONObject();

			postParams.put("photo_image", base64Image).put("caption", title);
			JSONObject response = PhotoStreamAPI.addPhoto(postParams);

			if (EventEdgeApplication.isInDebug) {
				Log.d(TAG, "Upload Response: " + response);
			}
			// A missing code reads as 0 through optInt, so it also fails here, and the file is not
			// deleted.
			if (response.optInt("code") != 200) {
				throw new Exception("Upload failed: " + response);
			}

			new DeleteFileTask().delete(filePath);
		}
	}

	@Override
	protected void onPostExecute(String result) {

		if (result != null && monUploadDone != null) {
			monUploadDone.onComplete();
		}
		// Sent even on failure, with the "uploaded" extra false when result is null.
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent(BROADCAST_ACTION_PHOTO_UPLOAD).putExtra("uploaded", result != null));

	}

	public void setOnUploadDone(onUploadDone mUploadDone) {
		monUploadDone = mUploadDone;
	}

}
