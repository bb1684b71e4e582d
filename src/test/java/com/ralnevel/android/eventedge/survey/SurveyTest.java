/*
 * Answers surveys in event "1", going from the Surveys tile or a session page to
 * SurveyStartActivity and then to the SurveyQuestionActivity pager. Each result is carried back by
 * hand with Robolectric shadows: from the question screen to the start screen, then to the screen
 * that opened it. A SyncUpdates run then sends the answers, and the postSurvey params are checked,
 * including question ids, values and the session link. The last test checks that a required
 * question left empty keeps the pager on the first page.
 */
package com.ralnevel.android.eventedge.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDetailsActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.syncutility.SyncUpdates;

import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest extends StandInEventBase {

	@Before
	public void start() throws Exception {
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter("1")).setup();
	}

	private static <T extends Activity> T show(Class<T> type, Intent intent) {
		// Failing here names the screen an intent was really meant for before anything is built
		// from it.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		StandInRule.layOut(activity);
		return activity;
	}

	private SurveyMainListActivity surveys() throws Exception {
		final SurveyMainListActivity list = show(SurveyMainListActivity.class, StandInEvent.tile(dashboard.get(), "Surveys"));
		StandInRule.waitFor("the surveys", () -> rows(list).contains("Event feedback"));
		return list;
	}

	private static String rows(Activity activity) {
		// The sticky-headers view wraps a plain list; rows are read from that inner list.
		return StandInEvent.rows(((StickyListHeadersListView) activity.findViewById(R.id.listView)).getWrappedList());
	}

	/** Taps the row that shows the text and returns the intent of the screen it opens for a result. */
	private static Intent tapRow(final Activity activity, String text) throws Exception {
		return StandInEvent.opens(activity,
				() -> StandInEvent.tap(((StickyListHeadersListView) activity.findViewById(R.id.listView)).getWrappedList(), text));
	}

	/** The page of the question now shown. */
	private static View page(SurveyQuestionActivity questions) {
		ViewPager pager = (ViewPager) questions.findViewById(R.id.pager);
		// instantiateItem is called only to get the fragment at the current page index, whose view
		// holds that page's buttons.
		return ((SurveyQuestionActivity.ViewPagerFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	private static void next(SurveyQuestionActivity questions) {
		page(questions).findViewById(R.id.btnNext).performClick();
		// The looper is idled so that the click's posted work, such as the page change, is done
		// before the next page() call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps Start on the start screen and returns the question screen it opens. */
	private static SurveyQuestionActivity startSurvey(SurveyStartActivity start) {
		start.findViewById(R.id.btnStart).performClick();
		// The question screen is started for a result, so it is read from the start screen's
		// for-result queue.
		return show(SurveyQuestionActivity.class, shadowOf(start).getNextStartedActivityForResult().intent);
	}

	/** Submits on the review page and hands the results back through the start screen to the screen that opened it. */
	private static void submit(SurveyQuestionActivity questions, SurveyStartActivity start, Activity from, Intent startIntent)
			throws Exception {
		page(questions).findViewById(R.id.btnSubmit).performClick();
		StandInRule.waitFor("the submission", questions::isFinishing);
		// The question screen's result is delivered to the start screen, which must then finish
		// with RESULT_OK before that result is passed on to the opener.
		shadowOf(start).receiveResult(questions.getIntent(), shadowOf(questions).getResultCode(), shadowOf(questions).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
		shadowOf(from).receiveResult(startIntent, shadowOf(start).getResultCode(), shadowOf(start).getResultIntent());
	}

	/** A background sync as the dashboard's timer runs it, to its end. */
	private void sync() throws Exception {
		Thread sync = new Thread(new SyncUpdates(dashboard.get(), dashboard.get(), true));
		sync.start();
		// Waiting for the thread to end makes every call the sync sends visible in
		// standIn.received.
		StandInRule.waitFor("the sync", () -> !sync.isAlive());
	}

	@Test
	public void aSurveyFromTheTileIsAnsweredAndShowsAsDone() throws Exception {
		SurveyMainListActivity list = surveys();
		assertTrue(rows(list), rows(list).contains("Session feedback"));
		Intent startIntent = tapRow(list, "Event feedback");
		SurveyStartActivity start = show(SurveyStartActivity.class, startIntent);
		assertTrue(StandInEvent.texts(start.getWindow().getDecorView()).contains("Tell us how the summit went."));
		// The count of 6 matches the six answers given below and the six details checked after the
		// sync.
		assertEquals("6", ((TextView) start.findViewById(R.id.txt_noofque)).getText().toString());

		SurveyQuestionActivity questions = startSurvey(start);
		StandInEvent.withText(page(questions), "Great").performClick();
		next(questions);
		StandInEvent.withText(page(questions), "Devices").performClick();
		StandInEvent.withText(page(questions), "Security").performClick();
		next(questions);
		((EditText) page(questions).findViewById(R.id.editText)).setText("Nordlicht");
		next(questions);
		((EditText) page(questions).findViewById(R.id.editText)).setText("More coffee");
		next(questions);
		((AdapterView<?>) StandInEvent.find(page(questions), v -> v instanceof AdapterView)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		next(questions);
		SeekBar score = (SeekBar) StandInEvent.find(page(questions).findViewById(R.id.number_picker), v -> v instanceof SeekBar);
		score.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)); // one step: 5
		next(questions);
		assertTrue(StandInEvent.texts(page(questions)).contains("6 of 6 questions answered"));
		submit(questions, start, list, startIntent);

		// (?s) lets .* cross newlines, and a row's title and status are joined by "|".
		StandInRule.waitFor("the list", () -> rows(list).matches("(?s).*Event feedback\\|Completed on .*"));
		sync();
		// Exactly one postSurvey call means the answers were sent once, during this sync.
		assertEquals(1, standIn.received("postSurvey").size());
		JSONObject call = standIn.received("postSurvey").get(0);
		assertEquals("1700", call.getString("survey"));
		// Question i has id 1700 + i; for example, i = 4 expects id 1704 and value "1707".
		String[] answers = {"1700", "1704,1705", "Nordlicht", "More coffee", "1707", "5"};
		for (int i = 0; i < answers.length; i++) {
			JSONObject detail = call.getJSONArray("details").getJSONObject(i);
			assertEquals(String.valueOf(1700 + i), detail.getString("question"));
			// The multi-choice answer is sorted before comparing, so a value sent as "1705,1704"
			// still matches "1704,1705".
			assertEquals(answers[i], i == 1 ? String.join(",", new TreeSet<>(Arrays.asList(detail.getString("value").split(","))))
					: detail.getString("value"));
		}

		// as at log-in, the survey responses are cleared: the next sync brings them back from the stand-in
		CommonsDAO.clearSurveyData("1");
		// The old list is finished and a new one is opened so that the rows are read again from
		// the cleared data.
		list.finish();
		SurveyMainListActivity again = surveys();
		// Right after clearing, the survey no longer shows as completed, so the match after sync()
		// comes from the sync.
		assertFalse(rows(again).contains("Completed"));
		sync();
		SurveyMainListActivity synced = surveys();
		assertTrue(rows(synced), rows(synced).matches("(?s).*Event feedback\\|Completed on .*"));
	}

	@Test
	public void aSurveyConnectedToASessionIsAnsweredOnTheSessionPage() throws Exception {
		ScheduleDetailsActivity session = show(ScheduleDetailsActivity.class,
				ScheduleDetailsActivity.getIntent(dashboard.get(), "101", false));
		View survey = StandInEvent.withText(session.getWindow().getDecorView(), "Session feedback");
		// Climbs from the text view to the first ancestor with a click listener, which is the row
		// that opens the survey.
		while (!survey.hasOnClickListeners()) {
			survey = (View) survey.getParent();
		}
		// The marker is hidden before the survey is answered and visible afterwards, as the check
		// at the end shows.
		assertEquals(View.GONE, survey.findViewById(R.id.iv_survey_txt).getVisibility());
		survey.performClick();
		// The session page starts the survey for a result, which submit() later returns to it.
		ShadowActivity.IntentForResult asked = shadowOf(session).getNextStartedActivityForResult();
		SurveyStartActivity start = show(SurveyStartActivity.class, asked.intent);
		assertTrue(StandInEvent.texts(start.getWindow().getDecorView()).contains("Rate the session you attended."));

		SurveyQuestionActivity questions = startSurvey(start);
		StandInEvent.withText(page(questions), "Yes").performClick();
		next(questions);
		((EditText) page(questions).findViewById(R.id.editText)).setText("Offload to the edge");
		next(questions);
		submit(questions, start, session, asked.intent);
		View done = StandInEvent.withText(session.getWindow().getDecorView(), "Session feedback");
		assertEquals(View.VISIBLE, ((View) done.getParent()).findViewById(R.id.iv_survey_txt).getVisibility());

		sync();
		JSONObject call = standIn.received("postSurvey").get(0);
		assertEquals("1701", call.getString("survey"));
		assertEquals("1", call.getString("feature"));
		// feature "1" and row "101" tie the answers to session 101.
		assertEquals("101", call.getString("row"));
		assertEquals("Offload to the edge", call.getJSONArray("details").getJSONObject(1).getString("value"));
		// the survey list shows it as a group of the sessions it belongs to, this one done
		SurveySubListActivity sessions = show(SurveySubListActivity.class, tapRow(surveys(), "Session feedback"));
		StandInRule.waitFor("the sessions", () -> rows(sessions).contains("Edge computing panel"));
		// [^\n]* keeps each match on one line, so "Completed" belongs to that session's own row.
		assertTrue(rows(sessions), rows(sessions).matches("(?s).*Opening keynote\\|[^\n]*Completed\\|.*"));
		assertFalse(rows(sessions), rows(sessions).matches("(?s).*Edge computing panel\\|[^\n]*Completed\\|.*"));
	}

	@Test
	public void aRequiredQuestionLeftEmptyIsRefused() throws Exception {
		SurveyStartActivity start = show(SurveyStartActivity.class, tapRow(surveys(), "Event feedback"));
		SurveyQuestionActivity questions = startSurvey(start);
		// Going on with nothing answered must show the compulsory message, leave the pager at page
		// 0 and not finish the screen.
		next(questions);
		assertTrue(StandInEvent.texts(questions.getWindow().getDecorView()).contains(questions.getString(R.string.question_compulsory)));
		assertEquals(0, ((ViewPager) questions.findViewById(R.id.pager)).getCurrentItem());
		assertFalse(questions.isFinishing());
	}
}
