/*
 * Hosts the RSS module. It reads an optional feature id from the intent, logs a one-time analytics
 * event, and inflates the container. It then picks a fragment by how many feeds RssDAO stores:
 * exactly one goes straight to RssDetailFragment with that feed's id and link, while none or
 * several show RssListFragment, which calls setButtons here when it switches views. The back
 * button acts as system back, and the home button returns to the dashboard.
 */
package com.ralnevel.android.eventedge.rss;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.mic2015.R;

import java.util.ArrayList;
import java.util.HashMap;

public class RssListActivity extends BaseActivity {
	/**
	 * Static, so the event is sent once per process rather than once per launch.
	 */
	private static boolean trackRss = true;
	/**
	 * Read only as the analytics parameter, and replaced by extra_feature_id when that extra is
	 * present.
	 */
	private int featureId = 17;
	private ArrayList<RssMainVO> list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handleExtras();

		init();

		if (trackRss) {
			HashMap<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put("feature_id",
					String.valueOf(featureId));
			// Flurry
			FlurryAgent.logEvent("RssNum",
					flurryParams);

			// Analytics
			AnalyticsUtil.logEvent("RssNum",
					flurryParams);

			trackRss = false;
		}
		setFragment();
	}

	private void handleExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("extra_feature_id")) {
			featureId = extras.getInt("extra_feature_id");
		}
	}

	private void init() {
		inflater.inflate(R.layout.rss_list, getMiddleContent());
		setModuleNameByFeature(17);
		setButtons(false);
	}

	private void setFragment() {
		list = RssDAO.getRssMainList();
		// One stored feed opens its detail directly with no list underneath; zero or several show
		// the list.
		if (list != null && list.size() > 0) {
			if (list.size() == 1)
				setRssDetailFragmment();
			else
				setRssListFragment();
		} else {
			setRssListFragment();
		}
	}

	private void setRssListFragment() {
		RssListFragment fragment = new RssListFragment();
		fragment.setArguments(new Bundle());
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.rsslistcontent, fragment);
		fragmentTransaction.commit();
	}

	/**
	 * The detail replaces the container without a back-stack entry, so back leaves the activity
	 * instead of returning to a list.
	 */
	private void setRssDetailFragmment() {
		Bundle args = new Bundle();
		args.putString("rssID", list.get(0).getRss_id());
		args.putString("rssLink", list.get(0).getRss_link());
		RssDetailFragment fragment = new RssDetailFragment();
		fragment.setArguments(args);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.replace(R.id.rsslistcontent, fragment,
				RssDetailFragment.TAG);
		fragmentTransaction.commit();
	}

	/**
	 * true shows back and home, as on a detail opened from the list; false hides back and keeps
	 * home.
	 */
	public void setButtons(final boolean isVisible) {
		if (isVisible) {
			this.setLeftActionBtn1Resource(R.attr.back, false, true);
			this.setLeftActionBtn2Resource(R.attr.home, false, true);
		} else {
			this.setLeftActionBtn2Resource(R.attr.home, false, true);
			this.setLeftActionBtn1Visibility(false);
		}
	}

	@Override
	public void onLeftActionButton1Click() {
		onBackPressed();
	}

	@Override
	public void onLeftActionButton2Click() {
		final Intent i = new Intent(this, DashBoardActivity.class);
		// CLEAR_TOP removes activities above an existing dashboard, and sync=false is passed to
		// it.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("sync", false);
		startActivity(i);
		isJumpToDashboard = true;
		finish();
	}

	@Override
	public void onRightActionButton1Click() {
	}

	@Override
	public void onRightActionButton2Click() {
	}
}
