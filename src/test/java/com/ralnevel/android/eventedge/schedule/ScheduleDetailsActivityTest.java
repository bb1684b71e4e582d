/*
 * Robolectric tests of a session's details screen, reached from the agenda through
 * ScheduleActivityTest's helpers: details and speakers, rating, sharing, check-in, live questions
 * and notes. Each test checks what the screen shows, what the server object received through
 * received(name), read in arrival order, and what ScheduleDAO stored. Screens that another screen
 * starts are built from the intent StandInEvent.opens captures, because Robolectric only records
 * started activities. The dialog helper idles the main looper before it reads the latest dialog.
 */
package com.ralnevel.android.eventedge.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScheduleDetailsActivityTest extends StandInEventBase {

	@Before
	public void start() throws Exception {
		// The same LocalBroadcastManager reset as the agenda tests, so receivers of screens left
		// open by earlier tests are gone.
		ScheduleActivityTest.forgetReceivers();
	}

	private static String shown(final View view, final String text) throws Exception {
		// Polls the texts of the given view until they contain text; the return then reads all the
		// texts again.
		StandInRule.waitFor(text, () -> StandInEvent.texts(view).contains(text));
		return StandInEvent.texts(view);
	}

	private static TextView waitForView(final Activity screen, final String text) throws Exception {
		StandInRule.waitFor(text, () -> {
			// Lays the screen out on each poll, because the text may appear only once its view has
			// been laid out.
			StandInRule.layOut(screen);
			return StandInEvent.withText(screen.getWindow().getDecorView(), text) != null;
		});
		return StandInEvent.withText(screen.getWindow().getDecorView(), text);
	}

	static AlertDialog dialog() {
		// Runs the work posted to the main looper, so a dialog shown by a posted message exists
		// before getLatestDialog reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void aSessionShowsItsDetailsSpeakersAndCustomFieldsTakesARatingAndIsShared() throws Throwable {
		// Runs with the device zone far from the event's, so the times the list and details show
		// must follow the event's zone and not the device's.
		ScheduleActivityTest.farFromTheEventsZone(this::sessionDetails);
	}

	private void sessionDetails() throws Exception {
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter("1")).setup();
		ScheduleActivity agenda = ScheduleActivityTest.tile(dashboard.get(), "Agenda");
		String list = ScheduleActivityTest.page(agenda, "Opening keynote");
		assertTrue(list, list.contains("9:00 am|10:00 am|Opening keynote|")); // the session's wall times in the event's zone
		ScheduleDetailsActivity detail = ScheduleActivityTest.openSession(agenda, "Opening keynote");
		View screen = detail.getWindow().getDecorView();
		// Waits for the level field, one of the last to be filled, so the whole details text is
		// there.
		String info = shown(screen, "Beginner");
		assertTrue(info, info.contains("Opening keynote|") && info.contains("|9:00 am - 10:00 am, Sun, Jun 10, 2035|")
				&& info.contains("|Category|Cloud|") && info.contains("|Level|Beginner|Rate this session|"));
		assertNull(StandInEvent.withText(screen, "Check in")); // only around the session's time
		// Opening the screen asks the server for rating info; row_id 101 is the id it sends for
		// this session.
		StandInRule.waitFor("getRatingInfo", () -> !standIn.received("getRatingInfo").isEmpty());
		assertEquals("101", standIn.received("getRatingInfo").get(0).getString("row_id"));

		RatingBar rating = (RatingBar) screen.findViewById(R.id.rating_bar);
		long time = SystemClock.uptimeMillis();
		// The touch lands at 79% of the bar's width, 5 px from the top; the rating post awaited
		// below must then carry 4.0 stars.
		float x = rating.getWidth() * 0.79f;
		rating.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 5, 0));
		// DOWN and UP share the same down time, and UP comes 50 ms later, which makes one tap.
		rating.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, 5, 0));
		StandInRule.waitFor("postRatingInfo", () -> !standIn.received("postRatingInfo").isEmpty());
		JSONObject rated = standIn.received("postRatingInfo").get(0);
		// Stars, field id and row id are joined with '|' so one assertion checks all three.
		assertEquals("4.0|1102|101", rated.getString("stars") + "|" + rated.getString("field_id") + "|" + rated.getString("row_id"));
		// Besides the post, the rating is stored locally under field 1102 and row 101.
		StandInRule.waitFor("the rating saved", () -> ScheduleDAO.getMyRating("1102", "101") == 4f);

		ViewPager tabs = (ViewPager) screen.findViewById(R.id.tabviewpager);
		// Tab 1 of the details pager holds the speakers, with their organisation under each name.
		tabs.setCurrentItem(1);
		assertTrue(shown(((FragmentPagerAdapter) tabs.getAdapter()).getItem(1).getView(), "Ana Costa").contains("Edgeworks"));

		// img_right_2 in the top bar starts the social post screen, with the session title in
		// arg_message.
		Intent share = StandInEvent.opens(detail, () -> detail.findViewById(R.id.img_right_2).performClick());
		assertEquals(SocialStreamPostActivity.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getStringExtra("arg_message").contains("Opening keynote"));
	}

	@Test
	public void checkingInToARunningSessionGoesOutWithTheNextSync() throws Exception {
		// Queued before the dashboard is built, so the session is running when its details open;
		// the check-in button is expected only then.
		ScheduleActivityTest.addRunningSession(standIn, "1", "1110", "Live demo");
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter("1")).setup();
		ScheduleDetailsActivity detail = ScheduleActivityTest.openSession(ScheduleActivityTest.tile(dashboard.get(), "Agenda"), "Live demo");
		waitForView(detail, "Check in").performClick();
		// Confirms the check-in dialog.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(waitForView(detail, "Checked in"));
		StandInRule.waitFor("addCheckIn", () -> !standIn.received("addCheckIn").isEmpty());
		// The check-in goes out in a later addCheckIn request that carries the session ids as a
		// JSON array.
		assertEquals("[\"1110\"]", standIn.received("addCheckIn").get(0).getJSONArray("sessions").toString());
	}

	@Test
	public void aLiveQuestionReachesTheServerAndTheLivePageOpens() throws Exception {
		// Event 2, so the session's times are written in Europe/Berlin.
		ScheduleActivityTest.addRunningSession(standIn, "2", "1123", "Partner Q&A");
		// Two speaker links for session 1123; the speaker dialog of the question screen lists
		// them.
		standIn.addToQueryLog("2", "event_agenda_people", new JSONArray("[{\"status\": \"A\", \"fk_agenda_id\": \"1123\", \"fk_person_id\": \"1121\"},"
				+ "{\"status\": \"A\", \"fk_agenda_id\": \"1123\", \"fk_person_id\": \"1122\"}]"));
		// Event 2 is entered with a user's e-mail, and its agenda tile is titled Programme.
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter(standIn, "2", "ann@example.com")).setup();
		final ScheduleDetailsActivity detail = ScheduleActivityTest.openSession(ScheduleActivityTest.tile(dashboard.get(), "Programme"), "Partner Q&A");

		final TextView live = waitForView(detail, "Live questions");
		Intent page = StandInEvent.opens(detail, live::performClick);
		assertEquals(WebViewActivityNew.class.getName(), page.getComponent().getClassName());
		// The live page address must point at the server object's own port.
		assertTrue(page.getStringExtra("extra_url"), page.getStringExtra("extra_url").startsWith("https://127.0.0.1:" + standIn.port() + "/live/?"));

		Intent ask = StandInEvent.opens(detail, () -> {
			// The Runnable cannot throw waitForView's checked exception, so it is wrapped in an
			// unchecked one.
			try {
				waitForView(detail, "Ask a question").performClick();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		LiveQuestionActivity question = Robolectric.buildActivity(LiveQuestionActivity.class, ask).setup().get();
		// Sending while the message is empty shows the blank-question toast.
		question.findViewById(R.id.img_right_1).performClick();
		assertEquals(question.getString(R.string.errmsg_que_blank), ShadowToast.getTextOfLatestToast());

		question.findViewById(R.id.btn_speakerlist).performClick();
		ListView speakers = dialog().getListView();
		// Item 0 is picked, and its person id 1121 is the one the question must carry.
		assertEquals("Lena Vogt", speakers.getAdapter().getItem(0));
		speakers.performItemClick(speakers.getChildAt(0), 0, 0);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the positive button's work finish, so the speaker button shows the count.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1 speaker selected", ((TextView) question.findViewById(R.id.btn_speakerlist)).getText().toString());
		((EditText) question.findViewById(R.id.et_msg)).setText("When does the roadmap ship?");
		question.findViewById(R.id.img_right_1).performClick();
		StandInRule.waitFor("the answer", () -> question.getString(R.string.successmsg_que_post).equals(ShadowToast.getTextOfLatestToast()));
		// Exactly one question arrived, which also shows that the earlier empty attempt never
		// reached the server.
		assertEquals(1, standIn.received("new_live_question").size());
		JSONObject asked = standIn.received("new_live_question").get(0);
		// speakers is a JSON array of the picked person ids.
		assertEquals("1123|When does the roadmap ship?|[1121]", asked.getString("agenda_id") + "|" + asked.getString("question_text") + "|" + asked.get("speakers"));
	}

	@Test
	public void aNoteOnASessionIsKeptAndSent() throws Exception {
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter("1")).setup();
		// This session's id is 102, under which the note is read back below.
		final ScheduleDetailsActivity detail = ScheduleActivityTest.openSession(ScheduleActivityTest.tile(dashboard.get(), "Agenda"), "Edge computing panel");
		ViewPager tabs = (ViewPager) detail.findViewById(R.id.tabviewpager);
		// Tab 2 holds the note field; tapping it opens the full notes screen.
		tabs.setCurrentItem(2);
		final View noteTab = ((FragmentPagerAdapter) tabs.getAdapter()).getItem(2).getView();
		Intent open = StandInEvent.opens(detail, () -> noteTab.findViewById(R.id.et_notes).performClick());
		final ScheduleNotesActivity notes = Robolectric.buildActivity(ScheduleNotesActivity.class, open).setup().get();
		// Waits until the notes screen shows the session title.
		shown(notes.getWindow().getDecorView(), "Edge computing panel");
		((EditText) notes.findViewById(R.id.et_notes)).setText("Ask about latency budgets");

		// img_right_2 saves the note and then offers a choice dialog; the check right after the
		// click shows that the save happens before any waiting.
		notes.findViewById(R.id.img_right_2).performClick();
		assertEquals("Ask about latency budgets", ScheduleDAO.getNotes("102"));
		final AlertDialog choice = dialog();
		// Item 1 of the choice starts an intent that wraps a SEND intent in EXTRA_INTENT.
		Intent send = StandInEvent.opens(notes, () -> choice.getListView().performItemClick(null, 1, 1));
		Intent mail = send.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mail text starts with the session title on its own line and ends with the note after
		// a blank line.
		assertTrue(text, text.startsWith("Edge computing panel\n") && text.endsWith("\n\nAsk about latency budgets"));

		// img_left_1 closes the notes screen.
		notes.findViewById(R.id.img_left_1).performClick();
		assertTrue(notes.isFinishing());
		// A new details screen built from the same intent must load the saved note into tab 2.
		ViewPager reopened = (ViewPager) Robolectric.buildActivity(ScheduleDetailsActivity.class, detail.getIntent()).setup().get()
				.findViewById(R.id.tabviewpager);
		View note = ((FragmentPagerAdapter) reopened.getAdapter()).getItem(2).getView().findViewById(R.id.et_notes);
		assertEquals("Ask about latency budgets", ((EditText) note).getText().toString());
	}
}
