package com.ralnevel.android.eventedge.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorDetailActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleActivity;
import com.ralnevel.backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InteractiveMapActivityTest {

	private BackendStandIn standIn;

	@Before
	public void start() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		standIn = StandInEvent.start();
		// a device with memory to spare for the floor plan's bitmap
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 512L << 20;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
	}

	@After
	public void stop() {
		standIn.stop();
	}

	/** Enters event 1 and taps the dashboard tile with the given title; returns the screen it opens. */
	static Intent tapTile(String title) throws Exception {
		final DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter("1")).setup().get();
		final GridView grid = (GridView) dashboard.findViewById(R.id.dashboardGrid);
		for (int i = 0; i < grid.getCount(); i++) {
			final int tile = i;
			View view = grid.getAdapter().getView(i, null, grid);
			if (title.equals(((TextView) view.findViewById(R.id.dashboardTitle)).getText().toString())) {
				return StandInEvent.opens(dashboard, () -> grid.performItemClick(view, tile, grid.getItemIdAtPosition(tile)));
			}
		}
		throw new AssertionError("no tile " + title);
	}

	/** A finger tap at x, y of the view. */
	static void tap(View view, float x, float y) {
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
		assertEquals(600, map.getDrawable().getIntrinsicWidth());

		// the Auditorium's pin: 1 session there, which the agenda shows
		tapOnImage(map, 160, 120);
		final TextView name = (TextView) screen.findViewById(R.id.txtName);
		StandInRule.waitFor("the pin's popup", () -> name.isShown());
		assertEquals("Auditorium", name.getText().toString());
		assertEquals("1 sessions", ((TextView) screen.findViewById(R.id.txtDesc)).getText().toString());
		Intent agenda = StandInEvent.opens(screen, () -> screen.findViewById(R.id.txtSeeDetail).performClick());
		assertEquals(ScheduleActivity.class.getName(), agenda.getComponent().getClassName());
		assertEquals("1801", agenda.getStringExtra(ScheduleActivity.ARG_LOCATION_ID));
		Activity sessions = Robolectric.buildActivity(ScheduleActivity.class, agenda).setup().get();
		StandInRule.waitFor("the agenda", () -> StandInEvent.texts(sessions.getWindow().getDecorView()).contains("Opening keynote"));

		// the exhibitor's booth
		tapOnImage(map, 440, 290);
		StandInRule.waitFor("the pin's popup", () -> name.getText().toString().equals("Nordlicht GmbH, B12"));
		Intent exhibitor = StandInEvent.opens(screen, () -> screen.findViewById(R.id.txtSeeDetail).performClick());
		assertEquals(ExhibitorDetailActivity.class.getName(), exhibitor.getComponent().getClassName());
		Activity detail = Robolectric.buildActivity(ExhibitorDetailActivity.class, exhibitor).setup().get();
		StandInRule.waitFor("the exhibitor", () -> StandInEvent.texts(detail.getWindow().getDecorView()).contains("Sensors for the edge."));
	}

	/** A tap on the floor plan at the given pixel of its image. */
	private static void tapOnImage(InteractiveImageMap map, float x, float y) throws Exception {
		float[] point = {x, y};
		map.getImageMatrix().mapPoints(point);
		tap(map, point[0], point[1]);
	}
}
