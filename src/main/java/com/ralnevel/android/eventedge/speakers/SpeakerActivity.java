/*
 * Speaker list screen with a searchable, sortable three-tab pager of SpeakerListFragments
 * (featured, all, favorited) for one feature id. onCreate inflates the layout, logs the feature,
 * then wires the pager, the title indicator and the search view. Search text, sort position and
 * page selection all lead to reLoadSpeakerListFragment, which reloads the current page's fragment
 * with the current text, sort and feature id. A local ACTION_REFRESH broadcast, received only
 * while the screen is resumed, starts the same reload.
 */
package com.ralnevel.android.eventedge.speakers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.CustomViewPager;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.HashMap;

public class SpeakerActivity extends BaseActivity implements CustomSearchView.SearchViewListener {
	public static final String TAG = SpeakerActivity.class.getSimpleName();
	
    /**
     * Local broadcast action that asks this screen to reload its current tab.
     */
    public static final String ACTION_REFRESH = "com.ralnevel.android.eventedge.speakers.REFRESH";
    
    public static final int SORT_BY_FNAME = 0;
    public static final int SORT_BY_LNAME = 1;
    
    public static final int SORT_BY_SPEACKING = 2;
    
	/**
	 * Static and mutable, so every instance shares it; its value becomes the search view's initial
	 * sort position.
	 */
	public static int SORT_MODE = SORT_BY_FNAME;
	
