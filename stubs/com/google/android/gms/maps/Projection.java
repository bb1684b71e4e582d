// Stand-in for Google Maps' Projection (play-services-maps is served only for androidx).
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	private final VisibleRegion visibleRegion;
	private final GoogleMap map;

	Projection(VisibleRegion visibleRegion, GoogleMap map) {
		this.visibleRegion = visibleRegion;
		this.map = map;
	}

	/** Where the map view shows the given position (pixels from its top left corner). */
	public Point toScreenLocation(LatLng location) {
		PointF point = map.toScreen(location);
		return new Point(Math.round(point.x), Math.round(point.y));
	}

	public VisibleRegion getVisibleRegion() {
		return visibleRegion;
	}
}
