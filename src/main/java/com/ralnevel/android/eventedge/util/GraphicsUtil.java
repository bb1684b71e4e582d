/*
 * Parses server colour strings with fallbacks and builds view backgrounds. The selector darkens a
 * colour for the pressed state. Several helpers take their colour from the current ThemeUtil
 * instance.
 */
package com.ralnevel.android.eventedge.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;

public class GraphicsUtil {

	/** A colour string as the server sends it ("#RRGGBB", "#AARRGGBB", with or without "#"); fallback if empty or invalid. */
	public static int parseColor(String color, int fallback) {
		if (TextUtils.isEmpty(color)) {
			return fallback;
		}
		try {
			// Adds a missing "#", so "FF0000" becomes "#FF0000"; Color.parseColor accepts six or
			// eight hex digits, and also colour names such as "red".
			return Color.parseColor(color.startsWith("#") ? color : "#" + color);
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}

	public static int parseColor(String color, String fallback) {
		// The fallback string is parsed without a guard, so an invalid fallback throws
		// IllegalArgumentException.
		return parseColor(color, Color.parseColor(fallback));
	}

	public static int parseColor(String color) {
		return parseColor(color, ThemeUtil.appColor);
	}

	public static void setBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	/** Background of the colour, darker while pressed. */
	public static void setSelector(View view, int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Darkens by scaling brightness by 0.8; for example, V 1.0 becomes 0.8. Hue, saturation
		// and alpha stay the same.
		hsv[2] *= 0.8f;
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.HSVToColor(Color.alpha(color), hsv)));
		// The empty state set matches every state, and StateListDrawable uses the first match, so
		// it must come after the pressed state.
		selector.addState(new int[]{}, new ColorDrawable(color));
		view.setBackground(selector);
	}

	/** Selector in the event's controller colour. */
	public static void setDefaultSelector(View view) {
		setSelector(view, ThemeUtil.getInstance().getControllerColor());
	}

	public static void setStatusBarColor(Activity activity, int color) {
		// Window.setStatusBarColor needs API level 21 or higher.
		activity.getWindow().setStatusBarColor(color);
	}

	public static void setThemeColor(PagerSlidingTabStrip tabs) {
		int color = ThemeUtil.getInstance().getControllerColor();
		tabs.setIndicatorColor(color);
		tabs.setUnderlineColor(color);
	}
}
