package com.ralnevel.android.remotebitmap;

import android.graphics.Bitmap;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Remote images by descriptor, fetched and kept by the app's Volley ImageLoader (memory cache; its request
 * queue caches the responses on disk): the descriptor's callback is told the id once a requested image arrives.
 */
public class RemoteBitmapHandler {

	private final ImageLoader imageLoader;

	public RemoteBitmapHandler(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	/** The image if it has arrived already, else null. */
	public Bitmap getImage(String url, RemoteBitmapDescriptor descriptor) {
		return getRemoteImage(url, descriptor, -1);
	}

	/** The image if it has arrived already; else null, and descriptor.callback.onImageDownload(id) once it arrives. */
	public Bitmap getRemoteImage(String url, final RemoteBitmapDescriptor descriptor, final int id) {
		String fullUrl = (descriptor.urlPrefix != null ? descriptor.urlPrefix : "") + url
				+ (descriptor.urlSuffix != null ? descriptor.urlSuffix : "");
		return imageLoader.get(fullUrl, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (!isImmediate && response.getBitmap() != null && id >= 0 && descriptor.callback != null) {
					descriptor.callback.onImageDownload(id);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}).getBitmap();
	}
}
