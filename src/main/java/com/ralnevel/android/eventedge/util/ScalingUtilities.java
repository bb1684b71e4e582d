/*
 * decodeFromFile first reads only the image bounds. It picks a power-of-two subsample that keeps
 * both sides at or above the target, then decodes at that size. createScaledBitmap then draws the
 * result into a new ARGB_8888 bitmap, cropping or fitting it to the target size.
 */
package com.ralnevel.android.eventedge.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/** Bitmap scaling: FIT keeps the whole image inside the size, CROP fills the size and cuts the overflow. */
public class ScalingUtilities {

	public enum ScalingLogic {
		CROP, FIT
	}

	public static Bitmap decodeFromFile(String path, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// For 4000x3000 into 800x800: half is 2000x1500, which passes, and a quarter is 1000x750,
		// which fails. So sampleSize stays 2 and the image is decoded at 2000x1500.
		while (options.outWidth / (sampleSize * 2) >= dstWidth && options.outHeight / (sampleSize * 2) >= dstHeight) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		return bitmap == null ? null : createScaledBitmap(bitmap, dstWidth, dstHeight, scalingLogic);
	}

	public static Bitmap createScaledBitmap(Bitmap source, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		float srcAspect = (float) source.getWidth() / source.getHeight();
		float dstAspect = (float) dstWidth / dstHeight;
		Rect srcRect = new Rect(0, 0, source.getWidth(), source.getHeight());
		Rect dstRect;
		if (scalingLogic == ScalingLogic.CROP) {
			// A 2000x1500 source (aspect 1.33) against a square target keeps a centred 1500-wide
			// strip from x 250 to 1750.
			if (srcAspect > dstAspect) {
				int width = (int) (source.getHeight() * dstAspect);
				int left = (source.getWidth() - width) / 2;
				srcRect = new Rect(left, 0, left + width, source.getHeight());
			} else {
				int height = (int) (source.getWidth() / dstAspect);
				int top = (source.getHeight() - height) / 2;
				srcRect = new Rect(0, top, source.getWidth(), top + height);
			}
			dstRect = new Rect(0, 0, dstWidth, dstHeight);
		} else if (srcAspect > dstAspect) {
			// FIT on 2000x1500 into 800x800 gives 800x600. Math.max keeps an extremely wide image
			// at least 1 pixel tall.
			dstRect = new Rect(0, 0, dstWidth, Math.max(1, (int) (dstWidth / srcAspect)));
		} else {
			dstRect = new Rect(0, 0, Math.max(1, (int) (dstHeight * srcAspect)), dstHeight);
		}
		Bitmap scaled = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
		// Bitmap filtering smooths the scaling when the image is drawn.
		new Canvas(scaled).drawBitmap(source, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaled;
	}
}
