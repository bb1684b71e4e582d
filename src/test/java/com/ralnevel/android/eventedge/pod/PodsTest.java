/*
 * Checks the pod screens of event "2" for one user: the list from the Meeting tables tile, the
 * detail of its first row with attendees, and the user's own pod detail reached from the profile.
 * open() asserts the intent's target class before building and laying out a screen. Each screen's
 * data loads in the background, so every check first waits on shown() and then reads it once more.
 */
package com.ralnevel.android.eventedge.pod;

import static com.ralnevel.android.eventedge.events.StandInEvent.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.MainProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class PodsTest extends StandInEventBase {


	/**
	 * Generic over the activity type so each call returns the concrete screen; a wrong target
	 * fails at the assertion before any activity is built.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		StandInRule.layOut(screen);
		return screen;
	}

	@Test
	public void listMyPodsOpenOneWithItsAttendeesAndOpenMyPodFromMyProfile() throws Exception {
		// Enters event 2 and keeps the controller in the inherited dashboard field for the profile
		// step.
		dashboard = StandInEvent.dashboard(standIn, "2", "ann@example.com");
		final PodListActivity list = open(PodListActivity.class, StandInEvent.tile(dashboard.get(), "Meeting tables"));
		StandInRule.waitFor("the pods", () -> shown(list).contains("Logistics round table"));
		// A pipe on both sides makes each match a whole text, and "|Table 7|Table|" needs that
		// name directly followed by the text Table.
		assertTrue(shown(list), shown(list).contains("Partner speed meetings|") && shown(list).contains("|Table 7|Table|")
				&& shown(list).contains("|Table 12|Table|"));

		final ListView rows = ((StickyListHeadersListView) list.findViewById(R.id.listView)).getWrappedList();
		// Row 0 is clicked on the wrapped ListView with its first child and its item id; opens()
		// returns what that click starts.
		final PodDetailActivity pod = open(PodDetailActivity.class, StandInEvent.opens(list,
				() -> rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0))));
		// Attendees may arrive after the pod, so the wait is on an attendee's name.
		StandInRule.waitFor("the attendees", () -> shown(pod).contains("Carl Young"));
		String texts = shown(pod);
		assertTrue(texts, texts.contains("Partner speed meetings|") && texts.contains("|Table 7|") && texts.contains("Bob Stone|Buyer, Stone Logistics|"));

		// the notifications' timer syncs until the screen stops: StandInEventBase ends it
		final Activity profile = StandInEvent.screen(MainProfileActivity.class, StandInEvent.opens(dashboard.get(),
				() -> dashboard.get().findViewById(R.id.img_right_2).performClick()));
		final AttendeePodDetailActivity mine = open(AttendeePodDetailActivity.class, StandInEvent.opens(profile,
				() -> profile.findViewById(R.id.PodInfo).performClick()));
		StandInRule.waitFor("my pods", () -> shown(mine).contains("Logistics round table"));
		texts = shown(mine);
		assertTrue(texts, texts.contains("Ann Lee|Director, Lee Partners|") && texts.contains("Partner speed meetings|"));
	}
}
