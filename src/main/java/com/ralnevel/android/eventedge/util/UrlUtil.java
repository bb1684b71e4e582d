package com.ralnevel.android.eventedge.util;

import android.content.Context;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import org.json.JSONObject;

public class UrlUtil {

	public static final String LIVE_FEATURE_WEB_URL = "live/";
	public static final String RSS_THUMB_URL = "uploads/rss/";

	/** Server base URL (ends with "/"): R.string.ee_base_url, or "base_url" of the "ee" object in the stored server config. */
	public static String EE_BASE_URL;

	/** Yelp Fusion's business search: R.string.yelp_search_url, or "search_url" of the "yelp" object in the stored server config. */
	public static String YELP_SEARCH_URL;

	public static void init(Context context) {
		String baseUrl = configUrl("ee", "base_url", context.getString(R.string.ee_base_url));
		EE_BASE_URL = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
		YELP_SEARCH_URL = configUrl("yelp", "search_url", context.getString(R.string.yelp_search_url));
	}

	/** The URL under the key of that object in the stored server config, else the default. */
	private static String configUrl(String object, String key, String defaultUrl) {
		String url = null;
		try {
			JSONObject config = new JSONObject(SharedPreferenceUtil.getString("server-config-data", "{}")).optJSONObject(object);
			if (config != null) {
				url = config.optString(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return TextUtils.isEmpty(url) ? defaultUrl : url;
	}
}
