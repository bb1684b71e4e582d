package com.ralnevel.android.remotebitmap;

import android.content.Context;

/**
 * How a remote image is fetched and kept: who is told when it arrives (callback), what is put
 * before/after the requested url (null = url used as given), and whether and where it is cached on disk.
 */
public class RemoteBitmapDescriptor {

	public final Context context;
	public final RemoteBitmapCallback callback;
	public final String urlPrefix;
	public final String urlSuffix;
	public final boolean cacheOnDisk;
	public final String cacheFolder;

	public RemoteBitmapDescriptor(Context context, RemoteBitmapCallback callback, String urlPrefix, String urlSuffix,
			boolean cacheOnDisk, String cacheFolder) {
		this.context = context;
		this.callback = callback;
		this.urlPrefix = urlPrefix;
		this.urlSuffix = urlSuffix;
		this.cacheOnDisk = cacheOnDisk;
		this.cacheFolder = cacheFolder;
	}
}
