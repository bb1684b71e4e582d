/*
 * Shows the area-guide categories from CityGuideDAO in a list and opens LocationListActivity when
 * a category is tapped or a search term is typed. On activity creation it creates the inflater,
 * finds the views, attaches the search listener and then loads the list, in that order, because
 * the adapter needs the inflater and the empty case needs errorView. The list field is shared by
 * the adapter and the click listener, which both index it by row position. Typed text is debounced
 * through handler: only a pause of 400 ms after the last keystroke starts a search.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List area guide category. Clicking on a category show the locations under
 * that category.
 */
public class CitiGuideListFragment extends BaseFragment {

	private ListView listView;
	private CustomSearchView searchView;
	private LayoutInflater inflater;
	private ErrorView errorView;
	private EditText etSearch;
	/**
	 * Filled by getLocationsContentView and read by position in ItemAdapter and itemClickListener,
	 * so row index and list index always match.
	 */
	private ArrayList<CategoryVO> list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cityguide_category_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run before setValues, because getView inflates rows with the inflater set here.
		init();
		findAllViews();
		setListeners();
		setValues();
	}

	private void findAllViews() {
		View view = getView();
		listView = (ListView) view.findViewById(R.id.locationList);
		// itemClickListener is a field initialised with the fragment, so it already exists when
		// this runs.
		listView.setOnItemClickListener(itemClickListener);

		searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
		etSearch = (EditText) searchView.findViewById(R.id.et_search);
		errorView = (ErrorView) view.findViewById(R.id.errorView);
	}

	private void init() {
		inflater = LayoutInflater.from(getActivity());
	}

	private void setListeners() {
		// Sorting is turned off, so onSort and onSearchClear are left empty and only onSearch does
		// work.
		searchView.setSortEnable(false);
		searchView.setSearchListener(new CustomSearchView.SearchViewListener() {

			@Override
			public void onSort(AdapterView<?> adapter, View v, int pos, long id) {

			}

			@Override
			public void onSearchClear() {

			}

			@Override
			public void onSearch(CharSequence text, int count) {
				// Each change cancels the pending search and schedules a new one, e.g. typing
				// "cafe" with under 400 ms between keys runs searchRunnable once, 400 ms after the
				// final "e".
				handler.removeCallbacks(searchRunnable);
				handler.postDelayed(searchRunnable, 400);
			}

		});

	}

	private void setValues() {
		getLocationsContentView();
	}

	private void getLocationsContentView() {
		// Reloaded every time the activity is created, and the adapter below reads this field
		// rather than a copy.
		list = CityGuideDAO.getCategoryList(Constants.AREA_GUIDE_CATEGORY.ALL);
		ItemAdapter adapter = new ItemAdapter(false);
		listView.setAdapter(adapter);
		// Show error view only if list is empty.
		if (list == null || list.size() == 0) {
			setErrorView(true);
		}
	}

	private class ItemAdapter extends BaseAdapter {
		boolean isPopUpListAdapter;

		ItemAdapter(boolean isPopUpListAdapter) {
			this.isPopUpListAdapter = isPopUpListAdapter;
		}

		@Override
		public int getCount() {
			// The count comes straight from list, so the row count follows whatever list currently
			// holds.
			return list.size();
		}

		@Override
		public CategoryVO getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, and the click listener relies on position alone.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			CategoryVO cat = getItem(position);
			// A new row is inflated once and its ViewHolder stored in the tag, so recycled rows
			// skip the findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.cityguide_category_list_item, null);
				holder.ivCategoryIcon = (RoundedImageView) convertView.findViewById(R.id.ivCategoryIcon);
				holder.txtCategoryName = (TextView) convertView.findViewById(R.id.txtCategoryName);

				// The default image is set only on a newly inflated row, not again when a row is
				// recycled.
				holder.ivCategoryIcon.setDefaultImageResId(R.drawable.speakerstandard);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Type "y" in any case picks the yelp image path and every other type picks the event
			// path; the URL is base URL plus that path plus the icon name, loaded through the
			// shared image loader.
			if (cat.getCategoryType().equalsIgnoreCase("y")) {
				holder.ivCategoryIcon.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.yelp_cat_img_url) + cat.getCategoryIconName(), EventEdgeApplication.mImageLoader);
			} else {
				holder.ivCategoryIcon.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.event_cat_img_url) + cat.getCategoryIconName(), EventEdgeApplication.mImageLoader);

			}

			holder.txtCategoryName.setText(cat.getCategoryName());

			return convertView;
		}

		private class ViewHolder {
			RoundedImageView ivCategoryIcon;
			TextView txtCategoryName;
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			// position indexes list directly because the adapter shows list in order.
			CategoryVO vo = list.get(position);
			Intent intent = new Intent(getActivity(), LocationListActivity.class);
			// Matches the adapter's type test: "Y" or "y" sends the category value and id, any
			// other type sends only CategoryID.
			if (vo.getCategoryType().equalsIgnoreCase("Y")) {
				intent.putExtra("Category", vo.getCategoryValue());
				intent.putExtra("YelpCategoryID", vo.getId());

				/**
				 * Flurry analytics event.
				 */
				HashMap<String, String> analyticsData = new HashMap<String, String>();
				analyticsData.put("yelp_cat_name", vo.getCategoryName());
				FlurryAgent.logEvent("AgYelpCatDetail", analyticsData);
				AnalyticsUtil.logEvent("AgYelpCatDetail", analyticsData);

			} else {
				intent.putExtra("CategoryID", vo.getId());

				/**
				 * Flurry analytics event.
				 */
				HashMap<String, String> analyticsData = new HashMap<String, String>();
				analyticsData.put("custom_cat_name", vo.getCategoryName());
				FlurryAgent.logEvent("AgCustomCatDetail", analyticsData);
				AnalyticsUtil.logEvent("AgCustomCatDetail", analyticsData);
			}
			// Both branches build their own extras and analytics event, then share this single
			// launch.
			startActivity(intent);
		}
	};

	private Runnable searchRunnable = new Runnable() {

		@Override
		public void run() {
			// Empty text does nothing, so a run that finds the box already cleared starts no
			// activity.
			if (etSearch.getText().length() > 0) {
				Intent intent = new Intent(getActivity(), LocationListActivity.class);
				intent.putExtra("SearchTerm", etSearch.getText().toString());
				intent.putExtra("isAllSearch", true);
				startActivity(intent);
				// Clearing the box after launching leaves it empty when the user returns to the
				// list.
				etSearch.setText("");
			}
		}
	};

	private void setErrorView(boolean isVisible) {
		if (isVisible) {
			errorView.setVisibility(View.VISIBLE);
			((ImageView) errorView.findViewById(R.id.img_blank)).setImageResource(R.drawable.blank_cityguide_indicator);
			// Module 10 is the same number the activity passes to setModuleNameByFeature; the
			// noinfo string is passed alongside it.
			String emptyText = CommonsDAO.getModuleEmptyText(10, getString(R.string.noinfo));
			((TextView) errorView.findViewById(R.id.txt_err)).setText(emptyText);
		} else {
			errorView.setVisibility(View.GONE);
		}
	}
}
