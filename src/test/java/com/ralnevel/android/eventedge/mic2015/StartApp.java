/*
 * Walks the app's start-up screens for a look rather than a check. start() wraps the backend's
 * life in try/finally, so it stops even when an assertion fails. In each round, activityClass
 * turns the intent into a class, and settle lets the main looper and background work run until the
 * next activity is requested. collectTexts then walks the visible view tree. The next round's
 * intent is whatever the shadow application recorded, and only one screen runs at a time: the
 * previous one is paused and stopped before the next is built.
 */
package com.ralnevel.android.eventedge.mic2015;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.backend.BackendStandIn;
import com.twitter.sdk.android.core.TwitterApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README "Start"; run only by `mvn -B test -Pstart`): starts the backend stand-in on stubs/backend-data,
 * points the app's base URL at it, launches the manifest's MAIN/LAUNCHER activity and follows the activities it
 * starts by itself (at most 10). For each screen it prints the class and the shown texts and writes
 * target/screens/N-Class.png; then it stops the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Caps the rounds so screens that keep starting one another still end.
	 */
	private static final int MAX_SCREENS = 10;
	/**
	 * Every screen is measured, laid out and drawn at this size, which is also each PNG's size.
	 */
	private static final int WIDTH = 480, HEIGHT = 800;

	@Test
	public void start() throws Exception {
		BackendStandIn standIn = new BackendStandIn(0, new File("stubs/backend-data"));
		standIn.start();
		// The backend is started before the try, so finally stops only one that has started.
		try {
			Application app = RuntimeEnvironment.getApplication();
			pointAt(app, standIn.baseUrl());
			// TwitterApiClient reads its base URL from this system property, so its calls also go
			// to the backend, under twitter/.
			System.setProperty(TwitterApiClient.BASE_URL_PROPERTY, standIn.baseUrl() + "twitter/");
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			if (intent == null) {
				fail("src/main/AndroidManifest.xml has no activity with MAIN/LAUNCHER yet: nothing to start");
			}
			ShadowApplication shadowApp = shadowOf(app);
			File dir = new File("target/screens");
			dir.mkdirs();
			// Holds the running screen so it can be paused and stopped before the next is built.
			ActivityController<? extends Activity> previous = null;
			// Stops when a screen starts nothing or after MAX_SCREENS rounds; n also numbers the
			// files, so a third screen of class X is written as 3-X.png.
			for (int n = 1; intent != null && n <= MAX_SCREENS; n++) {
				Class<? extends Activity> type = activityClass(app, intent);
				if (previous != null) {
					previous.pause().stop();
				}
				previous = Robolectric.buildActivity(type, intent).setup();
				// Settles before reading the screen, so the texts and drawing include loaded data
				// and any next activity is already queued.
				settle(shadowApp);
				Activity activity = previous.get();
				View root = activity.getWindow().getDecorView();
				// EXACTLY specs force the full size whatever the content asks for.
				root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
				root.layout(0, 0, WIDTH, HEIGHT);
				List<String> texts = new ArrayList<>();
				collectTexts(root, texts);
				File png = new File(dir, n + "-" + type.getSimpleName() + ".png");
				Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
				// The NATIVE graphics mode set on the class is what makes the draw produce real
				// pixels.
				root.draw(new Canvas(bitmap));
				try (FileOutputStream out = new FileOutputStream(png)) {
					// PNG is lossless, so the quality of 100 is ignored.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				// A screen that finished itself during setup is still recorded, marked as
				// finishing.
				System.out.println("[screen " + n + "] " + type.getName() + (activity.isFinishing() ? " (finishing)" : "")
						+ "\n  texts: " + texts + "\n  png: " + png);
				// Takes the next started intent off the queue; null ends the loop.
				intent = shadowApp.getNextStartedActivity();
			}
		} finally {
			standIn.stop();
		}
	}

	/** The base-URL setting: UrlUtil.init takes "base_url" of the "ee" object in pref server-config-data. */
	private static void pointAt(Context app, String baseUrl) throws Exception {
		// The new base URL is stored and saved before UrlUtil.init reads it back.
		SharedPreferenceUtil.init(app);
		SharedPreferenceUtil.putValue("server-config-data",
				new JSONObject().put("ee", new JSONObject().put("base_url", baseUrl)).toString());
		SharedPreferenceUtil.save();
		UrlUtil.init(app); // the application has already run it: run it again
		System.out.println("backend stand-in at " + baseUrl);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Context app, Intent intent) {
		// An explicit component names the class directly; an implicit intent is resolved through
		// the manifest's filters.
		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
		if (name == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				fail("no activity in the manifest answers " + intent);
			}
			name = info.activityInfo.name;
		}
		try {
			return (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError("the manifest names " + name + ", which is not in the build", e);
		}
	}

	/** Runs the main looper (clock moved on up to 10 s) and gives background tasks up to 2 s, until an activity is started. */
	private static void settle(ShadowApplication shadowApp) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// 40 rounds × 250 ms give the 10 s of looper time and 40 × 50 ms the 2 s of sleep; peek
		// leaves the intent queued for the caller.
		for (int i = 0; i < 40 && shadowApp.peekNextStartedActivity() == null; i++) {
			main.idleFor(Duration.ofMillis(250));
			Thread.sleep(50);
		}
		// A final idle runs anything the last sleep let background threads post to the main
		// looper.
		main.idle();
	}

	private static void collectTexts(View view, List<String> texts) {
		// A hidden view is skipped with its whole subtree, and empty texts are dropped, so only
		// visible text is listed.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Depth-first in child order, so a parent's text comes before its children's.
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
