/*
 * Shows conference sessions in a ViewPager of list pages, one page per entry of a sorting list
 * built from dates, categories, locations or three fixed "happening" slots. onCreate must run
 * init, processIntent, findAllViews, setListeners and loadViewPagerAndSetProperties in that order:
 * processIntent sets the mode flags and sort mode, setListeners pushes that sort mode into the
 * search view, and the loader reads it back from there. loadViewPagerAndSetProperties rebuilds
 * sortingList, the category popup and the adapter together, so list index and page index stay the
 * same. Typing a search hides the pager and puts a ScheduleSearchListFragment on the back stack;
 * local broadcasts trigger reloads, sharing and bonus points.
 */
package com.ralnevel.android.eventedge.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.http.HttpCallback;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.SortingPopup;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ScheduleActivity extends BaseActivity implements HttpCallback,
		CustomSearchView.SearchViewListener {
	public static final String TAG = "ScheduleActivity";
	public static final String ARG_SORT_MODE = "sortmode";
	public static final String ARG_MY_SCHEDULE = "myschedule";
	public static final String ARG_AGENDA = "agenda";
	public static final String ARG_LOCATION_ID = "ARG_LOCATION_ID";
	protected static final String ARG_CATEGORY_ID = "ARG_CATEGORY_ID";
	public static final String ARG_IS_IN_MY_SCHEDULE = "IS_IN_MY_SCHEDULE";
	/**
	 * Sort modes double as positions in the search view's sort array, so the value the search view
	 * reports selects the branch in setSortingList and getChildIndexToBeDisplayed.
	 */
	public static final int BY_TIME = 0;
	public static final int BY_CATEGORY = 1;
	public static final int BY_LOC = 2;
	public static final int BY_HAPPENING_NOW = 3;

	/**
	 * Module ids passed to setModule; only MY_SCHEDULE sets isInMySchedule.
	 */
	private final int AGENDA = 0;
	private final int MY_SCHEDULE = 1;
	private boolean isInMySchedule = false;
	/**
	 * Holds the intent's sort mode only until setListeners copies it into the search view; after
	 * that getSortMode reads the search view instead.
	 */
	private int SORT_MODE = 0;
	private boolean isDataChanged = false;
	private View view;
	/**
	 * Each entry has an "id" and a "value" key, and entry i backs pager page i and popup row i;
	 * setSortingList replaces it on every reload.
	 */
	public List<HashMap<String, String>> sortingList;
	private HashMap<String, Integer> categoryColors;
	private CustomSearchView searchView;
	private View viewPagerLayout;
	protected ViewPager viewPager;
	protected ViewPagerAdapter viewPagerAdapter;
	private TitlePageIndicator titlePageIndicator;
	/**
	 * Together with trackMySchedule, limits each analytics event to once per activity instance
	 * even if the module is set again.
	 */
	private boolean trackSchedule = true;
	private boolean trackMySchedule = true;
	/**
	 * Intent-supplied ids used only to choose the starting page in getChildIndexToBeDisplayed.
	 */
	private String scheduleDetailCategoryID;
	private String scheduleDetailLocationID;
	private int DEFAULT_INDEX = 0;
	/**
	 * Cleared while isReadyToSearch empties the search text so the resulting onSearch callback is
	 * ignored.
	 */
	private boolean toSearch = true;
	private SortingPopup categoryPopupWindow;
	private static final boolean IS_SMOOTH_SCROLL = true;
	/**
	 * Matches the "now" entry that getStaticSortList adds at index 1.
	 */
	private final static int HAPPENING_NOW_INDEX = 1;

	/**
	 * Popup rows are built from sortingList in list order, so a row position is also the page to
	 * scroll to.
	 */
	private AdapterView.OnItemClickListener sortingPopupItemclick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			categoryPopupWindow.hidePopup();
			viewPager.setCurrentItem(position, IS_SMOOTH_SCROLL);
		}
	};
	/**
	 * With one page or none there is nothing to choose, so no popup. The x offset centres a 250dp
	 * popup under the indicator: a 1080 px indicator at 3x density gives 540 - 375 = 165.
	 */
	private TitlePageIndicator.OnCenterItemClickListener onCenterItemClickListener = new TitlePageIndicator.OnCenterItemClickListener() {

		@Override
		public void onCenterItemClick(int position) {
			if (sortingList.size() > 1) {
				if (categoryPopupWindow == null) {
					initCategoryPopUpWindow();
				}
				int popupWidth = DeviceUtil.convertDpToPixel(250, ScheduleActivity.this);
				categoryPopupWindow.showPopup(titlePageIndicator, titlePageIndicator.getMeasuredWidth()/2 - (popupWidth/2), ViewGroup.LayoutParams.WRAP_CONTENT,
						position);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		processIntent();
		findAllViews();
		setListeners();
		// Passing true makes the first page come from the intent ids or the current event date
		// rather than the pager's page 0.
		loadViewPagerAndSetProperties(searchView.getSortingPosition(), true);
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// The null check lets later resumes skip the removal once the view is gone.
		if(view.findViewById(R.id.blacnkView) != null){
			((LinearLayout)view.findViewById(R.id.schedule_main)).removeView(view.findViewById(R.id.blacnkView));
		}
	}

	private void init() {
		// The inflated root is kept in view because every later findViewById goes through it.
		view = LayoutInflater.from(this).inflate(R.layout.schedule_main,
				getMiddleContent());
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("showBack")) {
			setBackButton();
		} else {
			setHomeButton();
		}
		sortingList = new ArrayList<HashMap<String, String>>();
		// Colours are keyed by category id and feed both the indicator footer and the popup
		// swatches.
		categoryColors = ScheduleDAO.getCatColors();
	}

	private void findAllViews() {
		searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
		viewPagerLayout = view.findViewById(R.id.viewpagerlayout);
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		titlePageIndicator = (TitlePageIndicator) view.findViewById(R.id.indicator);
		titlePageIndicator.setOnPageChangeListener(onPageChangeListener);
		titlePageIndicator.setFooterColor(ThemeUtil.getInstance().getControllerColor());
		titlePageIndicator.setOnCenterItemClickListener(onCenterItemClickListener);
		titlePageIndicator.setTypeface(Typeface.createFromAsset(getAssets(), getString(R.string.font_regular)));
		// In My Schedule the indicator stays hidden; setSortingList only reshows it in agenda
		// mode.
		if (isInMySchedule) {
			titlePageIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Initializes pop up window for the categories
	 */
	private void initCategoryPopUpWindow() {
		// The guard makes repeat calls no-ops; updateCategoryPopup nulls the field first to force
		// a rebuild.
		if (categoryPopupWindow == null) {
			ArrayList<String> sortingLableArray = getSortingLableArray();
			categoryPopupWindow = new SortingPopup(ScheduleActivity.this, sortingLableArray);
			categoryPopupWindow.getSortingListview().setOnItemClickListener(sortingPopupItemclick);
			categoryPopupWindow.setWidth(DeviceUtil.convertDpToPixel(250, this));
			
			// Swatches only make sense in category sort, where the ids handed over line up with
			// the row labels.
			if(searchView.getSortingPosition() == BY_CATEGORY){
				categoryPopupWindow.setShowCategoryColor(getCategoryIDArray(), categoryColors);
			}
		}
	}
	/**
	 * Returns ids in sortingList order, or an empty list when there are no entries.
	 */
	private ArrayList<String> getCategoryIDArray(){
		
		ArrayList<String> dataArray = new ArrayList<String>();
		
		if (sortingList != null && sortingList.size() > 0) {
			int size = sortingList.size();
			
			for (int i = 0; i < size; i++) {
				String id = sortingList.get(i).get("id");
				dataArray.add(id);
			}
		}
		return dataArray;
	}

	private ArrayList<String> getSortingLableArray() {
		ArrayList<String> dataArray = new ArrayList<String>();
		if (sortingList != null && sortingList.size() > 0) {
			int size = sortingList.size();
			for (int i = 0; i < size; i++) {
				String value = sortingList.get(i).get("value");
				dataArray.add(value);
			}
		}
		return dataArray;
	}

	private void initViewPager() {
		// A fresh adapter is built each time so getItem creates pages for the current sort mode
		// and module.
		viewPager.removeAllViews();
		if (viewPagerAdapter != null) {
			viewPagerAdapter.setCount(0);
			viewPagerAdapter = null;
		}
		viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(viewPagerAdapter);
		titlePageIndicator.setViewPager(viewPager);
		// setValues runs after setAdapter, so notifyDataSetChanged is what makes the pager read
		// the new count.
		viewPagerAdapter.setValues(this, isInMySchedule, searchView.getSortingPosition(), ScheduleActivity.this);
		viewPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * My Schedule without a category id opens page 0, or the "now" page in happening sort;
	 * otherwise the page depends on the sort mode.
	 */
	private int getChildIndexToBeDisplayed() {
		if (isInMySchedule && TextUtils.isEmpty(scheduleDetailCategoryID)) {
			if(searchView.getSortingPosition() == BY_HAPPENING_NOW){
				return HAPPENING_NOW_INDEX;
			}
			return 0;
		}

		int index = DEFAULT_INDEX;
		switch (searchView.getSortingPosition()) {
		case BY_TIME:

			try {
				// Picks the first date whose end of day (23:59:58) is not before the event's
				// current time: with ids for days D1 and D2 and a morning on D2, D1 is already
				// past, so index 1. If every date is past, or a parse fails, index stays at
				// DEFAULT_INDEX.
				long currentTime = ScheduleDAO.getEventCurrentDate().getTime();
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				for (int i = 0; i < sortingList.size(); i++) {
					Date date = simpleDateFormat.parse(sortingList.get(i).get("id") + " 23:59:58");

					if(currentTime <= date.getTime()){
						index = i;
						break;
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;

		case BY_CATEGORY:
			// An unmatched category id also falls back to page 0 inside the lookup.
			if (scheduleDetailCategoryID != null) {
				index = getCategoryPositionByID(scheduleDetailCategoryID);
			} else {
				index = DEFAULT_INDEX;
			}
			break;

		case BY_LOC:
			if (scheduleDetailLocationID != null) {
				index = getLocationPositionByID(scheduleDetailLocationID);
			} else {
				index = DEFAULT_INDEX;
			}

			break;
			
		case BY_HAPPENING_NOW:
			// Returned directly, ignoring sortingList, since the happening list always has its
			// "now" entry at index 1.
			return HAPPENING_NOW_INDEX;
		}
		return index;
	}

	/**
	 * 
	 * @param loc_id
	 * @return position of tab with given specifiec Location id
	 */
	private int getLocationPositionByID(String loc_id) {
		// Compares the scheduleDetailLocationID field case-insensitively with each id; the first
		// match wins, otherwise page 0. The caller only calls it when that field is non-null.
		for (int i = 0; i < sortingList.size(); i++) {
			String id = sortingList.get(i).get("id");
			if (scheduleDetailLocationID.equalsIgnoreCase(id)) {
				return i;
			}
		}
		return DEFAULT_INDEX;
	}

	/**
	 * 
	 * @param cat_id
	 * @return position of tab with given specifiec category id
	 */
	private int getCategoryPositionByID(String cat_id) {

		// Same lookup against scheduleDetailCategoryID; first case-insensitive match, otherwise
		// page 0.
		for (int i = 0; i < sortingList.size(); i++) {
			String id = sortingList.get(i).get("id");
			if (scheduleDetailCategoryID.equalsIgnoreCase(id)) {
				return i;
			}
		}
		return DEFAULT_INDEX;
	}

	/**
	 * The sorting position is set first because setSortingList reads it back from the search view.
	 * The current page is read before initViewPager swaps the adapter, so resetChild false keeps
	 * the user on the same index.
	 */
	public void loadViewPagerAndSetProperties(int sortingPosition, boolean resetChild) {
		searchView.setSortingPosition(sortingPosition);
		setSortingList(searchView.getSortingPosition());
		updateCategoryPopup();
		int index = getCurrentPage();
		initViewPager();
		if (resetChild) {
			index = getChildIndexToBeDisplayed();
		}

		// Caps the index at the list size: a previous page 5 with only 3 entries gives 3.
		if (sortingList.size() < index) {
			index = sortingList.size();
		}

		viewPager.setCurrentItem(index);
		titlePageIndicator.setCurrentItem(index);
		// Runs after setCurrentItem because the colour is looked up from the current page's id.
		setImageTrackbarColor();
	}

	/**
	 * Rebuilds the popup only if it was built before, so its rows follow the new list; otherwise
	 * it stays lazily created.
	 */
	private void updateCategoryPopup() {
		if (categoryPopupWindow != null) {
			categoryPopupWindow = null;
			initCategoryPopUpWindow();
		}
	}

	/**
	 * Appends to the field itself, which setSortingList has just cleared, and returns it; ids 0, 1
	 * and 2 are previous, now and upcoming.
	 */
	private List<HashMap<String, String>> getStaticSortList(){
		
		HashMap<String, String> keyValuePrevious = new HashMap<String, String>();
		HashMap<String, String> keyValueNow = new HashMap<String, String>();
		HashMap<String, String> keyValueUpcoming = new HashMap<String, String>();
		
		keyValuePrevious.put("id", String.valueOf(0));
		keyValuePrevious.put("value", getString(R.string.sort_happening_previous));
		sortingList.add(keyValuePrevious);
		
		keyValueNow.put("id", String.valueOf(1));
		keyValueNow.put("value", getString(R.string.sort_happening_now));
		sortingList.add(keyValueNow);
		
		keyValueUpcoming.put("id", String.valueOf(2));
		keyValueUpcoming.put("value", getString(R.string.sort_happening_upcoming));
		sortingList.add(keyValueUpcoming);
		
		return sortingList;
	}
	
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Only category pages have their own footer colour; other modes keep grey.
			if (searchView.getSortingPosition() == BY_CATEGORY)
				setImageTrackbarColor();

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	private void setImageTrackbarColor() {
		// Skipped when My Schedule has no sessions.
		if (!isNoScheduleAvailabelInMyScheduleModule()) {
			int color = 0;
			try {
				if (searchView.getSortingPosition() == BY_CATEGORY) {
					// A missing id gives a null Integer whose unboxing throws, and a bad page
					// index throws too; both fall through to grey in the catch.
					color = categoryColors.get(sortingList.get(
							viewPager.getCurrentItem()).get("id"));
					titlePageIndicator.setFooterColor(color);
				} else {
					titlePageIndicator.setFooterColor(GraphicsUtil.parseColor("#999999"));
				}
			} catch (Exception e) {
				titlePageIndicator.setFooterColor(GraphicsUtil.parseColor("#999999"));
				e.printStackTrace();
			}
		}
	}

	public int getSortMode() {
		return searchView.getSortingPosition();
	}

	private void setSortMode(int sortMode) {
		this.SORT_MODE = sortMode;
	}

	private void setListeners() {
		searchView.setHint(getString(R.string.search_hint));
		searchView.setSortArray(R.array.schedule_sortby);
		searchView.setSearchListener(this);
		// Must precede the first loadViewPagerAndSetProperties, which reads this position back.
		searchView.setSortingPosition(SORT_MODE);
	}

	/**
	 * Branch order sets priority: My Schedule flag, then agenda flag with an optional location id,
	 * then any "happening" value other than -1, then a category id, and finally the agenda sorted
	 * by time.
	 */
	private void processIntent() {
		if (getIntent() == null) {
			return;
		}
		boolean isMySchedule = getIntent().getBooleanExtra(ARG_MY_SCHEDULE, false) ? true
				: false;
		if (isMySchedule) {
			setMyScheduleProperty();
			setSortMode(getIntent().getIntExtra(ARG_SORT_MODE, BY_TIME));
		} else {
			if (getIntent().getBooleanExtra(ARG_AGENDA, false)) {
				scheduleDetailLocationID = getIntent().getStringExtra(ARG_LOCATION_ID);
				setAgendaProperty();
				setSortMode(getIntent().getIntExtra(ARG_SORT_MODE, BY_TIME));
			} else if(getIntent().getIntExtra("happening", -1) != -1){
				setAgendaProperty();
				setSortMode(BY_HAPPENING_NOW);	
			}else if (getIntent().getStringExtra(ARG_CATEGORY_ID) != null) {
				scheduleDetailCategoryID = getIntent().getStringExtra(
						ARG_CATEGORY_ID);
				// A category opened from My Schedule keeps My Schedule mode, so the category's
				// page is looked up among saved sessions.
				if (getIntent().getBooleanExtra(ARG_IS_IN_MY_SCHEDULE, false)) {
					setMyScheduleProperty();
				} else {
					setAgendaProperty();
				}
				setBackButton();
				setSortMode(BY_CATEGORY);
			} else {
				setAgendaProperty();
				setSortMode(BY_TIME);
			}
		}
	}

	private void setAgendaProperty() {
		setModule(AGENDA);
		startFlipping();
		if (trackSchedule) {
			AnalyticsUtil.logEvent("SesNum");
			FlurryAgent.logEvent("SesNum");
			trackSchedule = false;
		}
	}

	private void setMyScheduleProperty() {
		setModule(MY_SCHEDULE);
		startFlipping();
		if (trackMySchedule) {
			AnalyticsUtil
					.logEvent("MyNum"); 		
			FlurryAgent.logEvent("MyNum");
			trackMySchedule = false;
		}
	}

	private void setModule(int module) {
		// isInMySchedule is set only here and drives list loading, page choice and adapter pages.
		isInMySchedule = (module == MY_SCHEDULE) ? true : false;
		if(module == MY_SCHEDULE){
			setModuleNameByFeature(2);
		} else {
			setModuleNameByFeature(1);
		}
	}

	public int getCurrentPage() {
		return viewPager.getCurrentItem();
	}

	/**
	 * True only in My Schedule mode with zero saved sessions.
	 */
	boolean isNoScheduleAvailabelInMyScheduleModule() {
		int myScheduleCount = ScheduleDAO.getMyScheduleCount();
		return (myScheduleCount == 0 && isInMySchedule);
	}

	/**
	 * Hides the pager, then either reloads a visible search fragment in place or creates one on
	 * the back stack so that onSearchClear and onSearch can pop it. "sorting" carries the current
	 * page's id, or "0" when the list is empty.
	 */
	private void doSearch(String searchText) {
		ScheduleSearchListFragment mScheduleSearchlistFragment = (ScheduleSearchListFragment) getSupportFragmentManager()
				.findFragmentByTag(ScheduleSearchListFragment.TAG);
		viewPagerLayout.setVisibility(View.GONE);
		if (mScheduleSearchlistFragment != null
				&& mScheduleSearchlistFragment.isVisible()) {
			Bundle bundle = new Bundle();
			bundle.putString("searchText", searchText);
			bundle.putBoolean("isInMtSc", isInMySchedule);
			bundle.putInt("sortmode", getSortMode());
			bundle.putString("sorting", sortingList.size() > 0 ? sortingList.get(viewPager.getCurrentItem()).get("id") : "0");
			mScheduleSearchlistFragment.load(true, bundle);
		} else {
			mScheduleSearchlistFragment = null;
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			mScheduleSearchlistFragment = new ScheduleSearchListFragment();
			Bundle bundle = new Bundle();
			bundle.putString("searchText", searchText);
			bundle.putBoolean("isInMtSc", isInMySchedule);
			bundle.putInt("sortmode", getSortMode());
			bundle.putString("sorting", sortingList.size() > 0 ? sortingList.get(viewPager.getCurrentItem()).get("id") : "0");
			mScheduleSearchlistFragment.setArguments(bundle);
			ft.replace(android.support.design.R.id.content, mScheduleSearchlistFragment, ScheduleSearchListFragment.TAG);
			ft.addToBackStack(null);
			ft.show(mScheduleSearchlistFragment);
			ft.commit();
		}
	}

	/**
	 * b true means a search started: only the sort button is hidden. b false ends the search: the
	 * text is cleared with toSearch off, the pager comes back and, if sorting changed, My Schedule
	 * reloads its list while agenda mode keeps sortingList and only rebuilds the adapter, holding
	 * the page index.
	 */
	public void isReadyToSearch(boolean b, boolean isSortingChanged) {

		searchView.getSortingButton().setVisibility(b ? View.GONE : View.VISIBLE);

		if (!b) {
			toSearch = false;
			searchView.setText("");
			toSearch = true;
			viewPagerLayout.setVisibility(View.VISIBLE);
			System.out.println("refreshing " + isSortingChanged);

			if (isSortingChanged) {
				if (isInMySchedule) {
					loadViewPagerAndSetProperties(searchView.getSortingPosition(), false);
				} else {
					int index = getCurrentPage();
					initViewPager();
					if (sortingList.size() < index) {
						index = sortingList.size();
					}
					viewPager.setCurrentItem(index);
					titlePageIndicator.setCurrentItem(index);
				}

			}

		}
	}

	/**
	 * The adapter reads its page count and titles through this.
	 */
	public ArrayList<HashMap<String, String>> getSortingList() {
		return (ArrayList<HashMap<String, String>>) sortingList;
	}

	/**
	 * checkId is only used in the empty check; the branch follows the search view's position. The
	 * cleared list is passed to each DAO call and its return value replaces the field.
	 */
	public void setSortingList(int checkId) {
		if (sortingList != null) {
			sortingList.clear();
		}

		switch (searchView.getSortingPosition()) {
		case BY_TIME:
			sortingList = ScheduleDAO.getDateList(isInMySchedule, sortingList);
			break;
		case BY_CATEGORY:
			sortingList = ScheduleDAO.getTrackList(isInMySchedule, sortingList);
			break;
		case BY_LOC:
			sortingList = ScheduleDAO.getLocationList(isInMySchedule, sortingList);
			break;
		case BY_HAPPENING_NOW:
			sortingList = getStaticSortList();
			break;
		}
		// for Empty My Schedule
		if (checkId != BY_HAPPENING_NOW && sortingList.size() == 0) {
			removeTitle();
		} else if(!isInMySchedule){
			showTitle();
		}
	}

	public boolean isInMySchedule() {
		return isInMySchedule;
	}

	public void removeTitle() {
		titlePageIndicator.setVisibility(View.GONE);
	}

	public void showTitle() {
		titlePageIndicator.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSearchClear() {
		ScheduleSearchListFragment frag = (ScheduleSearchListFragment) getSupportFragmentManager().findFragmentByTag(ScheduleSearchListFragment.TAG);
		if (frag != null) {
			getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public void onSearch(CharSequence sequence, int start) {
		if (toSearch) {
			if (sequence.length() > 0) {
				isReadyToSearch(true, false);
			} else if (sequence.length() == 0) {
				ScheduleSearchListFragment frag = (ScheduleSearchListFragment) getSupportFragmentManager().findFragmentByTag(ScheduleSearchListFragment.TAG);
				if (frag != null) {
					getSupportFragmentManager().popBackStack();
				}
			}
			if (sequence.length() > 0) {
				doSearch(sequence.toString());
			}
		}
	}

	@Override
	public void onResponse(String response, int callbackCode) {

	}

	/**
	 * Page count is fixed when setValues runs; each page is a ViewPagerListFragment built from its
	 * position, the module and the sort mode.
	 */
	private class ViewPagerAdapter extends FragmentStatePagerAdapter {
		private boolean isInMySc;
		Context context;
		private int sortMode;
		private int fragmentCount;
		private ScheduleActivity scheduleActivity;

		ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setValues(ScheduleActivity instance, boolean isInMySchedule,
				int sortingPosition, Context context) {
			scheduleActivity = instance;
			sortMode = sortingPosition;
			fragmentCount = scheduleActivity.getSortingList().size();
			
			// An empty list still gets one page, except in happening sort: for an empty My
			// Schedule by time, 0 becomes 1.
			if(sortingPosition != BY_HAPPENING_NOW && fragmentCount == 0)
				fragmentCount = 1;
			
			isInMySc = isInMySchedule;
			this.context = context;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public int getCount() {
			return fragmentCount;
		}

		public void setCount(int count) {
			fragmentCount = count;
		}

		@Override
		public Fragment getItem(int position) {
			return ViewPagerListFragment.newInstance(position, isInMySc, sortMode);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// "ALL" in any case becomes the localised label; titles over 30 characters are cut to
			// 30 plus "...", so 40 characters become 33. An empty title becomes "". If the lookup
			// throws, such as on the single page of an empty list, the title stays null.
			String title = null;
			try {
				title = scheduleActivity.getSortingList()
						.get(position).get("value");

				if (!TextUtils.isEmpty(title)
						&& title.equalsIgnoreCase("ALL")) {
					title = context.getString(R.string.all_label);
				} else {
					if (!TextUtils.isEmpty(title)) {
						if (title.length() > 30)
							title = title.substring(0, 30) + "...";
					} else {
						title = "";
					}
				}
			} catch (Exception e) {

			}

			return title;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// dataChangeReceiver is registered here but unregistered only in onDestroy, so it stays
		// registered after onPause until the activity is destroyed, and each further resume
		// registers it again.
		LocalBroadcastManager.getInstance(this).registerReceiver(shareScheduleReceiver, new IntentFilter("com.ralnevel.android.eventedge.MyScheduleDialog.Share"));
		LocalBroadcastManager.getInstance(this).registerReceiver(dataChangeReceiver,new IntentFilter("dataChanged"));
		LocalBroadcastManager.getInstance(this).registerReceiver(myscheduleBroadcastReceiver, new IntentFilter("com.ralnevel.android.eventedge.MyScheduleDialog"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(shareScheduleReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(myscheduleBroadcastReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dataChangeReceiver);
	}
	
	private BroadcastReceiver dataChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads the list for the current sort while keeping the current page index.
			loadViewPagerAndSetProperties(searchView.getSortingPosition(), false);
		}
	};

	@Override
	public void onSort(AdapterView<?> parent, View view, int position, long id) {
		// A new sort choice recomputes the starting page instead of keeping the old index.
		loadViewPagerAndSetProperties(searchView.getSortingPosition(), true);
	}
	
	@Override
	public void onLeftActionButton1Click() {
		
	}

	@Override
	public void onRightActionButton1Click() {
		
	}

	@Override
	public void onRightActionButton2Click() {
		
	}

	@Override
	public void onLeftActionButton2Click() {
		
	}
	
	private BroadcastReceiver shareScheduleReceiver  = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Only status 2 is handled; other statuses do nothing.
			Bundle bundle = intent.getExtras();
			int status = bundle.getInt("status");
			String sessionId = bundle.getString("scheduleId");
			
			// status 2 is a share request
			if(status == 2) {
				String sharingString = CommonsDAO.getSharingText(1, sessionId);
				
				// Unless the sharing text is custom, it is wrapped with the session name through
				// the share string resource.
				if(!CommonsDAO.isSharingTypeCustom()) {
					sharingString = getString(R.string.social_share_schedule, ScheduleDAO.getSessionName(sessionId), sharingString);
				}
				
				Bundle args = new Bundle();
				args.putInt("extra_feature_id", 1);
				args.putSerializable("extra_action", SocialStreamAdapter.Action.New);
				args.putString("arg_message", sharingString);
				startActivity(SocialStreamPostActivity.getSocialShareIntent(ScheduleActivity.this, args));
				return;
			}	
		}
	};
	
	private BroadcastReceiver myscheduleBroadcastReceiver  = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			int status = bundle.getInt("status");
			// Only status 1 awards bonus points; other statuses are ignored.
			if(status == 1){
				CroutonUtil.consumeBonusPoints(ScheduleActivity.this, 4);
			}
		}
	};
}
