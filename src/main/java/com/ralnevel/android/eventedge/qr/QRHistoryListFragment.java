/*
 * Shows the signed-in attendee's scanned-QR history as a list that loads in the background through
 * the support LoaderManager. onCreateView builds a SimpleCursorAdapter with no cursor yet, and
 * onActivityCreated then starts the loader, whose query comes from ProfileDAO.getQRHistory.
 * onLoadFinished swaps the delivered cursor into the adapter and shows or hides the empty message,
 * and onLoaderReset detaches it. The adapter and empty view are created in onCreateView, which
 * runs before onActivityCreated, so both exist when results arrive.
 */
package com.ralnevel.android.eventedge.qr;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.ProfileDAO;

/**
 * The attendees I scanned (acnt_scanned_users, synced by ProfileSync), newest first.
 */
public class QRHistoryListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Identifies this loader within the fragment's LoaderManager, so initLoader reuses an existing
	 * loader with this id instead of creating a second one.
	 */
	private static final int LOADER_ID = 510;

	private SimpleCursorAdapter adapter;
	private TextView emptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_qr_history_list, container, false);
		emptyView = (TextView) view.findViewById(R.id.qrHistoryEmpty);
		// The from and to arrays pair up by position: name goes to qrHistoryName, company to
		// qrHistoryCompany and modified to qrHistoryTime; the query's _id alias supplies the id
		// column CursorAdapter needs.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.fragment_qr_history_list_item, null,
				new String[]{"name", "company", "modified"},
				new int[]{R.id.qrHistoryName, R.id.qrHistoryCompany, R.id.qrHistoryTime}, 0);
		((ListView) view.findViewById(R.id.qrHistoryList)).setAdapter(adapter);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(LOADER_ID, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return ProfileDAO.getQRHistory(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// changeCursor also closes the previous cursor.
		adapter.changeCursor(data);
		// The empty message shows when the loader delivers null or zero rows.
		emptyView.setVisibility(data == null || data.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		adapter.changeCursor(null);
	}
}
