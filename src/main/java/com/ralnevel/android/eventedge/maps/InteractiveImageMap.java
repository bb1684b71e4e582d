/*
 * Image view that shows a floor plan, keeps the pin areas of the shown map in image pixels,
 * hit-tests taps against them and draws the selected area. The first tap on an area highlights it
 * and fires onImageMapClicked, a second tap on the same visible highlight fires onBubbleClicked,
 * and a tap on no area hides the highlight and fires onMissedClicked. The public position fields
 * map image pixels to view coordinates for centering and drawing; while mExpandWidth is 0 drawing
 * falls back to the image matrix.
 */
package com.ralnevel.android.eventedge.maps;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Floor plan image with clickable pin areas ("rect" x1,y1,x2,y2 / "circle" x,y,r / "poly" x1,y1,x2,y2,...
 * in image pixels); the area last clicked is highlighted as the bubble.
 */
public class InteractiveImageMap extends ImageView {

	public interface OnImageMapClickedHandler {
		void onImageMapClicked(int id);

		void onBubbleClicked(int id);

		void onMissedClicked();
	}

	// displayed image rectangle, kept up to date by the attacher's matrix listener
	public int mExpandWidth, mExpandHeight;
	/**
	 * View coordinates of the image's top-left corner, added after scaling an image-pixel point.
	 */
	public float mScrollLeft, mScrollTop;
	public float mResizeFactorX, mResizeFactorY;

	private final ArrayList<Area> areas = new ArrayList<Area>();
	private final ArrayList<OnImageMapClickedHandler> handlers = new ArrayList<OnImageMapClickedHandler>();
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PhotoViewAttacher attacher;
	/**
	 * hideBubble keeps this reference so the area can be shown again; only clearBubble and a
	 * reload that drops the area forget it.
	 */
	private Area bubble;
	private boolean bubbleVisible;

	public InteractiveImageMap(Context context) {
		this(context, null);
	}

	public InteractiveImageMap(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Translucent orange fill (alpha 80 of 255) under an opaque orange outline 4 pixels wide.
		fillPaint.setColor(Color.argb(80, 255, 140, 0));
		strokePaint.setColor(Color.rgb(255, 140, 0));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(4);
	}

	public void setAttacher(PhotoViewAttacher attacher) {
		this.attacher = attacher;
	}

	public void addOnImageMapClickedHandler(OnImageMapClickedHandler handler) {
		handlers.add(handler);
	}

