/*
 * Robolectric tests of the profile area of event 2. They cover creating a profile with a cropped
 * photo and later editing it, refusing an empty required field, and the notification list of
 * connection requests and chats. They also cover settings that reach the server or are kept,
 * switching the app language, and the lead-capture unlock dialog. The helpers build the dashboard
 * for a user and follow its top-bar button to My Profile, open the settings screen's preference
 * fragment, and take a new address through the event list and PIN log-in. Robolectric only records
 * started activities, so each step builds the next screen from the recorded intent and hands the
 * result code and intent back with receiveResult.
 */
package com.ralnevel.android.eventedge.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.chat.SyncChatService;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.languages.LanguageCode;
import com.ralnevel.android.eventedge.languages.LanguageListActivity;
import com.ralnevel.android.eventedge.mic2015.LoginActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.mic2015.SplashScreen2;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.syncutility.SyncDataService;

import java.io.File;
import java.io.FileOutputStream;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My Profile on Partner Day (log-in): the profile, notifications, settings, language and the lead-capture unlock. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest extends StandInEventBase {


	/** Enters Partner Day as the user, waits for the dashboard's first sync and taps My Profile in the top bar. */
	private Activity openMyProfile(String email) throws Exception {
		// StandInEvent.dashboard gets the server object, event id "2" and the address, and the
		// returned controller replaces the base class's dashboard for later helpers.
		dashboard = StandInEvent.dashboard(standIn, "2", email);
		return openMyProfile();
	}

	/** Taps My Profile in the dashboard's top bar. */
	private Activity openMyProfile() throws Exception {
		// img_right_2 in the dashboard's top bar starts MainProfileActivity, and
		// StandInEvent.screen builds that screen from the captured intent.
		Activity myProfile = StandInEvent.screen(MainProfileActivity.class, StandInEvent.opens(dashboard.get(),
				() -> dashboard.get().findViewById(R.id.img_right_2).performClick()));
		StandInRule.layOut(myProfile);
		return myProfile;
	}

	private static PreferenceFragmentCompat settings(Activity from) throws Exception {
		// Clicking settingInfo starts SettingProfileActivity. Each call builds a new settings
		// activity, so a second call reads back what the first one stored.
		Activity settings = Robolectric.buildActivity(SettingProfileActivity.class, StandInEvent.opens(from,
				() -> from.findViewById(R.id.settingInfo).performClick())).setup().get();
		// The preference fragment sits in the middlelayout container of the settings activity.
		return (PreferenceFragmentCompat) ((SettingProfileActivity) settings).getSupportFragmentManager()
				.findFragmentById(R.id.middlelayout);
	}

	/** The profile screen's text field at the index of the event's field settings (first name, last name, company, job title). */
	private static EditText field(Activity profile, int index) {
		// Each child of basicInfo is one field row holding an editTexName; the index follows the
		// order of the event's field settings.
		return (EditText) ((ViewGroup) profile.findViewById(R.id.basicInfo)).getChildAt(index).findViewById(R.id.editTexName);
	}

	/** A new e-mail address taps Partner Day on the event list and logs in with the PIN mailed to it. */
	private ActivityController<EventListActivity> register(final String email) throws Exception {
		final ActivityController<EventListActivity> list = Robolectric.buildActivity(EventListActivity.class).setup();
		// Waits until StandInEvent.eventList finds the list that holds event 2 in the event list's
		// view tree.
		StandInRule.waitFor("the event list", () -> StandInEvent.eventList(list.get().getWindow().getDecorView(), 2) != null);
		ListView events = StandInEvent.eventList(list.get().getWindow().getDecorView(), 2);
		// Clicks each row whose item id is 2, the event's id; the row view is built from the
		// adapter, so no laid-out child is needed.
		for (int i = 0; i < events.getCount(); i++) {
			if (events.getItemIdAtPosition(i) == 2) {
				events.performItemClick(events.getAdapter().getView(i, null, events), i, 2);
			}
		}
		// The event list starts log-in for a result; the request keeps that intent for the
		// receiveResult below.
		ShadowActivity.IntentForResult request = shadowOf(list.get()).getNextStartedActivityForResult();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
		((EditText) login.findViewById(R.id.edtPreRegEmail)).setText(email);
		login.findViewById(R.id.buttonVerify).performClick();
		// The PIN comes from the server object's record of the last PIN sent to this address.
		StandInRule.waitFor("the PIN", () -> standIn.lastPin(email) != null);
		int[] digits = {R.id.edtpin1, R.id.edtpin2, R.id.edtpin3, R.id.edtpin4};
		// Each of the four PIN fields takes one character, digit i being substring(i, i + 1); a
		// PIN of "4821" puts 4, 8, 2 and 1 into the fields in order.
		for (int i = 0; i < 4; i++) {
			((EditText) login.findViewById(digits[i])).setText(standIn.lastPin(email).substring(i, i + 1));
		}
		login.findViewById(R.id.buttonConfirm).performClick();
		// Log-in is done once the login screen finishes.
		StandInRule.waitFor("the log-in", login::isFinishing);
		// The result is handed back by hand, so the event list goes on as it would after a real
		// log-in.
		shadowOf(list.get()).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		return list;
	}

	@Test
	public void aNewAttendeeCreatesTheProfileWithAPhotoAndEditsItLaterFromMyProfile() throws Exception {
		final ActivityController<EventListActivity> list = register("nora@example.com");
		// After log-in the new address has no profile yet, so the event list next starts the
		// profile screen for a result.
		StandInRule.waitFor("the profile screen", () -> shadowOf(list.get()).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult create = shadowOf(list.get()).getNextStartedActivityForResult();
		assertEquals(ProfileActivity.class.getName(), create.intent.getComponent().getClassName());
		final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, create.intent).setup().get();
		// The form's rows come from the event's field settings, so the test waits until the scroll
		// view is shown.
		StandInRule.waitFor("the field settings", () -> profile.findViewById(R.id.scrollView).isShown());
		assertTrue(StandInEvent.texts(profile.getWindow().getDecorView()).contains(profile.getString(R.string.create_profile_lbl)));
		field(profile, 0).setText("Nora");
		field(profile, 1).setText("Vogt");
		field(profile, 2).setText("Vogt Shipping");
		field(profile, 3).setText("Buyer");

		// Camera and storage permissions are granted first, so tapping the photo starts the picker
		// for a result without a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		profile.findViewById(R.id.imgProfile).performClick();
		ShadowActivity.IntentForResult choose = shadowOf(profile).getNextStartedActivityForResult();
		// A real 300×200 blue PNG is written to the cache directory, so the Uri returned as the
		// picked image points at readable image data.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "nora.png");
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(profile).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// A picked image leads to the crop screen, which is also started for a result.
		ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
		Activity cropper = Robolectric.buildActivity(ImageCropActivity.class, crop.intent).setup().get();
		// Saving the crop sets the crop screen's result, which is passed back to the profile
		// screen by hand.
		cropper.findViewById(R.id.btnSave).performClick();
		shadowOf(profile).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		assertTrue(profile.findViewById(R.id.imgProfileLocal).isShown());

		// Done sends the new profile. There must be one imageUpload and a manageProfile whose
		// profile.pic is kept to compare with the stored picture later.
		profile.findViewById(R.id.btnDone).performClick();
		StandInRule.waitFor("the new profile", profile::isFinishing);
		String pic = standIn.received("manageProfile").get(0).getJSONObject("profile").getString("pic");
		assertEquals(1, standIn.received("imageUpload").size());
		assertEquals("Nora", standIn.received("manageProfile").get(0).getJSONObject("profile").getString("fname"));
		// Passing the profile result back lets the event list go on; after the data sync job for
		// event 2 runs, the event list starts the dashboard, built here from that intent.
		shadowOf(list.get()).receiveResult(create.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
		StandInEvent.runJob(SyncDataService.class, new Intent().putExtra("eventID", "2"));
		StandInRule.waitFor("the dashboard", () -> shadowOf(list.get()).peekNextStartedActivity() != null);
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
		// The reopened My Profile shows name and company, and the locally stored picture equals
		// the one sent.
		final Activity mine = openMyProfile();
		assertTrue(StandInEvent.texts(mine.getWindow().getDecorView()).contains("Nora Vogt|Vogt Shipping|"));
		assertEquals(pic, ProfileDAO.getBasicProfile().getPicture());

		Intent edit = StandInEvent.opens(mine, () -> mine.findViewById(R.id.profileInfo).performClick());
		final ProfileActivity editor = Robolectric.buildActivity(ProfileActivity.class, edit).setup().get();
		StandInRule.waitFor("the profile", () -> editor.findViewById(R.id.scrollView).isShown());
		assertEquals("Vogt Shipping", field(editor, 2).getText().toString());
		field(editor, 2).setText("Vogt Logistics");
		// In the editor, img_right_1 in the top bar saves. The second manageProfile must carry the
		// profile id stored for event 2, which marks an update rather than a new profile.
		editor.findViewById(R.id.img_right_1).performClick();
		StandInRule.waitFor("the saved profile", editor::isFinishing);
		assertEquals(2, standIn.received("manageProfile").size());
		assertEquals(EventPreferenceUtil.getString("profileid", "2"), standIn.received("manageProfile").get(1).getString("profile_id"));
		// Handing the editor's result back makes My Profile show the new company.
		shadowOf(mine).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertTrue(StandInEvent.texts(mine.getWindow().getDecorView()).contains("Nora Vogt|Vogt Logistics|"));
	}

	@Test
	public void aRequiredFieldLeftEmptyIsRefusedAndNothingIsSaved() throws Exception {
		final Activity profile = openMyProfile("ann@example.com");
		Intent edit = StandInEvent.opens(profile, () -> profile.findViewById(R.id.profileInfo).performClick());
		final ProfileActivity editor = Robolectric.buildActivity(ProfileActivity.class, edit).setup().get();
		StandInRule.waitFor("the profile", () -> editor.findViewById(R.id.scrollView).isShown());
		assertEquals("Ann", field(editor, 0).getText().toString());
		// A blank first name is refused on save: the error goes on that row's TextInputLayout, the
		// editor stays open and no manageProfile is sent.
		field(editor, 0).setText("");
		editor.findViewById(R.id.img_right_1).performClick();
		// Runs the posted work of the save click before the error is read.
		shadowOf(Looper.getMainLooper()).idle();
		TextInputLayout firstName = (TextInputLayout) ((ViewGroup) editor.findViewById(R.id.basicInfo)).getChildAt(0)
				.findViewById(R.id.inputTexName);
		assertEquals(editor.getString(R.string.err_field_empty, "First name"), String.valueOf(firstName.getError()));
		assertFalse(editor.isFinishing());
		assertTrue(standIn.received("manageProfile").isEmpty());
	}

	/** The row of the notification list that shows the text. */
	private static View row(RecyclerView list, String text) {
		// Only laid-out children are searched; with no match the error lists all the texts the
		// list shows.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (StandInEvent.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(text + " not in " + StandInEvent.texts(list));
	}

	@Test
	public void notificationsShowConnectionRequestsAndChatsAndDeclineAndAcceptReplyToTheServer() throws Exception {
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter(standIn, "2", "ann@example.com")).setup();
		// Opens Chat and runs the chat sync once before a message is sent straight to the server's
		// JSON-RPC endpoint from profile 202 to 201; the second sync then brings that message in.
		StandInEvent.tapTile(dashboard.get(), "Chat");
		StandInEvent.runJob(SyncChatService.class, new Intent());
		JSONRPCClient.create(standIn.baseUrl() + "webservices/post/index.php", JSONRPCParams.Versions.VERSION_2).call("sendChat",
				new JSONObject().put("event_id", "2").put("profile_id", "202").put("to_profile_id", "201").put("msg", "See you at noon?"));
		StandInEvent.runJob(SyncChatService.class, new Intent());
		final Activity profile = openMyProfile();
		final RecyclerView list = (RecyclerView) profile.findViewById(R.id.recyclerView);
		// Three rows are expected, one chat and two connection requests; the profile is laid out
		// on each poll so the RecyclerView creates its children.
		StandInRule.waitFor("the requests", () -> {
			StandInRule.layOut(profile);
			return list.getChildCount() == 3;
		});
		// The chat row shows the last message followed by a 1.
		assertTrue(StandInEvent.texts(row(list, "Bob Stone")).contains("|See you at noon?|1|"));
		assertTrue(StandInEvent.texts(list).contains("Eli Moreno would like to connect with you."));
		// Declining sends a connectionReply with status N and the requester's profile id, shows
		// the decline toast, and removes the row.
		row(list, "Dana Kraus would like to connect with you.").findViewById(R.id.txtDeclineLeft).performClick();
		StandInRule.waitFor("the reply", () -> standIn.received("connectionReply").size() == 1);
		assertEquals(profile.getString(R.string.profile_connection_you_decline, "Dana Kraus"), ShadowToast.getTextOfLatestToast());
		assertEquals("1401", standIn.received("connectionReply").get(0).optString("friend_profile_id"));
		assertEquals("N", standIn.received("connectionReply").get(0).optString("status"));
		StandInRule.waitFor("the list", () -> {
			StandInRule.layOut(profile);
			return list.getChildCount() == 2 && !StandInEvent.texts(list).contains("Dana");
		});

		// Accepting with imgConnect opens the requester's details and sends a second
		// connectionReply with status C.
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
		// Blocking chat goes to the server as setPermission 3 with block 1; the wait before the
		// next click keeps the two calls in the order the assertions read them.
		StandInRule.waitFor("the app", () -> standIn.received("setPermission").size() == 1);
		((SwitchPreferenceCompat) screen.findPreference("pref_block_connections")).performClick();
		((SwitchPreferenceCompat) screen.findPreference("pref_push_notification")).performClick();
		// callChangeListener runs the preference's change listener with the new value without
		// opening the list dialog; the reopened screen below shows that the listener stored it.
		screen.findPreference("pref_MyScheduleReminderList").callChangeListener("2");
		screen.findPreference("pref_contactSwapList").callChangeListener("C");
		// The second setPermission comes from blocking connections, as permission 2 with the
		// user's profile id 201.
		StandInRule.waitFor("the app", () -> standIn.received("setPermission").size() == 2);
		assertEquals("3", standIn.received("setPermission").get(0).optString("fk_permission_id"));
		assertEquals(1, standIn.received("setPermission").get(0).optInt("block"));
		assertEquals("2", standIn.received("setPermission").get(1).optString("fk_permission_id"));
		assertEquals("201", standIn.received("setPermission").get(1).optString("profile_id"));

		// A new settings screen reads the stored switch and list values back.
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
		// The language list is fetched once with getSupportedLangs and holds two entries; item 1
		// is picked.
		StandInRule.waitFor("the languages", () -> list.getAdapter() != null && list.getCount() == 2);
		assertEquals(1, standIn.received("getSupportedLangs").size());
		assertEquals("Português", ((LanguageCode) list.getItemAtPosition(1)).name);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// The right action button sets the picked language as the result and closes the list.
		languages.findViewById(R.id.btnRightAction).performClick();
		assertTrue(languages.isFinishing());

		// Handing that result to the settings screen makes it restart the app at the splash
		// screen, which then goes on to the event list.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(languages).getResultIntent());
		Intent restart = shadowOf(settings).getNextStartedActivity();
		assertEquals(SplashScreen2.class.getName(), restart.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(SplashScreen2.class, restart).setup().get();
		StandInRule.waitFor("the app", () -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(EventListActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		// The old dashboard is torn down and event 2 entered again with no address. The tiles must
		// come back translated, the last getLanguageData must ask for lang_id 2, and the locale
		// must be pt.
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
		// The unlock row is shown on My Profile for this user.
		assertTrue(unlock.isShown());
		assertTrue(StandInEvent.texts(unlock).contains("Unlock lead capture"));
		unlock.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText code = (EditText) dialog.findViewById(R.id.editText);
		// Positive with an empty code sets an error on the code field rather than showing a toast.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(profile.getString(R.string.err_blank_code), String.valueOf(code.getError()));

		code.setText("PARTNER");
		// A code the server refuses shows the invalid-code toast and leaves the dialog open and
		// the row shown. Neither CommonsDAO's feature 50 for event 2 nor the unlockQRCode
		// preference is set.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(profile.getString(R.string.err_invalid_code), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertTrue(unlock.isShown());
		assertFalse(CommonsDAO.hasFeatureOrExtra(50, "2", false));
		assertFalse(SharedPreferenceUtil.getBoolean("unlockQRCode", false));
	}
}
