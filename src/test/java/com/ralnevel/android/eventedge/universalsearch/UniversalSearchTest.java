/*
 * Checks the universal search. After entering event 4, the search screen opened from the dashboard
 * header is given the term "rob". Its results must include items from the modules the event shows,
 * but nothing from the exhibitors it hides. The test then finds one speaker's row in the
 * sticky-header list and checks that clicking it opens that speaker's detail screen.
 */
package com.ralnevel.android.eventedge.universalsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.speakers.SpeakerDetailActivity;
import com.ralnevel.android.ui.CustomSearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UniversalSearchTest extends StandInEventBase {

	@Test
	public void aTermFindsTheItemsOfTheShownModulesAndOpensOne() throws Exception {
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter(standIn, "4", "ann@example.com")).setup();
		// Search covers visitor profiles, so the test first waits until profile data has loaded,
		// judged by one QR code becoming valid.
		StandInRule.waitFor("the visitors' profiles", () -> ProfileDAO.isValidQRCode("EXPO2122"));
		Intent intent = StandInEvent.opens(dashboard.get(), () -> dashboard.get().findViewById(R.id.img_right_1).performClick());
		final UniversalSearchActivity search = Robolectric.buildActivity(UniversalSearchActivity.class, intent).setup().get();

		((CustomSearchView) search.findViewById(R.id.customSearchView)).getSearchBox().setText("rob");
		// Results arrive asynchronously. Waiting for one expected text and then laying out means
		// every result row is rendered before the texts are read.
		StandInRule.waitFor("the results", () -> StandInEvent.texts(search.getWindow().getDecorView()).contains("Robot safety checklist"));
		StandInRule.layOut(search);
		String results = StandInEvent.texts(search.getWindow().getDecorView());
		assertTrue(results, results.contains("Robotics on the shop floor") && results.contains("Marta Ruiz")
				&& results.contains("Bob Stone") && results.contains("Robot safety checklist"));
		assertFalse(results, results.contains("Robotica SA")); // the event hides its exhibitors

		// getWrappedList gives the plain ListView inside the sticky-header list, whose child
		// indexes and positions the click needs.
		final ListView list = ((StickyListHeadersListView) search.findViewById(R.id.listView)).getWrappedList();
		// Only the visible children are searched. If the name is not visible, row ends at
		// getChildCount and the click goes to the position just past the last visible one.
		int row = 0;
		while (row < list.getChildCount() && !StandInEvent.texts(list.getChildAt(row)).contains("Marta Ruiz")) {
			row++;
		}
		// Child indexes count from the first visible row, so adding getFirstVisiblePosition turns
		// a child index into an adapter position. For example, first visible 3 and child 2 give
		// position 5.
		final int position = list.getFirstVisiblePosition() + row;
		// A fresh row view is taken from the adapter for the click, so no on-screen child is
		// needed for that position.
		Intent detail = StandInEvent.opens(search,
				() -> list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position)));
		// A speaker row must lead to the speaker detail screen and not to another module's screen.
		assertEquals(SpeakerDetailActivity.class.getName(), detail.getComponent().getClassName());
		final SpeakerDetailActivity speaker = Robolectric.buildActivity(SpeakerDetailActivity.class, detail).setup().get();
		// The detail screen fills its text asynchronously, so the test waits for one line of the
		// speaker's details.
		StandInRule.waitFor("the speaker", () -> StandInEvent.texts(speaker.getWindow().getDecorView()).contains("Head of automation"));
	}
}
