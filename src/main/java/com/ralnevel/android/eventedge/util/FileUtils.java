package com.ralnevel.android.eventedge.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Results of the image picker / camera intent. */
public class FileUtils {

	/** The picked image, or the camera's output file when the result carries none. */
	public static Uri getPickImageResultUri(Intent data, Uri cameraOutputFileUri) {
		// The camera writes to the file it was given and may return no intent or no data uri;
		// either case means that file.
		return data == null || data.getData() == null ? cameraOutputFileUri : data.getData();
	}

	/** A file path for the uri: the file itself, or a copy of the content in tmpDir. */
	public static String getPath(Context context, Uri uri, String tmpDir) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		try {
			File dir = new File(tmpDir);
			dir.mkdirs();
			// The millisecond name keeps a second pick from overwriting the first copy.
			File file = new File(dir, "picked_" + System.currentTimeMillis());
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
				out.close();
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
