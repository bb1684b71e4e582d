/*
 * Sets up the process and holds state shared across the app. onCreate reads build flags and
 * resource switches, sets file paths, storage, networking and image loading, then picks the
 * current event. All of this is published in public static fields that the rest of the app reads
 * directly. setCurrentEvent updates the event id together with that event's device key, app device
 * id and profile id, and saves the choice so the next launch restores it.
 */
package com.ralnevel.android.eventedge;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.onesignal.OneSignal;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.FontManager;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.remotebitmap.RemoteBitmapHandler;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.storage.UserPreferenceUtil;
import com.ralnevel.android.threadpool.ThreadPool;

import java.io.File;

public class EventEdgeApplication extends Application {

	private static final String KEY_CURRENT_EVENT = "current_event_id";

	public static String EVENT_ID;
	public static String PROFILE_ID;
	public static String DEVICE_KEY;
	public static String APP_DEVICE_ID;
	public static String PACKAGE_NAME;
	public static String versionName;
	public static Constants.AppLoginType appLoginType;
	public static boolean singleEvent;
	public static boolean scanEvent;
	public static boolean hideHappeningNow;
	public static boolean isInDebug;
	public static String rootDir;
	public static String tmpFileUrl;
	public static String downloadFileUrl;
	public static ThreadPool threadPool;
	public static ImageLoader mImageLoader;
	public static RemoteBitmapHandler imageHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first because the version lookup below needs it.
		PACKAGE_NAME = getPackageName();
		try {
			versionName = getPackageManager().getPackageInfo(PACKAGE_NAME, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// versionName stays null when the lookup fails.
			e.printStackTrace();
		}
		isInDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		// valueOf throws IllegalArgumentException unless the resource text is exactly an
		// AppLoginType constant name, which stops startup.
		appLoginType = Constants.AppLoginType.valueOf(getString(R.string.app_login_type));
		scanEvent = getResources().getBoolean(R.bool.scan_event);
		hideHappeningNow = getResources().getBoolean(R.bool.hide_happening_now);
		// Filled here so LinkedinDialog's token request finds the consumer credentials already
		// set.
		Constants.LinkedIn.LINKEDIN_CONSUMER_KEY = getString(R.string.linkedin_consumer_key);
		Constants.LinkedIn.LINKEDIN_CONSUMER_SECRET = getString(R.string.linkedin_consumer_secret);
		OneSignal.init(this, "", getString(R.string.onesignal_app_id));
		// rootDir ends with a separator so callers can append file names to it; tmpFileUrl does
		// not.
		rootDir = getFilesDir().getAbsolutePath() + File.separator + "materials" + File.separator;
		tmpFileUrl = getCacheDir().getAbsolutePath() + File.separator + "tmp";
		File pictures = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// getExternalFilesDir returns null when external storage is unavailable, so downloads then
		// go to internal storage.
		downloadFileUrl = (pictures != null ? pictures : getFilesDir()).getAbsolutePath();

		// Preference and database setup must come before setCurrentEvent, which reads and writes
		// SharedPreferenceUtil.
		SharedPreferenceUtil.init(this);
		UserPreferenceUtil.init(this);
		DatabaseUtil.init(this, getString(R.string.dbname), getResources().getInteger(R.integer.dbversion), new DatabaseSchema(this));
		UrlUtil.init(this);
		FontManager.init(this);
		ThemeUtil.appColor = ContextCompat.getColor(this, R.color.app_color);
		threadPool = ThreadPool.getNewIntance(3);
		mImageLoader = new ImageLoader(Volley.newRequestQueue(this));
		imageHandler = new RemoteBitmapHandler(mImageLoader);

		String singleEventId = getString(R.string.single_event_id);
		// A non-empty single_event_id resource pins the app to that event; otherwise the last
		// event saved under KEY_CURRENT_EVENT is restored.
		singleEvent = !TextUtils.isEmpty(singleEventId);
		setCurrentEvent(singleEvent ? singleEventId : SharedPreferenceUtil.getString(KEY_CURRENT_EVENT, null));
		AppUtil.initSettings();
		QueueDAO.sendQueueWhenOnline(this);
	}

	/**
	 * Makes eventId the current event (null: none) with the device registration and profile saved for it.
	 */
	public static void setCurrentEvent(String eventId) {
		// Empty and null both mean no event. For example, the "" stored below for "none" reads
		// back as null on the next launch.
		EVENT_ID = TextUtils.isEmpty(eventId) ? null : eventId;
		if (EVENT_ID == null) {
			// Clearing all three means no identity from a previous event stays attached when there
			// is no event.
			PROFILE_ID = DEVICE_KEY = APP_DEVICE_ID = null;
		} else {
			// Each value is looked up under the event's id, so switching events switches these
			// identities as well.
			DEVICE_KEY = EventPreferenceUtil.getPreference("device_key", EVENT_ID);
			APP_DEVICE_ID = EventPreferenceUtil.getPreference("app_device_id", EVENT_ID);
			PROFILE_ID = EventPreferenceUtil.getPreference("profileid", EVENT_ID);
		}
		SharedPreferenceUtil.putValue(KEY_CURRENT_EVENT, EVENT_ID == null ? "" : EVENT_ID);
		SharedPreferenceUtil.save();
	}
}
