package com.ralnevel.android.eventedge.survey;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.ui.CustomSearchView;

import java.util.HashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lists surveys for a feature in a sticky-header list, loading them through a loader backed by
 * SurveyDAO.getAllSurveys with the current search text, sort option and feature id. Search and
 * sort events rebuild those arguments and restart the loader. Each finished load pushes the sort
 * setting and the new cursor into the adapter. Tapping a row opens either a sub-list or the survey
 * start screen, both with request code 11. A successful result reloads the list and, for feature
 * 12, awards bonus points for the returned survey id.
 */
public class SurveyMainListActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, CustomSearchView.SearchViewListener{

	private static final int LOADER_ID = 1;
	private AllSurveyStickyHeaderAdpter adapter;
	private StickyListHeadersListView stickyList;
	private ImageView e_imageView;
	private TextView e_textView;
	private CustomSearchView searchView;

	/**
	 * Index of the selected entry in the sort array; value 2 also turns on section headers in the
	 * adapter.
	 */
	private int sortBy = 0;
	/**
	 * Stays 0 when the launching intent carries no feature id extra.
	 */
	private int featureId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		try {
			getSupportLoaderManager().initLoader(LOADER_ID, null, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void init() {
		View view = inflater.inflate(R.layout.common_listview_with_search_layout, getMiddleContent());

		Bundle bundle = getIntent().getExtras();

		if (bundle != null && bundle.containsKey("extra_feature_id")) {
			featureId = bundle.getInt("extra_feature_id", 12);
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("feature_id", String.valueOf(featureId));
		FlurryAgent.logEvent("SurveyNum", params);
		AnalyticsUtil.logEvent("SurveyNum", params);
		
		setModuleNameByFeature(featureId);
		setHomeButton();

		LinearLayout emptyView = (LinearLayout) view.findViewById(R.id.empty);
		e_imageView = (ImageView) emptyView.findViewById(R.id.img_blank);
		e_textView = (TextView) emptyView.findViewById(R.id.txt_err);

		stickyList = (StickyListHeadersListView) view.findViewById(R.id.listView);
		// The adapter starts with no cursor; the loader supplies it in onLoadFinished.
		adapter = new AllSurveyStickyHeaderAdpter(this, null, sortBy);
		stickyList.setAdapter(adapter);
		stickyList.setOnItemClickListener(onItemClickListener);
		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setAreHeadersSticky(true);
		stickyList.setEmptyView(emptyView);
		setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(featureId, getString(R.string.no_entries)),
				R.drawable.blank_survey_indicator);
	
		searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
		searchView.setHint(getString(R.string.search_hint));
		searchView.setSortArray(R.array.survey_new_sortby);
		searchView.setSearchListener(this);
		
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Cursor cursor = adapter.getCursor();
			if (cursor != null) {
				cursor.moveToPosition(position);
				// Rows flagged has_connection == 1 lead to a sub-list of surveys for that entry;
				// all others open the start screen for the row id directly.
				int has_connection = cursor.getInt(cursor.getColumnIndex("has_connection"));
				boolean hasConnection = (has_connection == 1) ? true : false;
				if(hasConnection) {

					Intent i = new Intent(SurveyMainListActivity.this, SurveySubListActivity.class);
					i.putExtra("extra_feature_id", featureId);
					i.putExtra("extra_id", id);
					startActivityForResult(i, 11);
				} else {
					Intent i = SurveyStartActivity.getIntent(SurveyMainListActivity.this, id);
					startActivityForResult(i, 11);
				}
			}
		}
	};

	private void setEmptyViewToListFragment(String msg, int drawableId) {
		e_imageView.setImageResource(drawableId);
		e_textView.setText(msg);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 11 is used for both the sub-list and the start screen, so both results end
		// here; anything other than RESULT_OK leaves the list as it is.
		if (requestCode == 11) {
			if (resultCode == Activity.RESULT_OK) {
				load();
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null
							&& bundle.containsKey(SurveyStartActivity.EXTRA_SURVEY_ID)) {
						long survey_id = bundle.getLong(SurveyStartActivity.EXTRA_SURVEY_ID);
						// Bonus points are awarded only for a positive survey id returned while
						// this list is showing feature 12.
						if (survey_id > 0) {
							if (featureId == 12) {
								CroutonUtil.consumeBonusPoints(this, 8,
										String.valueOf(survey_id), CroutonUtil.RuleMatch.Exact);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onLeftActionButton1Click() {
		//Do nothing
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id,
			Bundle args) {
		// The first load from onCreate passes null args, so defaults with an empty search are
		// built here; later loads come through load with the search view's text.
		Bundle extras = args;
		if (extras == null) {
			extras = new Bundle();
			extras.putString("searchText", "");
			extras.putInt("sortFlag", sortBy);
			extras.putInt("extra_feature_id", featureId);	
		}
		return SurveyDAO.getAllSurveys(this, extras);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader,
			Cursor data) {
		data.moveToFirst();
		adapter.setSortBy(sortBy);
		// Sort option 2 is the only one that shows section headers.
		adapter.setShowHeader(sortBy == 2);
		adapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.changeCursor(null);
	}

	private void load() {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("searchText", searchView.getText());
			bundle.putInt("sortFlag", sortBy);
			bundle.putInt("extra_feature_id", featureId);
			// restartLoader discards the previous loader and starts one with the new arguments, so
			// each search or sort change produces a fresh cursor.
			getSupportLoaderManager().restartLoader(LOADER_ID, bundle, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onLeftActionButton2Click() {
		// DO nothing
	}

	@Override
	public void onRightActionButton1Click() {
		// DO nothing
	}

	@Override
	public void onRightActionButton2Click() {
		// DO nothing
	}

	@Override
	public void onSearch(CharSequence keyword, int search_type) {
		// The keyword argument is not used; load reads the text from the search view itself.
		load();
	}

	/**
	 * Clearing the search does not reload, so the list keeps the last search's results until
	 * another search or sort runs.
	 */
	@Override
	public void onSearchClear() {
		// Do nothing
	}

	@Override
	public void onSort(AdapterView<?> parent, View view, int position, long id) {
		// The sort spinner position is stored as sortBy and applied in the next load.
		sortBy = position;
		load();
	}
}
