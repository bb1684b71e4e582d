package com.ralnevel.android.eventedge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;

import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.backend.BackendStandIn;
import com.twitter.sdk.android.core.TwitterApiClient;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** Test helper: the backend stand-in on stubs/backend-data for one test, with the app's base-URL setting pointing at it. */
public class StandInRule extends ExternalResource {

	/**
	 * Set in before() and stopped in after().
	 */
	public BackendStandIn standIn;

	@Override
	protected void before() throws Throwable {
		standIn = startStandIn();
	}

	/** Starts the stand-in and points the app's base-URL and Yelp search settings at it. */
	public static BackendStandIn startStandIn() throws Exception {
		// a device reports the memory it has free (Robolectric's says 0, on which a floor plan's decoding never ends)
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 512 MB, as 512 shifted left by 20 bits.
		memory.availMem = 512L << 20;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// and an installed app is signed (SocialStreamPostActivity prints its key hash)
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("30")};
		// Serves the replies under stubs/backend-data, a path relative to the working directory.
		BackendStandIn standIn = new BackendStandIn(0, new File("stubs/backend-data"));
		standIn.start();
		SharedPreferenceUtil.putValue("server-config-data", new JSONObject().put("ee", new JSONObject().put("base_url", standIn.baseUrl()))
				.put("yelp", new JSONObject().put("search_url", standIn.baseUrl() + "yelp/v3/businesses/search")).toString());
		SharedPreferenceUtil.save();
		UrlUtil.init(RuntimeEnvironment.getApplication());
		System.setProperty(TwitterApiClient.BASE_URL_PROPERTY, standIn.baseUrl() + "twitter/");
		return standIn;
	}

	@Override
	protected void after() {
		standIn.stop();
	}

	/** Runs the main looper (clock moving) and lets background tasks work until done holds, at most 20 s (a slow machine). */
	public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// 400 rounds of 50 ms make 20 s; the looper clock and real time both advance, so delayed
		// posts and background threads both move on.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		// One last idle runs whatever the final round posted before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("waited in vain for " + what, done.getAsBoolean());
	}

	/** Lays the activity out as on a 480x800 screen, so that lists show their rows. */
	public static void layOut(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// EXACTLY fixes the size whatever the views ask for.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}
}
