/*
 * Clips a network image to rounded corners or an oval: each onDraw rebuilds a clip path from the
 * view's current size and draws the image inside it.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.android.volley.ui.NetworkImageView;

/**
 * NetworkImageView (loads its URL through the app's ImageLoader) drawn with
 * rounded corners, or as an oval after setOval(true).
 */
public class RoundedImageView extends NetworkImageView {

	/**
	 * In dp; turned into pixels at draw time, e.g. 6 dp at density 2 gives a 12 px radius.
	 */
	private static final float CORNER_RADIUS_DP = 6f;

	private final Path clipPath = new Path();
	private final RectF bounds = new RectF();
	private boolean oval;

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOval(boolean oval) {
		this.oval = oval;
		invalidate();
	}

	/**
	 * Passes the same bound for width and height to the image request.
	 */
	public void setMaxImageSize(int maxSize) {
		setMaxImageSize(maxSize, maxSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rebuilt on every draw, so size changes and setOval take effect without extra
		// bookkeeping; the path and rect are reused fields, so no objects are allocated while
		// drawing.
		bounds.set(0, 0, getWidth(), getHeight());
		clipPath.reset();
		if (oval) {
			clipPath.addOval(bounds, Path.Direction.CW);
		} else {
			float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
			clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
		}
		// save and restore keep the clip from applying to later drawing on the same canvas.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
