/*
 * Opens SortingPopup with three sort names and a preselected position. It then checks that the
 * popup shows that row as checked, that clicking a row hands the item's position and text to the
 * list's listener, and that the listener's call to hidePopup closes the window.
 */
package com.ralnevel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SortingPopupTest {

	private String chosen;

	@Test
	public void showsSelectedItemAndReportsChosenOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View anchor = new View(activity);
		activity.setContentView(anchor);
		final SortingPopup popup = new SortingPopup(activity, new String[] { "Name", "Date", "Category" });
		popup.getSortingListview().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chosen = position + " " + parent.getItemAtPosition(position);
				popup.hidePopup();
			}
		});

		// Anchors the popup to the activity's content view, with row 2 ('Category') marked as
		// checked.
		popup.showPopup(anchor, 2);
		ListView list = popup.getSortingListview();
		assertTrue(popup.getPopupWindow().isShowing());
		assertEquals(2, list.getCheckedItemPosition());

		// A null row view is enough because the listener reads only the position and the adapter;
		// position 1 maps to 'Date'.
		list.performItemClick(null, 1, 1);
		assertEquals("1 Date", chosen);
		assertFalse(popup.getPopupWindow().isShowing());
	}
}
