package com.ralnevel.android.eventedge.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.about.AboutSponsorsActivity;
import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorMapActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleActivity;
import com.ralnevel.android.eventedge.speakers.SpeakerActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.syncutility.SyncDataService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashBoardActivityTest extends StandInEventBase {

	/**
	 * Builds each position's view from the adapter instead of reading the grid's children, so
	 * titles of tiles that are not laid out count too.
	 */
	private static List<String> tiles(DashBoardActivity dashboard) {
		GridView grid = (GridView) dashboard.findViewById(R.id.dashboardGrid);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getCount(); i++) {
			titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.dashboardTitle)).getText().toString());
		}
		return titles;
	}

	@Test
	public void firstDownloadFillsTheTablesAndTheDashboardShowsTheActiveModules() throws Exception {
		final List<String> statuses = new ArrayList<String>();
		// The receiver is registered before the event is entered, so every status broadcast of the
		// download is caught in order.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int status = intent.getIntExtra("SyncDataServiceStatus", 0);
				// Status 5 is stored with its progress, as "5:100" for 100, and any other status
				// as its number alone; a missing status reads as 0.
				statuses.add(status == 5 ? "5:" + intent.getIntExtra("SyncDataServiceProgress", -1) : String.valueOf(status));
			}
		}, new IntentFilter(SyncDataService.BROADCAST_ACTION));

		Intent next = StandInEvent.enter("1");

		assertEquals(DashBoardActivity.class.getName(), next.getComponent().getClassName());
		// The expected order: the first broadcast is 1, the download passes through 2 and a
		// progress of 100, and the last broadcast is 6.
		assertEquals("1", statuses.get(0));
		assertTrue(statuses.toString(), statuses.contains("2") && statuses.contains("5:100"));
		assertEquals("6", statuses.get(statuses.size() - 1));
		// Event 1's settings table must hold at least one row after the download.
		Cursor cursor = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT COUNT(*) FROM event_settings WHERE fk_event_id = 1", null);
		cursor.moveToFirst();
		assertTrue(cursor.getInt(0) > 0);
		cursor.close();
		assertTrue(Integer.parseInt(EventPreferenceUtil.getString("log_id", "1")) > 0);

		dashboard = Robolectric.buildActivity(DashBoardActivity.class, next).setup();
		// Only the first four titles are compared, in order; beyond them, the only check is that
		// Lead capture is absent.
		assertEquals("[Agenda, Speakers, Exhibitors, Sponsors]", tiles(dashboard.get()).subList(0, 4).toString());
		assertFalse(tiles(dashboard.get()).contains("Lead capture"));
		// the bottom bar rotates the event's one top-bar sponsor
		final ViewGroup sponsors = (ViewGroup) dashboard.get().findViewById(R.id.dashboardBottomBar).findViewById(R.id.viewFlipper);
		StandInRule.waitFor("the app", () -> sponsors.getChildCount() > 0);
		assertEquals(1, sponsors.getChildCount());
	}

	@Test
	public void aFailedFirstDownloadShowsAMessageAndDoesNotOpenTheEvent() throws Exception {
		assertNull(StandInEvent.enter(standIn, "1", null, standIn::stop));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_msg_connection_lost), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachTileOpensTheScreenOfItsFeature() throws Exception {
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter("1")).setup();
		final GridView grid = (GridView) dashboard.get().findViewById(R.id.dashboardGrid);
		// expected[i] is a text that the screen of screens[i] must show; both arrays follow the
		// tiles' order.
		String[] expected = {"Opening keynote", "Ana Costa", "Nordlicht GmbH", "Oceano Cloud"};
		Class<?>[] screens = {ScheduleActivity.class, SpeakerActivity.class, ExhibitorMapActivity.class, AboutSponsorsActivity.class};
		for (int i = 0; i < screens.length; i++) {
			final int tile = i;
			Intent intent = StandInEvent.opens(dashboard.get(),
					() -> grid.performItemClick(grid.getAdapter().getView(tile, null, grid), tile, grid.getItemIdAtPosition(tile)));
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			final Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
			final String text = expected[i];
			// The assertion repeats the wait's check so that a failure names the screen and every
			// text it shows.
			StandInRule.waitFor("the app", () -> StandInEvent.texts(screen.getWindow().getDecorView()).contains(text));
			assertTrue(screens[i].getSimpleName() + " " + StandInEvent.texts(screen.getWindow().getDecorView()),
					StandInEvent.texts(screen.getWindow().getDecorView()).contains(text));
		}
	}
}
