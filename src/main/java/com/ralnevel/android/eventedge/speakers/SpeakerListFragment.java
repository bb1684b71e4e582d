/*
 * Shows speakers in a sticky-header list fed by a cursor loader. onActivityCreated sets up the
 * list and its empty view from the arguments, then load starts the loader. onCreateLoader fills in
 * default search, schedule, sort and feature arguments and asks SpeakerDAO for the cursor.
 * onLoadFinished creates the adapter the first time, resolves column indexes into static fields
 * and swaps the cursor in. Tapping a row opens the speaker detail screen for a result, and every
 * returned result reloads the list through updateFragment.
 */
package com.ralnevel.android.eventedge.speakers;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.UrlUtil;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The fragment containing the speaker list.
 */
public class SpeakerListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	// indexes
	public static int INDEX_ID;
	/**
	 * These static indexes are shared by all instances and are overwritten by each onLoadFinished;
	 * getColumnIndex gives -1 for a column the cursor lacks.
	 */
	public static int INDEX_NAME;
	public static int INDEX_FNAME;
	public static int INDEX_IAMGE;
	public static int INDEX_JOB;
	public static int INDEX_COMPANY;
	public static int INDEX_SPEACKING_NOW;
	public static int INDEX_GROUP;
	public static int INDEX_LNAME;
	public static int INDEX_FEATURED;
	public static int INDEX_FAVORITED;

	public static final String FNAME = "first_name";

	public static final String LNAME = "last_name";

	public static final String IMAGE = "person_image";

	public static final String JOBNAME = "job_title";

	public static final String COMPANY = "company_name";

	public static final String SPEACKING_NOW = "isSpeackingNow";

	public static final String GROUP_BY = "group_by";

	static final int LOADER_ID = 1;

	public static final int REQUEST_DETAIL = 10;

	private static final String FAVORITED = "favorited";

	private static final String FEATURED = "featured";

	private static final String NAME = "name";

	private static final String ID = "_id";

	public static final String TAG = "SpeakerListFragment";

	/**
	 * Instantiates a new SpeakerListFragment.
	 *
	 * @param listTab the list tab
	 * @param featureId the feature id
	 *
	 * @return the instance
	 */
	public static SpeakerListFragment getInstance(Constants.ListTab listTab, int featureId) {
		// The arguments carry no "scheduleid" key, so init sets showHeader to true for fragments
		// made here.
		SpeakerListFragment fragment = new SpeakerListFragment();

		Bundle arguments = new Bundle();
		arguments.putSerializable("extra_list_tab", listTab);
		arguments.putInt("extra_feature_id", featureId);
		fragment.setArguments(arguments);

		return fragment;
	}

	private SpeakerStickyHeaderAdapter adapter;

	private StickyListHeadersListView stickyList;

	private String imageUrl = "";
	/**
	 * Default sort; changed by a "sortFlag" in load and passed to both the loader and the adapter.
	 */
	private int sortBy = SpeakerActivity.SORT_MODE;
	private int featureId = 0;
	private LinearLayout emptyView;
	ImageView e_imageView;
	TextView e_textView;
	private String scheduleId = "";
	private boolean showHeader = false;
	/**
	 * Set in load when the arguments hold "searchtext"; onDestroy then clears the search in the
	 * activity.
	 */
	private boolean searchMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.new_listfragment_layout, container, false);
		emptyView = (LinearLayout) v.findViewById(R.id.empty);
		e_imageView = (ImageView) emptyView.findViewById(R.id.img_blank);
		e_textView = (TextView) emptyView.findViewById(R.id.txt_err);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		load(false, getArguments());
	}

	/**
	 * Initialize the list
	 */
	private void init() {
		stickyList = (StickyListHeadersListView) getView().findViewById(R.id.listView);
		stickyList.setOnItemClickListener(itemClickListener);
		// The list draws under the sticky headers, which stay pinned while scrolling.
		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setAreHeadersSticky(true);
		stickyList.setEmptyView(emptyView);
		// Base URL for speaker images, handed to the adapter in initAdapter.
		imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.speaker_base_image_url);

		Bundle extras = getArguments();
		if (extras != null) {
			featureId = extras.getInt("extra_feature_id");
			// A schedule id in the arguments hides the headers and limits the query through the
			// "scheduleid" loader argument.
			if (extras.containsKey("scheduleid")) {
				showHeader = false;
				scheduleId = extras.getString("scheduleid");
			} else {
				showHeader = true;
			}
		}
		/**
		 * Setting module empty view and dispalying one empty view only
		 */
		if (featureId != 0) {
			setEmptyViewToListFragment(
					CommonsDAO.getModuleEmptyText(featureId, getString(R.string.no_entries)),
					R.drawable.blank_speaker_indicator);
		} else {
			setEmptyViewToListFragment(
					CommonsDAO.getModuleEmptyText(
							4, getString(R.string.no_entries)),
					R.drawable.blank_speaker_indicator);

		}

		stickyList.setOnItemClickListener(itemClickListener);

	}

	/**
	 * Displaying custom text and custom imageresourceid in empty view
	 *
	 * @param text the text
	 * @param imageResourceId the image resource id
	 */
	private void setEmptyViewToListFragment(String text, int imageResourceId) {
		e_imageView.setImageResource(imageResourceId);
		e_textView.setText(text);

	}

	/**
	 * Inits the adapter.
	 */
	private void initAdapter() {
		// The adapter starts with no cursor and gets one from onLoadFinished through changeCursor.
		adapter = new SpeakerStickyHeaderAdapter(getActivity(), this, null, imageUrl, showHeader, featureId);

		stickyList.setAdapter(adapter);
		stickyList.setDivider(ContextCompat.getDrawable(getContext(), R.drawable.shape_listview_divider));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The defaults only apply when the loader is started with no arguments; a search text of
		// "" is used then.
		if (args == null) {
			args = new Bundle();
			args.putString("searchtext", "");
			args.putString("scheduleid", scheduleId);
		}
		if (!args.containsKey("sortFlag")) {
			args.putInt("sortFlag", sortBy);
		}

		// This overwrites any feature id already in args with the field, which load keeps in step
		// with the arguments.
		args.putInt("extra_feature_id", featureId);
		return SpeakerDAO.getSpeakersListCursor(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Skips results that arrive after the fragment has left its activity.
		if (getActivity() == null) {
			return;
		}
		// The adapter is created the first time results arrive, so the static indexes below are
		// set before it binds any rows.
		if (adapter == null) {
			initAdapter();
		}
		INDEX_ID = cursor.getColumnIndex(ID);
		INDEX_NAME = cursor.getColumnIndex(NAME);
		INDEX_FNAME = cursor.getColumnIndex(FNAME);
		INDEX_LNAME = cursor.getColumnIndex(LNAME);
		INDEX_JOB = cursor.getColumnIndex(JOBNAME);
		INDEX_COMPANY = cursor.getColumnIndex(COMPANY);
		INDEX_IAMGE = cursor.getColumnIndex(IMAGE);
		INDEX_SPEACKING_NOW = cursor.getColumnIndex(SPEACKING_NOW);
		INDEX_GROUP = cursor.getColumnIndex(GROUP_BY);
		INDEX_FAVORITED = cursor.getColumnIndex(FAVORITED);
		INDEX_FEATURED = cursor.getColumnIndex(FEATURED);

		adapter.setSortBy(sortBy);
		// The adapter gets the column index of group_by, not its value.
		adapter.setGroupBy(INDEX_GROUP);
		adapter.changeCursor(cursor);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the cursor so the adapter stops reading from it after the loader is reset.
		adapter.changeCursor(null);
	}

	public void load(boolean forceLoad, Bundle args) {
		try {
			if (args != null) {
				// Each key is optional; a missing key leaves the current value in place.
				if (args.containsKey("sortFlag")) {
					sortBy = args.getInt("sortFlag");
				}
				if (args.containsKey("extra_feature_id")) {
					featureId = args.getInt("extra_feature_id");
				}
				if (args.containsKey("searchtext")) {
					searchMode = true;
				}
				// The list tab from the fragment's own arguments is copied into args, so a
				// caller's bundle still reaches the loader with it.
				if (!args.containsKey("extra_list_tab")) {
					if (getArguments().containsKey("extra_list_tab")) {
						args.putSerializable("extra_list_tab",
								getArguments().getSerializable("extra_list_tab"));
					}
				}
			}

			// restartLoader drops the old loader and queries with the new args; initLoader reuses
			// an existing loader and its earlier args.
			if (forceLoad) {
				getLoaderManager().restartLoader(LOADER_ID, args, this);
			} else {
				getLoaderManager().initLoader(LOADER_ID, args, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Only done after a load with a search text, and only when the host is a
			// SpeakerActivity.
			if (getActivity() != null && searchMode && getActivity() instanceof SpeakerActivity) {
				((SpeakerActivity) getActivity()).clearSearch();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private android.widget.AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows with a negative id are ignored; the others open the detail screen for that
			// speaker id.
			if (id >= 0) {
				startActivityForResult(
						SpeakerDetailActivity.getIntent(getActivity(), id),
						REQUEST_DETAIL);
			}
		}
	};

	/**
	 * Update the fragment when something has changed
	 */
	public void updateFragment() {
		try {
			// onContentChanged makes the loader query again; any exception is printed, and the
			// activity refresh is then skipped.
			getLoaderManager().getLoader(LOADER_ID).onContentChanged();
			if (getActivity() instanceof SpeakerActivity) {
				((SpeakerActivity) getActivity()).refreshSpeakerFragment();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request and result codes are not checked, so every returning activity result reloads the
		// list.
		updateFragment();
	}
}
