/*
 * Sets up the interactive image map screen. onCreate reads the intent extras first, because init
 * uses them to choose a back or home button and to set the module name from the feature id. It
 * then attaches the map fragment, or reuses one already present under its tag. Right action button
 * 2 and activity results are passed on to that fragment.
 */
package com.ralnevel.android.eventedge.maps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.mic2015.R;

public class InteractiveMapActivity extends BaseActivity {

	private InteractiveImageMapFragment interactiveImageMapFragment;

	/**
	 * Used when there are no extras or the key is absent.
	 */
	private int featureId = 49;

	private boolean showBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handleExtras();

		init();

		findAllViews();
		AnalyticsUtil.logEvent("InteractiveMapNum");
		FlurryAgent.logEvent("InteractiveMapNum");
	}

	private void handleExtras() {

		Bundle extras = getIntent().getExtras();

		// With no extras, showBack stays false, so the home button is shown.
		if (extras != null) {
			featureId = extras.getInt("extra_feature_id", 49);
			showBack = extras.getBoolean("showBack",false);

		}

	}

	private void init() {
		inflater.inflate(R.layout.interactivemap_main, getMiddleContent());
		if(showBack){
			setBackButton();
		}
		else{
			setHomeButton();
		}
		setModuleNameByFeature(featureId);
		startFlipping();
	}

	private void findAllViews() {
		interactiveImageMapFragment = (InteractiveImageMapFragment) getSupportFragmentManager()
				.findFragmentByTag("imageMapFragment");

		// Reusing a fragment already registered under this tag avoids adding a second copy.
		if (interactiveImageMapFragment == null) {
			interactiveImageMapFragment = new InteractiveImageMapFragment();
			// The fragment gets the same extras the activity was started with.
			interactiveImageMapFragment.setArguments(getIntent().getExtras());
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.add(android.support.design.R.id.content,
					interactiveImageMapFragment,
					"imageMapFragment");
			transaction.commit();
			// Runs the add at once, so the fragment exists before onCreate returns.
			getSupportFragmentManager().executePendingTransactions();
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

	}

	@Override
	public void onRightActionButton2Click() {
		if (interactiveImageMapFragment != null) {
			interactiveImageMapFragment.shareMap();
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(interactiveImageMapFragment!=null)
		{
			// Results are passed on to the fragment here.
			interactiveImageMapFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

}
