// Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps is served only for androidx).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	public static final float HUE_RED = 0.0F;
	public static final float HUE_AZURE = 210.0F;

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image, HUE_RED);
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(null, hue);
	}
}
