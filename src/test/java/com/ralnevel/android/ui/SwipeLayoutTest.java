/*
 * Feeds touch sequences to a SwipeLayout holding a 100 px left-aligned back view and a 300 px
 * front view, and records each listener callback as a string. A rightward drag should stop the
 * front view at the back view's width and report begin, clamp, sticky edge and end. A touch
 * without movement should report a click, and a drag with swiping disabled should report nothing.
 */
package com.ralnevel.android.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipeLayoutTest {

	private final List<String> calls = new ArrayList<String>();

	@Test
	public void reportsSwipeStepsAndClicks() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SwipeLayout layout = new SwipeLayout(activity);
		layout.addView(new View(activity), new FrameLayout.LayoutParams(100, 50, Gravity.LEFT));
		View front = new View(activity);
		layout.addView(front, new FrameLayout.LayoutParams(300, 50));
		activity.setContentView(layout);
		// Measures and lays out the layout by hand at 300 by 50, so the children have real widths
		// before any touch arrives.
		layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 300, 50);
		layout.setOnSwipeListener(new SwipeLayout.OnSwipeListener() {
			public void onBeginSwipe(SwipeLayout l, boolean moveToRight) {
				calls.add("begin " + moveToRight);
			}

			public void onSwipeClampReached(SwipeLayout l, boolean moveToRight) {
				calls.add("clamp " + moveToRight);
			}

			public void onLeftStickyEdge(SwipeLayout l, boolean moveToRight) {
				calls.add("left");
			}

			public void onRightStickyEdge(SwipeLayout l, boolean moveToRight) {
				calls.add("right");
			}

			public void onSwipeEnd(SwipeLayout l) {
				calls.add("end");
			}

			public void onItemClick(SwipeLayout l) {
				calls.add("click");
			}
		});

		// Drags right from x 10 through 80 to 200, 190 px in all, yet the front view stops at a
		// translation of 100, the back view's width. Before the click, the expected list holds
		// 'begin true', 'clamp true', 'left' and 'end'.
		touch(layout, 10, 80, 200);
		assertEquals(100f, front.getTranslationX(), 0f);
		// Down, move and up all at x 150 count as a tap and report 'click'.
		touch(layout, 150, 150);
		layout.setSwipeEnabled(false);
		// With swiping disabled, this drag adds no entry, so the list still ends with 'click'.
		touch(layout, 10, 200);

		assertEquals("[begin true, clamp true, left, end, click]", calls.toString());
	}

	// down at the first x, moves to the others, up at the last
	private static void touch(View view, float... xs) {
		// All events share one timestamp and y stays at 25, the vertical middle of the 50 px
		// layout; only x changes.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], 25, 0));
		for (int i = 1; i < xs.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, xs[i], 25, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xs[xs.length - 1], 25, 0));
	}
}
