// Stand-in for Google Play services' GoogleApiAvailability (Play services do not run here; the served basement and tasks do).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/** The stand-in location services run on the platform's LocationManager: available where that exists. */
public class GoogleApiAvailability {

	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return context.getSystemService(Context.LOCATION_SERVICE) != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
	}

	public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
		new AlertDialog.Builder(activity).setMessage(new ConnectionResult(errorCode).toString())
				.setPositiveButton(android.R.string.ok, null).show();
		return true;
	}
}
