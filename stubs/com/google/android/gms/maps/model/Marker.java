// Stand-in for Google Maps' Marker (play-services-maps is served only for androidx).
package com.google.android.gms.maps.model;

/** A marker on a map; the map shows at most one marker's info window at a time. */
public final class Marker {

	/** the map's side: redraws it and keeps which marker's info window is shown */
	public interface Host {
		void showInfoWindow(Marker marker, boolean show);

		boolean isInfoWindowShown(Marker marker);
	}

	private final Host host;
	private final MarkerOptions options;
	private Object tag;

	public Marker(Host host, MarkerOptions options) {
		this.host = host;
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public BitmapDescriptor getIcon() {
		return options.icon;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	public void showInfoWindow() {
		host.showInfoWindow(this, true);
	}

	public void hideInfoWindow() {
		host.showInfoWindow(this, false);
	}

	public boolean isInfoWindowShown() {
		return host.isInfoWindowShown(this);
	}
}
