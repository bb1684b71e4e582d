/*
 * Lists the records one survey is linked to, read through a cursor loader, with a search box that
 * filters them. onCreate builds the list and search box and then calls load(). load() packs the
 * search text and survey id into a Bundle and restarts the loader, which calls back into
 * onCreateLoader and then onLoadFinished. A tap opens SurveyStartActivity for the tapped row. A
 * successful result is handed back to this activity's caller and triggers a reload, so the list
 * reflects the finished survey.
 */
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

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.ui.CustomSearchView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The sessions, speakers and exhibitors a survey (extra_id) is connected to; each opens the survey for its record
 */
public class SurveySubListActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, CustomSearchView.SearchViewListener {

	private static final int LOADER_ID = 2;
	private SubSurveyStickyHeaderAdpter adapter;
	private CustomSearchView searchView;
	private long surveyId;
	private int featureId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.common_listview_with_search_layout, getMiddleContent());
		// A missing extra gives survey id 0, which is still passed on to the query.
		surveyId = getIntent().getLongExtra("extra_id", 0);
		// Feature 12 is used when the caller sends no feature id; it picks the module title and
		// the empty-list text.
		featureId = getIntent().getIntExtra("extra_feature_id", 12);
		setModuleNameByFeature(featureId);
		setBackButton();

		LinearLayout emptyView = (LinearLayout) view.findViewById(R.id.empty);
		((ImageView) emptyView.findViewById(R.id.img_blank)).setImageResource(R.drawable.blank_survey_indicator);
		((TextView) emptyView.findViewById(R.id.txt_err)).setText(
				CommonsDAO.getModuleEmptyText(featureId, getString(R.string.no_entries)));

		StickyListHeadersListView stickyList = (StickyListHeadersListView) view.findViewById(R.id.listView);
		// The adapter starts with no cursor; rows appear only after onLoadFinished hands it one.
		adapter = new SubSurveyStickyHeaderAdpter(this, null);
		adapter.setShowHeader(true);
		stickyList.setAdapter(adapter);
		stickyList.setOnItemClickListener(onItemClickListener);
		stickyList.setAreHeadersSticky(true);
		stickyList.setEmptyView(emptyView);

		// searchView must be assigned before load() runs below, because load() reads its text;
		// moving load() above this would throw a NullPointerException.
		searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
		searchView.setHint(getString(R.string.search_hint));
		searchView.setSearchListener(this);
		load();
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The click position indexes the adapter's current cursor, so the row's moduleId is
			// read from the same data the list shows; a null or too-short cursor ignores the
			// click.
			Cursor cursor = adapter.getCursor();
			if (cursor != null && cursor.moveToPosition(position)) {
				int moduleId = cursor.getInt(cursor.getColumnIndex("moduleId"));
				// Passes the survey id, the row's moduleId and the row id from the adapter;
				// request code 11 is matched in onActivityResult.
				startActivityForResult(SurveyStartActivity.getIntent(SurveySubListActivity.this, surveyId, moduleId, id), 11);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or other requests leave the result and the list unchanged.
		if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			// hand the completed survey on to the survey list
			setResult(Activity.RESULT_OK, data);
			load();
		}
	}

	private void load() {
		Bundle bundle = new Bundle();
		// The current search text travels in the loader args, so every reload applies the filter
		// in the box.
		bundle.putString("searchText", searchView.getText());
		bundle.putString("extra_id", String.valueOf(surveyId));
		// restartLoader, unlike initLoader, discards the old loader, so new args such as changed
		// search text take effect.
		getSupportLoaderManager().restartLoader(LOADER_ID, bundle, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return SurveyDAO.getSubSurveys(this, args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The new cursor replaces the adapter's old one; the empty view shows when it has no rows.
		adapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader releases the cursor, so the list does
		// not read a closed cursor.
		adapter.changeCursor(null);
	}

	@Override
	public void onSearch(CharSequence keyword, int search_type) {
		// The keyword argument is not used; load() reads the text straight from the search view.
		load();
	}

	@Override
	public void onSearchClear() {
		load();
	}

	@Override
	public void onSort(AdapterView<?> parent, View view, int position, long id) {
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
}
