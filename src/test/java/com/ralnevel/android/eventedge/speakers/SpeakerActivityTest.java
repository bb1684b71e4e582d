/*
 * Covers the Speakers screen for event "1" and a speaker's detail screen, plus chat in event "2".
 * SpeakerActivity's tabs are found by the ListTab enum in each fragment's arguments, and their
 * texts are read after a layout pass. Taps on a speaker name, session, photo, share or chat button
 * are checked by the intent each one starts. Favourites are checked through the favorite calls
 * that standIn receives after a SyncUpdates run, started on its own thread.
 */
package com.ralnevel.android.eventedge.speakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.chat.ChatConversationActivity;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDetailsActivity;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.syncutility.SyncUpdates;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeakerActivityTest extends StandInEventBase {

	private static String tab(SpeakerActivity speakers, Constants.ListTab tab) {
		for (Fragment fragment : speakers.getSupportFragmentManager().getFragments()) {
			// The == is an identity check against the enum constant. A tab whose fragment does not
			// exist yet falls through to "", which lets waitFor keep polling.
			if (fragment.getArguments() != null && tab == fragment.getArguments().getSerializable("extra_list_tab")) {
				// Laying out first makes list rows exist before their texts are read.
				StandInRule.layOut(speakers);
				return StandInEvent.texts(fragment.getView());
			}
		}
		return "";
	}

	private SpeakerActivity speakers() throws Exception {
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter("1")).setup();
		final SpeakerActivity speakers = StandInEvent.openTile(dashboard.get(), "Speakers", SpeakerActivity.class);
		// Clara Nunes in the All tab marks the list as loaded, so callers can read tabs at once.
		StandInRule.waitFor("the speakers", () -> tab(speakers, Constants.ListTab.All).contains("Clara Nunes"));
		return speakers;
	}

	private SpeakerDetailActivity open(SpeakerActivity speakers, String name) throws Exception {
		// tap returns whether a view with that text was found and tapped; asserting it inside the
		// action fails the test if the name is missing.
		Intent intent = StandInEvent.opens(speakers, () -> assertTrue(StandInEvent.tap(speakers.getWindow().getDecorView(), name)));
		SpeakerDetailActivity detail = Robolectric.buildActivity(SpeakerDetailActivity.class, intent).setup().get();
		StandInRule.layOut(detail);
		return detail;
	}

	@Test
	public void theTabsListTheSpeakersAndASpeakerShowsInfoSessionsAndPhoto() throws Exception {
		SpeakerActivity speakers = speakers();
		assertTrue(tab(speakers, Constants.ListTab.All).contains("Bruno Reis"));
		assertTrue(tab(speakers, Constants.ListTab.Featured).contains("Bruno Reis"));
		assertFalse(tab(speakers, Constants.ListTab.Featured).contains("Clara Nunes"));

		final SpeakerDetailActivity detail = open(speakers, "Bruno Reis");
		assertTrue(StandInEvent.tap(detail.getWindow().getDecorView(), "Agenda"));
		// Tapping "Agenda" brings up the sessions tab, which is fragment index 1 of the detail
		// screen.
		final View sessions = detail.getSupportFragmentManager().getFragments().get(1).getView();
		StandInRule.waitFor("the sessions tab", () -> StandInEvent.texts(sessions).contains("Edge computing panel"));
		String texts = StandInEvent.texts(detail.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Bruno Reis") && texts.contains("Head of Platform") && texts.contains("Sensorama"));

		Intent session = StandInEvent.opens(detail, () -> assertTrue(StandInEvent.tap(sessions, "Edge computing panel")));
		assertEquals(ScheduleDetailsActivity.class.getName(), session.getComponent().getClassName());
		// The session id "102" is only checked as part of the extras' string form, not under a
		// specific key.
		assertTrue(session.getExtras().toString(), session.getExtras().toString().contains("102"));

		Intent photo = StandInEvent.opens(detail, () -> detail.findViewById(R.id.iv_userPic).performClick());
		assertEquals(ImageViewActivity.class.getName(), photo.getComponent().getClassName());
		// The photo URL is standIn's base URL plus the speaker's image path.
		assertEquals(standIn.baseUrl() + "images/speakers/bruno_reis.png", photo.getStringExtra("arg_image_name"));
	}

	@Test
	public void aFavouriteReachesTheServerAndShowsInTheFavouritesTab() throws Exception {
		final SpeakerActivity speakers = speakers();
		assertFalse(tab(speakers, Constants.ListTab.Favorited).contains("Clara Nunes"));
		SpeakerDetailActivity detail = open(speakers, "Clara Nunes");
		detail.findViewById(R.id.tagFavorited).performClick();
		// The favourite reaches standIn through this sync run. The wait needs both the received
		// call and the thread's end, so the tab checks below do not race the sync.
		final Thread timer = new Thread(new SyncUpdates(dashboard.get(), dashboard.get(), true)); // the dashboard's timer
		timer.start();
		StandInRule.waitFor("the favourite", () -> !standIn.received("favorite").isEmpty() && !timer.isAlive());
		JSONObject call = standIn.received("favorite").get(0);
		assertEquals("1202", call.getString("row_id"));
		// Row "1202" is Clara Nunes; fav_sts 1 is set here, and the second tap below sends 0.
		assertEquals(1, call.getInt("fav_sts"));

		((ViewPager) speakers.findViewById(R.id.pager)).setCurrentItem(2); // the user swipes to the favourites
		StandInRule.waitFor("the favourites tab", () -> tab(speakers, Constants.ListTab.Favorited).contains("Clara Nunes"));
		assertFalse(tab(speakers, Constants.ListTab.Favorited).contains("Bruno Reis"));

		detail = open(speakers, "Clara Nunes");
		detail.findViewById(R.id.tagFavorited).performClick();
		new Thread(new SyncUpdates(dashboard.get(), dashboard.get(), true)).start();
		// The second sync thread is not kept, so this wait watches only the call count reaching 2.
		StandInRule.waitFor("the favourite removed", () -> standIn.received("favorite").size() == 2);
		assertEquals(0, standIn.received("favorite").get(1).getInt("fav_sts"));
	}

	@Test
	public void shareOpensThePostScreenWithTheSpeaker() throws Exception {
		final SpeakerDetailActivity detail = open(speakers(), "Bruno Reis");
		Intent share = StandInEvent.opens(detail, () -> detail.findViewById(R.id.img_right_2).performClick());
		assertEquals(SocialStreamPostActivity.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getStringExtra("arg_message").startsWith("Bruno Reis"));
	}

	@Test
	public void chatWithASpeakerOpensTheConversationWhereTheEventTurnsChatOn() throws Exception {
		// Unlike speakers(), chat is tried in event "2" with a signed-in user.
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter(standIn, "2", "ann@example.com")).setup();
		final View progress = dashboard.get().findViewById(R.id.topProgressBar); // the dashboard's first sync brings the profiles
		// The chat button's state depends on the profile sync, so the test waits until
		// syncAllProfileInfo has arrived and the progress bar is hidden.
		StandInRule.waitFor("the app", () -> !standIn.received("syncAllProfileInfo").isEmpty() && progress.getVisibility() != View.VISIBLE);
		final SpeakerActivity speakers = StandInEvent.openTile(dashboard.get(), "Speakers", SpeakerActivity.class);
		StandInRule.waitFor("the speakers", () -> tab(speakers, Constants.ListTab.All).contains("Marta Silva"));
		final SpeakerDetailActivity detail = open(speakers, "Marta Silva");
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btnChat).getVisibility());
		Intent chat = StandInEvent.opens(detail, () -> detail.findViewById(R.id.btnChat).performClick());
		assertEquals(ChatConversationActivity.class.getName(), chat.getComponent().getClassName());
		// The conversation is opened for Marta Silva's attendee id, "1203".
		assertEquals("1203", chat.getStringExtra("attendeeId"));
	}
}
