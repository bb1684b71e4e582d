/*
 * Reads display metrics, the device's ANDROID_ID and its supported ABIs. The pixel helpers depend
 * on the given context's resources.
 */
package com.ralnevel.android.eventedge.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;

import java.util.Arrays;
import java.util.List;

public class DeviceUtil {

	// the ABIs the PDF viewer's native library is built for
	private static final List<String> PDF_VIEWER_ABIS = Arrays.asList("armeabi-v7a", "arm64-v8a", "x86", "x86_64");

	public static int convertDpToPixel(float dp, Context context) {
		// Scales by screen density and truncates; for example, 10dp at density 2.0 gives 20
		// pixels.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static String getUDID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean checkABISupported() {
		// Returns true as soon as any of the device's ABIs is in the list; a device with none of
		// them returns false.
		for (String abi : Build.SUPPORTED_ABIS) {
			if (PDF_VIEWER_ABIS.contains(abi)) {
				return true;
			}
		}
		return false;
	}
}
