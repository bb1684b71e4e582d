/*
 * Drives the teams feature through Robolectric screens for event "2". Each test enters as an
 * account, taps from the dashboard into the team list, a team's screen, the create form or the
 * profile's notifications, then checks what the screens show and the calls standIn received under
 * each name. The inherited dashboard controller is the shared state: enterAs replaces it, and
 * openTeam keeps its launch intent in opened so a result can be delivered against it later. Call
 * enterAs, then teams, before openTeam or create.
 */
package com.ralnevel.android.eventedge.gamification;

import static com.ralnevel.android.eventedge.events.StandInEvent.waitToShow;
import static com.ralnevel.android.eventedge.events.StandInEvent.withText;
import static com.ralnevel.android.eventedge.gamification.PointsScreens.tapRow;
import static com.ralnevel.android.eventedge.gamification.PointsScreens.tapTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.gamification.team.TeamAddEditActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.MainProfileActivity;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TeamsTest extends StandInEventBase {

	/**
	 * Intent fired by the last openTeam call; the deletion test passes it to receiveResult so the
	 * dashboard takes the team screen's result as the answer to that launch.
	 */
	private Intent opened;

	/** Signs the one signed in out of the event on My Profile and enters it again with the account of that e-mail. */
	private void enterAs(String email) throws Exception {
		// On a test's first call there is no dashboard yet, so the sign-out is skipped and the
		// account just enters.
		if (dashboard != null) {
			// The profile screen is built from the intent that tapping the dashboard's img_right_2
			// view fires.
			ActivityController<MainProfileActivity> profile = Robolectric.buildActivity(MainProfileActivity.class,
					StandInEvent.opens(dashboard.get(), () -> dashboard.get().findViewById(R.id.img_right_2).performClick())).setup();
			// signOut opens a confirmation, and pressing the latest AlertDialog's positive button
			// is what signs out.
			profile.get().findViewById(R.id.signOut).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Sign-out completes later, so the test waits until the "logged_in" preference read
			// for "2" is null before entering again.
			StandInRule.waitFor("the sign-out", () -> EventPreferenceUtil.getString("logged_in", "2") == null);
			// Both old screens are torn down before dashboard is replaced by the new one.
			profile.pause().stop().destroy();
			dashboard.pause().stop().destroy();
		}
		dashboard = StandInEvent.dashboard(standIn, "2", email);
	}

	/**
	 * The Teams tile opens inside the dashboard, so tapTile returns no intent; "Harbor Crew"
	 * showing means the list has loaded.
	 */
	private void teams() throws Exception {
		tapTile(dashboard.get(), "Teams");
		waitToShow(dashboard.get(), "Harbor Crew");
	}

	/**
	 * The intent is kept in opened, and the started screen counts as ready once it shows the
	 * team's name.
	 */
	private Activity openTeam(String name) throws Exception {
		opened = StandInEvent.opens(dashboard.get(), () -> tapRow(dashboard.get(), name));
		Activity team = PointsScreens.start(opened);
		waitToShow(team, name);
		return team;
	}

	/**
	 * For a nonempty name this waits for the form to finish and passes its result to the
	 * dashboard; for an empty name the form stays open and is returned so the caller can check its
	 * error.
	 */
	private TeamAddEditActivity create(String name, String description) throws Exception {
		ListView list = (ListView) StandInEvent.find(dashboard.get().findViewById(R.id.dashboardModule), ListView.class::isInstance);
		// Scrolling to the last item and laying out makes the create-team row exist before it is
		// searched for by text.
		list.setSelection(list.getCount() - 1);
		StandInRule.layOut(dashboard.get());
		// The click goes to the parent of the view showing team_create_team, and the intent it
		// fires is kept for receiveResult below.
		final Intent create = StandInEvent.opens(dashboard.get(),
				() -> ((View) withText(dashboard.get().getWindow().getDecorView(), dashboard.get().getString(R.string.team_create_team))
						.getParent()).performClick());
		TeamAddEditActivity edit = Robolectric.buildActivity(TeamAddEditActivity.class, create).setup().get();
		((EditText) edit.findViewById(R.id.editTeamName)).setText(name);
		((EditText) edit.findViewById(R.id.editDesc)).setText(description);
		// The colour button opens a dialog; the swatch tapped is the second child of the first
		// child of its content view.
		edit.findViewById(R.id.btnChooseColor).performClick();
		ViewGroup swatches = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		((ViewGroup) swatches.getChildAt(0)).getChildAt(1).performClick(); // the first hue
		edit.getRightActionBtn1().performClick();
		// An empty name keeps the form open, so there is neither a finish to wait for nor a result
		// to deliver.
		if (!name.isEmpty()) {
			StandInRule.waitFor("the new team", edit::isFinishing);
			// Robolectric does not return activity results by itself, so the form's code and data
			// are handed to the dashboard under the create intent.
			shadowOf(dashboard.get()).receiveResult(create, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
			waitToShow(dashboard.get(), name);
		}
		return edit;
	}

	@Test
	public void aMemberLeavesHerTeamCreatesOneWithItsColourAndTheTeamsShowOnTheLeaderboardWithTheirActivity() throws Exception {
		enterAs("ann@example.com");
		teams();
		final Activity crew = openTeam("Harbor Crew");
		waitToShow(crew, "Visit the partner lounge");
		waitToShow(crew, "Tom Berg");
		assertTrue(StandInEvent.texts(crew.getWindow().getDecorView()).contains("Scan the keynote badge"));
		// The team screen loads its activity with a getTeamActivity call for team 1601.
		assertEquals("1601", standIn.received("getTeamActivity").get(0).getString("team_id"));
		withText(crew.getWindow().getDecorView(), crew.getString(R.string.team_menu_leave_team)).performClick();
		// Leaving completes once the team_left_msg toast is the latest toast.
		StandInRule.waitFor("leaving", () -> crew.getString(R.string.team_left_msg).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1601", standIn.received("leaveTeam").get(0).getString("team_id"));

		create("Lounge Lions", "Ann's partners");
		assertTrue(StandInEvent.texts(dashboard.get().getWindow().getDecorView()).contains(dashboard.get().getString(R.string.team_my_team)));
		JSONObject call = standIn.received("manageTeam").get(0);
		// Name, description and colour are joined with "|" so one assertion covers all three; the
		// colour is the one the first swatch sent.
		assertEquals("Lounge Lions|Ann's partners|ffff3333", call.getString("name") + "|" + call.getString("description") + "|" + call.getString("color"));

		// tapTile returns an intent here because only the "Teams" title opens inside the
		// dashboard.
		Activity leaderboard = PointsScreens.start(tapTile(dashboard.get(), "Leaderboard"));
		waitToShow(leaderboard, "Lounge Lions");
		String board = StandInEvent.texts(leaderboard.getWindow().getDecorView());
		// The expected run gives each team's name, rank and points in order, with the new Lounge
		// Lions fourth at 0.
		assertTrue(board, board.contains("Harbor Crew|#1|80|Print Pros|#2|30|Partner Pilots|#3|0|Lounge Lions|#4|0|"));
	}

	@Test
	public void anEmptyTeamNameIsRefused() throws Exception {
		enterAs("ann@example.com");
		teams();
		TeamAddEditActivity edit = create("", "Ann's partners");
		// The refused save leaves err_msg_admin_empty on the name field, keeps the form open and
		// sends no manageTeam call.
		assertEquals(edit.getString(R.string.err_msg_admin_empty), ((EditText) edit.findViewById(R.id.editTeamName)).getError().toString());
		assertFalse(edit.isFinishing());
		assertTrue(standIn.received("manageTeam").isEmpty());
	}

	/** On the notifications of My Profile, accepts or declines the team join request whose row shows the text. */
	private void answerRequest(final String text, boolean accept) throws Exception {
		ActivityController<MainProfileActivity> controller = Robolectric.buildActivity(MainProfileActivity.class,
				StandInEvent.opens(dashboard.get(), () -> dashboard.get().findViewById(R.id.img_right_2).performClick())).setup();
		final MainProfileActivity profile = controller.get();
		// One-element array so the waitFor lambda can hand back the row it found.
		final View[] row = new View[1];
		// Each attempt lays out again, because the RecyclerView creates its rows only on layout; a
		// null list just fails that attempt.
		StandInRule.waitFor("the request", () -> {
			StandInRule.layOut(profile);
			RecyclerView list = (RecyclerView) StandInEvent.find(profile.getWindow().getDecorView(), RecyclerView.class::isInstance);
			for (int i = 0; list != null && i < list.getChildCount(); i++) {
				if (StandInEvent.texts(list.getChildAt(i)).contains(text)) {
					row[0] = list.getChildAt(i);
				}
			}
			return row[0] != null;
		});
		// Accepting taps the row's txtAcceptRight view, declining its txtDeclineRight.
		row[0].findViewById(accept ? R.id.txtAcceptRight : R.id.txtDeclineRight).performClick();
		// Idling the main looper runs the work the click posted before the profile is destroyed.
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop().destroy();
	}

	@Test
	public void theAdminAcceptsOneJoinRequestDeclinesAnotherAndDeletesTheTeam() throws Exception {
		enterAs("ann@example.com");
		teams();
		final Activity pilots = openTeam("Partner Pilots");
		withText(pilots.getWindow().getDecorView(), pilots.getString(R.string.team_menu_join_team)).performClick();
		// team_requested_tag appears once the join request has gone out.
		waitToShow(pilots, pilots.getString(R.string.team_requested_tag));
		assertEquals("1603", standIn.received("joinTeamRequest").get(0).getString("team_id"));

		enterAs("bob@example.com");
		answerRequest("Ann Lee", true);
		// The answer is sent asynchronously, so the test waits for the first updateTeamRequest
		// call.
		StandInRule.waitFor("the answer", () -> !standIn.received("updateTeamRequest").isEmpty());
		assertEquals("1", standIn.received("updateTeamRequest").get(0).getString("accepted"));
		answerRequest("wants to join Partner Pilots", false);
		StandInRule.waitFor("the answer", () -> standIn.received("updateTeamRequest").size() == 2);
		// The second answer refers to request 1605 and sends accepted as 0.
		assertEquals("1605|0", standIn.received("updateTeamRequest").get(1).getString("team_request_id") + "|"
				+ standIn.received("updateTeamRequest").get(1).getString("accepted"));

		teams();
		final Activity admin = openTeam("Partner Pilots");
		waitToShow(admin, "Ann Lee");
		// img_right_1 opens a popup menu; position 1 of its categoryList leads to the deletion.
		admin.findViewById(R.id.img_right_1).performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.categoryList);
		// The item view passed to performItemClick is made fresh by the adapter for position 1.
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		// The confirmation counts as shown once the latest dialog has a view with the alert_btn_ok
		// text.
		StandInRule.waitFor("the question", () -> ShadowDialog.getLatestDialog() != null
				&& withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), admin.getString(R.string.alert_btn_ok)) != null);
		withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), admin.getString(R.string.alert_btn_ok)).performClick();
		StandInRule.waitFor("the deletion", admin::isFinishing);
		// The deleted team's screen returns its result code with no data intent.
		shadowOf(dashboard.get()).receiveResult(opened, shadowOf(admin).getResultCode(), null);
		// Requiring Print Pros as well shows the list reloaded without Partner Pilots rather than
		// going empty.
		StandInRule.waitFor("the list without the team", () -> {
			String list = StandInEvent.texts(dashboard.get().getWindow().getDecorView());
			return !list.contains("Partner Pilots") && list.contains("Print Pros");
		});
	}
}
