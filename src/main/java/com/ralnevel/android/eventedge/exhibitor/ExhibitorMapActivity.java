/*
 * Shows the exhibitor list, and for feature 8 when map exhibitors exist, an interactive map, as
 * pages of a ViewPager with a tab strip. onCreate reads the intent extras, then setTabInfo builds
 * the adapter, which copies those extras into each page's arguments. The tab strip stays hidden
 * unless the map page is added. Selecting a page broadcasts TAB_CHANGED, with showIndex true only
 * for the map page.
 */
package com.ralnevel.android.eventedge.exhibitor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.maps.InteractiveImageMapFragment;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.CustomViewPager;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

import java.util.ArrayList;

public class ExhibitorMapActivity extends BaseActivity implements
		RemoteBitmapCallback {
	public static final String ARG_CURRENT_TAB = "arg_current_tab";
	public static final int LIST_TAB = 0;
	public static final int MAP_TAB = 1;
	private View view;
	private PagerSlidingTabStrip tabs;
	private CustomViewPager viewPager;
	private Bundle bundle;		
	/**
	 * Defaults to 8 when the intent has no "extra_feature_id" extra.
	 */
	int featureId = 8;
	private CustomTextView customButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHomeButton();
		view = LayoutInflater.from(this).inflate(R.layout.exhibitor_map_main,
				getMiddleContent());
		bundle = getIntent().getExtras();
		if (bundle != null) {
			featureId = bundle.getInt("extra_feature_id", 8);
			// Only the presence of the "showBack" key matters; its value is never read.
			if(bundle.containsKey("showBack")){
				setBackButton();
			}
		}		
		setModuleNameByFeature(featureId);
		customButton = (CustomTextView) findViewById(R.id.customButton);
		customButton.setCompoundDrawablesWithIntrinsicBounds(
				null,
				null,
				new PressedEffectStateListDrawable(getDrawableByTheme(
						R.drawable.topbar_dropdown,
						R.drawable.topbar_dropdown_black), Color.GRAY), null);
		// INVISIBLE rather than GONE keeps the dropdown's space in the top bar while hiding it.
		customButton.setVisibility(View.INVISIBLE);
		setTabInfo();
	}

	private void setTabInfo() {
		viewPager = (CustomViewPager) view.findViewById(R.id.tabviewpager);
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		GraphicsUtil.setThemeColor(tabs);
		// The tab strip starts hidden. The adapter constructor shows it when it adds the map page,
		// so tabs must be assigned before the adapter is built.
		tabs.setVisibility(View.GONE);			
		viewPager.setAdapter(new ViewpagerAdapter());
		tabs.setViewPager(viewPager);
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case LIST_TAB:
					Intent intent = new Intent("com.ralnevel.android.eventedge.maps.TAB_CHANGED");
					intent.putExtra("showIndex", false);
					LocalBroadcastManager.getInstance(
							ExhibitorMapActivity.this)
							.sendBroadcast(intent);
					break;

				case MAP_TAB:
					try{
						// The keyboard is hidden when the map page opens. If nothing has focus,
						// the resulting exception is swallowed.
						hideKeyBoard(getWindow().getCurrentFocus()
								.getWindowToken());
					}catch(Exception exc){
						
					}
					Intent intent_map = new Intent("com.ralnevel.android.eventedge.maps.TAB_CHANGED");
					intent_map.putExtra("showIndex", true);
					LocalBroadcastManager.getInstance(
							ExhibitorMapActivity.this)
							.sendBroadcast(intent_map);
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// Only the key's presence is checked. With just the list page, ViewPager clamps the index
		// to that page.
		if (bundle != null && bundle.containsKey(ARG_CURRENT_TAB)) {
			viewPager.setCurrentItem(MAP_TAB);
		}
	}

	/**
	 * The pages are built once in the constructor, and their count never changes afterwards.
	 */
	private class ViewpagerAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> fragments;
		private ArrayList<String> tabTitle;

		ViewpagerAdapter() {
			super(getSupportFragmentManager());
			tabTitle = new ArrayList<String>(1);
			tabTitle.add(getString(R.string.tab_list));
			fragments = new ArrayList<Fragment>(1);

			Bundle args = new Bundle();
			if (bundle != null) {
				// Each page receives a copy of every extra, then the resolved feature id overrides
				// any value copied in.
				args.putAll(bundle);
			}
			args.putInt("extra_feature_id", featureId);
			Fragment listFragment = new ExhibitorMapListFragment();
			fragments.add(listFragment);
			fragments.get(0).setArguments(args);
			
			// The map page is added only when the feature is 8 and both map checks pass. Its
			// arguments carry 49 as the feature id and the list's feature as from_feature_id.
			if (featureId == 8 && ExhibitorDAO.isExhibitorWithMap()
					&& ExhibitorDAO.hasAnyMapExhibitor()) {
				FlurryAgent.logEvent("ExhibitorMapNum");
				AnalyticsUtil.logEvent("ExhibitorMapNum");
				tabs.setVisibility(View.VISIBLE);
				tabTitle.add(getString(R.string.tab_map));
				Fragment map = new InteractiveImageMapFragment();
				fragments.add(map);
				Bundle mapArgs = new Bundle();
				if (bundle != null) {
					mapArgs.putAll(bundle);
				}
				mapArgs.putInt("extra_feature_id", 49);
				mapArgs.putInt("from_feature_id", featureId);
				fragments.get(1).setArguments(mapArgs);
			}
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitle.get(position);
		}
	}
	
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}
	
	@Override
	public void onRightActionButton1Click() {

	}

	@Override
	public void onRightActionButton2Click() {

	}

	@Override
	public void onLeftActionButton1Click() {
		// The first left button pops the fragment back stack, while the second closes the
		// activity.
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onLeftActionButton2Click() {
		finish();
	}

	
}
