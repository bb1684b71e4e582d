/*
 * Tests the maps screen of event "1". Floor-plan pins open a location's agenda or an exhibitor. On
 * the Google map page, the overlay and pins are found by drawing the map view into a recording
 * Canvas. A floor plan that cannot be downloaded offers to try again. Taps are real touch events:
 * tap sends a down and an up, and tapOnImage first maps image pixels to view coordinates through
 * the image matrix.
 */
package com.ralnevel.android.eventedge.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorDetailActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InteractiveMapActivityTest extends StandInEventBase {

	/** Enters event 1 and taps the dashboard tile with the given title; returns the screen it opens. */
	public static Intent tapTile(String title) throws Exception {
		// Enters event "1" without an account argument, then asks the dashboard's tile for the
		// intent it opens.
		final DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter("1")).setup().get();
		return StandInEvent.tile(dashboard, title);
	}

	/** A finger tap at x, y of the view. */
	public static void tap(View view, float x, float y) {
		// Both events share this down time, and the up comes 50 ms after the down.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}


	@Test
	public void theFloorPlanShowsItsPinsWhichOpenTheirLocationsSessionsAndTheirExhibitor() throws Exception {
		Intent intent = tapTile("Maps");
		assertEquals(InteractiveMapActivity.class.getName(), intent.getComponent().getClassName());
		final InteractiveMapActivity screen = Robolectric.buildActivity(InteractiveMapActivity.class, intent).setup().get();
		final InteractiveImageMap map = (InteractiveImageMap) screen.findViewById(R.id.mapView);
		StandInRule.waitFor("the floor plan", () -> map.getDrawable() != null && map.getVisibility() == View.VISIBLE);
		// The floor plan counts as loaded when its drawable is shown with an intrinsic width of
		// 600 pixels.
		assertEquals(600, map.getDrawable().getIntrinsicWidth());

		// the main hall's pin: its sessions, which the agenda shows
		tapOnImage(map, 160, 120);
		final TextView name = (TextView) screen.findViewById(R.id.txtName);
		StandInRule.waitFor("the pin's popup", () -> name.isShown());
		assertEquals("Main hall", name.getText().toString());
		// The description must be a count without a leading zero, such as "12 sessions".
		assertTrue(((TextView) screen.findViewById(R.id.txtDesc)).getText().toString().matches("[1-9][0-9]* sessions"));
		Intent agenda = StandInEvent.opens(screen, () -> screen.findViewById(R.id.txtSeeDetail).performClick());
		assertEquals(ScheduleActivity.class.getName(), agenda.getComponent().getClassName());
		// The agenda is opened filtered by location 1101.
		assertEquals("1101", agenda.getStringExtra(ScheduleActivity.ARG_LOCATION_ID));
		Activity sessions = Robolectric.buildActivity(ScheduleActivity.class, agenda).setup().get();
		StandInRule.waitFor("the agenda", () -> StandInEvent.texts(sessions.getWindow().getDecorView()).contains("Closing drinks"));

		// the exhibitor's booth
		tapOnImage(map, 440, 290);
		// The same popup is reused, so the wait is for its name to change to the booth.
		StandInRule.waitFor("the pin's popup", () -> name.getText().toString().equals("Nordlicht GmbH, B12"));
		Intent exhibitor = StandInEvent.opens(screen, () -> screen.findViewById(R.id.txtSeeDetail).performClick());
		assertEquals(ExhibitorDetailActivity.class.getName(), exhibitor.getComponent().getClassName());
		Activity detail = Robolectric.buildActivity(ExhibitorDetailActivity.class, exhibitor).setup().get();
		StandInRule.waitFor("the exhibitor", () -> StandInEvent.texts(detail.getWindow().getDecorView()).contains("Sensors for the edge."));
	}

	@Test
	public void theGoogleMapShowsItsOverlayAndPinsWhoseInfoWindowOpensTheLocationsSessions() throws Exception {
		final InteractiveMapActivity screen = Robolectric.buildActivity(InteractiveMapActivity.class, tapTile("Maps")).setup().get();
		// swipe to the second map
		((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
		// One-element array so the getMapAsync callback can hand back the map.
		final GoogleMap[] found = new GoogleMap[1];
		StandInRule.waitFor("the Google map", () -> {
			// The map page sits among the child fragments of the first fragment; getMapAsync is
			// asked again on every attempt until the callback has fired.
			for (Fragment page : screen.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
				if (page instanceof GoogleMapFragment && page.getView() != null) {
					((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(map -> found[0] = map);
				}
			}
			return found[0] != null;
		});
		final GoogleMap map = found[0];
		final View mapView = screen.findViewById(R.id.map);
		final Drawn drawn = new Drawn();
		// Each attempt clears the records and redraws, until exactly one overlay and two pins are
		// drawn.
		StandInRule.waitFor("the overlay and the pins", () -> {
			drawn.clear();
			mapView.draw(drawn);
			return drawn.overlays.size() == 1 && drawn.pins.size() == 2;
		});
		// The overlay's centre point, projected to the screen, must fall inside the drawn overlay
		// rectangle.
		Point center = map.getProjection().toScreenLocation(new LatLng(38.7681, -9.0940));
		assertTrue(drawn.overlays.get(0).contains(center.x, center.y));

		// Room Tejo's pin, then its info window
		Point pin = map.getProjection().toScreenLocation(new LatLng(38.7686, -9.0945));
		// The tap lands 10 pixels above the pin's projected position.
		tap(mapView, pin.x, pin.y - 10);
		// The pin is projected again because tapping a marker can move the camera.
		pin = map.getProjection().toScreenLocation(new LatLng(38.7686, -9.0945));
		// 31 pixels above the pin is where the tap opens the info window.
		final float x = pin.x, y = pin.y - 31;
		Intent agenda = StandInEvent.opens(screen, () -> tap(mapView, x, y));
		assertEquals(ScheduleActivity.class.getName(), agenda.getComponent().getClassName());
		assertEquals("1102", agenda.getStringExtra(ScheduleActivity.ARG_LOCATION_ID));
	}

	/** What the map view draws: ground overlays (bitmaps scaled into a rectangle) and default pins (circles). */
	private static class Drawn extends Canvas {
		/**
		 * Each drawBitmap call adds a copy of its destination rectangle.
		 */
		final List<RectF> overlays = new ArrayList<RectF>();
		/**
		 * Each drawCircle call adds its centre point.
		 */
		final List<PointF> pins = new ArrayList<PointF>();

		void clear() {
			overlays.clear();
			pins.clear();
		}

		/**
		 * Only this drawBitmap overload is recorded; other overloads are not.
		 */
		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
			overlays.add(new RectF(dst));
		}

		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			pins.add(new PointF(cx, cy));
		}
	}

	@Test
	public void aFloorPlanThatCannotBeDownloadedOffersToTryAgain() throws Exception {
		Intent intent = tapTile("Maps");
		// Stopping standIn before the screen is built makes the floor-plan download fail.
		standIn.stop();
		final InteractiveMapActivity screen = Robolectric.buildActivity(InteractiveMapActivity.class, intent).setup().get();
		final TextView tryAgain = (TextView) screen.findViewById(R.id.btnTryAgain);
		StandInRule.waitFor("the map's message", tryAgain::isShown);
		assertEquals(screen.getString(R.string.venuemap_try_again), tryAgain.getText().toString());
		// While the try-again message shows, the floor-plan view stays hidden.
		assertFalse(screen.findViewById(R.id.mapView).isShown());
	}

	/** A tap on the floor plan at the given pixel of its image. */
	private static void tapOnImage(InteractiveImageMap map, float x, float y) throws Exception {
		// mapPoints rewrites the array in place with the view coordinates.
		float[] point = {x, y};
		map.getImageMatrix().mapPoints(point);
		tap(map, point[0], point[1]);
	}
}
