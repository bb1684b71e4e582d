/*
 * Shows an event feature's maps as swipeable pages, one child fragment per map, with a title strip
 * and a top-bar counter button (such as "2/5") that opens a popup list for jumping to a map. Once
 * the activity is created, arguments are read, views are bound, and then the loaded map list
 * drives the popup, the counter label and the pager adapter. Swipes, popup picks and selectMap
 * keep currentMapIndex in step with the visible page. The adapter records each page fragment in a
 * shared sparse array so that share requests and activity results reach the page on screen. A
 * local broadcast, heard only while the fragment is resumed, fades the counter button in or out.
 */
package com.ralnevel.android.eventedge.maps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.FontManager;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;
import com.ralnevel.android.ui.SortingPopup;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

public class InteractiveImageMapFragment extends BaseFragment implements
		View.OnClickListener  {

	/**
	 * Action the receiver listens for on the local broadcast manager; the SHOW_INDEX boolean extra
	 * in that intent decides whether the counter button fades in or out.
	 */
	public static final String BROADCAST_ACTION = "com.ralnevel.android.eventedge.maps.TAB_CHANGED";
	public static final String SHOW_INDEX = "showIndex";
	private View view;
	private BaseActivity activity;
	private ViewPager viewPager;
	private TitlePageIndicator titlePageIndicator;
	/**
	 * Fallback when the arguments lack extra_feature_id; every page receives this value in its
	 * bundle.
	 */
	private int featureId = 49;
	private PagerAdapter pagerAdapter;
	private String[] mapNames;
	private ArrayList<MapVO> mapList;
	private View errorView;
	private int mapSize;
	private CustomTextView customButton;
	private SortingPopup mapNumberPopup;
	/**
	 * Position of the map on screen; it starts at the list position of defaultMapId, or at 0 when
	 * no map matches.
	 */
	private int currentMapIndex;
	/**
	 * Maps a page position to the fragment instance shown there; it is null until the adapter's
	 * setData runs, and each setData call replaces it.
	 */
	private SparseArray<Fragment> fragments;
	private int fromFeatureId;
	/**
	 * Both stay zero unless given in the arguments; the pin id is forwarded only to the page whose
	 * map id equals defaultMapId.
	 */
	private int defaultMapId;
	private int defaultMapPinId;

	/**
	 * A popup pick closes the list, updates the counter label, then moves the pager; the page
	 * change that follows calls selectMap again with the same index.
	 */
	private AdapterView.OnItemClickListener sortingPopupItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i,
				long l) {
			mapNumberPopup.hidePopup();
			selectMap(i);
			setMap(i);
		}
	};

	/**
	 * Attached through the title indicator rather than the pager, because once the indicator is
	 * given the pager it passes page events on to this listener.
	 */
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int i, float v, int i1) {

		}

		@Override
		public void onPageSelected(int i) {
			currentMapIndex = i;
			selectMap(currentMapIndex);
		}

		@Override
		public void onPageScrollStateChanged(int i) {

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.interactive_imagemap_main, null);

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The three steps must run in this order: loadData uses the ids that handleExtras reads
		// and the views that findAllViews binds.
		this.activity = (BaseActivity) getActivity();
		handleExtras();
		findAllViews();
		loadData();
	}

	private void handleExtras() {
		Bundle extras = getArguments();

		if (extras != null) {
			this.featureId = extras
					.getInt("extra_feature_id", 49);
			if (extras.containsKey("mapId")) {
				defaultMapId = extras.getInt("mapId");
			}
			if (extras.containsKey("mapPinId")) {
				defaultMapPinId = extras.getInt("mapPinId");
			}
			if (extras.containsKey("from_feature_id")) {
				fromFeatureId = extras.getInt("from_feature_id");
			}
		}
	}

	private void findAllViews() {
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		titlePageIndicator = (TitlePageIndicator) view
				.findViewById(R.id.indicator);
		titlePageIndicator.setOnPageChangeListener(this.onPageChangeListener);
		titlePageIndicator.setFooterColor(ThemeUtil.getInstance()
				.getControllerColor());
		titlePageIndicator.setTitlePadding(DeviceUtil.convertDpToPixel(50,
				this.activity));
		titlePageIndicator.setTypeface(FontManager.getInstance().getFont(
				getString(R.string.font_regular)));

		errorView = view.findViewById(R.id.errorLayout);

		TextView txtError = (TextView) errorView.findViewById(R.id.txtError);

		txtError.setText(CommonsDAO.getModuleEmptyText(
				49,
				getString(R.string.venuemap_noMaps_available)));

		// The counter button is looked up in the host activity's layout, not in this fragment's
		// view, and is made visible only when the host is InteractiveMapActivity.
		customButton = (CustomTextView) this.activity.findViewById(R.id.customButton);
		
		customButton.setCompoundDrawablesWithIntrinsicBounds(
                null,null, 
                new PressedEffectStateListDrawable(
                        this.activity.getDrawableByTheme(
                                                         R.drawable.topbar_dropdown,
                                                         R.drawable.topbar_dropdown_black
                                                        ),
                        Color.GRAY
                         ),
                        null);
		
		if(activity instanceof InteractiveMapActivity){
			customButton.setVisibility(View.VISIBLE);
		}
	
	}

	private void loadData() {
		// The extra-module check on fromFeatureId becomes the 1 or 0 flag passed to
		// MapDAO.getMaps.
		boolean isMapProEnabled=DashBoardActivity.checkExtraModule(fromFeatureId, 8);
		mapList = MapDAO.getMaps(featureId, isMapProEnabled ? 1 : 0);

		mapSize = mapList.size();

		mapNames = new String[mapSize];

		// Collects titles for the popup and finds the page to open first; if several maps share
		// defaultMapId, the last one wins. For map ids 10, 20, 30 and a defaultMapId of 20,
		// currentMapIndex becomes 1.
		for (int i = 0; i < mapSize; i++) {
			mapNames[i] = mapList.get(i).getTitle();

			if(mapList.get(i).getMapId() == defaultMapId) {
				currentMapIndex = i;
			}
		}

		// With no maps, the error layout replaces the indicator and the counter is set to GONE,
		// which the broadcast receiver then leaves untouched.
		if (mapSize <= 0) {
			showEmpty();
			customButton.setVisibility(View.GONE);
		} else {

			if(activity instanceof InteractiveMapActivity){
				customButton.setVisibility(View.VISIBLE);
			}

			customButton.setOnClickListener(this);
			errorView.setVisibility(View.GONE);
		}
		// These calls come after the list is built: the popup and label need mapNames, and
		// setCurrentItem can only reach a page once the adapter has its count.
		initMapNumberPopUpWindow();
		selectMap(currentMapIndex);
		initViewPager();
		viewPager.setCurrentItem(currentMapIndex);
	}

	private void initMapNumberPopUpWindow() {
		mapNumberPopup = new SortingPopup(activity, mapNames);
		mapNumberPopup.getSortingListview().setOnItemClickListener(
				sortingPopupItemClick);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.customButton:
			mapNumberPopup.showPopup(customButton, 0, 0,  currentMapIndex);
			break;
		default:
			break;
		}
	}

	private void selectMap(int index) {
		currentMapIndex = index;
		// The label is one-based over the total, so index 2 of 5 maps shows "3/5".
		customButton.setText(currentMapIndex + 1 + "/" + mapNames.length);
	}

	private class PagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<MapVO> mapList;
		int count;

		@Override
		public int getCount() {
			return count;
		}

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			fragments.put(position, (Fragment) item);
			return item;
		}

		@Override
		public Fragment getItem(int i) {

			Bundle bundle = new Bundle();

			bundle.putInt("extra_feature_id", featureId);

			bundle.putInt("mapId", mapList.get(i).getMapId());

			// Only the default map's page gets the pin id, and only when a non-zero pin id was
			// supplied.
			if (defaultMapPinId != 0) {
				if (mapList.get(i).getMapId() == defaultMapId) {
					bundle.putInt("mapPinId", defaultMapPinId);
				}
			}

			// Types 2 and 3 get a GoogleMapFragment, which also takes the title; every other type
			// gets an InteractiveImageFragment.
			if (mapList.get(i).getType() == 2 || mapList.get(i).getType() == 3) {
				bundle.putString("mapTitle", mapList.get(i).getTitle());
				GoogleMapFragment fragment = new GoogleMapFragment();
				fragment.setArguments(bundle);
				fragments.put(i, fragment);
				return fragment;
			}

			InteractiveImageFragment fragment = new InteractiveImageFragment();
			fragment.setArguments(bundle);
			fragments.put(i, fragment);

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mapList.get(position).getTitle().toUpperCase();
		}

		public void setData(ArrayList<MapVO> mapList) {
			this.mapList = mapList;
			if (mapList != null) {
				count = mapList.size();
			} else
				count = 0;
			// Sized to the new count; fragments recorded earlier are dropped, so shareMap and
			// onActivityResult find nothing until pages are instantiated again.
			fragments = new SparseArray<>(count);
			notifyDataSetChanged();
		}
	}

	private void initViewPager() {
		pagerAdapter = new PagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		titlePageIndicator.setViewPager(viewPager);
		// The count is 0 until this call, so the pager first attaches with no pages; setData then
		// supplies the list and notifies the pager.
		pagerAdapter.setData(mapList);
		pagerAdapter.notifyDataSetChanged();
	}

	private void showEmpty() {
		errorView.setVisibility(View.VISIBLE);
		titlePageIndicator.setVisibility(View.GONE);
	}

	private void setMap(int index) {
		currentMapIndex = index;
		viewPager.setCurrentItem(currentMapIndex);
	}
	
	public void shareMap(){
		
		// Sends the share request to the current page; a position with no recorded fragment, or a
		// fragment of another type, does nothing.
		Fragment fragment = fragments.get(viewPager.getCurrentItem());
		if(fragment != null)
		{
			if(fragment instanceof InteractiveImageFragment )
			((InteractiveImageFragment) fragment).shareMap();
			else if(fragment instanceof GoogleMapFragment)
				((GoogleMapFragment) fragment).shareMap();
			return;
		}
		
		return;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The host activity hands results here; they are passed on to the page on screen, if one
		// is recorded.
		if (fragments != null
				&& fragments.get(viewPager.getCurrentItem()) != null) {
			fragments.get(viewPager.getCurrentItem()).onActivityResult(
					requestCode, resultCode, data);
		}
	}
	
	
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Extract data included in the Intent
			if (intent != null) {
				boolean showIndex = intent.getBooleanExtra(SHOW_INDEX, false);
				// Showing also requires at least one map; a GONE button is never touched here, so
				// this only toggles between VISIBLE and INVISIBLE.
				if (showIndex && mapSize > 0) {
					if (customButton.getVisibility() != View.GONE) {
						customButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade));
						customButton.setVisibility(View.VISIBLE);
					}
				} else {
					if (customButton.getVisibility() != View.GONE) {
						customButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out));
						customButton.setVisibility(View.INVISIBLE);
					}
				}

			}
		}
	};
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The receiver is registered only between onResume and onPause, so broadcasts sent while
		// the fragment is paused are missed.
		LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_ACTION));
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver);
	}


}
