package com.ralnevel.android.eventedge.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.languages.LanguageCode;
import com.ralnevel.android.eventedge.languages.LanguageListActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.mic2015.SplashScreen2;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My Profile on Partner Day (log-in): the profile, notifications, settings, language and the lead-capture unlock. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

	private BackendStandIn standIn;
	private ActivityController<DashBoardActivity> dashboard;

	@Before
	public void start() throws Exception {
		standIn = StandInEvent.start();
	}

	@After
	public void stop() {
		if (dashboard != null) {
			dashboard.pause().stop().destroy();
		}
		standIn.stop();
	}

	/** Enters Partner Day as the user, waits for the dashboard's first sync and taps My Profile in the top bar. */
	private Activity openMyProfile(String email) throws Exception {
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter(standIn, "2", email)).setup();
		final View progress = dashboard.get().findViewById(R.id.topProgressBar);
		StandInRule.waitFor("the app", () -> !standIn.received("getUpdates").isEmpty() && progress.getVisibility() != View.VISIBLE);
		Activity profile = Robolectric.buildActivity(MainProfileActivity.class, StandInEvent.opens(dashboard.get(),
				() -> dashboard.get().findViewById(R.id.img_right_2).performClick())).setup().get();
		StandInRule.layOut(profile);
		return profile;
	}

	private static PreferenceFragmentCompat settings(Activity from) throws Exception {
		Activity settings = Robolectric.buildActivity(SettingProfileActivity.class, StandInEvent.opens(from,
				() -> from.findViewById(R.id.settingInfo).performClick())).setup().get();
		return (PreferenceFragmentCompat) ((SettingProfileActivity) settings).getSupportFragmentManager()
				.findFragmentById(R.id.middlelayout);
	}

	/** The row of the notification list that shows the text. */
	private static View row(RecyclerView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (StandInEvent.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(text + " not in " + StandInEvent.texts(list));
	}

	@Test
	public void notificationsShowTheConnectionRequestsAndDeclineAndAcceptReplyToTheServer() throws Exception {
		final Activity profile = openMyProfile("ann@example.com");
		final RecyclerView list = (RecyclerView) profile.findViewById(R.id.recyclerView);
		StandInRule.waitFor("the requests", () -> {
			StandInRule.layOut(profile);
			return list.getChildCount() == 2;
		});
		assertTrue(StandInEvent.texts(list).contains("Eli Moreno would like to connect with you."));
		row(list, "Dana Kraus would like to connect with you.").findViewById(R.id.txtDeclineLeft).performClick();
		StandInRule.waitFor("the reply", () -> standIn.received("connectionReply").size() == 1);
		assertEquals(profile.getString(R.string.profile_connection_you_decline, "Dana Kraus"), ShadowToast.getTextOfLatestToast());
		assertEquals("1401", standIn.received("connectionReply").get(0).optString("friend_profile_id"));
		assertEquals("N", standIn.received("connectionReply").get(0).optString("status"));
		StandInRule.waitFor("the list", () -> {
			StandInRule.layOut(profile);
			return list.getChildCount() == 1;
		});

		Intent detail = StandInEvent.opens(profile, () -> row(list, "Eli Moreno").findViewById(R.id.imgConnect).performClick());
		assertEquals(ProfileDetailActivity.class.getName(), detail.getComponent().getClassName());
		StandInRule.waitFor("the reply", () -> standIn.received("connectionReply").size() == 2);
		assertEquals("1402", standIn.received("connectionReply").get(1).optString("friend_profile_id"));
		assertEquals("C", standIn.received("connectionReply").get(1).optString("status"));
	}

	@Test
	public void settingsBlockConnectionsAndChatOnTheServerAndAreKeptWithPushReminderAndSwapMethod() throws Exception {
		Activity profile = openMyProfile("ann@example.com");
		PreferenceFragmentCompat screen = settings(profile);
		((SwitchPreferenceCompat) screen.findPreference("pref_block_chat")).performClick();
		StandInRule.waitFor("the app", () -> standIn.received("setPermission").size() == 1);
		((SwitchPreferenceCompat) screen.findPreference("pref_block_connections")).performClick();
		((SwitchPreferenceCompat) screen.findPreference("pref_push_notification")).performClick();
		screen.findPreference("pref_MyScheduleReminderList").callChangeListener("2");
		screen.findPreference("pref_contactSwapList").callChangeListener("C");
		StandInRule.waitFor("the app", () -> standIn.received("setPermission").size() == 2);
		assertEquals("3", standIn.received("setPermission").get(0).optString("fk_permission_id"));
		assertEquals(1, standIn.received("setPermission").get(0).optInt("block"));
		assertEquals("2", standIn.received("setPermission").get(1).optString("fk_permission_id"));
		assertEquals("201", standIn.received("setPermission").get(1).optString("profile_id"));

		PreferenceFragmentCompat reopened = settings(profile);
		assertTrue(((SwitchPreferenceCompat) reopened.findPreference("pref_block_chat")).isChecked());
		assertTrue(((SwitchPreferenceCompat) reopened.findPreference("pref_block_connections")).isChecked());
		assertFalse(((SwitchPreferenceCompat) reopened.findPreference("pref_push_notification")).isChecked());
		assertEquals("2", ((ListPreference) reopened.findPreference("pref_MyScheduleReminderList")).getValue());
		assertEquals("C", ((ListPreference) reopened.findPreference("pref_contactSwapList")).getValue());
	}

	@Test
	public void pickingAnotherLanguageRestartsTheAppWithTheEventInThatLanguage() throws Exception {
		Activity profile = openMyProfile("ann@example.com");
		PreferenceFragmentCompat screen = settings(profile);
		Activity settings = screen.getActivity();
		Intent pick = StandInEvent.opens(settings, () -> screen.findPreference("pref_language").performClick());
		final LanguageListActivity languages = Robolectric.buildActivity(LanguageListActivity.class, pick).setup().get();
		final ListView list = (ListView) languages.findViewById(R.id.listView);
		StandInRule.waitFor("the languages", () -> list.getAdapter() != null && list.getCount() == 2);
		assertEquals(1, standIn.received("getSupportedLangs").size());
		assertEquals("Português", ((LanguageCode) list.getItemAtPosition(1)).name);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		languages.findViewById(R.id.btnRightAction).performClick();
		assertTrue(languages.isFinishing());

		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(languages).getResultIntent());
		Intent restart = shadowOf(settings).getNextStartedActivity();
		assertEquals(SplashScreen2.class.getName(), restart.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(SplashScreen2.class, restart).setup().get();
		StandInRule.waitFor("the app", () -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(EventListActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		dashboard.pause().stop().destroy();
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter(standIn, "2", null)).setup();
		final GridView grid = (GridView) dashboard.get().findViewById(R.id.dashboardGrid);
		StandInRule.waitFor("the translated tiles", () -> {
			StandInRule.layOut(dashboard.get());
			return StandInEvent.texts(grid).contains("Programa|");
		});
		assertTrue(StandInEvent.texts(grid).contains("Parceiros|"));
		assertEquals("2", standIn.received("getLanguageData").get(standIn.received("getLanguageData").size() - 1).optString("lang_id"));
		assertEquals("pt", dashboard.get().getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void leadCaptureUnlockRefusesAnEmptyAndAWrongCodeAndTheScannerStaysHidden() throws Exception {
		Activity profile = openMyProfile("ann@example.com");
		View unlock = profile.findViewById(R.id.unLockQRsettingInfo);
		assertTrue(unlock.isShown());
		assertTrue(StandInEvent.texts(unlock).contains("Unlock lead capture"));
		unlock.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText code = (EditText) dialog.findViewById(R.id.editText);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(profile.getString(R.string.err_blank_code), String.valueOf(code.getError()));

		code.setText("PARTNER");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(profile.getString(R.string.err_invalid_code), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertTrue(unlock.isShown());
		assertFalse(CommonsDAO.hasFeatureOrExtra(50, "2", false));
		assertFalse(SharedPreferenceUtil.getBoolean("unlockQRCode", false));
	}
}
