package com.ralnevel.android.eventedge.profiles;

import android.app.Activity;
import android.content.Intent;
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
 * My connections (all attendees when the event pre-connects them), sorted and searched like the attendee list.
 * In pick mode a tap hands the profile id back to the activity instead of opening the profile.
 */
public class ContactsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String ARG_PICK = "arg_pick_contact";
	private static final int LOADER_ID = 420;

	private ProfileStickyHeaderAdpter adapter;
	private TextView emptyView;
	private Bundle args;

	public static ContactsListFragment newInstance(boolean pickContact, int featureId) {
		ContactsListFragment fragment = new ContactsListFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_PICK, pickContact);
		args.putInt("extra_feature_id", featureId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contacts_list, container, false);
		emptyView = (TextView) view.findViewById(R.id.contactsListEmpty);
		StickyListHeadersListView listView = (StickyListHeadersListView) view.findViewById(R.id.contactsList);
		adapter = new ProfileStickyHeaderAdpter(getActivity(), null, ProfileListsDAO.FIRST_NAME,
				UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (getArguments().getBoolean(ARG_PICK)) {
					getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("attendeeId", String.valueOf(id)));
					getActivity().finish();
				} else {
					getActivity().startActivityForResult(ProfileDetailActivity.getIntent(getActivity(), String.valueOf(id)),
							ProfileListFragment.REQ_DETAIL);
				}
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		load(false, getArguments());
	}

	public void load(boolean forceReload, Bundle bundle) {
		if (bundle != null) {
			args = new Bundle(bundle);
		} else if (args == null) {
			args = new Bundle();
		}
		if (!isAdded()) {
			return;
		}
		if (forceReload) {
			getLoaderManager().restartLoader(LOADER_ID, args, this);
		} else {
			getLoaderManager().initLoader(LOADER_ID, args, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		return ProfileListsDAO.getContactListCursor(getActivity(), bundle);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		ProfileListFragment.bindCursor(adapter, data, args.getInt("sortFlag", ProfileListsDAO.FIRST_NAME));
		emptyView.setVisibility(data == null || data.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.changeCursor(null);
	}
}
