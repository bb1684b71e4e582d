// Stand-in for Google Play services' LocationServices (Play services do not run here; the served basement and tasks do).
package com.google.android.gms.location;

import android.app.Activity;

import com.google.android.gms.common.api.Api;

public class LocationServices {

	public static final Api API = new Api("LocationServices.API");
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
		return new FusedLocationProviderClient(activity);
	}

	public static SettingsClient getSettingsClient(Activity activity) {
		return new SettingsClient(activity);
	}
}
