/*
 * Turns a string into a square barcode Bitmap with ZXing's MultiFormatWriter. The constructor
 * fixes the contents, the format and the side length, and encodeAsBitmap renders the bit matrix as
 * black and white pixels.
 */
package com.ralnevel.android.eventedge.profiles;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes text (type "TEXT_TYPE") as a square barcode bitmap of the given format, e.g. QR_CODE.
 */
public class QRCodeEncoder {

	private final String contents;
	private final BarcodeFormat format;
	private final int dimension;

	public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
		this.contents = data;
		// valueOf needs an exact BarcodeFormat name such as "QR_CODE" and throws
		// IllegalArgumentException for any other string.
		this.format = BarcodeFormat.valueOf(format);
		this.dimension = dimension;
	}

	public Bitmap encodeAsBitmap() throws WriterException {
		// Null contents give a null bitmap instead of an encoding exception.
		if (contents == null) {
			return null;
		}
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// UTF-8 is requested so that non-ASCII text keeps its characters.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix result = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
		// The size is taken from the returned matrix, which may differ from the requested
		// dimension.
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixels are stored row by row, so with width 200 the point x=3, y=2 lands at
				// index 2*200+3 = 403.
				pixels[y * width + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
