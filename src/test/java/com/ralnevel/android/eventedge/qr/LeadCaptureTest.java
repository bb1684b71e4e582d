/*
 * Checks lead capture in event "4". Badges are scanned or typed on MainQRActivity, confirmed or
 * refused by a toast, uploaded to the standIn server during a sync, and shown in the history tab.
 * start builds the dashboard and waits until EXPO2123 is recognised as a valid code, so the
 * profile data is loaded before any test checks a code. Server-side assertions always follow a
 * call to sync, which runs one SyncUpdates pass on its own thread and waits for it to finish.
 */
package com.ralnevel.android.eventedge.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.syncutility.SyncUpdates;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LeadCaptureTest extends StandInEventBase {

	@Before
	public void start() throws Exception {
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter(standIn, "4", "ann@example.com")).setup();
		// Waits on a code that the tests type, so code checks do not run against an empty profile
		// table.
		StandInRule.waitFor("the visitors' profiles", () -> ProfileDAO.isValidQRCode("EXPO2123"));
	}

	private MainQRActivity openLeadCapture() throws Exception {
		Intent intent = StandInEvent.tile(dashboard.get(), "Lead capture");
		return Robolectric.buildActivity(MainQRActivity.class, intent).setup().get();
	}

	/**
	 * Opens the code dialog from txtCode and idles the main looper so the dialog is shown. It then
	 * finds the dialog's EditText by walking the window's views and confirms with the positive
	 * button.
	 */
	private static void typeCode(MainQRActivity screen, String code) {
		screen.findViewById(R.id.txtCode).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		editText(dialog.getWindow().getDecorView()).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Depth-first search that returns the first EditText found, or null when there is none. The
	 * view itself is checked before its children.
	 */
	private static EditText editText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Uses the dashboard for both constructor arguments and returns only when the thread has
	 * ended, so the pass is complete before the next assertion.
	 */
	private void sync() throws Exception {
		final Thread timer = new Thread(new SyncUpdates(dashboard.get(), dashboard.get(), true)); // the dashboard's timer
		timer.start();
		StandInRule.waitFor("the app", () -> !timer.isAlive());
	}

	@Test
	public void aScannedAndATypedBadgeReachTheServerAndTheHistory() throws Exception {
		MainQRActivity screen = openLeadCapture();
		screen.scannerFragment.handleResult(new Result("EXPO2122", null, null, BarcodeFormat.QR_CODE)); // as the camera does
		// The toast names the profile that the scanned code belongs to.
		assertEquals("Saved: Bob Stone", ShadowToast.getTextOfLatestToast());
		typeCode(screen, "EXPO2123");

		// Two passes run before the uploads are counted. Both codes must arrive, the scanned one
		// first, with its profile id 2122 next to the raw code.
		sync();
		sync();
		assertEquals(2, standIn.received("scannedQrCode").size());
		JSONObject scan = standIn.received("scannedQrCode").get(0);
		assertEquals("2122", scan.getString("profile_id"));
		assertEquals("EXPO2122", scan.getString("scanned_qr_code"));
		assertEquals("EXPO2123", standIn.received("scannedQrCode").get(1).getString("scanned_qr_code"));

		// A new screen is opened so that the history is read from what was stored.
		final MainQRActivity again = openLeadCapture();
		StandInRule.waitFor("the history", () -> StandInEvent.texts(again.historyFragment.getView()).contains("Cara Diaz"));
		String history = StandInEvent.texts(again.historyFragment.getView());
		assertTrue(history, history.contains("Bob Stone|Stone Robotics") && history.contains("Cara Diaz|Diaz Freight"));
	}

	@Test
	public void anUnknownCodeIsRefused() throws Exception {
		MainQRActivity screen = openLeadCapture();
		// An unknown code and the user's own badge both get the same not-valid toast, and after a
		// sync nothing has been sent.
		typeCode(screen, "NOPE42");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_msg_qr_not_valid1), ShadowToast.getTextOfLatestToast());
		screen.scannerFragment.handleResult(new Result("EXPO2121", null, null, BarcodeFormat.QR_CODE)); // my own badge
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_msg_qr_not_valid1), ShadowToast.getTextOfLatestToast());
		sync();
		assertTrue(standIn.received("scannedQrCode").isEmpty());
	}
}
