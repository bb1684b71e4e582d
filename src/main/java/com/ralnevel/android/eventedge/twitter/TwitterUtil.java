package com.ralnevel.android.eventedge.twitter;

import com.ralnevel.android.storage.SharedPreferenceUtil;

/**
 * Twitter display settings chosen in SettingActivity.
 */
public class TwitterUtil {

	static final String KEY_TEXT_SIZE = "twitter_text_size";
	static final int[] TEXT_SIZES = {12, 14, 18};

	/**
	 * Text size (sp) of tweets; medium unless changed.
	 */
	public static float getDefaultTextSize() {
		return SharedPreferenceUtil.getInt(KEY_TEXT_SIZE, TEXT_SIZES[1]);
	}
}
