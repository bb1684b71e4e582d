// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps is served only for androidx).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Unlike Google Maps, these factories need no prior Maps initialization; they only record the
 * values.
 */
public final class CameraUpdateFactory {

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, null, 0, null, 0);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, 0, null, 0);
	}

	public static CameraUpdate zoomBy(float amount) {
		return new CameraUpdate(null, null, amount, null, 0);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, null, 0, bounds, padding);
	}
}
