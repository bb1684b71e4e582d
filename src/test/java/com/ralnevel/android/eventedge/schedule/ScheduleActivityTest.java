/*
 * Robolectric tests of the agenda screen. Each test enters an event's dashboard, opens the agenda
 * from a tile, switches the sorting (day, category, location, happening now) and searches, and
 * checks the texts of the list page currently on screen. The static helpers are shared with the
 * session details tests. tile builds the screen from the intent the dashboard tile starts, and
 * page polls pageTexts until a text shows up. openSession taps a row and builds the details screen
 * from the intent that tap starts. addRunningSession queues a session on the server object, and
 * the tests call it before building the dashboard. Before every test the LocalBroadcastManager
 * singleton is reset.
 */
package com.ralnevel.android.eventedge.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.backend.BackendStandIn;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest extends StandInEventBase {

	@Before
	public void start() throws Exception {
		forgetReceivers();
	}

	/** LocalBroadcastManager keeps one instance for all tests: forget the receivers of screens that earlier tests left open. */
	static void forgetReceivers() throws Exception {
		// The field is private and static, so it is read by reflection; if the support library
		// names it differently, getDeclaredField throws NoSuchFieldException and every test fails
		// in its setup step.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Clearing the static instance means the next LocalBroadcastManager.getInstance creates a
		// new manager that holds no receivers from earlier tests.
		instance.set(null, null);
	}

	private ScheduleActivity tile(String title) throws Exception {
		// Uses the dashboard controller held by the base class, so a test must build the dashboard
		// before calling this, or dashboard.get() fails on null.
		return tile(dashboard.get(), title);
	}

	/** Taps the dashboard tile of the given title and returns the screen it opens. */
	static ScheduleActivity tile(final DashBoardActivity dashboard, String title) throws Exception {
		// setup() takes the activity through create, start and resume to visible, so the pager and
		// search view exist when the screen is returned.
		ScheduleActivity screen = Robolectric.buildActivity(ScheduleActivity.class, StandInEvent.tile(dashboard, title)).setup().get();
		StandInRule.layOut(screen);
		return screen;
	}

	/** The texts of the page the agenda shows (or of the search results), once they contain the given text. */
	static String page(final ScheduleActivity screen, final String text) throws Exception {
		// A one-element array because the lambda may only capture effectively final locals; it
		// keeps the last snapshot, so the caller gets the texts that matched without reading the
		// page again.
		final String[] shown = new String[1];
		// The assignment inside the condition stores each polled snapshot before it is tested.
		StandInRule.waitFor(text, () -> (shown[0] = pageTexts(screen)).contains(text));
		return shown[0];
	}

	static String pageTexts(ScheduleActivity screen) {
		StandInRule.layOut(screen);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
			// Two kinds of fragment count as the shown page: a visible search-results fragment, or
			// a pager fragment whose "position" argument equals the pager's current item, and only
			// while the pager is shown and the fragment has a view. && binds tighter than ||, so
			// the pager checks apply only to the second kind.
			if (fragment instanceof ScheduleSearchListFragment && fragment.isVisible()
					|| fragment instanceof ViewPagerListFragment && pager.isShown() && fragment.getView() != null
					&& fragment.getArguments().getInt("position") == pager.getCurrentItem()) {
				return StandInEvent.texts(fragment.getView());
			}
		}
		// Empty when no fragment matches, for instance before the fragments are attached; page
		// then keeps polling.
		return "";
	}

	static void sortBy(ScheduleActivity screen, int position) {
		CustomSearchView search = (CustomSearchView) screen.findViewById(R.id.customSearchView);
		// Callers pass ScheduleActivity's BY_ constants as position, so those constants must match
		// the row order of the popup list.
		search.getSortingButton().performClick();
		// The latest popup Robolectric recorded, which is the one the click just opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.sorting_popup_list);
		// The row view comes from the adapter rather than from the list's children, so the click
		// works even before the popup list is laid out; position also serves as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Taps the session of the given title on the page the agenda shows and returns its detail screen. */
	static ScheduleDetailsActivity openSession(final ScheduleActivity screen, String title) throws Exception {
		// Waits for the title first, so the rows exist before they are scanned.
		page(screen, title);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
			// Only the pager fragment of the current page is searched; search results are not.
			if (fragment instanceof ViewPagerListFragment && fragment.getArguments().getInt("position") == pager.getCurrentItem()) {
				final ListView list = ((ViewPagerListFragment) fragment).getListView();
				for (int i = 0; i < list.getChildCount(); i++) {
					// Child views cover only the visible rows, so the adapter position is the
					// first visible position plus the child index: with the first visible position
					// at 3, child 2 is row 5.
					final int row = list.getFirstVisiblePosition() + i;
					final View item = list.getChildAt(i);
					if (StandInEvent.texts(item).contains(title)) {
						// StandInEvent.opens hands back the intent the row click starts; the
						// details screen is then built from that intent.
						Intent intent = StandInEvent.opens(screen, () -> list.performItemClick(item, row, list.getItemIdAtPosition(row)));
						ScheduleDetailsActivity detail = Robolectric.buildActivity(ScheduleDetailsActivity.class, intent).setup().get();
						StandInRule.layOut(detail);
						return detail;
					}
				}
			}
		}
		// Reached when the title is in the page texts but on no visible row of the current pager
		// page.
		throw new AssertionError("no session " + title);
	}

	/** Runs the steps with the device's default zone far from the event's (Pacific/Auckland; event 1 is in Europe/Lisbon), then restores it. */
	static void farFromTheEventsZone(ThrowingRunnable steps) throws Throwable {
		// The default zone belongs to the whole JVM, so it is saved and restored in finally, even
		// when the steps throw; otherwise it would leak into later tests.
		TimeZone device = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
		try {
			steps.run();
		} finally {
			TimeZone.setDefault(device);
		}
	}

	/** A session that runs from half an hour ago to half an hour from now (event time), added on the server. */
	static void addRunningSession(BackendStandIn standIn, String eventId, String id, String title) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// Start and end are written as wall-clock times in the event's zone: event "1" uses
		// Europe/Lisbon and every other id uses Europe/Berlin.
		format.setTimeZone(TimeZone.getTimeZone(eventId.equals("1") ? "Europe/Lisbon" : "Europe/Berlin"));
		// 1800000 ms is 30 minutes. If it is 12:00 in that zone, start is 11:30:00 and end is
		// 12:30:00, so the session is running while the test runs.
		long now = System.currentTimeMillis();
		standIn.addToQueryLog(eventId, "event_agendas", new JSONArray().put(new JSONObject().put("agenda_id", id)
				.put("fk_event_id", eventId).put("status", "A").put("agenda_title", title).put("is_private", "0").put("featured", "0")
				.put("start_time", format.format(new Date(now - 1800000))).put("end_time", format.format(new Date(now + 1800000)))));
	}

	@Test
	public void browsesTheAgendaByDayTrackLocationAndHappeningNowAndSearchesIt() throws Exception {
		// Queued before the dashboard is built; the today page and the happening-now page must
		// both show it.
		addRunningSession(standIn, "1", "1110", "Live demo");
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter("1")).setup();
		ScheduleActivity agenda = tile("Agenda");
		// The sorting list holds the pager's page titles (titles reads the same "value" keys); in
		// day mode, index 1 is a fixed day of the event's data.
		assertEquals("Sun, Jun 10, 2035", agenda.getSortingList().get(1).get("value"));
		assertFalse(page(agenda, "Live demo").contains("Opening keynote")); // today's page
		((ViewPager) agenda.findViewById(R.id.pager)).setCurrentItem(1);
		// The setCurrentItem(1) above moved to that fixed day, which has the keynote and the panel
		// but not the security talk.
		assertTrue(page(agenda, "Opening keynote").contains("Edge computing panel"));
		assertFalse(pageTexts(agenda).contains("Securing the edge"));

		// Each sortBy rebuilds the page titles, so pages are chosen by the index of their title
		// rather than by a fixed number.
		sortBy(agenda, ScheduleActivity.BY_CATEGORY);
		assertTrue(titles(agenda).toString(), titles(agenda).containsAll(Arrays.asList("Cloud", "Security")));
		((ViewPager) agenda.findViewById(R.id.pager)).setCurrentItem(titles(agenda).indexOf("Cloud"));
		assertFalse(page(agenda, "Opening keynote").contains("Securing the edge"));

		sortBy(agenda, ScheduleActivity.BY_LOC);
		assertTrue(titles(agenda).toString(), titles(agenda).containsAll(Arrays.asList("Main hall", "Room Tejo")));
		((ViewPager) agenda.findViewById(R.id.pager)).setCurrentItem(titles(agenda).indexOf("Main hall"));
		assertFalse(page(agenda, "Closing drinks").contains("Securing the edge"));

		sortBy(agenda, ScheduleActivity.BY_HAPPENING_NOW);
		// In happening-now mode the current page's title is looked up through the pager's current
		// item.
		assertEquals("Happening now", agenda.getSortingList().get(((ViewPager) agenda.findViewById(R.id.pager)).getCurrentItem()).get("value"));
		assertFalse(page(agenda, "Live demo").contains("Opening keynote"));

		((CustomSearchView) agenda.findViewById(R.id.customSearchView)).setText("edge");
		// A search swaps in the search-results fragment, which pageTexts then reads; "edge" finds
		// both "Edge" and "edge" titles, so matching ignores case.
		String found = page(agenda, "Securing the edge");
		assertTrue(found.contains("Edge computing panel"));
		assertFalse(found.contains("Opening keynote"));
	}

	@Test
	public void aSearchThatMatchesNothingShowsTheEmptyView() throws Exception {
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter("1")).setup();
		ScheduleActivity agenda = tile("Agenda");
		((CustomSearchView) agenda.findViewById(R.id.customSearchView)).setText("zebra");
		// Page texts carry a '|' after each text, so an empty view with its single message reads
		// exactly "No entries|".
		assertEquals("No entries|", page(agenda, "No entries"));
	}

	/**
	 * Page titles in pager order, taken from the "value" key of each sorting-list entry.
	 */
	static List<String> titles(ScheduleActivity screen) {
		List<String> titles = new ArrayList<String>();
		for (HashMap<String, String> entry : screen.getSortingList()) {
			titles.add(entry.get("value"));
		}
		return titles;
	}
}
