// Stand-in for Android-Image-Cropper's CropImageView (not served by any registry): shows a bitmap with a crop
// window that a drag moves and a pinch resizes, and hands out the bitmap under the window.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class CropImageView extends View {

	public interface OnSetImageUriCompleteListener {
		void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
	}

	public interface OnCropImageCompleteListener {
		void onCropImageComplete(CropImageView view, CropResult result);
	}

	public static class CropResult {
	}

	private Bitmap bitmap;
	/** the crop window in bitmap coordinates */
	private final RectF crop = new RectF();
	private int aspectX = 1;
	private int aspectY = 1;
	private boolean fixedAspectRatio;
	private final Matrix matrix = new Matrix();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final ScaleGestureDetector scaleDetector;
	private float lastX, lastY;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				float halfW = Math.min(crop.width() * factor, bitmap.getWidth()) / 2;
				float halfH = fixedAspectRatio ? halfW * aspectY / aspectX : Math.min(crop.height() * factor, bitmap.getHeight()) / 2;
				if (halfH * 2 > bitmap.getHeight()) {
					halfH = bitmap.getHeight() / 2f;
					halfW = halfH * aspectX / aspectY;
				}
				crop.set(crop.centerX() - halfW, crop.centerY() - halfH, crop.centerX() + halfW, crop.centerY() + halfH);
				moveCropBy(0, 0);
				return true;
			}
		});
	}

	public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
		aspectX = aspectRatioX;
		aspectY = aspectRatioY;
		resetCropWindow();
	}

	public void setFixedAspectRatio(boolean fixedAspectRatio) {
		this.fixedAspectRatio = fixedAspectRatio;
		resetCropWindow();
	}

	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		resetCropWindow();
	}

	public Bitmap getCroppedImage() {
		if (bitmap == null) {
			return null;
		}
		return Bitmap.createBitmap(bitmap, Math.round(crop.left), Math.round(crop.top),
				Math.max(1, Math.round(crop.width())), Math.max(1, Math.round(crop.height())));
	}

	/** the whole image, or with a fixed aspect ratio the largest window of that ratio, centred */
	private void resetCropWindow() {
		if (bitmap == null) {
			return;
		}
		float w = bitmap.getWidth(), h = bitmap.getHeight();
		if (fixedAspectRatio) {
			if (w * aspectY > h * aspectX) {
				w = h * aspectX / aspectY;
			} else {
				h = w * aspectY / aspectX;
			}
		}
		crop.set((bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, (bitmap.getWidth() + w) / 2, (bitmap.getHeight() + h) / 2);
		invalidate();
	}

	private void moveCropBy(float dx, float dy) {
		dx = Math.max(-crop.left, Math.min(dx, bitmap.getWidth() - crop.right));
		dy = Math.max(-crop.top, Math.min(dy, bitmap.getHeight() - crop.bottom));
		crop.offset(dx, dy);
		invalidate();
	}

	private float scale() {
		return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null || getWidth() == 0) {
			return;
		}
		float scale = scale();
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
		canvas.drawBitmap(bitmap, matrix, paint);
		RectF window = new RectF();
		matrix.mapRect(window, crop);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x99000000);
		canvas.drawRect(0, 0, getWidth(), window.top, paint);
		canvas.drawRect(0, window.bottom, getWidth(), getHeight(), paint);
		canvas.drawRect(0, window.top, window.left, window.bottom, paint);
		canvas.drawRect(window.right, window.top, getWidth(), window.bottom, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(3);
		canvas.drawRect(window, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null) {
			return false;
		}
		scaleDetector.onTouchEvent(event);
		// A drag anywhere on the view moves the window, and only a pinch resizes it about its
		// centre; the library's corner and edge handles for resizing are absent in this stub.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
			float scale = scale();
			moveCropBy((event.getX() - lastX) / scale, (event.getY() - lastY) / scale);
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}
