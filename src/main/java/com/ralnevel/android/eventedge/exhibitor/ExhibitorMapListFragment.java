/*
 * Shows exhibitors in three swipeable list tabs (featured, all, favorited) under a search bar, and
 * reloads the list fragment on the visible tab whenever the page, the search text or the sort
 * choice changes. The sequence in onActivityCreated matters: init builds the pager adapter,
 * findAllViews attaches it to the views, and setListeners last wires the search bar that the
 * reload paths read. While a search query is non-empty, the tab indicator is hidden and swiping is
 * turned off, so the search stays on one tab.
 */
package com.ralnevel.android.eventedge.exhibitor;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.CustomViewPager;
import com.viewpagerindicator.TitlePageIndicator;

public class ExhibitorMapListFragment extends BaseFragment implements RemoteBitmapCallback, CustomSearchView.SearchViewListener {
	protected static final String TAG = "ExhibitorMapListFragment";
	
	private CustomViewPager viewPager;
	private TitlePageIndicator titlePageIndicator;
	private PagerAdapter pagerAdapter;
	private CustomSearchView searchView;
	
	/**
	 * Used when the arguments carry no "extra_feature_id". It is passed to each tab fragment and
	 * to every reload.
	 */
	private int featureID = 8;
	public static final int BY_NAME = 0;
	public static final int BY_CATEGORY = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.exhibitor_main, null);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// init must run first because findAllViews hands pagerAdapter to the pager, and
		// setListeners uses searchView, which findAllViews looks up.
		init();
		findAllViews();
		setListeners();
	}

	void init() {
		FlurryAgent.logEvent("ExhibitorNum");
		AnalyticsUtil.logEvent("ExhibitorNum");
		
		if (getArguments() != null && getArguments().containsKey("extra_feature_id")) {
			featureID = getArguments().getInt("extra_feature_id");
		}

		// Child fragment manager, so the tab fragments belong to this fragment and not to the
		// hosting activity.
		pagerAdapter = new PagerAdapter(getChildFragmentManager(), featureID);
	}

	private void findAllViews() {
		View view = getView();
		searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);

		viewPager = (CustomViewPager) view.findViewById(R.id.pager);
		titlePageIndicator = (TitlePageIndicator) view.findViewById(R.id.indicator);
		titlePageIndicator.setFooterColor(ThemeUtil.getInstance().getControllerColor());
		titlePageIndicator.setTitlePadding(DeviceUtil.convertDpToPixel(50, getActivity()));
		titlePageIndicator.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_regular)));

		// With three pages, a limit of 3 keeps every tab alive even when it is not next to the
		// current one.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(pagerAdapter);
		// Opens on index 1, which the adapter fills with the All tab.
		viewPager.setCurrentItem(BY_CATEGORY);
		viewPager.setPagingEnabled(true);

		titlePageIndicator.setViewPager(viewPager);

		// Posted to handler, so the page listener is installed only on a later main-thread pass,
		// after the pager and indicator have been linked in this method.
		handler.post(new Runnable() {
			@Override
			public void run() {
				titlePageIndicator.setOnPageChangeListener(onPageChangeListener);
			}
		});
	}
	
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(final int position) {
			if (pagerAdapter != null) {
				ExhibitorListFragment fragment = (ExhibitorListFragment) pagerAdapter.getItem(position);
				fragment.reloadFragment(searchView.getText(), searchView.getSortingPosition(), featureID);
			}
		}

		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {}

		@Override
		public void onPageScrollStateChanged(final int state) {}
	};

	/**
	 * Reloads only the fragment on the current page. The other tabs catch up through
	 * onPageSelected when they are shown.
	 */
	private void loadListView() {
		if (pagerAdapter != null) {
			ExhibitorListFragment fragment = (ExhibitorListFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
			fragment.reloadFragment(searchView.getText(), searchView.getSortingPosition(), featureID);
		}
	}

	private void setListeners() {
		searchView.setHint(getString(R.string.search_hint));
		searchView.setSortArray(R.array.exhibitor_sortby);
		searchView.setSearchListener(this);
	}

	public int getSortingPosition() {
		return searchView.getSortingPosition();
	}

	/**
	 * Builds all three tab fragments and their titles at once, in the same index order, so getItem
	 * and getPageTitle share one position. The All title is formatted with the module name looked
	 * up for the feature id, and every title is upper-cased.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter {
		private String[] titles = null;
		private Fragment[] fragments = new Fragment[3];

		PagerAdapter(final FragmentManager fm, int featureId) {
			super(fm);
			final int length = fragments.length;

			fragments[0] = ExhibitorListFragment.newInstance(Constants.ListTab.Featured, 0 , featureId);
			fragments[1] = ExhibitorListFragment.newInstance(Constants.ListTab.All , 0 , featureId);
			fragments[2] = ExhibitorListFragment.newInstance(Constants.ListTab.Favorited, 0 , featureId);

			titles = new String[length];

			titles[0] = getString(R.string.list_tab_featured).toUpperCase();
			titles[1] = getString(R.string.list_tab_all, CommonsDAO.getModuleNameByFeature(featureId)).toUpperCase();
			titles[2] = getString(R.string.list_tab_favorites).toUpperCase();
		}

		@Override
		public int getCount() {
			return fragments.length;
		}

		@Override
		public Fragment getItem(final int position) {
			return fragments[position];
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			return titles[position];
		}
	}

	@Override
	public void onImageDownload(final int position) {

	}

	@Override
	public void onSearch(CharSequence query, int sortPosition) {
		// A non-empty query locks the pager to the current tab. Clearing the text back to length 0
		// restores sorting, the indicator and swiping.
		if(query.length() > 0) {
			showViewPager(false);
		} else {
			showViewPager(true);
		}
		
		loadListView();
	}

	@Override
	public void onSearchClear() {
		
	}
	
	
	private void showViewPager(boolean visible){
		
		if(visible) {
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
		// Picking a sort clears the search text and reloads the current tab with an empty query
		// and the new sort position.
		searchView.setText("");
		if(pagerAdapter != null) {
			ExhibitorListFragment fragment = (ExhibitorListFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
			fragment.reloadFragment("", searchView.getSortingPosition(), featureID);
		}
	}
}
