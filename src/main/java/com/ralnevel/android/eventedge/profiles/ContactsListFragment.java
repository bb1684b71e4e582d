package com.ralnevel.android.eventedge.profiles;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnevel.android.eventedge.mic2015.R;

/**
 * My connections (all attendees when the event pre-connects them), sorted and searched like the attendee list.
 * In pick mode a tap hands the profile id back to the activity instead of opening the profile.
 */
public class ContactsListFragment extends ProfileListFragment {

	private static final String ARG_PICK = "arg_pick_contact";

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
		View view = super.onCreateView(inflater, container, savedInstanceState);
		((TextView) view.findViewById(R.id.profileListEmpty)).setText(R.string.contacts_list_empty);
		return view;
	}

	@Override
	protected int defaultSort() {
		return ProfileListsDAO.FIRST_NAME;
	}

	@Override
	protected void onProfileClick(long id) {
		if (getArguments().getBoolean(ARG_PICK)) {
			getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("attendeeId", String.valueOf(id)));
			getActivity().finish();
		} else {
			super.onProfileClick(id);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		return ProfileListsDAO.getContactListCursor(getActivity(), bundle);
	}
}
