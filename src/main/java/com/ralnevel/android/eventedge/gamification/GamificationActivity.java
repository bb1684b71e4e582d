/*
 * Hosts the gamification screen: a tab pager of earn-point, leaderboard and, when feature 31 is
 * present, team-leaderboard lists, with a shared search box above them. onCreate sends users
 * without the event's logged_in flag to the login screen and finishes. Otherwise setup must run in
 * order: init inflates the layout that findAllViews searches, and setUpTabs assigns tabs and reads
 * searchView while building the adapter. Search, clear and sort events from the search box are
 * routed to the fragment on the current page.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.gamification.team.LeadersListFragment;
import com.ralnevel.android.eventedge.mic2015.LoginActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

import java.util.Arrays;
import java.util.HashMap;

public class GamificationActivity extends BaseActivity implements CustomSearchView.SearchViewListener {

	/**
	 * Extra key for a serialized TabsInfo; without it tabsInfo stays null.
	 */
	public static final String ARG_TABS_INFO = "arg_tabs_info";
	/**
	 * Read with getInt, so a missing extra yields 0.
	 */
	public static final String ARG_FEATURE_ID = "arg_feature_id";
	public static final String TAG = GamificationActivity.class.getSimpleName();

	private PagerSlidingTabStrip tabs;
	private ViewPager viewPager;
	private SampleFragmentPagerAdapter pagerAdapter;
	private TabsInfo tabsInfo;
	private CustomSearchView searchView;
	private View view;

	/**
	 * EarnPoint and LeaderBoard each give a single page with the tab strip hidden; Both gives two
	 * pages.
	 */
	public enum TabsInfo {
		EarnPoint, LeaderBoard, Both;
	}

	/*-------------------------------------------------------------------------------------
	 * 										LIFECYCLE
	 * -------------------------------------------------------------------------------------
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The logged-in flag is stored per event ID, so logging into one event does not open this
		// screen for another.
		if (!EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID)) {

			startActivity(LoginActivity.getIntent(this, EventEdgeApplication.appLoginType,
					Constants.TransitionFrom.Dashboard,EventEdgeApplication.EVENT_ID));
			finish();

		} else {
			init();
			findAllViews();
			setUpTabs();
			setListeners();
			updateSearchView(0);

			// Runs on the application's shared thread pool rather than on the UI thread.
			EventEdgeApplication.threadPool.execute(new Runnable() {

				@Override
				public void run() {
					GamificationAPI.updateGamificationProfileAttribute();
				}
			});

			AnalyticsUtil.logEvent("GamificationNum");
			FlurryAgent.logEvent("GamificationNum");
		}
	}

	/*-------------------------------------------------------------------------------------
	 * 										    INIT
	 * -------------------------------------------------------------------------------------
	 */

	private void init() {
		// inflate with a parent attaches the layout to it and returns that parent, so later
		// lookups on view search the whole middle content area.
		view = inflater.inflate(R.layout.gamification_main, getMiddleContent());
		setHomeButton();

		txtRightText.setText(getString(R.string.me));
		txtRightText.setCompoundDrawablesWithIntrinsicBounds(new PressedEffectStateListDrawable(getDrawableByTheme(
				R.drawable.ic_social_person, R.drawable.ic_social_person_black), Color.GRAY), null,
				ContextCompat.getDrawable(this, R.drawable.transparent_padding), null);
		setRightActionTextVisible(true);

		// Opens the same profile screen as onRightActionButton1Click.
		txtRightText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(GamificationActivity.this, GamificationProfileActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Find the view pager and the search view.
	 */
	private void findAllViews() {

		viewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
		searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
		searchView.setHint(getString(R.string.search_hint, ""));
	}

	/**
	 * Set up tabs.
	 */
	private void setUpTabs() {

		// With no extras, neither tabsInfo nor the module name is set here.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			if (extras.containsKey(ARG_TABS_INFO)) {
				tabsInfo = (TabsInfo) extras.getSerializable(ARG_TABS_INFO);
			}

			int featureId = extras.getInt(ARG_FEATURE_ID);
			setModuleNameByFeature(featureId);
		}

		// Must be assigned before the adapter is built, because the adapter constructor sets this
		// strip's visibility.
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		GraphicsUtil.setThemeColor(tabs);

		pagerAdapter = new SampleFragmentPagerAdapter();
		viewPager.setAdapter(pagerAdapter);

		viewPager.setPageMargin(0);
		// Binding the strip after setAdapter lets it read the adapter's page count and titles.
		tabs.setViewPager(viewPager);
	}

	/**
	 * Set all listeners.
	 */
	private void setListeners() {

		// Depends on setUpTabs having assigned tabs.
		tabs.setOnPageChangeListener(onPageChangeListener);
		searchView.setSearchListener(this);
	}

	/**
	 * Collects the search text and sort position for an earn-point reload; an empty box adds no
	 * searchText key, so the bundle then holds only sortFlag.
	 */
	private Bundle getBundle() {

		Bundle bundle = new Bundle();
		String searchText = searchView.getText().toString();
		if (!TextUtils.isEmpty(searchText)) {
			bundle.putString("searchText", searchText);
		}
		bundle.putInt("sortFlag", searchView.getSortingPosition());
		return bundle;
	}

	/*-------------------------------------------------------------------------------------
	 * 									   CALLBACKS
	 * -------------------------------------------------------------------------------------
	 */

	@Override
	public void onLeftActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onRightActionButton1Click() {

		startActivity(new Intent(GamificationActivity.this, GamificationProfileActivity.class));
	}

	@Override
	public void onRightActionButton2Click() {

	}

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {

			updateSearchView(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * Configures the search box for the page at position: an earn-point page turns on sorting and
	 * search-as-you-type and resets the sort choice to EarnPointListFragment.SORT_MODE, while any
	 * other page turns both off. onCreate calls it with 0, so in Both mode the box starts set up
	 * for earn points.
	 */
	public void updateSearchView(int position) {

		Fragment fragment = pagerAdapter.getItem(position);

		if (fragment instanceof EarnPointListFragment) {
			searchView.setSortArray(R.array.earnpoint_sortby);
			searchView.setIncrementalSearch(true);
			searchView.setSortingPosition(EarnPointListFragment.SORT_MODE);
			searchView.setSortEnable(true);
		} else {

			searchView.setIncrementalSearch(false);
			searchView.setSortEnable(false);
		}
	}

	/*-------------------------------------------------------------------------------------
	 * 								ON ACTIVITY RESULT
	 * -------------------------------------------------------------------------------------
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// A successful result from any request code rebuilds the adapter, replacing every page
		// fragment with a new instance.
		if (resultCode == RESULT_OK) {

			pagerAdapter = new SampleFragmentPagerAdapter();
			viewPager.setAdapter(pagerAdapter);
		}
	}

	/*-------------------------------------------------------------------------------------
	 * 								VIEW PAGER ADAPTER
	 * -------------------------------------------------------------------------------------
	 */

	public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Keys are page positions 0 to n-1, so the map size is the page count and getItem returns
		 * the instance stored at that position.
		 */
		private HashMap<Integer, Fragment> fragments;
		private String[] titles = null;

		public SampleFragmentPagerAdapter() {
			super(getSupportFragmentManager());

			if (tabsInfo == TabsInfo.EarnPoint) {

				fragments = new HashMap<Integer, Fragment>(1);
				fragments.put(0, new EarnPointListFragment());
				titles = new String[] { getString(R.string.tab_earn_point) };
				tabs.setVisibility(View.GONE);

			} else if (tabsInfo == TabsInfo.LeaderBoard) {

				fragments = new HashMap<Integer, Fragment>(1);
				fragments.put(0, new LeaderBoardFragment());
				titles = new String[] { getString(R.string.tab_leaderboard) };
				tabs.setVisibility(View.GONE);

				// The single leaderboard page never passes through updateSearchView's else branch
				// at start-up, so sorting and incremental search are turned off here.
				searchView.setSortEnable(false);
				searchView.setIncrementalSearch(false);

			} else if (tabsInfo == TabsInfo.Both) {

				fragments = new HashMap<Integer, Fragment>(2);
				fragments.put(0, new EarnPointListFragment());
				fragments.put(1, new LeaderBoardFragment());

				titles = new String[] { getString(R.string.tab_earn_point), getString(R.string.tab_leaderboard) };

			}
			// Appends the team leaderboard as the last page. With Both, it goes in at key 2,
			// titles is grown from 2 to 3 entries and titles[2] gets the team title; with
			// LeaderBoard, it goes in at key 1 and the strip hidden above is shown again.
			if (tabsInfo != TabsInfo.EarnPoint && CommonsDAO.hasFeature(31)) {
				// with teams, the teams' leaderboard beside the attendees'
				fragments.put(fragments.size(), new LeadersListFragment());
				titles = Arrays.copyOf(titles, fragments.size());
				titles[fragments.size() - 1] = getString(R.string.tab_team_leaderboard);
				tabs.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public int getCount() {
			// titles is kept the same length as the map, so getPageTitle is valid for every
			// counted position.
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
	public void onSearch(CharSequence text, int stringLen) {

		// An earn-point page reloads with the text and sort choice, and a leaderboard page filters
		// by the text alone. The team leaderboard page takes no action.
		Fragment currentFragment = pagerAdapter.getItem(viewPager.getCurrentItem());
		if (currentFragment instanceof EarnPointListFragment) {
			((EarnPointListFragment) currentFragment).load(true, getBundle());
		} else if (currentFragment instanceof LeaderBoardFragment) {
			((LeaderBoardFragment) currentFragment).search(searchView.getText().toString());
		}

	}

	@Override
	public void onSearchClear() {
		// Clearing reloads an earn-point page with a bundle that now lacks searchText, and resets
		// a leaderboard page's filter by passing an empty string.
		Fragment currentFragment = pagerAdapter.getItem(viewPager.getCurrentItem());
		if (currentFragment instanceof EarnPointListFragment) {
			((EarnPointListFragment) currentFragment).load(true, getBundle());
		} else if (currentFragment instanceof LeaderBoardFragment) {
			((LeaderBoardFragment) currentFragment).search("");
		}
	}

	@Override
	public void onSort(AdapterView<?> adapterView, View view, int position, long id) {
		// Only the earn-point page reacts, because updateSearchView enables sorting for that page
		// only.
		Fragment currentFragment = pagerAdapter.getItem(viewPager.getCurrentItem());
		if (currentFragment instanceof EarnPointListFragment) {
			((EarnPointListFragment) currentFragment).load(true, getBundle());
		}
	}

	/**
	 * Returns null if onCreate took the login path, since findAllViews never ran.
	 */
	public CustomSearchView getSearchView() {
		return searchView;
	}

}
