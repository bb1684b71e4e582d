/*
 * On every drawable state change, applies a light gray multiply filter to one drawable while the
 * button is pressed and clears the filter otherwise. The drawable is the image by default, or the
 * background once setDrawableAsBackground(true) is called. If the chosen drawable is null, nothing
 * changes.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Action bar button that darkens its picture while pressed; the picture is
 * either its image or, after setDrawableAsBackground(true), its background.
 */
public class CustomImageButton extends ImageButton {

	private static final int PRESSED_COLOR = Color.LTGRAY;
	private boolean drawableAsBackground;

	public CustomImageButton(Context context) {
		super(context);
	}

	public CustomImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawableAsBackground(boolean isAsBackground) {
		drawableAsBackground = isAsBackground;
		// Makes drawableStateChanged run at once, so the newly chosen drawable picks up the
		// current pressed state.
		refreshDrawableState();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		Drawable drawable = drawableAsBackground ? getBackground() : getDrawable();
		if (drawable == null) {
			return;
		}
		if (isPressed()) {
			// MULTIPLY with light gray scales each color channel down, so white becomes light gray
			// and black stays black.
			drawable.setColorFilter(PRESSED_COLOR, PorterDuff.Mode.MULTIPLY);
		} else {
			drawable.clearColorFilter();
		}
		invalidate();
	}
}
