/*
 * Shows a session's saved note as read-only text inside the session details pager. Any tap on the
 * note or its container opens ScheduleNotesActivity for editing. The session id comes from the
 * fragment arguments under "scheduleid". The text is reloaded from ScheduleDAO on every resume, so
 * changes made in the editor appear when the user returns.
 */
package com.ralnevel.android.eventedge.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.mic2015.R;

public class ScheduleDetailNoteFragment extends BaseFragment {

	public static final String		TAG		= "ScheduleDetailNoteFragment";

	private String					scheduleID;
	private EditText				editNote;
	/**
	 * Sent to the editor as "loader_id", alongside TAG as "tag_loader_fragment".
	 */
	private final static int		NOTECODE	= 10;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.schedule_detail_note, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments must be set before the fragment is attached; the details pager adapter
		// supplies a bundle with "scheduleid".
		scheduleID = getArguments().getString("scheduleid");
		editNote = (EditText) getView().findViewById(R.id.et_notes);
		editNote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNoteFragment();
			}
		});

		getView().findViewById(R.id.linearLayout1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setNoteFragment();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		setValues();
	}

	private void setValues() {
		((ScheduleDetailsActivity) getActivity()).setDetailModuleName();
		editNote.setText(ScheduleDAO.getNotes(scheduleID));
		editNote.setCursorVisible(false);
		// Hiding the cursor and removing the key listener stop typing but keep the view clickable,
		// so taps reach setNoteFragment.
		editNote.setKeyListener(null);
	}

	private void setNoteFragment() {
		Intent i = new Intent(getActivity(), ScheduleNotesActivity.class);
		i.putExtra("tag_loader_fragment", TAG);
		i.putExtra("loader_id", NOTECODE);
		i.putExtra("scheduleid", scheduleID);
		startActivity(i);
	}
}
