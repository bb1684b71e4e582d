/*
 * Holds the current event's colours, read once from event settings into a shared instance that
 * load replaces. Missing colours fall back in a chain: controller and bottom fall back to top,
 * home bottom to bottom, and top to appColor. Text colours default to black or white from the
 * background's brightness. Getters return the values computed at the last load.
 */
package com.ralnevel.android.eventedge.util;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * The current event's colours: event settings theme_* (colour strings), else the app colour.
 */
public class ThemeUtil {

	/** the app's colour (R.color.app_color), for screens outside an event */
	public static int appColor;

	/**
	 * The initial instance has no event, so every colour comes from appColor as it was when the
	 * class was initialised; load(null) rebuilds it with the current appColor.
	 */
	private static ThemeUtil instance = new ThemeUtil(null);

	private final int baseTheme;
	private final int topColor;
	private final int controllerColor;
	private final int controllerTextColor;
	private final int bottomColor;
	private final int homeBottomBckColor;
	private final int homeBottomTxtColor;

	private ThemeUtil(String eventId) {
		baseTheme = eventId == null ? 0 : EventSettings.getInt("theme_base", eventId, 0);
		topColor = color(eventId, "theme_top_color", appColor);
		controllerColor = color(eventId, "theme_controller_color", topColor);
		// The default text colour contrasts with the controller colour; for example, a white
		// controller gets black text.
		controllerTextColor = color(eventId, "theme_controller_text_color", isColorTooLight(controllerColor) ? Color.BLACK : Color.WHITE);
		bottomColor = color(eventId, "theme_bottom_color", topColor);
		homeBottomBckColor = color(eventId, "theme_home_bottom_color", bottomColor);
		homeBottomTxtColor = color(eventId, "theme_home_bottom_text_color", isColorTooLight(homeBottomBckColor) ? Color.BLACK : Color.WHITE);
	}

	private static int color(String eventId, String setting, int fallback) {
		// With no event, the fallback is used without a query; an empty or invalid setting also
		// yields the fallback.
		return eventId == null ? fallback : GraphicsUtil.parseColor(EventSettings.getString(setting, eventId), fallback);
	}

	/** Reads the theme of an event (null: the app's). */
	static void load(String eventId) {
		instance = new ThemeUtil(eventId);
	}

	public static ThemeUtil getInstance() {
		return instance;
	}

	public static boolean isColorTooLight(int color) {
		// Weighted brightness from 0 to 1; pure yellow (255,255,0) gives about 0.886, which is too
		// light, while pure red gives 0.299.
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance > 0.75;
	}

	/** 0: light, 1: dark */
	public int getBaseTheme() {
		return baseTheme;
	}

	public int getTopColor() {
		return topColor;
	}

	public Drawable getTopBarGradient() {
		float[] hsv = new float[3];
		Color.colorToHSV(topColor, hsv);
		// Runs top to bottom from topColor to the same colour at 80% brightness.
		hsv[2] *= 0.8f;
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{topColor, Color.HSVToColor(Color.alpha(topColor), hsv)});
	}

	public int getControllerColor() {
		return controllerColor;
	}

	public int getControllerTextColor() {
		return controllerTextColor;
	}

	public int getBottomColor() {
		return bottomColor;
	}

	public int getHomeBottomBckColor() {
		return homeBottomBckColor;
	}

	public int getHomeBottomTxtColor() {
		return homeBottomTxtColor;
	}
}
