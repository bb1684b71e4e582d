/*
 * Robolectric tests of event 2's points screens, opened from tiles on a signed-in dashboard. They
 * redeem tasks by PIN and by QR, answer a quiz and open a sponsor. They then check the
 * completeTask and postBonusActivity calls that standIn received, and in what order, along with
 * what the profile and leaderboard show. challenges, open, redeemByPin, answer and visit wrap the
 * taps and dialog steps. Each step waits with waitToShow or StandInRule.waitFor so that rows and
 * dialogs exist before they are used.
 */
package com.ralnevel.android.eventedge.gamification;

import static com.ralnevel.android.eventedge.events.StandInEvent.waitToShow;
import static com.ralnevel.android.eventedge.events.StandInEvent.withText;
import static com.ralnevel.android.eventedge.gamification.PointsScreens.tapRow;
import static com.ralnevel.android.eventedge.gamification.PointsScreens.tapTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChallengesTest extends StandInEventBase {

	@Before
	public void start() throws Exception {
		dashboard = StandInEvent.dashboard(standIn, "2", "ann@example.com");
	}

	private Activity challenges() throws Exception {
		// Waits for the lounge row so callers can tap rows without racing the list load.
		Activity challenges = Robolectric.buildActivity(GamificationActivity.class, tapTile(dashboard.get(), "Challenges")).setup().get();
		waitToShow(challenges, "Visit the partner lounge");
		return challenges;
	}

	private static Activity open(Activity from, String row) throws Exception {
		// opens captures the Intent that the row tap starts, and PointsScreens.start builds the
		// screen it names.
		Intent intent = StandInEvent.opens(from, () -> tapRow(from, row));
		return PointsScreens.start(intent);
	}

	/** Taps "redeem", picks the PIN in the chooser and types the code into the PIN dialog. */
	private static void redeemByPin(Activity detail, String pin) throws Exception {
		detail.findViewById(R.id.lytRedeem).performClick();
		StandInRule.waitFor("the chooser", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position 1 is the chooser's second entry, the PIN option; it has to be checked before
		// the positive button confirms the choice.
		chooser.getListView().performItemClick(chooser.getListView().getChildAt(1), 1, 1);
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The chooser remains the latest dialog until the PIN dialog replaces it, so this waits
		// for any other dialog to appear.
		StandInRule.waitFor("the PIN dialog", () -> ShadowDialog.getLatestDialog() != chooser);
		AlertDialog pinDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first EditText in the PIN dialog is the code field.
		EditText code = (EditText) StandInEvent.find(pinDialog.getWindow().getDecorView(), EditText.class::isInstance);
		code.setText(pin);
		pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void challengesRedeemedByPinAndByQrShowInMyPointsAndOnTheLeaderboard() throws Exception {
		Activity challenges = challenges();
		Activity tour = open(challenges, "Partner desk tour");
		waitToShow(tour, "Meet the print desk");
		assertTrue(StandInEvent.texts(tour.getWindow().getDecorView()).contains("Meet the logistics desk"));

		Activity lounge = open(challenges, "Visit the partner lounge");
		// This PIN is accepted, unlike the "1234" used in aWrongPinIsRefused.
		redeemByPin(lounge, "lounge7");
		waitToShow(lounge, lounge.getString(R.string.gamification_tag_you_earned));

		Activity keynote = open(challenges, "Scan the keynote badge");
		Intent scan = StandInEvent.opens(keynote, () -> keynote.findViewById(R.id.lytRedeem).performClick());
		EarnPointsQrActivity scanner = Robolectric.buildActivity(EarnPointsQrActivity.class, scan).setup().get();
		scanner.handleResult(new Result("EE-KEYNOTE-1602", null, null, BarcodeFormat.QR_CODE)); // what the camera decodes
		// A decoded result makes the scanner finish at once with its result set.
		assertTrue(scanner.isFinishing());
		// Delivers the scanner's result code and Intent to the keynote page as its activity
		// result, the step the system would take when the scanner closes.
		shadowOf(keynote).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		waitToShow(keynote, keynote.getString(R.string.gamification_tag_you_earned));

		List<JSONObject> completed = standIn.received("completeTask");
		// One call per redeemed task, in redeem order: task 1601, whose code is also 1601, for 50
		// points, then task 1602 for 30.
		assertEquals(2, completed.size());
		assertEquals("1601", completed.get(0).getString("task"));
		assertEquals("1601", completed.get(0).getString("code"));
		assertEquals("50", completed.get(0).getString("pnts"));
		assertEquals("1602", completed.get(1).getString("task"));
		assertEquals("30", completed.get(1).getString("pnts"));

		Activity me = Robolectric.buildActivity(GamificationProfileActivity.class,
				StandInEvent.opens(challenges, () -> withText(challenges.getWindow().getDecorView(), challenges.getString(R.string.me))
						.performClick())).setup().get();
		// The profile total is 50 + 30 = 80.
		waitToShow(me, "80");
		waitToShow(me, "Scan the keynote badge");
		assertTrue(StandInEvent.texts(me.getWindow().getDecorView()).contains("Visit the partner lounge"));

		Activity leaderboard = Robolectric.buildActivity(GamificationActivity.class, tapTile(dashboard.get(), "Leaderboard")).setup().get();
		waitToShow(leaderboard, "Ann Lee");
		String board = StandInEvent.texts(leaderboard.getWindow().getDecorView());
		// texts joins view texts with '|', so the top row reads rank 1, the signed-in user's name
		// and 80 points, and that user has to appear above the other player.
		assertTrue(board, board.indexOf("Ann Lee") < board.indexOf("Carla Diaz") && board.contains("#1|Ann Lee|80|"));
	}

	@Test
	public void aWrongPinIsRefused() throws Exception {
		Activity lounge = open(challenges(), "Visit the partner lounge");
		redeemByPin(lounge, "1234");
		StandInRule.waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null && StandInEvent.texts(ShadowDialog
				.getLatestDialog().getWindow().getDecorView()).contains(lounge.getString(R.string.gamification_incorrect_code)));
		// A refused code must not queue any completeTask call.
		assertTrue(standIn.received("completeTask").isEmpty());
	}

	/** Picks the answer on the question's page and taps its "next" button. */
	private static void answer(Activity quiz, String label) {
		View answer = withText(quiz.getWindow().getDecorView(), label);
		answer.performClick();
		View page = answer;
		// Climbs from the answer to the nearest ancestor that holds a btnNext, which is the
		// current question's page, so that page's own next button is clicked; the loop relies on
		// such an ancestor existing.
		while (page.findViewById(R.id.btnNext) == null) {
			page = (View) page.getParent();
		}
		page.findViewById(R.id.btnNext).performClick();
	}

	@Test
	public void aQuizTaskAsksItsQuestionsAndScoresTheRightAndTheWrongAnswer() throws Exception {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// Sets the quiz's end to this moment tomorrow in the database date format, so the list
		// label below does not depend on the stored end time. Example: on a month's last day,
		// tomorrow's DATE is 1, so the expected label is the ends text plus an MM/dd/yyyy date; on
		// any other day it is the tomorrow string.
		DatabaseUtil.getDatabaseInstance().execSQL("UPDATE gmfn_task_master SET end_time = ? WHERE gmfn_task_id = 1603",
				new Object[] {DateUtil.getDbDateParser().format(tomorrow.getTime())});
		Activity challenges = challenges();
		// the list labels the quiz's end tomorrow as such (the 1st of a month shows as a date)
		waitToShow(challenges, challenges.getString(R.string.ends) + " " + (tomorrow.get(Calendar.DATE) == 1
				? new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(tomorrow.getTime()) : challenges.getString(R.string.dateformatter_tomorrow)));
		Activity quiz = open(challenges, "Partner quiz");
		waitToShow(quiz, "Which city hosts Partner Day?");
		answer(quiz, "Berlin");
		waitToShow(quiz, "How many partner desks are there?");
		answer(quiz, "Five");
		final View result = quiz.findViewById(R.id.layoutQuizResult);
		StandInRule.waitFor("the result", result::isShown);
		// 25 is the 20 points of the right answer plus the 5 of the wrong one, as the two calls
		// below show.
		assertEquals("25", ((TextView) result.findViewById(R.id.txtPoint)).getText().toString());

		// Answers reach standIn through the queue, so this polls until both have arrived.
		StandInRule.waitFor("the queue", () -> standIn.received("completeTask").size() == 2);
		JSONObject right = standIn.received("completeTask").get(0), wrong = standIn.received("completeTask").get(1);
		// Fields are joined as task|question_id|answer_id|pnts|code; both answers belong to quiz
		// task 1603.
		assertEquals("1603|1601|1601|20|1604", right.getString("task") + "|" + right.getString("question_id") + "|"
				+ right.getString("answer_id") + "|" + right.getString("pnts") + "|" + right.getString("code"));
		assertEquals("1603|1602|1604|5|1605", wrong.getString("task") + "|" + wrong.getString("question_id") + "|"
				+ wrong.getString("answer_id") + "|" + wrong.getString("pnts") + "|" + wrong.getString("code"));
	}

	private static void visit(Activity sponsors, String sponsor) throws Exception {
		// Tapping the row opens a dialog; OK closes it, and idling runs whatever the click posted.
		tapRow(sponsors, sponsor);
		StandInRule.waitFor("the sponsor", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), sponsors.getString(R.string.alert_btn_ok)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openingASponsorEarnsItsBonusOnceThroughTheQueue() throws Exception {
		Activity sponsors = PointsScreens.start(tapTile(dashboard.get(), "Partner sponsors"));
		waitToShow(sponsors, "Harbor Freight Lines");
		visit(sponsors, "Harbor Freight Lines");
		StandInRule.waitFor("the queue", () -> standIn.received("postBonusActivity").size() == 1);
		// 1601 is the bonus rule that the first visit earns.
		assertEquals("1601", standIn.received("postBonusActivity").get(0).getString("bonus_rule_id"));

		visit(sponsors, "Harbor Freight Lines"); // the rule's limit is one
		Activity challenges = challenges();
		Activity me = PointsScreens.start(StandInEvent.opens(challenges,
				() -> withText(challenges.getWindow().getDecorView(), challenges.getString(R.string.me)).performClick()));
		// The bonus shows once on the profile, worth 15 points.
		waitToShow(me, "Visited Harbor Freight Lines");
		waitToShow(me, "15");
		// This is checked only after the profile has loaded, which gives a second post time to
		// arrive, so the count of one confirms the limit.
		assertEquals(1, standIn.received("postBonusActivity").size());
	}
}
