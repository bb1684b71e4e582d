/*
 * Drives a sign-out under Robolectric and follows the chain of intents it starts. The dashboard's
 * profile icon opens MainProfileActivity, and the sign-out button raises an AlertDialog whose
 * positive button yields an intent flagged key_logout. That intent relaunches DashBoardActivity,
 * which starts SplashScreen2, which starts EventListActivity. The test ends by checking that the
 * event id and event "2"'s profile and login preferences are cleared.
 */
package com.ralnevel.android.eventedge.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.mic2015.SplashScreen2;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest extends StandInEventBase {

	/**
	 * Polls with peek, which leaves the queue alone, then takes the intent with
	 * getNextStartedActivity, which removes it, so a later call on the same activity sees the
	 * following intent.
	 */
	private static Intent next(Activity activity) throws Exception {
		StandInRule.waitFor("the app", () -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void signingOutOfALogInEventReturnsToTheEventListWithTheUserDataCleared() throws Exception {
		dashboard = StandInEvent.dashboard(standIn, "2", "ann@example.com");
		// Checking that the profile id starts as "201" makes the null checks at the end prove that
		// sign-out cleared it.
		assertEquals("201", EventPreferenceUtil.getString("profileid", "2"));

		Activity profile = Robolectric.buildActivity(MainProfileActivity.class, StandInEvent.opens(dashboard.get(),
				() -> dashboard.get().findViewById(R.id.img_right_2).performClick())).setup().get();
		// The click only raises the confirmation dialog; nothing is started until its positive
		// button is clicked on the next line.
		profile.findViewById(R.id.signOut).performClick();
		Intent afterLogout = StandInEvent.opens(profile, () -> ((AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		assertTrue(afterLogout.getBooleanExtra("key_logout", false));
		// Rebuilding the dashboard from the logout intent is what starts the splash screen read
		// through next().
		Activity reopened = Robolectric.buildActivity(DashBoardActivity.class, afterLogout).setup().get();
		Activity splash = Robolectric.buildActivity(SplashScreen2.class, next(reopened)).setup().get();
		assertEquals(EventListActivity.class.getName(), next(splash).getComponent().getClassName());
		assertNull(EventEdgeApplication.EVENT_ID);
		assertNull(EventPreferenceUtil.getString("profileid", "2"));
		assertNull(EventPreferenceUtil.getString("logged_in", "2"));
	}
}
