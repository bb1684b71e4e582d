// Stand-in for aFileChooser's FileUtils (not served by any registry).
package com.ipaulpro.afilechooser.utils;

import android.webkit.MimeTypeMap;

import java.io.File;

public class FileUtils {

	/** The MIME type of the file's extension, or application/octet-stream. */
	public static String getMimeType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
		return type != null ? type : "application/octet-stream";
	}
}
