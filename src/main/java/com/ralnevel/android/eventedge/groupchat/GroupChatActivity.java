/*
 * Hosts group chat as two swipeable tabs, admin topics at position 0 and user groups at position
 * 1, which share one search bar and one add button. A user who is not logged in is sent to the
 * login screen, and this activity finishes before any view is built. Search input is debounced and
 * sent to the fragment of the visible tab, and each tab keeps its own query. The add button and
 * activity results are routed by tab position in the same way.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.LoginActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.Constants.Load;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.ui.CustomSearchView;

import java.util.HashMap;

public class GroupChatActivity extends BaseActivity implements
		CustomSearchView.SearchViewListener {
	public static final String TAG = "GroupChatActivity";
	private ViewPager viewPager;
	private PagerSlidingTabStrip tabs;
	/**
	 * Request code for adding a user group; adding an admin topic uses 0, which onActivityResult
	 * handles in its other branch.
	 */
	private int REQ_ADD_GROUP = 100;
	private CustomSearchView searchView;
	private SampleFragmentPagerAdapter pagerAdapter;
	private View view;
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Each tab gets back the query it last searched, queryAdmin for position 0 and
			// queryUser for any other; incremental search is off only for the setText call.
			if (position == 0) {
				searchView.setIncrementalSearch(false);
				searchView.setText(queryAdmin);
				searchView.setIncrementalSearch(true);
				setRightActionBtn1Visibility(true);
			} else {
				searchView.setIncrementalSearch(false);
				searchView.setText(queryUser);
				searchView.setIncrementalSearch(true);
				setRightActionBtn1Visibility(true);
			}
		}
	};

	private String queryAdmin;
	private String queryUser;
	/**
	 * Runs 500 ms after the last search event; it reads the bar's current text, stores it as the
	 * visible tab's query and asks that tab's fragment to search.
	 */
	private Runnable searchRunnable = new Runnable() {

		@Override
		public void run() {
			if (pagerAdapter.fragments != null) {
				if (viewPager.getCurrentItem() == 0) {
					queryAdmin = searchView.getText().toString();
					((AdminTopicListFragment) pagerAdapter.fragments.get(0))
							.search(queryAdmin);
				} else {
					queryUser = searchView.getText().toString();
					((UserListFragment) pagerAdapter.fragments.get(1))
							.search(queryUser);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The logged_in flag is read per event id; without it the login screen opens and finish
		// ends this activity, so init and the tab setup never run.
		if (!EventPreferenceUtil.getBoolean("logged_in",
				EventEdgeApplication.EVENT_ID)) {
			startActivity(LoginActivity.getIntent(GroupChatActivity.this,
					EventEdgeApplication.appLoginType,
					Constants.TransitionFrom.Dashboard,
					EventEdgeApplication.EVENT_ID));
			finish();
		} else {

			init();

			findAllViews();
			setUpTabs();

			setListeners();
		}
	}

	private void init() {
		view = inflater.inflate(R.layout.groupchat_main, getMiddleContent());
		setModuleNameByFeature(46);
		setHomeButton();
		FlurryAgent.logEvent("ChatRoomNum");
		AnalyticsUtil.logEvent("ChatRoomNum");
	}

	private void findAllViews() {
		viewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
		searchView = (CustomSearchView) view
				.findViewById(R.id.customSearchView);
		searchView.setHint(getString(R.string.search_hint));
		setRightActionBtn1Resource(R.drawable.ic_action_add_new,
				R.drawable.ic_action_add_new_black);

	}

	private void setUpTabs() {
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		GraphicsUtil.setThemeColor(tabs);

		pagerAdapter = new SampleFragmentPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPageMargin(0);
		tabs.setViewPager(viewPager);
		setRightActionBtn1Visibility(true);
	}

	private void setListeners() {
		// tabs is only assigned in setUpTabs, so this must run after it.
		tabs.setOnPageChangeListener(onPageChangeListener);
		searchView.setSortEnable(false);
		searchView.setSearchListener(this);
	}

	@Override
	public void onRightActionButton1Click() {
		// Tab 0 opens the add-topic screen with request code 0, and tab 1 opens the add-group
		// screen with REQ_ADD_GROUP.
		Intent n = new Intent(this, viewPager.getCurrentItem() == 0 ? AddAdminTopicActivity.class : AddUserGroupActivity.class);
		startActivityForResult(n, viewPager.getCurrentItem() == 0 ? 0 : REQ_ADD_GROUP);
	}

	@Override
	public void onLeftActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onRightActionButton2Click() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A new group refreshes the user list only if tab 1 is still showing; any other request
		// code with RESULT_OK reloads the admin topic list.
		if (REQ_ADD_GROUP == requestCode) {
			if (resultCode == Activity.RESULT_OK
					&& viewPager.getCurrentItem() == 1) {
				UserListFragment fragment = (UserListFragment) pagerAdapter.fragments
						.get(1);
				fragment.refreshFromTop(Load.New);
			}
		} else {
			if (resultCode == Activity.RESULT_OK) {
				AdminTopicListFragment fragment = (AdminTopicListFragment) pagerAdapter.fragments
						.get(0);
				fragment.refreshFromTop(Load.New);
			}
		}

	}

	@Override
	public void onSearch(CharSequence text, int sortItemPosition) {
		// Removing the pending runnable before posting it again means a burst of keystrokes
		// triggers one search, 500 ms after typing stops.
		handler.removeCallbacks(searchRunnable);
		handler.postDelayed(searchRunnable, 500L);
	}

	@Override
	public void onSearchClear() {
		// Clearing goes through the same delay; the runnable then reads the empty text and
		// searches with it.
		handler.removeCallbacks(searchRunnable);
		handler.postDelayed(searchRunnable, 500L);

	}

	@Override
	public void onSort(AdapterView<?> parent, View view, int position, long id) {

	}

	public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {
		private String[] titles = null;
		/**
		 * Fragments are created once here and returned by position, so getItem hands out the same
		 * instances that searchRunnable and onActivityResult cast.
		 */
		private HashMap<Integer, Fragment> fragments = new HashMap<Integer, Fragment>(
				2);

		public SampleFragmentPagerAdapter() {
			super(getSupportFragmentManager());
			// These fragments get no arguments, so the admin list's groupId stays null here.
			fragments.put(0, new AdminTopicListFragment());
			fragments.put(1, new UserListFragment());
			// getPageTitle indexes this array by position, so it needs at least as many titles as
			// there are fragments.
			titles = getResources().getStringArray(R.array.group_chat_tabs);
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
}
