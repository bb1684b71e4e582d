package com.ralnevel.android.eventedge.exhibitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.syncutility.SyncUpdates;
import com.ralnevel.backend.BackendStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorMapActivityTest {

	private BackendStandIn standIn;
	private ActivityController<DashBoardActivity> dashboard;

	@Before
	public void start() throws Exception {
		standIn = StandInEvent.start();
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter("1")).setup();
	}

	@After
	public void stop() {
		dashboard.pause().stop().destroy();
		standIn.stop();
	}

	private static ExhibitorMapListFragment lists(ExhibitorMapActivity exhibitors) {
		for (Fragment fragment : exhibitors.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ExhibitorMapListFragment) {
				return (ExhibitorMapListFragment) fragment;
			}
		}
		throw new AssertionError("no list");
	}

	private static String tab(ExhibitorMapActivity exhibitors, Constants.ListTab tab) {
		StandInRule.layOut(exhibitors);
		for (Fragment fragment : lists(exhibitors).getChildFragmentManager().getFragments()) {
			if (tab == fragment.getArguments().getSerializable("extra_list_tab")) {
				return StandInEvent.texts(fragment.getView());
			}
		}
		return "";
	}

	@Test
	public void theTabsListTheExhibitorsAndOneShowsItsInfoFavouriteAndBooth() throws Exception {
		final ExhibitorMapActivity exhibitors = StandInEvent.openTile(dashboard.get(), "Exhibitors", ExhibitorMapActivity.class);
		StandInRule.waitFor("the exhibitors", () -> tab(exhibitors, Constants.ListTab.All).contains("Vento Robotics"));
		assertTrue(tab(exhibitors, Constants.ListTab.All).contains("Lumen Labs"));
		((ViewPager) lists(exhibitors).getView().findViewById(R.id.pager)).setCurrentItem(0); // the user swipes to the featured
		StandInRule.waitFor("the featured", () -> tab(exhibitors, Constants.ListTab.Featured).contains("Lumen Labs"));
		assertFalse(tab(exhibitors, Constants.ListTab.Featured).contains("Vento Robotics"));
		// the booth map tab beside the lists
		assertEquals(2, ((ViewPager) exhibitors.findViewById(R.id.tabviewpager)).getAdapter().getCount());

		Intent intent = StandInEvent.opens(exhibitors, () -> assertTrue(StandInEvent.tap(exhibitors.getWindow().getDecorView(), "Lumen Labs")));
		final ExhibitorDetailActivity detail = Robolectric.buildActivity(ExhibitorDetailActivity.class, intent).setup().get();
		StandInRule.layOut(detail);
		String texts = StandInEvent.texts(detail.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Lumen Labs") && texts.contains("Light sensors for smart venues.")
				&& texts.contains("booth@lumenlabs.example.com") && texts.contains("Expo floor - C04"));

		detail.findViewById(R.id.tagFavorited).performClick();
		final Thread timer = new Thread(new SyncUpdates(dashboard.get(), dashboard.get(), true)); // the dashboard's timer
		timer.start();
		StandInRule.waitFor("the favourite", () -> !standIn.received("favorite").isEmpty() && !timer.isAlive());
		JSONObject call = standIn.received("favorite").get(0);
		assertEquals("8", call.getString("feature_id"));
		assertEquals("1201", call.getString("row_id"));
		((ViewPager) lists(exhibitors).getView().findViewById(R.id.pager)).setCurrentItem(2); // the user swipes to the favourites
		StandInRule.waitFor("the favourites tab", () -> tab(exhibitors, Constants.ListTab.Favorited).contains("Lumen Labs"));

		Intent booth = StandInEvent.opens(detail, () -> assertTrue(StandInEvent.tap(detail.getWindow().getDecorView(), "Expo floor - C04")));
		assertEquals(ExhibitorMapActivity.class.getName(), booth.getComponent().getClassName());
		assertEquals(1201, booth.getIntExtra("mapPinId", 0));
		ExhibitorMapActivity map = Robolectric.buildActivity(ExhibitorMapActivity.class, booth).setup().get();
		assertEquals(ExhibitorMapActivity.MAP_TAB, ((ViewPager) map.findViewById(R.id.tabviewpager)).getCurrentItem());
	}
}
