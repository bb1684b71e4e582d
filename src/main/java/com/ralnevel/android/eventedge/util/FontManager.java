/*
 * Caches typefaces loaded from assets in one shared instance. init must run before getInstance,
 * which returns null until then. Each init replaces the instance and starts with an empty cache.
 */
package com.ralnevel.android.eventedge.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/** Typefaces from the app's assets, each loaded once (names as in R.string.font_*). */
public class FontManager {

	private static FontManager instance;

	private final Context context;
	private final HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

	private FontManager(Context context) {
		// Keeps the application context, so no Activity is held by the static instance.
		this.context = context.getApplicationContext();
	}

	public static void init(Context context) {
		instance = new FontManager(context);
	}

	public static FontManager getInstance() {
		return instance;
	}

	/**
	 * synchronized because the HashMap is not thread-safe; each path is loaded at most once per
	 * instance.
	 */
	public synchronized Typeface getFont(String assetPath) {
		Typeface typeface = fonts.get(assetPath);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
			fonts.put(assetPath, typeface);
		}
		return typeface;
	}
}
