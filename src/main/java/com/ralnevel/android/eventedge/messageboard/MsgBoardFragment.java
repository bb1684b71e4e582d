/*
 * Shows the event's message board in a list backed by a cursor loader, with an empty-state text
 * and, inside MsgBoardListActivity, a search bar. lastArgs holds the current filter: load()
 * replaces it and restarts the loader, and onCreateLoader passes the loader's bundle on to
 * MsgBoardDAO.getMessages. Each result replaces the adapter's cursor and decides whether the empty
 * view and the search bar show.
 */
package com.ralnevel.android.eventedge.messageboard;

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

/**
 * Messages of the event's message board, newest first; load(Bundle) filters by "key_search".
 */
public class MsgBoardFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String TAG = "MsgBoardFragment";
	private static final String ARG_FROM_DASHBOARD = "arg_from_dashboard";
	private static final int LOADER_ID = 900;

	private SimpleCursorAdapter adapter;
	private TextView emptyView;
	/**
	 * Starts as an empty bundle, so the first initLoader runs without a search filter.
	 */
	private Bundle lastArgs = new Bundle();

	public static MsgBoardFragment newInstance(boolean fromDashboard) {
		MsgBoardFragment fragment = new MsgBoardFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_FROM_DASHBOARD, fromDashboard);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_msg_board, container, false);
		emptyView = (TextView) view.findViewById(R.id.msgBoardEmpty);
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.fragment_msg_board_item, null,
				new String[]{"nick_name", "message_text", "post_time"},
				new int[]{R.id.msgBoardNick, R.id.msgBoardText, R.id.msgBoardTime}, 0);
		((ListView) view.findViewById(R.id.msgBoardList)).setAdapter(adapter);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() instanceof MsgBoardListActivity) {
			((MsgBoardListActivity) getActivity()).setContentLayoutBackground(getArguments().getBoolean(ARG_FROM_DASHBOARD));
		}
		// initLoader reuses a loader that already exists under this id, so its bundle is used only
		// on first creation. A new filter takes effect through refresh(), which calls
		// restartLoader.
		getLoaderManager().initLoader(LOADER_ID, lastArgs, this);
	}

	public void load(Bundle args) {
		// A null argument becomes an empty bundle, so the containsKey call in onLoadFinished never
		// sees null.
		lastArgs = args == null ? new Bundle() : args;
		refresh();
	}

	public void refresh() {
		// While the fragment is not attached nothing is restarted, and the new lastArgs only stays
		// stored.
		if (isAdded()) {
			getLoaderManager().restartLoader(LOADER_ID, lastArgs, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return MsgBoardDAO.getMessages(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// changeCursor also closes the previous cursor.
		adapter.changeCursor(data);
		boolean empty = data == null || data.getCount() == 0;
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		if (getActivity() instanceof MsgBoardListActivity) {
			// searching makes sense once there are messages
			((MsgBoardListActivity) getActivity()).showSearchBar(!empty || lastArgs.containsKey("key_search"));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.changeCursor(null);
	}
}
