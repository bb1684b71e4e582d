/*
 * Robolectric test that opens the exhibitors tile of event 1 and follows one exhibitor through the
 * list tabs, its detail page, its favourite, its booth map, and then a second exhibitor's chat
 * header. start queues map, pin, pin-connection, exhibitor, setting and profile rows through
 * standIn.addToQueryLog, then builds DashBoardActivity from StandInEvent.enter("1"). lists and tab
 * find the list fragment and one ListTab's child fragment and return its texts, which
 * StandInRule.waitFor polls. floorPlan reports whether a screen's floor image has loaded.
 */
package com.ralnevel.android.eventedge.exhibitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.syncutility.SyncUpdates;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorMapActivityTest extends StandInEventBase {

	@Before
	public void start() throws Exception {
		// the organiser puts the expo floor, with the booths, on the exhibitors' map tab before the user's first download
		standIn.addToQueryLog("1", "event_maps", new JSONArray("[{map_id: 1201, fk_feature_id: 49, fk_event_id: 1, title: 'Expo floor',"
				+ " show_in_exhibitor: 1, sort_order: 3, status: 'A', map_type: 1, image: 'expo_floor.png'}]"));
		// Both pins belong to feature 8. C04's feature and row, 8 and 1201, are what the favourite
		// call reports later, and 1201 is the mapPinId its booth link carries.
		standIn.addToQueryLog("1", "event_map_pins", new JSONArray("[{map_pin_id: 1201, fk_feature_id: 8, row_id: 1201, status: 'A', title: 'C04',"
				+ " description: 'Lumen Labs'}, {map_pin_id: 1202, fk_feature_id: 8, row_id: 1202, status: 'A', title: 'C07', description: 'Vento Robotics'}]"));
		// Both rectangles lie on map 1201, whose title the detail page joins with the pin title as
		// "Expo floor - C04".
		standIn.addToQueryLog("1", "event_map_pin_connections", new JSONArray("[{fk_map_id: 1201, fk_map_pin_id: 1201, coordinates: '40,40,200,160',"
				+ " shape: 'rect'}, {fk_map_id: 1201, fk_map_pin_id: 1202, coordinates: '240,40,400,160', shape: 'rect'}]"));
		// and an exhibitor of an extra exhibitors' module, whose profile can be chatted with
		standIn.addToQueryLog("1", "event_exhibitors", new JSONArray("[{exhibitor_id: 1203, fk_feature_id: 8001, fk_event_id: 1, status: 'A',"
				+ " exhibitor_name: 'Orbit Freight', exhibitor_text: 'Cargo by air.'}]"));
		// The setting name carries feature id 8001, the module of the exhibitor added above; the
		// header check at the end expects its value '1' to turn chat on.
		standIn.addToQueryLog("1", "event_settings", new JSONArray("[{setting_id: 1203, setting_name: 'enable_chat_for_8001', setting_value: '1',"
				+ " status: 'A', fk_event_id: 1}]"));
		standIn.addToQueryLog("1", "acnt_profiles", new JSONArray("[{profile_id: 1203, first_name: 'Olga', row_id: 1203, fk_feature_id: 8001,"
				+ " status: 'A', fk_event_id: 1}]"));
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter("1")).setup();
	}

	/**
	 * Throws instead of returning null, so a missing list fragment fails with a readable message.
	 */
	private static ExhibitorMapListFragment lists(ExhibitorMapActivity exhibitors) {
		for (Fragment fragment : exhibitors.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ExhibitorMapListFragment) {
				return (ExhibitorMapListFragment) fragment;
			}
		}
		throw new AssertionError("no list");
	}

	private static String tab(ExhibitorMapActivity exhibitors, Constants.ListTab tab) {
		// Lays the screen out first so the pager's child fragments have views. Until the tab's
		// fragment exists the method returns "", and a polling caller simply tries again.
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

		// opens returns the Intent that the tap starts; assertTrue fails the test when tap reports
		// that it tapped nothing.
		Intent intent = StandInEvent.opens(exhibitors, () -> assertTrue(StandInEvent.tap(exhibitors.getWindow().getDecorView(), "Lumen Labs")));
		final ExhibitorDetailActivity detail = Robolectric.buildActivity(ExhibitorDetailActivity.class, intent).setup().get();
		StandInRule.layOut(detail);
		String texts = StandInEvent.texts(detail.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Lumen Labs") && texts.contains("Light sensors for smart venues.")
				&& texts.contains("booth@lumenlabs.example.com") && texts.contains("Expo floor - C04"));

		detail.findViewById(R.id.tagFavorited).performClick();
		// Runs SyncUpdates on a plain thread to send the queued favourite. Waiting for the thread
		// to end as well keeps its later writes from racing the assertions below.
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
		// 1201 is the map_pin_id of pin C04, so the map can open on that pin.
		assertEquals(1201, booth.getIntExtra("mapPinId", 0));
		final ExhibitorMapActivity map = Robolectric.buildActivity(ExhibitorMapActivity.class, booth).setup().get();
		// When opened from a booth link, the screen starts on MAP_TAB instead of the lists.
		assertEquals(ExhibitorMapActivity.MAP_TAB, ((ViewPager) map.findViewById(R.id.tabviewpager)).getCurrentItem());
		// the floor plan shows with the booth's pin open (the tile's screen loads it too)
		StandInRule.waitFor("the floor plan", () -> floorPlan(map) && floorPlan(exhibitors)
				&& StandInEvent.texts(map.getWindow().getDecorView()).contains("C04"));

		// the extra module's exhibitor gets the header with room for the chat button
		Intent orbit = new Intent(exhibitors, ExhibitorDetailActivity.class).putExtra("extra_id", 1203L);
		// 1203 is the exhibitor_id of the module-8001 exhibitor, passed as a long under extra_id.
		ExhibitorDetailActivity other = Robolectric.buildActivity(ExhibitorDetailActivity.class, orbit).setup().get();
		assertEquals(other.getResources().getDimensionPixelSize(R.dimen.header_with_chat_height),
				other.findViewById(R.id.header).getLayoutParams().height);
		// its star, set and cleared, leaves Lumen Labs' page, still open behind, a favourite
		other.findViewById(R.id.tagFavorited).performClick();
		// The two clicks set and then clear this exhibitor's star; idling the main looper runs
		// what the clicks posted before the first page's star is checked.
		other.findViewById(R.id.tagFavorited).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.ic_action_favorite_on,
				shadowOf(((ImageView) detail.findViewById(R.id.tagFavorited)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * True only when mapView is visible and, read as an ImageView, already holds a drawable.
	 */
	private static boolean floorPlan(ExhibitorMapActivity screen) {
		View map = screen.findViewById(R.id.mapView);
		return map.getVisibility() == View.VISIBLE && ((ImageView) map).getDrawable() != null;
	}
}
