// Stand-in for Google Play services' SettingsClient (Play services do not run here; the served basement and tasks do).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Checks that the GPS or network location provider is on; if not, the resolution opens the location settings. */
public class SettingsClient {

	private final Context context;

	SettingsClient(Context context) {
		this.context = context;
	}

	public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
		if (FusedLocation.isEnabled(context)) {
			return Tasks.forResult(new LocationSettingsResponse());
		}
		PendingIntent settings = PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
				PendingIntent.FLAG_IMMUTABLE);
		return Tasks.forException(new ResolvableApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "location off", settings)));
	}
}
