/*
 * Shows attendee profiles in a sticky-header list filled through a cursor loader. Subclasses
 * replace the default sort, the click action and the loader through the overridable methods.
 * load() keeps a copy of the latest args, which both feed the loader and give the "sortFlag" the
 * adapter groups by. onLoadFinished gives the adapter each column position of the new result
 * before swapping in the cursor.
 */
package com.ralnevel.android.eventedge.profiles;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.UrlUtil;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * All attendees, grouped by the chosen sort ("sortFlag") and filtered by "searchtext".
 */
public class ProfileListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * The detail screen is started on the activity, so its result goes to the activity's
	 * onActivityResult, not to this fragment.
	 */
	private static final int REQ_DETAIL = 400;
	private static final int LOADER_ID = 410;

	private ProfileStickyHeaderAdpter adapter;
	private TextView emptyView;
	private Bundle args;

	public static ProfileListFragment newInstance() {
		return new ProfileListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_list, container, false);
		emptyView = (TextView) view.findViewById(R.id.profileListEmpty);
		StickyListHeadersListView listView = (StickyListHeadersListView) view.findViewById(R.id.profileList);
		adapter = new ProfileStickyHeaderAdpter(getActivity(), null, defaultSort(),
				UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onProfileClick(id);
			}
		});
		return view;
	}

	protected int defaultSort() {
		return ProfileListsDAO.LAST_NAME;
	}

	protected void onProfileClick(long id) {
		getActivity().startActivityForResult(ProfileDetailActivity.getIntent(getActivity(), String.valueOf(id)), REQ_DETAIL);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		load(false, getArguments());
	}

	public void load(boolean forceReload, Bundle bundle) {
		if (bundle != null) {
			// The bundle is copied so later changes by the caller cannot touch it, and a null
			// bundle keeps the previous args.
			args = new Bundle(bundle);
		} else if (args == null) {
			args = new Bundle();
		}
		// Before attach only the args are stored, and no loader is started.
		if (!isAdded()) {
			return;
		}
		if (forceReload) {
			getLoaderManager().restartLoader(LOADER_ID, args, this);
		} else {
			// initLoader keeps an existing loader, so changed args take effect only with
			// forceReload.
			getLoaderManager().initLoader(LOADER_ID, args, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		return ProfileListsDAO.getAttendeesListCursor(getActivity(), bundle);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// args is set by load() before it starts any loader. A missing "sortFlag" falls back to
		// defaultSort().
		bindCursor(adapter, data, args.getInt("sortFlag", defaultSort()));
		emptyView.setVisibility(data == null || data.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	private static void bindCursor(ProfileStickyHeaderAdpter adapter, Cursor data, int sortBy) {
		if (data != null) {
			// getColumnIndex returns -1 for a column the query does not select, and the adapter
			// then receives -1 for it.
			adapter.setIdIndex(data.getColumnIndex("_id"));
			adapter.setSalutationIndex(data.getColumnIndex("salutation"));
			adapter.setFnameIndex(data.getColumnIndex("first_name"));
			adapter.setLnameIndex(data.getColumnIndex("last_name"));
			adapter.setNickNameIndex(data.getColumnIndex("nick_name"));
			adapter.setImageIndex(data.getColumnIndex("picture"));
			adapter.setCompanyIndex(data.getColumnIndex("company"));
			adapter.setTypeIndex(data.getColumnIndex("designation"));
			adapter.setGroupIndex(data.getColumnIndex("group_by"));
			// The same "group_by" column index is passed to both setters.
			adapter.setGroupBy(data.getColumnIndex("group_by"));
			adapter.setStatusIndex(data.getColumnIndex("mstatus"));
			adapter.setResponceNeededIndex(data.getColumnIndex("response_needed"));
		}
		// The sort is set before the cursor changes, so the new rows are grouped by the new sort
		// from their first draw.
		adapter.setSortBy(sortBy);
		adapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader's data is reset.
		adapter.changeCursor(null);
	}
}
