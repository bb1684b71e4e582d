package com.ralnevel.android.eventedge.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleDetailsActivity;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.syncutility.SyncUpdates;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BottomBarFragmentTest extends StandInEventBase {

	@Before
	public void start() throws Exception {
		// Fills the inherited dashboard controller that bottomBar and sync read.
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter("1")).setup();
	}

	private View bottomBar() {
		return dashboard.get().findViewById(R.id.dashboardBottomBar);
	}

	/** The server's change reaches the app with the dashboard's next sync; the user comes back to the dashboard. */
	private void sync() throws Exception {
		final View progress = dashboard.get().findViewById(R.id.topProgressBar); // the dashboard's first sync
		// The extra sync starts only once the first has asked for getUpdates and the top progress
		// bar has gone, so the two never run at once.
		StandInRule.waitFor("the app", () -> !standIn.received("getUpdates").isEmpty() && progress.getVisibility() != View.VISIBLE);
		// The thread is started and then awaited until it ends, so the sync is complete before the
		// screen is refreshed.
		final Thread timer = new Thread(new SyncUpdates(dashboard.get(), dashboard.get(), true));
		timer.start();
		StandInRule.waitFor("the sync", () -> !timer.isAlive());
		// Pausing and resuming replays the user's return to the screen so the dashboard picks up
		// the synced data; layOut is then called so the new views are laid out before they are
		// read.
		dashboard.pause().resume();
		StandInRule.layOut(dashboard.get());
	}

	/**
	 * Formats a time as UTC text in the server's timestamp pattern, whatever the device's zone;
	 * for example 0 gives "1970-01-01 00:00:00".
	 */
	private static String utc(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	@Test
	public void theTopAndBottomBarsRotateTheSponsorLogos() throws Exception {
		final ImageView bottom = (ImageView) ((ViewFlipper) bottomBar().findViewById(R.id.viewFlipper)).getChildAt(0);
		StandInRule.waitFor("the logo", () -> bottom.getDrawable() instanceof BitmapDrawable);
		// The loaded logo is recognised by its bitmap width of 16 pixels.
		assertEquals(16, ((BitmapDrawable) bottom.getDrawable()).getBitmap().getWidth());
		// the top bar of every screen: the screen's name, the event's logo, then the top-bar sponsors
		ViewFlipper top = (ViewFlipper) dashboard.get().findViewById(R.id.toplayout).findViewById(R.id.viewFlipper);
		assertEquals(3, top.getChildCount());
		// isFlipping shows that the rotation has started, not only that the three children exist.
		assertTrue(top.isFlipping());
		final ImageView sponsor = (ImageView) top.getChildAt(2);
		StandInRule.waitFor("the logo", () -> sponsor.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void theSettingSwitchesToTheSessionHappeningNowWhichOpensTheAgenda() throws Exception {
		long now = System.currentTimeMillis();
		// Setting homePageBottomBar to "1" switches the bottom bar from logos to the session
		// happening now.
		standIn.addToQueryLog("1", "event_settings", new JSONArray().put(new JSONObject().put("setting_id", 1201)
				.put("setting_name", "homePageBottomBar").put("setting_value", "1").put("status", "A").put("fk_event_id", 1)));
		// The session runs from three hours before to three hours after the test starts (3 *
		// 3600000 ms each way), so it is current however long the sync takes.
		standIn.addToQueryLog("1", "event_agendas", new JSONArray().put(new JSONObject().put("agenda_id", 1201).put("fk_event_id", 1)
				.put("status", "A").put("agenda_title", "Hallway demos").put("start_time", utc(now - 3 * 3600000))
				.put("end_time", utc(now + 3 * 3600000)).put("is_private", 0).put("featured", "0")));
		sync();
		StandInRule.waitFor("the session", () -> StandInEvent.texts(bottomBar()).contains("Hallway demos"));
		Intent agenda = StandInEvent.opens(dashboard.get(), () -> assertTrue(StandInEvent.tap(bottomBar(), "Hallway demos")));
		assertEquals(ScheduleActivity.class.getName(), agenda.getComponent().getClassName());
		// The default of 0 is returned when the extra is absent, so this only passes if the agenda
		// was opened with happening set to 1.
		assertEquals(1, agenda.getIntExtra("happening", 0));
	}

	@Test
	public void theAdBarOpensALinkOrASessionsDetail() throws Exception {
		// Adds the ad bar as a home-page menu row with status H alongside its two ads.
		standIn.addToQueryLog("1", "event_home_page", new JSONArray().put(new JSONObject().put("menu_id", 1202).put("fk_feature_id", 47)
				.put("status", "H").put("fk_event_id", 1).put("listing_menu_title", "Ad bar").put("sort_order", 13).put("is_private", 0)));
		// The first ad is main_type 1 with a link and an image; the second is main_type 2,
		// pointing at row 102 of feature 1 with an empty image, so it is shown as text.
		standIn.addToQueryLog("1", "event_adbar", new JSONArray()
				.put(new JSONObject().put("adbar_id", 1201).put("fk_event_id", 1).put("fk_feature_id", 3).put("row_id", 1201)
						.put("main_type", 1).put("link", "https://portolab.example.com/summit").put("img", "portolab.png")
						.put("sort_order", 1).put("status", "A"))
				.put(new JSONObject().put("adbar_id", 1202).put("fk_event_id", 1).put("fk_feature_id", 1).put("row_id", 102)
						.put("main_type", 2).put("img", "").put("sort_order", 2).put("status", "A")));
		sync();
		StandInRule.waitFor("the ads", () -> ((ViewFlipper) bottomBar().findViewById(R.id.viewFlipper)).getChildCount() == 2);
		final ViewFlipper ads = (ViewFlipper) bottomBar().findViewById(R.id.viewFlipper);
		Intent link = StandInEvent.opens(dashboard.get(), () -> ads.getChildAt(0).performClick());
		assertEquals(WebViewActivityNew.class.getName(), link.getComponent().getClassName());
		assertEquals("https://portolab.example.com/summit", link.getStringExtra("extra_url"));
		assertEquals("Agenda", ((TextView) ads.getChildAt(1)).getText().toString()); // the ad without an image: its module's name
		assertOpensTheSessionsDetail(ads.getChildAt(1));
		// the organizer gives the text ad an image: after the next sync its slot shows the image, which opens the same session
		standIn.addToQueryLog("1", "event_adbar", new JSONArray().put(new JSONObject().put("adbar_id", 1202).put("fk_event_id", 1)
				.put("fk_feature_id", 1).put("row_id", 102).put("main_type", 2).put("img", "portolab.png").put("sort_order", 2).put("status", "A")));
		sync();
		StandInRule.waitFor("the image", () -> ads.getChildAt(1) instanceof ImageView);
		// The updated row reuses adbar_id 1202, so it replaces the text ad: the flipper still
		// holds two children, and the second is now an image.
		assertEquals(2, ads.getChildCount());
		assertOpensTheSessionsDetail(ads.getChildAt(1));
	}

	/**
	 * Clicks an ad and expects the session detail screen; the extras are checked only by their
	 * string form containing 102, the ad's row_id, since the key it travels under is not asserted.
	 */
	private void assertOpensTheSessionsDetail(final View ad) throws Exception {
		Intent session = StandInEvent.opens(dashboard.get(), () -> ad.performClick());
		assertEquals(ScheduleDetailsActivity.class.getName(), session.getComponent().getClassName());
		assertTrue(session.getExtras().toString(), session.getExtras().toString().contains("102"));
	}
}
