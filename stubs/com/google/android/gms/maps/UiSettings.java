// Stand-in for Google Maps' UiSettings (play-services-maps is served only for androidx).
package com.google.android.gms.maps;

/** Which of the map's own controls would show; this stand-in map draws none of them. */
public final class UiSettings {

	boolean zoomControlsEnabled;
	boolean compassEnabled;
	boolean mapToolbarEnabled = true;
	boolean myLocationButtonEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbarEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
