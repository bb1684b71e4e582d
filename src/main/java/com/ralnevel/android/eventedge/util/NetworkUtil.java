/*
 * Queries system services for connectivity and location-provider state. A missing service counts
 * as offline or as disabled.
 */
package com.ralnevel.android.eventedge.util;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null ConnectivityManager gives null, which callers treat as no connection.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isOnline(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/** e.g. "WIFI", "MOBILE"; "NONE" when offline */
	public static String getNetworkType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// A connected network's type name is returned, for example "WIFI"; otherwise "NONE".
		return info != null && info.isConnected() ? info.getTypeName() : "NONE";
	}

	public static boolean isLocationServiceEnabled(Activity activity) {
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Either the GPS or the network provider counts as enabled.
		return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}
}
