/*
 * Runs the splash screen twice against the rule's backend. With the Post login type from resources
 * it must store the server config, point UrlUtil at the backend and go on to the event list. With
 * Pre set by hand it must go to LoginActivity and pass that type along. Each run polls until the
 * shadow application records a started activity, then takes that intent off the queue.
 */
package com.ralnevel.android.eventedge.mic2015;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.StandInRule;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SplashScreen2Test {

	@Rule
	public StandInRule backend = new StandInRule();

	@Test
	public void loadsTheConfigAndOpensTheEventListOrTheAppLogin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		assertEquals(Constants.AppLoginType.Post, EventEdgeApplication.appLoginType); // core.xml app_login_type
		Robolectric.buildActivity(SplashScreen2.class).setup();
		// peek leaves the intent queued for the get below; getNextStartedActivity removes it, so
		// the second run starts from an empty queue.
		StandInRule.waitFor("the next screen", () -> shadowApp.peekNextStartedActivity() != null);
		assertEquals(EventListActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
		// The stored config is a JSON string whose "ee" object holds the login text the backend
		// served.
		JSONObject ee = new JSONObject(SharedPreferenceUtil.getString("server-config-data", "")).getJSONObject("ee");
		assertEquals("Sign in with your e-mail address.", ee.getString("login_text"));
		// The base URL must now point at this test's backend.
		assertEquals(backend.standIn.baseUrl(), UrlUtil.EE_BASE_URL);

		EventEdgeApplication.appLoginType = Constants.AppLoginType.Pre; // an app that logs in first, not yet logged in
		Robolectric.buildActivity(SplashScreen2.class).setup();
		StandInRule.waitFor("the next screen", () -> shadowApp.peekNextStartedActivity() != null);
		Intent next = shadowApp.getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The login type reaches LoginActivity as a serializable extra.
		assertEquals(Constants.AppLoginType.Pre, next.getSerializableExtra(LoginActivity.ARG_APP_LOGIN_TYPE));
	}
}