	private CustomViewPager viewPager;
	private TitlePageIndicator titlePageIndicator;
	private CustomSearchView searchView;
	private boolean toSearch = false;
	private MyFragmentPagerAdapter viewPagerAdapter;
	private View viewpagerlayout;
	private View view;
	/**
	 * Stays 0 when the launch intent has no extras; becomes 4 when extras exist but lack
	 * extra_feature_id.
	 */
	private int featureId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		findAllViews();
		setListenres();
	}

	private void init() {

		view = LayoutInflater.from(this).inflate(R.layout.speakerlist,
				getMiddleContent());
		
		if(getIntent().getExtras()!= null) {
			featureId = getIntent().getExtras().getInt("extra_feature_id", 4);
		}
		
        // Log which feature the speaker list was opened for.
        HashMap<String, String> paras = new HashMap<String, String>();
        paras.put("feature_id", String.valueOf(featureId));
		FlurryAgent.logEvent("SpeakerNum", paras);
		// The same event name and parameters go to both Flurry and the analytics utility.
		AnalyticsUtil.logEvent("SpeakerNum", paras);
		

		setModuleNameByFeature(featureId);
		
	}

	private void findAllViews() {
		searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
		viewPager = (CustomViewPager) view.findViewById(R.id.pager);
		titlePageIndicator = (TitlePageIndicator) view
				.findViewById(R.id.indicator);
		
        titlePageIndicator.setFooterColor(ThemeUtil.getInstance()
                .getControllerColor());
        titlePageIndicator.setOnCenterItemClickListener(onCenterItemClickListener);
        titlePageIndicator.setTypeface(Typeface.createFromAsset(this.getAssets(),
                getString(R.string.font_regular)));

		viewPagerAdapter = new MyFragmentPagerAdapter();
		viewPager.setAdapter(viewPagerAdapter);
		titlePageIndicator.setViewPager(viewPager);

		// A limit of 3 with only 3 pages keeps every tab's fragment alive, so switching tabs never
		// destroys one.
		viewPager.setOffscreenPageLimit(3);
		// Opens on the All tab, at index 1.
		viewPager.setCurrentItem(1);
		// The page listener is attached in a later message, after setCurrentItem(1) has run, so
		// the first selection does not trigger a reload.
		handler.post(new Runnable() {
            @Override
            public void run() {
                titlePageIndicator
                        .setOnPageChangeListener(onPageChangeListener);
            }
        });
		viewpagerlayout = view.findViewById(R.id.viewpagerlayout);

		setHomeButton();
	}

	private void setListenres() {
		// Feature 4 uses the speakers_sortby array; any other feature uses extra_speakers_sortby.
		if(featureId == 4) {
			searchView.setSortArray(getResources().getStringArray(
					R.array.speakers_sortby));
		} else {
			searchView.setSortArray(getResources().getStringArray(
					R.array.extra_speakers_sortby));
		}
		searchView.setHint(getString(R.string.search_hint));
		setSortingPosition(SORT_MODE);
		searchView.setSearchListener(this);
	}

	/**
	 * Searches in a separate All-tab fragment found by TAG. It is created and pushed on the back
	 * stack the first time and reloaded with the new arguments after that; searchtext must be
	 * non-null because its length is read.
	 */
	public void searchSpeakerListFragment(String searchtext, int sortFlag) {

		Bundle args = new Bundle();
		args.putString("searchtext", searchtext);
		args.putInt("sortFlag", sortFlag);
		args.putInt("extra_feature_id", featureId);
		SpeakerListFragment fragment = (SpeakerListFragment) getSupportFragmentManager()
				.findFragmentByTag(SpeakerListFragment.TAG);
		if (fragment == null) {
			fragment = SpeakerListFragment.getInstance(Constants.ListTab.All, featureId);
			// setArguments replaces the bundle, so the search arguments become the fragment's
			// arguments.
			fragment.setArguments(args);
			getSupportFragmentManager()
			.beginTransaction()
			.add(android.support.design.R.id.content, fragment, SpeakerListFragment.TAG)
			.addToBackStack(null)
			.commit();
		} else {
			fragment.load(true, args);
		}
		// Non-empty text hides the pager area; empty text leaves its visibility as it was.
		if (searchtext.length() > 0) {
			viewpagerlayout.setVisibility(View.GONE);
		}

	}
	
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                refreshSpeakerList, new IntentFilter(ACTION_REFRESH));
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                refreshSpeakerList);
    }

	/**
	 * Takes the fragment for the current page from the adapter's own array, so it reloads the
	 * instance built in the adapter constructor.
	 */
	public void reLoadSpeakerListFragment(String searchtext, int sortFlag) {
		Bundle args = new Bundle();
		args.putString("searchtext", searchtext);
		args.putInt("sortFlag", sortFlag);
		args.putInt("extra_feature_id", featureId);
		SpeakerListFragment fragment = (SpeakerListFragment) viewPagerAdapter
				.getItem(viewPager.getCurrentItem());
		if (fragment != null) {
			fragment.load(true, args);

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
	}

	@Override
	public void onSearch(CharSequence query, int sortingPosition) {
		// Any non-empty query hides the indicator and turns off paging and sorting; clearing the
		// text turns them back on.
		if (query.length() > 0) {
			showViewPager(false);
		} else {
			showViewPager(true);
		}
		// Text and sort are read back from the search view instead of from the callback arguments.
		reLoadSpeakerListFragment(searchView.getText(),searchView.getSortingPosition());

	}

	private void showViewPager(boolean show) {
		if (show) {
			searchView.setSortEnable(true);
			titlePageIndicator.setVisibility(View.VISIBLE);
			viewPager.setPagingEnabled(true);
		} else {
			searchView.setSortEnable(false);
			titlePageIndicator.setVisibility(View.GONE);
			viewPager.setPagingEnabled(false);
		}
	}

	@Override
	public void onSort(AdapterView<?> parent, View view, int position, long id) {
		reLoadSpeakerListFragment(searchView.getText(),searchView.getSortingPosition());
	}

	@Override
	public void onSearchClear() {

	}

	/**
	 * Fragments and titles are built once in the constructor, indexed 0 featured, 1 all, 2
	 * favorited, so getCount is always 3.
	 */
	private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
		
		private String[] titles = null;
		private Fragment[] fragments = new Fragment[3];
		
		public MyFragmentPagerAdapter() {
			super(getSupportFragmentManager());

			fragments[0] = SpeakerListFragment.getInstance(Constants.ListTab.Featured, featureId);
			fragments[1] = SpeakerListFragment.getInstance(Constants.ListTab.All, featureId);
			fragments[2] = SpeakerListFragment.getInstance(Constants.ListTab.Favorited, featureId);
			// The All tab title is formatted with the module name for featureId, and every title
			// is upper-cased.
			titles = new String[] {
					getString(R.string.list_tab_featured).toUpperCase(),
					getString(R.string.list_tab_all, CommonsDAO.getModuleNameByFeature(featureId)).toUpperCase(),
					getString(R.string.list_tab_favorites).toUpperCase() 
			};
		}


		@Override
		public int getCount() {
			return fragments.length;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

	}

	public void setSortingPosition(int position) {
		searchView.setSortingPosition(position);
	}

	public CustomSearchView getSearchView() {
		return searchView;
	}

	public void clearSearch() {
		toSearch = false;
		searchView.setText("");
	}

	/**
	 * Reloads the current tab with no search text but keeps the chosen sort position.
	 */
	public void refreshSpeakerFragment() {
		reLoadSpeakerListFragment("",searchView.getSortingPosition());
	}
	
	private BroadcastReceiver refreshSpeakerList = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Skips the reload if a broadcast arrives before the adapter exists.
			if (viewPagerAdapter != null) {
	            Log.d(TAG, "onReceive: ");
	            reLoadSpeakerListFragment(searchView.getText(), searchView.getSortingPosition());
            }
		}
	};
	
    private TitlePageIndicator.OnCenterItemClickListener onCenterItemClickListener = new TitlePageIndicator.OnCenterItemClickListener() {
        
        @Override
        public void onCenterItemClick(int position) {
            
        }
    };
    
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Each tab switch reloads the newly selected page with the current search text and
            // sort.
            if(viewPagerAdapter!=null)
                reLoadSpeakerListFragment(searchView.getText(),searchView.getSortingPosition());
        }
        
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
        
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };
}