	// reads the pin areas of the map (args as MapDAO.getMapPinsWithCoordinates)
	public void loadMap(Bundle bundle) {
		// Cleared first so each load replaces the areas of the previous map or filter.
		areas.clear();
		Cursor cursor = MapDAO.getMapPinsWithCoordinates(bundle);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Column 0 is map_pin_id, 1 coordinates and 2 shape, while parse takes the shape
				// before the coordinates.
				Area area = Area.parse(cursor.getInt(0), cursor.getString(2), cursor.getString(1));
				// Rows whose coordinates cannot be parsed are skipped.
				if (area != null)
					areas.add(area);
			}
			// getMapPinsWithCoordinates hands the cursor over, so it is closed here.
			cursor.close();
		}
		// A highlighted pin that is no longer among the loaded areas, for example after a category
		// filter, is forgotten.
		if (bubble != null && findArea(bubble.id) == null)
			clearBubble();
		invalidate();
	}

	// x, y in image pixels
	public void onScreenTapped(int x, int y) {
		// When areas overlap, the first one in load order takes the tap.
		for (Area area : areas) {
			if (area.contains(x, y)) {
				// Compares the area object itself with the one that is shown.
				if (bubbleVisible && bubble == area) {
					for (OnImageMapClickedHandler handler : handlers)
						handler.onBubbleClicked(area.id);
				} else {
					showBubble(area);
					for (OnImageMapClickedHandler handler : handlers)
						handler.onImageMapClicked(area.id);
				}
				return;
			}
		}
		hideBubble();
		for (OnImageMapClickedHandler handler : handlers)
			handler.onMissedClicked();
	}

	// scrolls the pin's area to the middle of the view and highlights it
	public void centerAndShowArea(int id) {
		Area area = findArea(id);
		if (area == null)
			return;
		Drawable drawable = getDrawable();
		// Scrolling needs the attacher, a drawable with a width and the position fields; without
		// them the area is only highlighted.
		if (attacher != null && drawable != null && drawable.getIntrinsicWidth() > 0 && mExpandWidth > 0) {
			// Image pixels to view coordinates: image width 2000, mExpandWidth 1000, mScrollLeft
			// -200 and centerX 1200 give x = -200 + 1200 * 1000 / 2000 = 400, so a 1080 wide view
			// drags by 540 - 400 = 140.
			float x = mScrollLeft + area.centerX * mExpandWidth / drawable.getIntrinsicWidth();
			float y = mScrollTop + area.centerY * mExpandHeight / drawable.getIntrinsicHeight();
			attacher.onDrag(getWidth() / 2f - x, getHeight() / 2f - y);
		}
		showBubble(area);
	}

	public void hideBubble() {
		bubbleVisible = false;
		invalidate();
	}

	// forgets the highlighted area, e.g. before another image is shown
	public void clearBubble() {
		bubble = null;
		bubbleVisible = false;
		invalidate();
	}

	private void showBubble(Area area) {
		bubble = area;
		bubbleVisible = true;
		invalidate();
	}

	private Area findArea(int id) {
		for (Area area : areas) {
			if (area.id == id)
				return area;
		}
		return null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Drawable drawable = getDrawable();
		// Nothing is drawn unless a highlight is visible and the drawable has a positive width.
		if (!bubbleVisible || bubble == null || drawable == null || drawable.getIntrinsicWidth() <= 0)
			return;
		// save and restore undo the transform so later drawing is not scaled.
		canvas.save();
		// The area paths are in image pixels, so the canvas is moved and scaled into the displayed
		// image rectangle; otherwise padding and the image matrix position it.
		if (mExpandWidth > 0) {
			canvas.translate(mScrollLeft, mScrollTop);
			canvas.scale((float) mExpandWidth / drawable.getIntrinsicWidth(),
					(float) mExpandHeight / drawable.getIntrinsicHeight());
		} else {
			canvas.translate(getPaddingLeft(), getPaddingTop());
			canvas.concat(getImageMatrix());
		}
		canvas.drawPath(bubble.path, fillPaint);
		canvas.drawPath(bubble.path, strokePaint);
		canvas.restore();
	}

	private static class Area {
		final int id;
		final float[] points;
		/**
		 * A circle keeps x, y, r in points; any other shape keeps its vertices as x,y pairs.
		 */
		final boolean circle;
		final Path path = new Path();
		float centerX, centerY;

		private Area(int id, float[] points, boolean circle) {
			this.id = id;
			this.points = points;
			this.circle = circle;
			if (circle) {
				centerX = points[0];
				centerY = points[1];
				path.addCircle(centerX, centerY, points[2], Path.Direction.CW);
			} else {
				path.moveTo(points[0], points[1]);
				// Sums the vertices after the first, then adds the first after the loop: the
				// rectangle 0,0 10,0 10,20 0,20 gives (20 / 4, 40 / 4) = (5, 10); a trailing odd
				// value is ignored.
				for (int i = 2; i + 1 < points.length; i += 2) {
					path.lineTo(points[i], points[i + 1]);
					centerX += points[i];
					centerY += points[i + 1];
				}
				path.close();
				centerX = (centerX + points[0]) / (points.length / 2);
				centerY = (centerY + points[1]) / (points.length / 2);
			}
		}

		static Area parse(int id, String shape, String coordinates) {
			if (coordinates == null)
				return null;
			// One value that is not a number rejects the whole area.
			String[] parts = coordinates.split(",");
			float[] values = new float[parts.length];
			try {
				for (int i = 0; i < parts.length; i++)
					values[i] = Float.parseFloat(parts[i].trim());
			} catch (NumberFormatException e) {
				return null;
			}
			// With no shape name the kind follows the value count: 3 values make a circle and 4 a
			// rectangle; an unknown name or any other count makes a polygon.
			if ("circle".equalsIgnoreCase(shape) || (shape == null && values.length == 3))
				return values.length >= 3 ? new Area(id, values, true) : null;
			if ("rect".equalsIgnoreCase(shape) || (shape == null && values.length == 4)) {
				if (values.length < 4)
					return null;
				// Rectangle x1,y1,x2,y2 becomes the corners (x1,y1), (x2,y1), (x2,y2), (x1,y2);
				// 0,0,10,20 gives 0,0 10,0 10,20 0,20.
				return new Area(id, new float[] { values[0], values[1], values[2], values[1],
						values[2], values[3], values[0], values[3] }, false);
			}
			// A polygon needs at least three vertices.
			return values.length >= 6 ? new Area(id, values, false) : null;
		}

		boolean contains(float x, float y) {
			if (circle) {
				float dx = x - points[0], dy = y - points[1];
				// Comparing squared distances avoids a square root; points on the rim count as
				// inside.
				return dx * dx + dy * dy <= points[2] * points[2];
			}
			// even-odd rule over the polygon's edges
			boolean inside = false;
			int n = points.length / 2;
			for (int i = 0, j = n - 1; i < n; j = i++) {
				float xi = points[2 * i], yi = points[2 * i + 1], xj = points[2 * j], yj = points[2 * j + 1];
				// Counts crossings of a rightward ray from the point; the test that yi and yj lie
				// on opposite sides of y also keeps yj - yi from being 0.
				if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
					inside = !inside;
			}
			return inside;
		}
	}
}
