// Stand-in for Google Maps' VisibleRegion (play-services-maps is served only for androidx).
package com.google.android.gms.maps.model;

public final class VisibleRegion {

	public final LatLng farLeft;
	public final LatLng farRight;

	public VisibleRegion(LatLng farLeft, LatLng farRight) {
		this.farLeft = farLeft;
		this.farRight = farRight;
	}
}
