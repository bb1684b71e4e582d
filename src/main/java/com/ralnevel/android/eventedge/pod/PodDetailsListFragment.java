/*
 * Lists pod attendees through a loader whose query PodDAO.getAttendeeList picks from the bundle:
 * the table id if present, otherwise the search text. AttendeeAdapter builds a PodAttendeeVO from
 * each row and stores it as the row view's tag, so a tap can pass the whole attendee to
 * AttendeePodDetailActivity without another query. A host can call load to rerun the query with
 * new arguments.
 */
package com.ralnevel.android.eventedge.pod;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;

import java.io.Serializable;

/**
 * Attendees seated at a pod table (arg ARG_TABLE_ID), or those matching "searchText"; each opens the attendee's pods
 */
public class PodDetailsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	static final String ARG_TABLE_ID = "arg_table_id";
	private static final int LOADER_ID = 2;
	private AttendeeAdapter adapter;

	/**
	 * Serializable so a whole attendee fits in an intent extra. Both readers fill it from columns
	 * 0 to 4 in the order profile id, name, company, designation, picture.
	 */
	public static class PodAttendeeVO implements Serializable {
		private static final long serialVersionUID = 1L;
		public String profileId;
		public String name;
		public String company;
		public String designation;
		public String picture;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pod_details_list_fragment, container, false);
		View emptyView = view.findViewById(R.id.empty);
		((ImageView) emptyView.findViewById(R.id.img_blank)).setImageResource(R.drawable.blank_pod_sitting_indicator);
		((TextView) emptyView.findViewById(R.id.txt_err)).setText(
				CommonsDAO.getModuleEmptyText(44, getString(R.string.no_entries)));
		ListView listView = (ListView) view.findViewById(R.id.listView);
		adapter = new AttendeeAdapter(getActivity());
		listView.setAdapter(adapter);
		// ListView shows the empty view by itself whenever the adapter has no rows.
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), AttendeePodDetailActivity.class);
				// The tag is the PodAttendeeVO set in bindView for the row that was tapped.
				intent.putExtra("arg_attendee_detail", (PodAttendeeVO) view.getTag());
				startActivity(intent);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getArguments must be non-null, because getAttendeeList calls containsKey on the bundle.
		load(false, getArguments());
	}

	public void load(boolean isRestart, Bundle args) {
		// restartLoader discards the old loader and uses the new args. After initLoader, forceLoad
		// still runs a fresh query when a loader already existed under this id.
		if (isRestart)
			getLoaderManager().restartLoader(LOADER_ID, args, this).forceLoad();
		else
			getLoaderManager().initLoader(LOADER_ID, args, this).forceLoad();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return PodDAO.getAttendeeList(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor, and leaves that to the loader that owns it.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	private class AttendeeAdapter extends CursorAdapter {
		/**
		 * The URL prefix is built once per adapter, from the base URL current at that moment.
		 */
		private final String imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path);

		AttendeeAdapter(Context context) {
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.pod_details_list_fragment_item, parent, false);
			((NetworkImageView) view.findViewById(R.id.iv_Pic)).setDefaultImageResId(R.drawable.speakerstandard);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Column indices follow the SELECT of the attendee query: profile id, name, company,
			// designation, picture.
			PodAttendeeVO vo = new PodAttendeeVO();
			vo.profileId = cursor.getString(0);
			vo.name = cursor.getString(1);
			vo.company = cursor.getString(2);
			vo.designation = cursor.getString(3);
			vo.picture = cursor.getString(4);
			view.setTag(vo);
			((TextView) view.findViewById(R.id.txt_name)).setText(vo.name);
			((TextView) view.findViewById(R.id.txt_title)).setText(AttendeePodDetailActivity.getSubTitle(vo));
			((NetworkImageView) view.findViewById(R.id.iv_Pic)).setImageUrl(
					TextUtils.isEmpty(vo.picture) ? null : imageUrl + vo.picture, EventEdgeApplication.mImageLoader);
		}
	}
}
