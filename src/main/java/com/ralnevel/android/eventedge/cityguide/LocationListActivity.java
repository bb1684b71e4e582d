/*
 * Shows a list of places around a reference point, merging Yelp Fusion search results with locally
 * stored event locations from CityGuideDAO. onCreate looks up the views, builds the sort tabs,
 * reads the category, search term and category id from the intent, and wires listeners. It then
 * takes the coordinates either from the event settings or from the device's current location and
 * starts FetchLocationTask. That task clears the shared locationVOs list, fetches JSON in the
 * background, parses each business, appends local entries, sorts by the selected tab and installs
 * a fresh ItemAdapter. Switching tabs re-sorts the same list in place, and search input is
 * debounced by 500 ms through handler and searchRunnable.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.CustomViewPager;
import com.ralnevel.android.ui.DummyFragment;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.RetryErrorView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationListActivity extends BaseActivity {

	/**
	 * JSON field names read from each Yelp business object by parseYelpLocationJson.
	 */
	private static final String KEY_LARGE_RATING_URL = "rating_img_url_large";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_REVIEW_COUNT = "review_count";
	private static final String KEY_PAGE_URL = "url";
	private static final String KEY_RATINGS = "rating";
	private static final String KEY_TITLE = "title";
	public static final String KEY_COORDINATE = "coordinates";
	public static final String KEY_LONG = "longitude";
	public static final String KEY_LAT = "latitude";
	public static final String KEY_PHOTO_URL = "image_url";
	public static final String KEY_ADDRESS = "display_address";
	public static final String KEY_NAME = "name";
	private static final String KEY_SNIPPET_TEXT = "snippet_text";

	private View view;
	private ListView listView;
	private ItemAdapter adapter;
	/**
	 * Filled by FetchLocationTask and sorted in place on tab changes; the adapter holds this same
	 * list reference, so a sort reorders the visible rows once notifyDataSetChanged is called.
	 */
	private ArrayList<LocationVO> locationVOs = new ArrayList<>();
	private CustomSearchView searchView;
	private String categoryName;
	private String searchTerm;
	private View progressBar;
	private RetryErrorView retryErrorView;
	/**
	 * Selected sort tab: 0 is distance ascending, 1 is name, 2 is rating descending; onPostExecute
	 * reads it so new results arrive already in the chosen order.
	 */
	private int currentTab;
	/**
	 * Category id from the intent, -1 when the extra is absent; passed as a string to CityGuideDAO
	 * when there is no search term.
	 */
	private int categoryID;
	/**
	 * Boxed, so both stay null until onCreate picks a coordinate source.
	 */
	private Double latitude;
	private Double longitude;
	private LinearLayout errorView;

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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBackButton();
		setModuleNameByFeature(10);
		// init must run before setTabs and setListeners because they use the views it looks up,
		// and getIntentExtras must run before setListeners so an incoming search term fills the
		// search box.
		init();
		setTabs();

		getIntentExtras();
		setListeners();

		// With a forced location the event's coordinates come from the static settings map, which
		// is loaded on first use; if either key is missing, no fetch is started and the list stays
		// hidden.
		if (CityGuideDAO.isForceLocation()) {
			if (CityGuideActivity.cityGuideSettingsMap == null)
				CityGuideActivity.cityGuideSettingsMap = CityGuideDAO.getEventLocationInfo();

			if (CityGuideActivity.cityGuideSettingsMap.containsKey("event_latitude")
					&& CityGuideActivity.cityGuideSettingsMap.containsKey("event_longitude")) {
				latitude = Double.valueOf(CityGuideActivity.cityGuideSettingsMap.get("event_latitude"));
				longitude = Double.valueOf(CityGuideActivity.cityGuideSettingsMap.get("event_longitude"));
				new FetchLocationTask().execute();
			}
		} else {
			// Without a device location there is no point to search around, so a dialog whose OK
			// button closes the activity is shown instead.
			if (CityGuideActivity.currentLocation == null) {
				AlertDialog.Builder bulider = new AlertDialog.Builder(this);
				bulider.setCancelable(true);
				bulider.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						finish();
					}
				});
				// This later call overrides the earlier setCancelable(true), so the dialog can
				// only be left through OK.
				bulider.setCancelable(false);
				bulider
						.setMessage(getString(R.string.areaguide_could_not_find_current_location))
						.show();
			} else {
				latitude = CityGuideActivity.currentLocation.getLatitude();
				longitude = CityGuideActivity.currentLocation.getLongitude();
				new FetchLocationTask().execute();
			}
		}

	}

	/**
	 * The three tabs only change sort order, and their pages are empty DummyFragments. Before the
	 * first fetch finishes, adapter is null, so a tab selection only records currentTab and the
	 * sort happens later in onPostExecute.
	 */
	private void setTabs() {
		CustomViewPager viewpager = (CustomViewPager) view.findViewById(R.id.tabviewpager);

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);

		GraphicsUtil.setThemeColor(tabs);
		viewpager.setAdapter(new ViewpagerAdapter());
		tabs.setViewPager(viewpager);

		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				currentTab = position;
				if (adapter != null)
					if (currentTab == 0) {
						Collections.sort(locationVOs, new DistanceComparator());
						adapter.setList(locationVOs);
						adapter.notifyDataSetChanged();
					} else if (currentTab == 1) {
						Collections.sort(locationVOs, new NameComparator());
						adapter.setList(locationVOs);
						adapter.notifyDataSetChanged();
					} else if (currentTab == 2) {
						// reverseOrder puts the highest rating first; because Collections.sort is
						// stable, equal ratings keep the order left by the previous sort.
						Collections.sort(locationVOs, Collections.reverseOrder(new RatingsComparator()));
						adapter.setList(locationVOs);
						adapter.notifyDataSetChanged();
					}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void init() {
		// Inflates into the base activity's middle container; the returned view is used for the
		// tab and search lookups.
		view = inflater.inflate(R.layout.cityguide_location_list, getMiddleContent());
		setRightActionBtn1Resource(R.drawable.yelplogo, false, false);

		listView = (ListView) findViewById(R.id.locationListView);
		searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);

		progressBar = findViewById(R.id.progressBar);
		errorView = (ErrorView) findViewById(R.id.errorView);
		retryErrorView = (RetryErrorView) findViewById(R.id.offlineView);
	}

	private void setListeners() {
		listView.setOnItemClickListener(itemClickListener);

		if (!TextUtils.isEmpty(searchTerm)) {
			searchView.setText(searchTerm);
		}
		searchView.setSearchListener(new CustomSearchView.SearchViewListener() {

			@Override
			public void onSearchClear() {

			}

			@Override
			public void onSort(AdapterView<?> parent, View view, int position, long id) {

			}

			@Override
			public void onSearch(CharSequence callerName, int callerId) {
				// Each onSearch call cancels the pending run and schedules a new one 500 ms later,
				// so only the last input before a pause starts a fetch.
				searchTerm = searchView.getText().trim();
				handler.removeCallbacks(searchRunnable);
				handler.postDelayed(searchRunnable, 500);
			}
		});
		searchView.setSortEnable(false);

		// Retry repeats the fetch with the current search term, category and coordinates.
		retryErrorView.setOnRetryListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FetchLocationTask task = new FetchLocationTask();
				task.execute();
			}
		});

	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// LocationVO is Serializable, which lets it travel as an intent extra to the detail
			// screen.
			LocationVO locationVO = adapter.getItem(position);

			Intent intent = new Intent(LocationListActivity.this, LocationDetailActivity.class);
			intent.putExtra("locationVO", locationVO);
			intent.putExtra("LocationList", true);
			startActivity(intent);

			{

				// Reads the same row through the list's adapter to choose the analytics event,
				// which differs for Yelp results and local entries.
				if (((LocationVO) listView.getAdapter().getItem(position)).isInYelp()) {
					HashMap<String, String> trackmap = new HashMap<String, String>();
					trackmap.put("from", "list");
					AnalyticsUtil.logEvent("AgYelpLocDetail", trackmap);
					FlurryAgent.logEvent("AgYelpLocDetail", trackmap);

				} else {
					HashMap<String, String> trackmap = new HashMap<String, String>();
					trackmap.put("from", "list");
					AnalyticsUtil.logEvent("AgCustomLocDetail", trackmap);
					FlurryAgent.logEvent("AgCustomLocDetail", trackmap);

				}
			}

		}
	};

	/**
	 * Keeps the list reference given to setList rather than a copy, so in-place sorts of
	 * locationVOs show up here.
	 */
	private class ItemAdapter extends BaseAdapter {
		private ArrayList<LocationVO> list = new ArrayList<>();

		public void setList(ArrayList<LocationVO> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public LocationVO getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LocationVO locationVO = getItem(position);

			ViewHolder holder;

			// Recycled rows reuse the child views stored in the holder tag instead of searching
			// for them again.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.cityguide_location_list_item, null);
				holder.iv_image = (RoundedImageView) convertView.findViewById(R.id.iv_photo);
				holder.iv_rating = (NetworkImageView) convertView.findViewById(R.id.ivRatings);
				holder.txtName = (CustomTextView) convertView.findViewById(R.id.txtName);
				holder.txtAddress = (CustomTextView) convertView.findViewById(R.id.txtAddress);
				holder.txtCityState = (CustomTextView) convertView.findViewById(R.id.txtCityState);
				holder.txtDistance = (CustomTextView) convertView.findViewById(R.id.txtDistance);
				holder.txtReviewCounts = (CustomTextView) convertView.findViewById(R.id.txtReviewCount);
				holder.iv_image.setDefaultImageResId(R.drawable.cglocationpin);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Yelp entries carry a full image URL, while local entries store a path that is
			// appended to the base URL and the place image path. City and state are shown only for
			// local entries.
			if (locationVO.isInYelp()) {
				holder.iv_image.setImageUrl(locationVO.getPhotoURL(), EventEdgeApplication.mImageLoader);
				holder.txtCityState.setText("");
				holder.txtCityState.setVisibility(View.GONE);
			} else {
				holder.iv_image
						.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.place_img_url) + locationVO.getPhotoURL(),
								EventEdgeApplication.mImageLoader);
				holder.txtCityState.setText(locationVO.getCitystate());
				holder.txtCityState.setVisibility(View.VISIBLE);
			}
			// ratingDrawableId is 0 unless setRatings ran, and such rows hide the rating image.
			if (locationVO.getRatingDrawableId() > 0) {
				holder.iv_rating.setVisibility(View.VISIBLE);
				holder.iv_rating.setImageDrawable(getResources().getDrawable(locationVO.getRatingDrawableId()));
			} else {
				holder.iv_rating.setVisibility(View.GONE);
			}

			holder.txtName.setText(locationVO.getName());
			holder.txtAddress.setText(locationVO.getAddress());
			try {
				// getDistance returns -1 without a current location and 0 for the same point, and
				// both hide the label. For example, 1609.344 m converts to 1.0 mile and shows as
				// "1.00".
				if (locationVO.getDistance() > 0) {
					holder.txtDistance.setVisibility(View.VISIBLE);
					String mile = String.format(Locale.getDefault(), "%.2f", locationVO.getDistance());
					holder.txtDistance.setText(getString(R.string.label_miles_away, mile));
				} else {
					holder.txtDistance.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// reviewCount starts at -1 in LocationVO and Yelp parsing defaults it to 0; either
				// value hides the count.
				if (locationVO.getReviewCount() > 0) {
					holder.txtReviewCounts.setVisibility(View.VISIBLE);
					holder.txtReviewCounts.setText(getResources().getQuantityString(R.plurals.review_plural,
							locationVO.getReviewCount(), locationVO.getReviewCount()));
				} else {
					holder.txtReviewCounts.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		private class ViewHolder {
			RoundedImageView iv_image;
			NetworkImageView iv_rating;
			CustomTextView txtName;
			CustomTextView txtAddress;
			CustomTextView txtCityState;
			CustomTextView txtDistance;
			CustomTextView txtReviewCounts;
		}
	}

	/**
	 * Runs the search. onPreExecute and onPostExecute run on the UI thread, and only
	 * doInBackground does the network call.
	 */
	private class FetchLocationTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);

			retryErrorView.hideError();
			setErrorView(false);
			// The list is hidden above, so clearing the adapter's backing list here does not leave
			// stale rows on screen.
			locationVOs.clear();
		}

		@Override
		protected String doInBackground(Void... params) {
			// A search term takes priority over a category. With neither set, "{}" is returned,
			// which has no businesses, so only local entries can appear.
			String jsonString = "{}";
			if (!TextUtils.isEmpty(searchTerm))
				jsonString = YelpFusionApi.searchByTerm(searchTerm, latitude, longitude);
			else if (!TextUtils.isEmpty(categoryName))
				jsonString = YelpFusionApi.searchByCategory(categoryName, latitude, longitude);
			return jsonString;
		}

		@Override
		protected void onPostExecute(String json) {
			super.onPostExecute(json);

			progressBar.setVisibility(View.GONE);

			// The offline check applies only to category searches. It returns before local entries
			// are added, leaving only the retry view.
			if (!TextUtils.isEmpty(categoryName) && !NetworkUtil.isOnline(LocationListActivity.this)) {

				retryErrorView.showOfflineError();
				return;
			}

			if (!TextUtils.isEmpty(json)) {
				try {
					JSONObject jObj = new JSONObject(json);

					// A top-level "error" key shows the empty-state view and logs the error to
					// both analytics services; local entries are still appended below.
					if (jObj.has("error")) {
						setErrorView(true);
						{
							HashMap<String, String> trackmap = new HashMap<String, String>();
							trackmap.put("error", "" + jObj.optString("error"));
							FlurryAgent.logEvent("AgYelpError", trackmap);
							AnalyticsUtil.logEvent("AgYelpError", trackmap);
						}
					} else {
						JSONArray jArr = jObj.optJSONArray("businesses");
						locationVOs.clear();

						if (jArr != null && jArr.length() > 0) {

							for (int i = 0; i < jArr.length(); i++) {

								locationVOs.add(parseYelpLocationJson(jArr.getJSONObject(i)));
							}

						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			// Local entries are filtered by the search term, or else by the category id as a
			// string (for example "-1" when no id was passed).
			if (!TextUtils.isEmpty(searchTerm)) {
				locationVOs.addAll(CityGuideDAO.getAllEventLocations(searchTerm, null));
			} else {
				locationVOs.addAll(CityGuideDAO.getAllEventLocations(null, String.valueOf(categoryID)));
			}

			// The sort matches the selected tab, and a new adapter is created on every successful
			// fetch.
			if (locationVOs.size() > 0) {
				if (currentTab == 0)
					Collections.sort(locationVOs, new DistanceComparator());
				else if (currentTab == 1)
					Collections.sort(locationVOs, new NameComparator());
				else if (currentTab == 2)
					Collections.sort(locationVOs, Collections.reverseOrder(new RatingsComparator()));

				adapter = new ItemAdapter();
				adapter.setList(locationVOs);
				listView.setAdapter(adapter);
				listView.setVisibility(View.VISIBLE);
			} else {
				// Nothing from Yelp or the local store, so the empty-state message is shown.
				setErrorView(true);
			}
		}
	}

	/**
	 * Keys used by the launching screen; a missing CategoryID becomes -1.
	 */
	private void getIntentExtras() {

		categoryName = getIntent().getStringExtra("Category");
		searchTerm = getIntent().getStringExtra("SearchTerm");
		categoryID = getIntent().getIntExtra("CategoryID", -1);
	}

	/**
	 * Runs on the handler after the debounce delay. The keyboard is hidden only while the search
	 * view is still attached to a window, which is when its token is non-null.
	 */
	private Runnable searchRunnable = new Runnable() {

		@Override
		public void run() {
			searchTerm = searchView.getText().trim();
			FetchLocationTask task = new FetchLocationTask();
			task.execute();
			if (searchView.getWindowToken() != null)
				hideKeyBoard(searchView.getWindowToken());
		}
	};

	/**
	 * Static so code elsewhere in the package can parse Yelp businesses too. Missing scalar fields
	 * fall back to optString, optInt or optDouble defaults, and a missing location or category
	 * array is caught so the rest of the object is still filled.
	 */
	static LocationVO parseYelpLocationJson(JSONObject jobject) {
		LocationVO locationVO = new LocationVO();

		locationVO.setName(jobject.optString(KEY_NAME));
		locationVO.setReviewCount(jobject.optInt(KEY_REVIEW_COUNT, 0));
		/* Location info */
		try {
			JSONObject locationJSONObject = jobject.getJSONObject("location");
			JSONObject coordinateJSONObject = jobject.optJSONObject(KEY_COORDINATE);
			locationVO.setLatitude(coordinateJSONObject.optDouble(KEY_LAT, 0.0));
			locationVO.setLongitude(coordinateJSONObject.optDouble(KEY_LONG, 0.0));
			// JSONArray.join quotes string elements, so the quotes are stripped: ["1 Main
			// St","Springfield"] becomes "1 Main St, Springfield".
			String jsonString = locationJSONObject.getJSONArray(KEY_ADDRESS).join(", ");
			jsonString = jsonString.replace("\"", "");
			locationVO.setAddress(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONArray catogories;
		try {
			// Collects each category title; getCategories later flattens the list into one
			// comma-separated string.
			catogories = jobject.getJSONArray("categories");
			ArrayList<String> catorogiesString = new ArrayList<String>();

			for (int j = 0; j < catogories.length(); j++) {
				JSONObject object = catogories.optJSONObject(j);
				catorogiesString.add(object.optString(KEY_TITLE));
			}

			locationVO.setCategories(catorogiesString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// setRatings also picks the matching star drawable.
		locationVO.setRatings(jobject.optDouble(KEY_RATINGS, 0));
		locationVO.setPhotoURL(jobject.optString(KEY_PHOTO_URL));

		locationVO.setPageURL(jobject.optString(KEY_PAGE_URL));
		locationVO.setPhone(jobject.optString(KEY_PHONE));
		locationVO.setSnippetText(jobject.optString(KEY_SNIPPET_TEXT));

		// Marks the entry as a Yelp result, which selects the image URL handling and analytics
		// event in the list.
		locationVO.setInYelp(true);
		return locationVO;
	}

	/**
	 * Ascending distance in miles. Explicit comparisons are used instead of subtraction because
	 * the values are doubles.
	 */
	private class DistanceComparator implements Comparator<LocationVO> {

		@Override
		public int compare(LocationVO lhs, LocationVO rhs) {
			return lhs.getDistance() < rhs.getDistance() ? -1 : lhs.getDistance() == rhs.getDistance() ? 0 : 1;
		}

	}

	private class NameComparator implements Comparator<LocationVO> {

		@Override
		public int compare(LocationVO lhs, LocationVO rhs) {
			// Case-insensitive, so "cafe" and "Cafe" compare equal and keep their prior order.
			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}

	}

	private class RatingsComparator implements Comparator<LocationVO> {

		@Override
		public int compare(LocationVO lhs, LocationVO rhs) {
			return lhs.getRatings() < rhs.getRatings() ? -1 : lhs.getRatings() == rhs.getRatings() ? 0 : 1;
		}

	}

	/**
	 * The empty-state text comes from the module's configured text, with no_yelp_locations as the
	 * fallback; 10 is the same module id passed in onCreate.
	 */
	private void setErrorView(boolean show) {
		if (show) {
			errorView.setVisibility(View.VISIBLE);
			ImageView blank = (ImageView) errorView.findViewById(R.id.img_blank);
			blank.setImageResource(R.drawable.blank_cityguide_indicator);
			String errmsg = CommonsDAO.getModuleEmptyText(10, getString(R.string.no_yelp_locations));
			TextView txterr = (TextView) errorView.findViewById(R.id.txt_err);
			txterr.setText(errmsg);
		} else
			errorView.setVisibility(View.GONE);
	}

	/**
	 * Supplies the three tab titles from a string array, which must hold at least three entries
	 * because getCount is fixed at 3. The fragments are created once and are blank.
	 */
	private class ViewpagerAdapter extends FragmentPagerAdapter {
		private final String[] tabs;
		private final DummyFragment fragments[] = new DummyFragment[3];

		ViewpagerAdapter() {
			super(getSupportFragmentManager());
			tabs = getResources().getStringArray(R.array.area_guide_location_sort_order);
			fragments[0] = new DummyFragment();
			fragments[1] = new DummyFragment();
			fragments[2] = new DummyFragment();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabs[position];
		}

		@Override
		public int getCount() {
			return 3;
		}
	}
}
