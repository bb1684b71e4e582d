/*
 * Sets the view's layout height on every animation frame. In mode 0 the view is made visible and
 * grows from zero to the stored height. In any other mode it shrinks from the stored height to
 * zero and is then set to GONE. The stored height starts as the view's height at construction, and
 * setHeight can replace it before the animation starts.
 */
package com.ralnevel.android.eventedge.videos;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a view to its height (mode 0, show) or shrinks it away (mode 1, hide).
 */
public class ShowHideViewAnimation extends Animation {

	private final View view;
	private final int mode;
	private int height;

	public ShowHideViewAnimation(View view, int duration, int mode) {
		this.view = view;
		this.mode = mode;
		// This is read once, here, so a view that has not been laid out yet gives 0 and needs
		// setHeight.
		this.height = view.getHeight();
		setDuration(duration);
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (mode == 0) {
			view.setVisibility(View.VISIBLE);
			view.getLayoutParams().height = (int) (height * interpolatedTime);
		} else if (interpolatedTime < 1f) {
			view.getLayoutParams().height = (int) (height * (1f - interpolatedTime));
		} else {
			// The full height is put back so that a later show animation grows to it, while GONE
			// keeps the view from taking space.
			view.setVisibility(View.GONE);
			view.getLayoutParams().height = height;
		}
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
