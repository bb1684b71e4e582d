/*
 * Called with the caller's id once a requested image has arrived, as RemoteBitmapHandler does.
 */
package com.ralnevel.android.remotebitmap;

public interface RemoteBitmapCallback {

	void onImageDownload(int id);
}
