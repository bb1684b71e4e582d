/*
 * Shows a dialog grid of colour swatches: first the colour passed in, then twelve evenly spaced
 * hues at three brightness levels. Tapping a swatch reports its colour to the listener and
 * dismisses the dialog. Cancelling instead reports onCancelled with REQUEST_COLOR; a plain dismiss
 * does not trigger the cancel listener.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;

/**
 * Team colour dialog: a palette of hues in three shades around the current colour.
 */
public class ColorPicker extends Dialog {

	public static final int REQUEST_COLOR = 1;
	private static final int HUES = 12;

	public interface OnColorChangedListener {
		void colorChanged(int color);

		void onCancelled(int requestType);
	}

	private final OnColorChangedListener listener;
	private final int initialColor;

	public ColorPicker(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GridLayout grid = new GridLayout(getContext());
		// Six columns with the initial colour in the first cell, so 1 + 3 × 12 = 37 swatches fill
		// six full rows plus one cell of a seventh, and each shade's hues are shifted by one cell.
		grid.setColumnCount(HUES / 2);
		// Converts 48dp to pixels; at density 2.0 this is 96.
		int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
		float[] shades = {1f, 0.75f, 0.5f};
		addSwatch(grid, initialColor, size);
		for (float value : shades) {
			for (int i = 0; i < HUES; i++) {
				// Hue steps of 360/12 = 30 degrees at saturation 0.8; i = 4 gives hue 120.
				addSwatch(grid, Color.HSVToColor(new float[]{i * 360f / HUES, 0.8f, value}), size);
			}
		}
		setContentView(grid);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancelled(REQUEST_COLOR);
			}
		});
	}

	private void addSwatch(GridLayout grid, final int color, int size) {
		View swatch = new View(getContext());
		swatch.setBackgroundColor(color);
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		params.width = size;
		params.height = size;
		// Margins are raw pixels, not scaled by density.
		params.setMargins(4, 4, 4, 4);
		swatch.setLayoutParams(params);
		swatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.colorChanged(color);
				dismiss();
			}
		});
		grid.addView(swatch);
	}
}
