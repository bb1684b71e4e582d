// Stand-in for Google Maps' BitmapDescriptor (play-services-maps is served only for androidx).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An image for a marker or an overlay: a bitmap, or the default pin in a hue. */
public final class BitmapDescriptor {

	public final Bitmap bitmap;
	public final float hue;

	BitmapDescriptor(Bitmap bitmap, float hue) {
		this.bitmap = bitmap;
		this.hue = hue;
	}
}
