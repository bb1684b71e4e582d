/*
 * Map fragment that centers on and marks the place passed in its "extra_location" argument. The
 * argument is read in onActivityCreated, then the map is requested asynchronously. Once onMapReady
 * delivers the map, setupMap hides the zoom controls and toolbar, moves the camera to zoom 15 and
 * adds a marker that is red for Yelp places and azure otherwise.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationDetailsMapFragment extends SupportMapFragment implements
		OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {
	private LocationVO locationVO;
	private GoogleMap googleMap;
	private LatLng latLng;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		locationVO = (LocationVO) getArguments().getSerializable(
				"extra_location");
		// latLng stays null without a location, and setupMap then moves no camera and adds no
		// marker.
		if (locationVO != null)
			latLng = new LatLng(locationVO.getLatitude(),
					locationVO.getLongitude());

		// The map arrives later through onMapReady, so setupMap cannot run before this request.
		getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		setupMap();
	}

	private void setupMap() {
		if (googleMap != null) {
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.getUiSettings().setMapToolbarEnabled(false);
			// The map-loaded callback is registered here, but onMapLoaded does nothing.
			googleMap.setOnMapLoadedCallback(this);
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			if (latLng != null) {
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
						15));
				googleMap
						.addMarker(
								new MarkerOptions()
										.position(latLng)
										.title(locationVO.getName())
										.icon(BitmapDescriptorFactory
												.defaultMarker(locationVO
														.isInYelp() ? BitmapDescriptorFactory.HUE_RED
														: BitmapDescriptorFactory.HUE_AZURE)));
			}
		}
	}

	@Override
	public void onMapLoaded() {

	}
}
