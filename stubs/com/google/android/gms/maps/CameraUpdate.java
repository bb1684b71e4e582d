// Stand-in for Google Maps' CameraUpdate (play-services-maps is served only for androidx).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A move of the camera: to a target and/or zoom, by a zoom step, or onto bounds with padding. */
public final class CameraUpdate {

	final LatLng target;
	final Float zoom;
	final float zoomBy;
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLng target, Float zoom, float zoomBy, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.zoomBy = zoomBy;
		this.bounds = bounds;
		this.padding = padding;
	}
}
