package com.ralnevel.android.ui.parallax;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;

public class ParallaxUtil {

	/**
	 * How far the content under the header has scrolled: the list's scroll
	 * (its first item being the header's placeholder) or, without a list,
	 * the scroll view's scrollY.
	 */
	public static int getScrollY(AbsListView view, int headerHeight, int scrollY, int firstVisiblePosition) {
		if (view == null) {
			return scrollY;
		}
		View child = view.getChildAt(0);
		if (child == null) {
			return 0;
		}
		int header = firstVisiblePosition >= 1 ? headerHeight : 0;
		return -child.getTop() + firstVisiblePosition * child.getHeight() + header;
	}

	public static Bitmap fastblur(Context context, Bitmap bitmap, int radius) {
		return fastblur(bitmap, radius);
	}

	/**
	 * Returns a blurred copy of the bitmap (box blur, horizontal then vertical).
	 */
	public static Bitmap fastblur(Bitmap bitmap, int radius) {
		Bitmap blurred = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1) {
			return blurred;
		}
		int w = blurred.getWidth();
		int h = blurred.getHeight();
		int[] pixels = new int[w * h];
		blurred.getPixels(pixels, 0, w, 0, 0, w, h);
		blurPass(pixels, w, h, radius, 1, w);
		blurPass(pixels, h, w, radius, w, 1);
		blurred.setPixels(pixels, 0, w, 0, 0, w, h);
		return blurred;
	}

	// Blurs `lines` lines of `len` pixels each; step = distance between neighbours in a line.
	private static void blurPass(int[] px, int len, int lines, int radius, int step, int lineStep) {
		int[] line = new int[len];
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep;
			for (int i = 0; i < len; i++) {
				line[i] = px[base + i * step];
			}
			for (int i = 0; i < len; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
					int c = line[k];
					a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
					n++;
				}
				px[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
	}
}
