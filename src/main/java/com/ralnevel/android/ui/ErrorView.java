/*
 * Builds a centred vertical placeholder by inflating the error_view layout into itself; both
 * constructors run the same init, so it looks the same whether made in code or from XML.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ralnevel.android.eventedge.mic2015.R;

/**
 * Empty/error placeholder: an image (img_blank) above a message (txt_err).
 */
public class ErrorView extends LinearLayout {

	public ErrorView(Context context) {
		super(context);
		init();
	}

	public ErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// Passing this as root attaches the inflated views to this layout.
		LayoutInflater.from(getContext()).inflate(R.layout.error_view, this);
	}
}
