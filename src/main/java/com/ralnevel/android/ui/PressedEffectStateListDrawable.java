/*
 * Gives any drawable a pressed look without a second image: the same drawable serves both states,
 * and each state change sets a multiply colour filter while pressed and clears it otherwise.
 */
package com.ralnevel.android.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Shows one drawable, tinted with the pressed colour while pressed.
 */
public class PressedEffectStateListDrawable extends StateListDrawable {

	private final int pressedColor;

	public PressedEffectStateListDrawable(Drawable drawable, int pressedColor) {
		this.pressedColor = pressedColor;
		// The pressed entry goes first because StateListDrawable picks the first matching entry
		// and the empty set matches every state.
		addState(new int[] { android.R.attr.state_pressed }, drawable);
		addState(new int[] {}, drawable);
	}

	@Override
	protected boolean onStateChange(int[] states) {
		boolean pressed = false;
		for (int state : states) {
			if (state == android.R.attr.state_pressed) {
				pressed = true;
			}
		}
		if (pressed) {
			setColorFilter(pressedColor, PorterDuff.Mode.MULTIPLY);
		} else {
			clearColorFilter();
		}
		return super.onStateChange(states);
	}

	@Override
	public boolean isStateful() {
		// Always stateful, so the view passes state changes here even when the wrapped drawable is
		// not stateful.
		return true;
	}
}
