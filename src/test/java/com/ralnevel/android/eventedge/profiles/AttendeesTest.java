/*
 * Drives the attendee screens of event "2" end to end against the standIn server. The tests open
 * the Partners tile, read the sticky-header list, sort and search it, and open a profile. They
 * also send connection requests by button, by scanned QR code and by typed code, answer those
 * requests as the other attendees, export a contact and block an attendee. openTile sets the
 * inherited dashboard controller, which signOut tears down before the next attendee signs in.
 * Lists are read back as "|"-joined text through rows and texts, connection state is read from the
 * app's database through connection, and what the app sent is read through standIn.received.
 */
package com.ralnevel.android.eventedge.profiles;

import static com.ralnevel.android.eventedge.events.StandInEvent.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.qr.QRCodeScannerActivity;
import com.ralnevel.android.eventedge.social.MainProfileActivity;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.Result;

import android.support.v4.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class AttendeesTest extends StandInEventBase {

	/**
	 * Controller of the connect screen that connectScreen opened. It is kept here so stop() can
	 * shut it down. A test that destroys the screen itself sets the field to null so that it is
	 * not destroyed a second time.
	 */
	private ActivityController<ProfileQRCodeActivity> connect;

	/**
	 * Runs after every test. It does nothing when no connect screen was opened or when the test
	 * already cleared the field.
	 */
	@After
	public void stop() {
		if (connect != null) {
			// its timer syncs every 15 s until the screen is destroyed
			connect.pause().stop().destroy();
		}
	}

	/** Enters Partner Day as the attendee and opens the dashboard tile with the given title. */
	private Activity openTile(String email, String title) throws Exception {
		// Assigns the inherited dashboard field, which signOut and connectScreen's callers reuse
		// later. The email chooses which attendee is signed in.
		dashboard = StandInEvent.dashboard(standIn, "2", email);
		Intent intent = StandInEvent.tile(dashboard.get(), title);
		// The tile's intent names its target activity. The class is therefore loaded by that name
		// and built with the intent, and callers cast the result to the screen they expect.
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
				intent).setup().get();
		StandInRule.layOut(screen);
		return screen;
	}

	/** Each row of the list as its sticky header and its texts. */
	private static String rows(StickyListHeadersListView list) {
		StringBuilder rows = new StringBuilder();
		StickyListHeadersAdapter adapter = list.getAdapter();
		// A null adapter, before the list is filled, gives an empty string, so waitFor conditions
		// that use contains simply stay false. getHeaderView is read for every row, so each line
		// starts with its header's texts, e.g. the letter "L|", and then the row's own texts and a
		// newline.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.append(texts(adapter.getHeaderView(i, null, list))).append(texts(adapter.getView(i, null, list))).append('\n');
		}
		return rows.toString();
	}

	/** The texts of a view not on the screen, visible ones only, joined by "|". */
	private static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		// Only visible, non-empty TextViews contribute, so a hidden or blank field leaves no empty
		// "|" slot in the joined string.
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0) {
			texts.append(((TextView) view).getText()).append('|');
		}
		// A hidden group contributes nothing, because the loop condition checks the group's own
		// visibility. The walk is depth-first in child order, which fixes the order of the texts
		// that the assertions match.
		for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}

	/** The attendee list (first tab) or my contacts (second tab) of the attendees screen. */
	private static StickyListHeadersListView list(ProfileListActivity screen, Class<?> tab) {
		// Matches the tab by its exact class, so a subclass of the fragment would not match. A
		// screen without that fragment fails the test with an AssertionError.
		for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
			if (fragment.getClass() == tab) {
				return (StickyListHeadersListView) fragment.getView().findViewById(R.id.profileList);
			}
		}
		throw new AssertionError("no " + tab);
	}

	/**
	 * Opens the profile whose list item id equals profileId and returns its laid-out detail
	 * screen. Rows are found by item id, not by position, so an earlier sort or search does not
	 * change which profile is opened. profileId must parse as a long, and an id that is not in the
	 * list fails with an AssertionError.
	 */
	private static Activity tapRow(Activity screen, StickyListHeadersListView list, String profileId) throws Exception {
		ListView rows = list.getWrappedList();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItemIdAtPosition(i) == Long.parseLong(profileId)) {
				final int row = i;
				// opens captures the intent that the item click starts, and the detail activity is
				// then built from that intent.
				Intent intent = StandInEvent.opens(screen, () -> rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row)));
				Activity detail = Robolectric.buildActivity(ProfileDetailActivity.class, intent).setup().get();
				StandInRule.layOut(detail);
				return detail;
			}
		}
		throw new AssertionError("no row " + profileId);
	}

	@Test
	public void browseTheAttendeesSortAndSearchThemAndOpenOne() throws Exception {
		final ProfileListActivity screen = (ProfileListActivity) openTile("ann@example.com", "Partners");
		final StickyListHeadersListView all = list(screen, ProfileListFragment.class);
		// The order is read only after the server's rows have arrived.
		StandInRule.waitFor("the list", () -> rows(all).contains("Stone"));
		// by last name, under sticky letter headers
		String rows = rows(all);
		// Each indexOf comparison checks order: the L row must come before the S row, and the S
		// row before the Y row.
		assertTrue(rows, rows.indexOf("L|Ms|Ann|Lee (Ann)|Director|Lee Partners|") >= 0
				&& rows.indexOf("L|Ms|Ann|") < rows.indexOf("S|Mr|Bob|Stone (Bob)|Buyer|Stone Logistics|")
				&& rows.indexOf("S|Mr|Bob|") < rows.indexOf("Y|Mr|Carl|Young (Carl)|Buyer|Young Freight|"));

		// Opens the sorting popup and clicks its COMPANY entry. ProfileListsDAO.COMPANY is used as
		// the view position, the click position and the id alike, so it must equal that entry's
		// index in the popup list.
		screen.searchView.getSortingButton().performClick();
		ListView sorts = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.sorting_popup_list);
		sorts.performItemClick(sorts.getAdapter().getView(ProfileListsDAO.COMPANY, null, sorts), ProfileListsDAO.COMPANY, ProfileListsDAO.COMPANY);
		// After the company sort, the company name leads each row's texts, which is why the
		// expected fragments now begin with the company.
		StandInRule.waitFor("the sort", () -> rows(all).contains("Young Freight|Mr|Carl|"));
		rows = rows(all);
		assertTrue(rows, rows.indexOf("Lee Partners|Ms|Ann|") >= 0 && rows.indexOf("Lee Partners|Ms|Ann|") < rows.indexOf("Stone Logistics|Mr|Bob|")
				&& rows.indexOf("Stone Logistics|Mr|Bob|") < rows.indexOf("Young Freight|Mr|Carl|"));

		// The query is set and then submitted through the keyboard's search action. The wait ends
		// once a row that does not match has disappeared, and the assertion after it checks that
		// the matching row is still there.
		screen.searchView.setText("freight");
		screen.searchView.getSearchBox().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		StandInRule.waitFor("the search", () -> !rows(all).contains("Bob"));
		assertTrue(rows(all), rows(all).contains("Carl"));

		// The list is looked up again rather than reusing "all". Profile 1301 is the row that the
		// search left.
		Activity detail = tapRow(screen, list(screen, ProfileListFragment.class), "1301");
		String texts = shown(detail);
		assertTrue(texts, texts.contains("Mr Carl Young (Carl)|") && texts.contains("|Buyer|") && texts.contains("|Young Freight|"));
	}

	/** Signs out of the event from My Profile, as the user does. */
	private void signOut() throws Exception {
		// Opens My Profile through the dashboard's img_right_2 icon, then signs out and confirms
		// the dialog, capturing the intent that the confirmation starts.
		ActivityController<MainProfileActivity> profile = Robolectric.buildActivity(MainProfileActivity.class,
				StandInEvent.opens(dashboard.get(), () -> dashboard.get().findViewById(R.id.img_right_2).performClick())).setup();
		profile.get().findViewById(R.id.signOut).performClick();
		StandInEvent.opens(profile.get(),
				() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		// the notifications' timer syncs until the screen stops
		profile.pause().stop().destroy();
		// The dashboard is destroyed as well, so the next openTile builds a new one.
		dashboard.pause().stop().destroy();
		// signing out clears the preferences, the stand-in's address among them
		SharedPreferenceUtil.putValue("server-config-data", new JSONObject().put("ee", new JSONObject().put("base_url", standIn.baseUrl())).toString());
		SharedPreferenceUtil.save();
		// Re-initialises UrlUtil after the server address has been written back into the
		// preferences.
		UrlUtil.init(RuntimeEnvironment.getApplication());
	}

	/** My connection with the attendee: its status and whether it waits for my answer (null: none). */
	private static String connection(String friendId) {
		// Reads the row straight from the app's database and joins status and response_needed:
		// status "P" with response_needed "0" gives "P0". No row gives null, and only the first
		// row is read. DbException is rethrown unchecked so the helper can be used inside waitFor
		// lambdas.
		try (Cursor cursor = DatabaseUtil.getDatabaseInstance().rawQuery(
				"SELECT status, response_needed FROM acnt_my_connections WHERE fk_friend_id = ?", new String[] {friendId})) {
			return cursor.moveToFirst() ? cursor.getString(0) + cursor.getString(1) : null;
		} catch (DbException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void connectByTheButtonAndByAScannedCodeTheOthersAcceptOrDeclineAndIBlockOne() throws Exception {
		ProfileListActivity screen = (ProfileListActivity) openTile("ann@example.com", "Partners");
		StandInRule.waitFor("the list", () -> rows(list(screen, ProfileListFragment.class)).contains("Stone"));
		Activity bob = tapRow(screen, list(screen, ProfileListFragment.class), "202");
		TextView connect = (TextView) bob.findViewById(R.id.btnConnectRequest);
		assertEquals("CONNECT WITH BOB", connect.getText().toString());
		connect.performClick();
		// The request is read once the standIn server has recorded it. A button request carries
		// the friend's profile id and method "I", as the next assertion shows.
		StandInRule.waitFor("the request", () -> !standIn.received("connectionRequest").isEmpty());
		JSONObject request = standIn.received("connectionRequest").get(0);
		assertEquals("202/I", request.getString("friend_profile_id") + "/" + request.getString("method"));
		// After the request is sent, the button shows the pending text instead of offering to
		// connect again.
		assertEquals(bob.getString(R.string.profile_request_pending), connect.getText().toString());

		// Carl's code, scanned on the connect screen
		final Activity qr = connectScreen(screen);
		// Clears earlier started intents, so the next one read is the scanner that btnScanQR
		// launches.
		shadowOf(qr).clearNextStartedActivities();
		qr.findViewById(R.id.btnScanQR).performClick();
		final ShadowActivity.IntentForResult scan = shadowOf(qr).getNextStartedActivityForResult();
		final QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, scan.intent).setup().get();
		// Feeds the decoded text as the camera would, then hands the scanner's result code and
		// intent back to the connect screen. opens captures the profile screen that this result
		// leads to, which is attendee 1301.
		scanner.handleResult(new Result("7316", null, null, BarcodeFormat.QR_CODE));
		Intent carlsDetail = StandInEvent.opens(qr, () -> shadowOf(qr).receiveResult(scan.intent, shadowOf(scanner).getResultCode(),
				shadowOf(scanner).getResultIntent()));
		assertEquals("1301", carlsDetail.getStringExtra("attendeeId"));
		request = standIn.received("connectionRequest").get(1);
		// A scanned request uses method "Q" and sends the scanned text in "code" instead of a
		// profile id. It is the second request, after the button request at index 0.
		assertEquals("7316/Q", request.getString("code") + "/" + request.getString("method"));
		assertEquals("P0", connection("1301"));
		// The connect screen is destroyed here, before signing out, and the field is cleared so
		// that stop() skips it.
		this.connect.pause().stop().destroy();
		this.connect = null;
		signOut();

		// Bob accepts, Carl declines
		String[] replies = {"bob@example.com", "C", "carl@example.com", "N"};
		for (int i = 0; i < replies.length; i += 2) {
			ProfileListActivity theirs = (ProfileListActivity) openTile(replies[i], "Partners");
			// The incoming request must be in this device's database and the sender must be listed
			// before the row is tapped. "P1" shows that the request waits for this user's answer.
			StandInRule.waitFor("the request", () -> connection("201") != null && rows(list(theirs, ProfileListFragment.class)).contains("Lee"));
			assertEquals("P1", connection("201"));
			Activity ann = tapRow(theirs, list(theirs, ProfileListFragment.class), "201");
			assertEquals(View.VISIBLE, ann.findViewById(R.id.layoutConnectionReply).getVisibility());
			assertEquals(ann.getString(R.string.notification_new_contact, "Ann Lee"),
					((TextView) ann.findViewById(R.id.textUserWantsToConnect)).getText().toString());
			// Counts the earlier replies, so the wait and the get below see only this round's
			// reply. The first round starts at 0 and the second at 1.
			int replied = standIn.received("connectionReply").size();
			ann.findViewById("C".equals(replies[i + 1]) ? R.id.btnAcceptRequest : R.id.btnDeclineRequest).performClick();
			StandInRule.waitFor("the reply", () -> standIn.received("connectionReply").size() > replied);
			assertEquals(replies[i + 1], standIn.received("connectionReply").get(replied).getString("status"));
			signOut();
		}

		ProfileListActivity mine = (ProfileListActivity) openTile("ann@example.com", "Partners");
		// Waits until the accepted request has synced down as status "C" with no answer needed.
		StandInRule.waitFor("Bob's answer", () -> "C0".equals(connection("202")));
		mine.searchView.getSearchBox().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		StandInRule.waitFor("my contacts", () -> rows(list(mine, ContactsListFragment.class)).contains("Stone"));
		// The attendee who declined is missing from the contacts tab, while the one who accepted
		// is present.
		assertFalse(rows(list(mine, ContactsListFragment.class)).contains("Carl"));
		final Activity connected = tapRow(mine, list(mine, ContactsListFragment.class), "202");
		// The img_right_1 icon opens a confirmation. Its positive button starts an insert-or-edit
		// contacts intent, which carries the profile's name, email and phone as checked below.
		Intent insert = StandInEvent.opens(connected, () -> {
			connected.findViewById(R.id.img_right_1).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		});
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, insert.getAction());
		assertEquals("Bob Stone", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("bob@stone-logistics.example", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		assertEquals("+49 40 5550134", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		// Carl declined: block him
		Activity carl = tapRow(mine, list(mine, ProfileListFragment.class), "1301");
		// The block counts as done when the button's text changes to the blocked string. The first
		// setPermission request must then carry profile 1301, permission id 2 and block 1.
		TextView block = (TextView) carl.findViewById(R.id.btnAttendeeBlock);
		block.performClick();
		StandInRule.waitFor("the block", () -> block.getText().toString().equals(carl.getString(R.string.attendee_blocked)));
		request = standIn.received("setPermission").get(0);
		assertEquals("1301/2/1", request.getString("for_profile_id") + "/" + request.getString("fk_permission_id") + "/" + request.getString("block"));
	}

	/** The connect screen, opened by the attendee list's Connect button. */
	private ProfileQRCodeActivity connectScreen(final ProfileListActivity screen) throws Exception {
		Intent intent = StandInEvent.opens(screen, () -> screen.findViewById(R.id.customButton).performClick());
		// The controller goes into the field so that stop() can destroy it. Callers that destroy
		// it themselves must set the field back to null.
		connect = Robolectric.buildActivity(ProfileQRCodeActivity.class, intent).setup();
		StandInRule.layOut(connect.get());
		return connect.get();
	}

	@Test
	public void myCodeShowsAsAQrImage() throws Exception {
		final ProfileQRCodeActivity qr = connectScreen((ProfileListActivity) openTile("ann@example.com", "Partners"));
		final ImageView image = (ImageView) qr.findViewById(R.id.imgQrCode);
		// The image is set later than the screen opens, so the wait comes before any check.
		StandInRule.waitFor("the QR image", () -> image.getDrawable() != null);
		assertTrue(shown(qr), shown(qr).contains("|4821|"));
		// Reads the drawn pixels back and decodes them with ZXing's QRCodeReader. The check
		// therefore covers the encoded content and not just that an image exists: it must equal
		// the code 4821 shown as text.
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		BinaryBitmap decoded = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
		assertEquals("4821", new QRCodeReader().decode(decoded).getText());
	}

	@Test
	public void anUnknownTypedCodeIsRefused() throws Exception {
		// the contact-swap method the settings screen stores: a typed code
		SharedPreferenceUtil.putValue("my_contactswap_methods", "C");
		SharedPreferenceUtil.save();
		final ProfileQRCodeActivity qr = connectScreen((ProfileListActivity) openTile("ann@example.com", "Partners"));
		((EditText) qr.findViewById(R.id.editEnterCode)).setText("0000");
		qr.findViewById(R.id.btnScanQR).performClick();
		StandInRule.waitFor("the refusal", () -> shown(qr).contains("No attendee has this code."));
		JSONObject request = standIn.received("connectionRequest").get(0);
		assertEquals("0000/C", request.getString("code") + "/" + request.getString("method"));
		// After the refusal the screen stays open, and no connection row exists for profile 202.
		assertFalse(qr.isFinishing());
		assertEquals(null, connection("202"));
	}
}
