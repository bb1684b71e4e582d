package com.ralnevel.android.ui.parallax;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.ui.NetworkImageView;

/**
 * Header picture (loaded from a URL) that moves at half the header's speed:
 * it is told the header's translation and shifts back by half of it.
 */
public class ParallaxImageView extends NetworkImageView {

	public ParallaxImageView(Context context) {
		super(context);
	}

	public ParallaxImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurrentTranslation(int headerTranslation) {
		setTranslationY(-headerTranslation / 2f);
	}
}
