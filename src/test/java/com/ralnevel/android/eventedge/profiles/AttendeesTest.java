package com.ralnevel.android.eventedge.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.backend.BackendStandIn;

import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class AttendeesTest {

	private BackendStandIn standIn;
	private ActivityController<DashBoardActivity> dashboard;

	@Before
	public void start() throws Exception {
		standIn = StandInEvent.start();
	}

	@After
	public void stop() {
		dashboard.pause().stop().destroy();
		standIn.stop();
	}

	/** Enters Partner Day as the attendee and opens the dashboard tile with the given title. */
	private Activity openTile(String email, String title) throws Exception {
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter(standIn, "2", email)).setup();
		final View progress = dashboard.get().findViewById(R.id.topProgressBar);
		StandInRule.waitFor("the app", () -> !standIn.received("getUpdates").isEmpty() && progress.getVisibility() != View.VISIBLE);
		final GridView grid = (GridView) dashboard.get().findViewById(R.id.dashboardGrid);
		for (int i = 0; i < grid.getCount(); i++) {
			final int tile = i;
			View view = grid.getAdapter().getView(i, null, grid);
			if (((TextView) view.findViewById(R.id.dashboardTitle)).getText().toString().equals(title)) {
				Intent intent = StandInEvent.opens(dashboard.get(), () -> grid.performItemClick(view, tile, grid.getItemIdAtPosition(tile)));
				Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
						intent).setup().get();
				StandInRule.layOut(screen);
				return screen;
			}
		}
		throw new AssertionError("no tile " + title);
	}

	private static String shown(Activity activity) {
		StandInRule.layOut(activity);
		return StandInEvent.texts(activity.getWindow().getDecorView());
	}

	private static void waitToShow(final Activity activity, final String text) throws Exception {
		StandInRule.waitFor(text, () -> shown(activity).contains(text));
	}

	/** Each row of the list as its sticky header and its texts. */
	private static String rows(StickyListHeadersListView list) {
		StringBuilder rows = new StringBuilder();
		StickyListHeadersAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.append(texts(adapter.getHeaderView(i, null, list))).append(texts(adapter.getView(i, null, list))).append('\n');
		}
		return rows.toString();
	}

	/** The texts of a view not on the screen, visible ones only, joined by "|". */
	private static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0) {
			texts.append(((TextView) view).getText()).append('|');
		}
		for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}

	/** The attendee list (first tab) or my contacts (second tab) of the attendees screen. */
	private static StickyListHeadersListView list(ProfileListActivity screen, Class<?> tab) {
		for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
			if (fragment.getClass() == tab) {
				return (StickyListHeadersListView) fragment.getView().findViewById(R.id.profileList);
			}
		}
		throw new AssertionError("no " + tab);
	}

	private static Activity tapRow(Activity screen, StickyListHeadersListView list, String profileId) throws Exception {
		ListView rows = list.getWrappedList();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItemIdAtPosition(i) == Long.parseLong(profileId)) {
				final int row = i;
				Intent intent = StandInEvent.opens(screen, () -> rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row)));
				Activity detail = Robolectric.buildActivity(ProfileDetailActivity.class, intent).setup().get();
				StandInRule.layOut(detail);
				return detail;
			}
		}
		throw new AssertionError("no row " + profileId);
	}

	@Test
	public void browseTheAttendeesSortAndSearchThemAndOpenOne() throws Exception {
		final ProfileListActivity screen = (ProfileListActivity) openTile("ann@example.com", "Partners");
		final StickyListHeadersListView all = list(screen, ProfileListFragment.class);
		StandInRule.waitFor("the list", () -> rows(all).contains("Stone"));
		// by last name, under sticky letter headers
		assertEquals("A|Mr|Carl|Adams (Carl)|Buyer|Adams Freight|\nL|Ms|Ann|Lee (Ann)|Director|Lee Partners|\nS|Mr|Bob|Stone (Bob)|Buyer|Stone Logistics|\n",
				rows(all));

		screen.searchView.getSortingButton().performClick();
		ListView sorts = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.sorting_popup_list);
		sorts.performItemClick(sorts.getAdapter().getView(3, null, sorts), 3, 3);
		StandInRule.waitFor("the sort", () -> rows(all).startsWith("Adams Freight|"));
		assertTrue(rows(all), rows(all).contains("\nLee Partners|") && rows(all).contains("\nStone Logistics|"));

		screen.searchView.setText("freight");
		screen.searchView.getSearchBox().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		StandInRule.waitFor("the search", () -> !rows(all).contains("Bob"));
		assertTrue(rows(all), rows(all).contains("Carl"));

		Activity detail = tapRow(screen, list(screen, ProfileListFragment.class), "1301");
		String texts = shown(detail);
		assertTrue(texts, texts.contains("Mr Carl Adams (Carl)|") && texts.contains("|Buyer|") && texts.contains("|Adams Freight|"));
	}
}
