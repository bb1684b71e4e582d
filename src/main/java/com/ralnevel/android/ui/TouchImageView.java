/*
 * Keeps one Matrix that maps the drawable onto the view, plus a scale field that tracks the zoom
 * relative to the fitted image. fitImage resets both to a centred fit whenever the drawable or the
 * view size changes. The scale listener multiplies the matrix around the pinch focus, and moves
 * made while zoomed add translations. Panning works only above 1x, and returning to 1x re-fits the
 * image.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms with a pinch (1x to 4x) and pans a zoomed image by dragging.
 */
public class TouchImageView extends ImageView {

	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 4f;

	// null while the super constructor sets the first image
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final PointF last = new PointF();
	private float scale = MIN_SCALE;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// Clamps the target zoom, then recomputes factor so the matrix gets exactly the
				// clamped change: at scale 3.5, a factor of 1.5 would give 5.25, which clamps to
				// 4, so the matrix is scaled by 4/3.5.
				float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
				factor = newScale / scale;
				scale = newScale;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				// Back at 1x, re-fitting drops any pan left over and centres the image again.
				if (scale == MIN_SCALE) {
					fitImage();
				}
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Skipped while the super constructor runs; onSizeChanged fits the image once the view has
		// a size.
		if (matrix != null) {
			scale = MIN_SCALE;
			fitImage();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		scale = MIN_SCALE;
		fitImage();
	}

	// Unzoomed: the whole image centred in the view.
	private void fitImage() {
		Drawable drawable = getDrawable();
		matrix.reset();
		// Before layout the width is 0, so the matrix stays the identity.
		if (drawable != null && getWidth() > 0) {
			matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && scale > MIN_SCALE) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				setImageMatrix(matrix);
			}
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Later pans continue from the finger still down; without this, the next move would
			// jump by the distance between the two fingers.
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(remaining), event.getY(remaining));
			break;
		default:
			break;
		}
		return true;
	}
}
