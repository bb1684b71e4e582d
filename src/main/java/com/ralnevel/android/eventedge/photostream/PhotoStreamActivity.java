/*
 * Shows the current event's photo stream. If the user isn't logged in, it opens the login screen
 * and finishes; otherwise it builds a tab pager of photo fragments and, when the event allows user
 * posting, offers an upload button. That button starts an upload activity for a result, and on
 * success a panel slides in with a thumbnail. A local broadcast later reports the outcome: it
 * shows a message, slides the panel out and reloads the fragments. The activity and its adapter
 * share the fragments field.
 */
package com.ralnevel.android.eventedge.photostream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.LoginActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;

public class PhotoStreamActivity extends BaseActivity {

	private ViewPager viewPager;
	private SparseArray<Fragment> fragments;
	private boolean allowUserPosting = false;
	private static final int REQUEST_UPLOAD = 0;
	private View llPhotoUpload, view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the per-event login flag is false, no views are built, so view, viewPager and
		// fragments stay null for the life of this instance.
		if (!EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID)) {
			startActivity(LoginActivity.getIntent(this, EventEdgeApplication.appLoginType,
					Constants.TransitionFrom.Dashboard,
					EventEdgeApplication.EVENT_ID));
			finish();
		} else {
			// Order matters: init inflates view and sets allowUserPosting, and both findAllViews
			// and setUpTabs read from them.
			init();
			findAllViews();
			setListeners();
			setValues();
		}
		AnalyticsUtil.logEvent("PhotoNum");
		FlurryAgent.logEvent("PhotoNum");
		// Registered on both branches, so the unregister in onDestroy always has a matching
		// registration.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				photoUploadReceiver, new IntentFilter("com.ralnevel.android.eventedge.photoupload"));
	}

	private void init() {
		view = inflater.inflate(R.layout.photostream_main, getMiddleContent());
		llPhotoUpload = view.findViewById(R.id.llPhotoUpload);
		// This one flag drives the upload button, the second tab and whether the tab strip is
		// shown.
		allowUserPosting = EventSettings.getBoolean("allow_photo_upload", EventEdgeApplication.EVENT_ID);
		setHomeButton();
		if (allowUserPosting) {
			setRightActionBtn1Resource(R.drawable.ic_upload_btn, R.drawable.ic_upload_btn_black);
		}
		setModuleNameByFeature(32);
	}

	private void findAllViews() {
		viewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
	}

	private void setListeners() {

	}

	private void setValues() {
		setUpTabs();
	}

	private void setUpTabs() {
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		GraphicsUtil.setThemeColor(tabs);

		SampleFragmentPagerAdapter sampleFragmentPagerAdapter = new SampleFragmentPagerAdapter();
		viewPager.setAdapter(sampleFragmentPagerAdapter);
		viewPager.setPageMargin(0);
		// With a single page there is nothing to switch between, so the strip is hidden rather
		// than bound to the pager.
		if (allowUserPosting) {
			tabs.setViewPager(viewPager);
		} else {
			tabs.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLeftActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onRightActionButton1Click() {
		startActivityForResult(new Intent(this, PhotoStreamUploadActivity.class), REQUEST_UPLOAD);
	}

	@Override
	public void onRightActionButton2Click() {

	}

	/**
	 * Builds its pages once in the constructor and serves them from the activity's fragments
	 * array.
	 */
	public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {

		private String titles[] = null;

		public SampleFragmentPagerAdapter() {
			super(getSupportFragmentManager());
			// This replaces the activity's fragments field. With posting allowed it holds keys 0
			// and 1, so getCount returns 2; otherwise it holds only key 0 and getCount returns 1.
			fragments = new SparseArray<>(allowUserPosting ? 2 : 1);
			fragments.put(0, AllPhotosFragment.newInstance(0));
			if (allowUserPosting) {
				fragments.put(1, AllPhotosFragment.newInstance(1));
			}
			// Titles come from a resource array indexed by page position.
			titles = getResources().getStringArray(R.array.photostream_tabs);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an upload request that returned RESULT_OK shows the panel; a cancelled upload
		// leaves it hidden.
		if (requestCode == REQUEST_UPLOAD && resultCode == RESULT_OK) {
			// With result data, the thumbnail loads the URI from the "path" extra. Without data,
			// the thumbnail is hidden but the panel still slides in.
			if (data != null) {
				String path = data.getStringExtra("path");
				((ImageView) view.findViewById(R.id.thumb)).setImageURI(Uri.parse(path));
			} else {
				view.findViewById(R.id.thumb).setVisibility(View.GONE);
			}
			llPhotoUpload.setVisibility(View.VISIBLE);
			Animation slideInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
			llPhotoUpload.startAnimation(slideInAnim);
		}
	}

	public void reloadImages() {
		// fragments is null when onCreate went down the login branch.
		if (fragments != null) {
			((AllPhotosFragment) fragments.get(0)).reloadImages();
			((AllPhotosFragment) fragments.get(1)).reloadImages();
		}
	}

	/**
	 * Runs when the upload broadcast arrives. A missing "uploaded" extra reads as false and shows
	 * the failure message. Either way, the panel is hidden and the images are reloaded.
	 */
	private BroadcastReceiver photoUploadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PhotoStreamActivity.showMessage(PhotoStreamActivity.this, intent.getBooleanExtra("uploaded", false)
					? R.string.photostream_upload_success : R.string.something_went_wrong);
			llPhotoUpload.setVisibility(View.GONE);
			Animation slideOutAnim = AnimationUtils.loadAnimation(PhotoStreamActivity.this, R.anim.slide_out_to_bottom);
			llPhotoUpload.startAnimation(slideOutAnim);
			reloadImages();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(photoUploadReceiver);
	}
}
