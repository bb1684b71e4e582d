// Stand-in for Google Play services' LocationServices (Play services do not run here; the served basement and tasks do).
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Api;

public class LocationServices {

	public static final Api API = new Api();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	/**
	 * This stub takes only an Activity; Play services also offers a Context overload.
	 */
	public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
		return new FusedLocationProviderClient(activity);
	}

	public static SettingsClient getSettingsClient(Activity activity) {
		return new SettingsClient(activity);
	}

	public static GeofencingClient getGeofencingClient(Context context) {
		return new GeofencingClient(context);
	}
}
