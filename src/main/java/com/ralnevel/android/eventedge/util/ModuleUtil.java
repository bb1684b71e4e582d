package com.ralnevel.android.eventedge.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;

public class ModuleUtil {

	/** Offers a downloaded file to other apps (through the app's FileProvider, authority = package name). */
	public static void shareViaIntent(Activity activity, String filePath) {
		File file = new File(filePath);
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), file);
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type != null ? type : "*/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, file.getName()));
	}
}
