/*
 * Drives the event list against the backend of StandInRule: it reads the event names shown on each
 * tab, filters them through the search box, and taps rows to check that one event asks for a
 * log-in while another registers the device with the backend. Each check polls with waitFor
 * because the lists fill in after the activity is set up.
 */
package com.ralnevel.android.eventedge.events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.mic2015.LoginActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.ui.CustomSearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EventListActivityTest {

	@Rule
	public StandInRule backend = new StandInRule();

	private EventListActivity activity;

	/** Upcoming / Past from getUpdatesBeforeAppStarts, search, a log-in event, an open event registering the device. */
	@Test
	public void picksAnEvent() throws Exception {
		activity = Robolectric.buildActivity(EventListActivity.class).setup().get();
		StandInRule.waitFor("the events", () -> names(0).size() == 3);
		assertEquals(Arrays.asList("EventEdge Summit", "Partner Day", "Expo Day"), names(0));
		assertEquals(Arrays.asList("EventEdge Summit 2015"), names(1));

		((CustomSearchView) activity.findViewById(R.id.customSearchView)).getSearchBox().setText("berlin");
		// The search narrows tab 0 to the single event that matches the typed text.
		StandInRule.waitFor("the search", () -> names(0).size() == 1);
		assertEquals(Arrays.asList("Partner Day"), names(0));
		// Row 0 of the filtered list is the event with id 2, which starts LoginActivity for a
		// result instead of opening the event.
		click(0, 0);
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals("2", login.intent.getStringExtra(LoginActivity.ARG_EVENT_ID));

		((CustomSearchView) activity.findViewById(R.id.customSearchView)).getSearchBox().setText("");
		StandInRule.waitFor("the full list", () -> names(0).size() == 3);
		// With the search cleared, row 0 is the first event again, and the assertion below expects
		// the device it registers to carry event id 1.
		click(0, 0);
		StandInRule.waitFor("the device key", () -> EventPreferenceUtil.getString("device_key", "1") != null);
		assertEquals("1", backend.standIn.device(EventPreferenceUtil.getString("device_key", "1")).getString("event_id"));
	}

	/**
	 * Assumes the tab's fragment has already built its view; the list is looked up inside it by
	 * R.id.eventList.
	 */
	private ListView list(int tab) {
		List<Fragment> tabs = activity.getSupportFragmentManager().getFragments();
		return (ListView) tabs.get(tab).getView().findViewById(R.id.eventList);
	}

	/** The event names the tab shows, laid out as on a 480x800 screen. */
	private List<String> names(int tab) {
		StandInRule.layOut(activity);
		ListView list = list(tab);
		List<String> names = new ArrayList<>();
		// Only child views count, so rows that are not laid out on the screen are left out of the
		// names.
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.eventName)).getText().toString());
		}
		return names;
	}

	/**
	 * Clicks a laid-out child, so the row must already be on screen; each call follows a names()
	 * wait that laid the activity out.
	 */
	private void click(int tab, int position) {
		ListView list = list(tab);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}
}
