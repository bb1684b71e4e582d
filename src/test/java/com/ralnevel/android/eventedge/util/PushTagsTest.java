/*
 * Checks the app's use of the OneSignal push SDK by replacing its static methods with a
 * Robolectric shadow. The shadow records the app id, hands out a fixed player id and keeps tags in
 * a map. The test enters event 4, waits for the device to be registered with that player id and
 * for the event, profile and group tags, then signs out through the profile screen. It checks that
 * the event and profile tags are removed. The shadow's fields are static and shared across tests,
 * so start resets them before each one.
 */
package com.ralnevel.android.eventedge.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.onesignal.OneSignal;
import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.StandInEvent;
import com.ralnevel.android.eventedge.events.StandInEventBase;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.MainProfileActivity;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** OneSignal's push server can't be had: the SDK is shadowed to show what the app hands it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTagsTest.ShadowOneSignal.class)
public class PushTagsTest extends StandInEventBase {

	@Implements(OneSignal.class)
	public static class ShadowOneSignal {
		static String appId;
		static String userId;
		/**
		 * A TreeMap keeps the keys sorted, so toString has the fixed order the exact-string
		 * assertion below depends on.
		 */
		static final Map<String, String> tags = new TreeMap<String, String>();

		@Implementation
		protected static void init(Context context, String googleProjectNumber, String oneSignalAppId) {
			appId = oneSignalAppId;
		}

		/**
		 * Answers at once with the userId set in start and a null second id.
		 */
		@Implementation
		protected static void idsAvailable(OneSignal.IdsAvailableHandler handler) {
			handler.idsAvailable(userId, null);
		}

		@Implementation
		protected static void sendTag(String key, String value) {
			tags.put(key, value);
		}

		@Implementation
		protected static void sendTags(JSONObject keyValues) {
			// Every key of the JSON object is stored with its value as a string; optString turns
			// numbers into text.
			for (Iterator<String> keys = keyValues.keys(); keys.hasNext();) {
				String key = keys.next();
				tags.put(key, keyValues.optString(key));
			}
		}

		@Implementation
		protected static void deleteTag(String key) {
			tags.remove(key);
		}

		@Implementation
		protected static void deleteTags(Collection<String> keys) {
			// Removing through keySet deletes the entries for all the given keys, and keys not in
			// the map are ignored.
			tags.keySet().removeAll(keys);
		}

		@Implementation
		protected static void getTags(OneSignal.GetTagsHandler handler) {
			// Hands back a JSON object built from the current map.
			handler.tagsAvailable(new JSONObject(tags));
		}
	}


	@Before
	public void start() throws Exception {
		ShadowOneSignal.tags.clear();
		// The shadow's fields are static and outlive a test, so they are reset here.
		ShadowOneSignal.userId = "player-4711"; // what OneSignal's server gives this device
	}

	@Test
	public void openingAnEventTagsTheDeviceAndRegistersItsPushIdAndSigningOutDeletesTheTags() throws Exception {
		// init runs when the application starts, before the test body, so the app id is already
		// recorded at this point.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.onesignal_app_id), ShadowOneSignal.appId);
		dashboard = Robolectric.buildActivity(DashBoardActivity.class, StandInEvent.enter(standIn, "4", "ann@example.com")).setup();
		final View progress = dashboard.get().findViewById(R.id.topProgressBar);
		// Registration goes out through the registerAPID call, and the dashboard's progress bar
		// hides when loading ends. Both must hold before the tags are checked.
		StandInRule.waitFor("the app", () -> !standIn.received("registerAPID").isEmpty() && progress.getVisibility() != View.VISIBLE);

		// Tags arrive asynchronously, so the test waits for the group tag before comparing the
		// whole map.
		StandInRule.waitFor("the group tag", () -> ShadowOneSignal.tags.containsKey("group_31_en"));
		assertEquals("{ec4=2121, event_4_en=event_4_en, group_31_en=group_31_en}", ShadowOneSignal.tags.toString());
		// The first registerAPID request must carry the player id the shadow handed out, and the
		// device stored under its device_key must hold that id too.
		JSONObject registration = standIn.received("registerAPID").get(0);
		assertEquals("player-4711", registration.getString("apid"));
		assertEquals("player-4711", standIn.device(registration.getString("device_key")).getString("apid"));

		// img_right_2 on the dashboard opens the profile screen. Signing out asks for
		// confirmation, and the positive button of the latest dialog confirms it.
		Activity profile = Robolectric.buildActivity(MainProfileActivity.class, StandInEvent.opens(dashboard.get(),
				() -> dashboard.get().findViewById(R.id.img_right_2).performClick())).setup().get();
		profile.findViewById(R.id.signOut).performClick();
		StandInEvent.opens(profile, () -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		// the event's and the profile's tags go (CommonsDAO.logout -> OneSignalUtil.deleteTag); group tags follow the groups
		assertFalse(ShadowOneSignal.tags.toString(), ShadowOneSignal.tags.containsKey("event_4_en") || ShadowOneSignal.tags.containsKey("ec4"));
	}
}
