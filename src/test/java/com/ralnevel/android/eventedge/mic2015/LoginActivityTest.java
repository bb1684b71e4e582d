/*
 * Walks the e-mail and PIN log-in of event "2" against the backend held by the StandInRule. The
 * events are fetched first, then each step of the form is driven by clicks and checked through
 * field errors, toasts, dialogs and standIn's count of sent mail. The final state is read back
 * from the event's preferences. enterPin fills the four PIN boxes and submits, and the two text
 * helpers read a TextView's text.
 */
package com.ralnevel.android.eventedge.mic2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private static final String EMAIL = "bob@example.com";

	@Rule
	public StandInRule backend = new StandInRule();

	/** Partner Day (event 2) needs a log-in: e-mail, PIN from the outbox, resend, wrong PIN, right PIN. */
	@Test
	public void logsInWithEmailAndPin() throws Exception {
		// The events are stored before the screen starts; the instruction text checked next
		// belongs to event "2".
		EventDAO.fetchAndSaveEvents("1");
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, LoginActivity.getIntent(
				RuntimeEnvironment.getApplication(), Constants.AppLoginType.Post, Constants.TransitionFrom.EventList, "2")).setup().get();
		assertEquals("Partner Day is for invited partners. Sign in with your e-mail address.", text(activity, R.id.textInst1));
		EditText email = activity.findViewById(R.id.edtPreRegEmail);

		// A click with the field empty stops at the field error.
		activity.findViewById(R.id.buttonVerify).performClick();
		assertEquals("Please enter your e-mail.", String.valueOf(email.getError()));

		email.setText(EMAIL);
		activity.findViewById(R.id.buttonVerify).performClick();
		StandInRule.waitFor("the PIN entry", () -> activity.findViewById(R.id.lytConfirm).isShown());
		// The PIN is read once the confirmation layout shows, by which time the first mail has
		// been recorded.
		String pin = backend.standIn.lastPin(EMAIL);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSendAgain).getVisibility());

		activity.findViewById(R.id.btnSendAgain).performClick();
		StandInRule.waitFor("the resend notice", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The verification e-mail was sent again.", ShadowToast.getTextOfLatestToast());
		// Two mails: the first send and the resend.
		assertEquals(2, backend.standIn.outbox().size());

		// Adding 1 modulo 10000 and padding to four digits always yields a different four-digit
		// PIN: 0421 becomes 0422, and 9999 becomes 0000.
		enterPin(activity, String.format("%04d", (Integer.parseInt(pin) + 1) % 10000));
		StandInRule.waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null);
		Dialog refusal = ShadowDialog.getLatestDialog();
		assertEquals("The PIN is not correct. Please try again.", text(refusal.findViewById(android.R.id.message)));
		refusal.dismiss();

		// Read again after the resend rather than reusing pin, so the step holds whether or not
		// the resend changed the PIN.
		enterPin(activity, backend.standIn.lastPin(EMAIL));
		StandInRule.waitFor("the log-in", activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The log-in is stored per event, under key "2".
		assertEquals(EMAIL, EventPreferenceUtil.getString("user_email", "2"));
		assertTrue(EventPreferenceUtil.getString("access_token", "2").length() > 0);
	}

	/**
	 * Expects exactly four characters, one per box; a shorter pin throws at substring.
	 */
	private static void enterPin(Activity activity, String pin) {
		int[] ids = {R.id.edtpin1, R.id.edtpin2, R.id.edtpin3, R.id.edtpin4};
		for (int i = 0; i < 4; i++) {
			((EditText) activity.findViewById(ids[i])).setText(pin.substring(i, i + 1));
		}
		activity.findViewById(R.id.buttonConfirm).performClick();
	}

	private static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
