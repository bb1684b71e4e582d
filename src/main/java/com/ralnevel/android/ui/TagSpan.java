/*
 * Replaces a run of text with a pill: getSize reserves the text width plus padding on both sides,
 * and draw fills a rounded rectangle of that width from line top to bottom, then draws the text
 * inset by the padding.
 */
package com.ralnevel.android.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws its text as a tag: in the text colour on a rounded background.
 */
public class TagSpan extends ReplacementSpan {

	private final int backgroundColor;
	private final int textColor;

	public TagSpan(int backgroundColor, int textColor) {
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
	}

	private float padding(Paint paint) {
		// A quarter of the text size, used for side padding and corner radius alike; e.g. 40 px
		// text gives 10 px of each.
		return paint.getTextSize() / 4;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		// E.g. text 100 px wide at size 40 takes 100 + 2 × 10 = 120 px; fm is left untouched, so
		// the line height stays that of the text.
		return Math.round(paint.measureText(text, start, end) + 2 * padding(paint));
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
			int top, int y, int bottom, Paint paint) {
		float width = paint.measureText(text, start, end) + 2 * padding(paint);
		RectF rect = new RectF(x, top, x + width, bottom);
		paint.setColor(backgroundColor);
		canvas.drawRoundRect(rect, padding(paint), padding(paint), paint);
		paint.setColor(textColor);
		canvas.drawText(text, start, end, x + padding(paint), y, paint);
	}
}
