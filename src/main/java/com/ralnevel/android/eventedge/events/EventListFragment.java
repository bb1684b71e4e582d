/*
 * Shows one list of events through a cursor loader fed by EventDAO.getEvents with the fragment's
 * arguments. Each row binds name, location, date range, icon and a running-now marker. Local
 * broadcasts restart the loader: a plain reload reuses the current arguments, while a search/sort
 * broadcast first writes new search text and sort order into them. Those arguments are a copy of
 * getArguments(), so search and sort changes persist for later reloads without altering the
 * fragment's own arguments.
 */
package com.ralnevel.android.eventedge.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.UrlUtil;

/**
 * One tab of the event list: upcoming or past events (argument ARG_EVENT_TIME).
 */
public class EventListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String ARG_EVENT_TIME = "arg_event_time";
	/**
	 * Broadcast action that reloads without changing search or sort.
	 */
	private static final String ACTION_RELOAD = "com.ralnevel.android.eventedge.events.EventListFragment";
	/**
	 * Broadcast action carrying extra_search and extra_sort, which are stored before the reload.
	 */
	private static final String ACTION_SEARCH_SORT = "com.ralnevel.android.eventedge.events.ACTION_SEARCH_SORT";
	/**
	 * The same id is used on init and restart, so restartLoader replaces the running query.
	 */
	private static final int LOADER_ID = 700;

	public enum EventTime {
		Upcoming, Past
	}

	private SimpleCursorAdapter adapter;
	private TextView emptyView;
	private Bundle loaderArgs;

	public static EventListFragment newInstance() {
		return new EventListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_event_list, container, false);
		ListView listView = (ListView) view.findViewById(R.id.eventList);
		emptyView = (TextView) view.findViewById(R.id.eventListEmpty);
		// Columns map one-to-one onto the row views; end_date is not listed and is fetched by name
		// inside the binder.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.fragment_event_list_item, null,
				new String[]{"event_name", "location", "start_date", "icon", "running_now"},
				new int[]{R.id.eventName, R.id.eventLocation, R.id.eventDates, R.id.eventIcon, R.id.eventRunningNow}, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				switch (view.getId()) {
					case R.id.eventDates:
						((TextView) view).setText(cursor.getString(columnIndex) + " - "
								+ cursor.getString(cursor.getColumnIndex("end_date")));
						return true;
					case R.id.eventIcon:
						String icon = cursor.getString(columnIndex);
						// Rows without an icon show the launcher icon; others load from the base
						// URL, then the events icon path, then the file name.
						if (TextUtils.isEmpty(icon)) {
							((ImageView) view).setImageResource(R.mipmap.ic_launcher);
						} else {
							EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL
									+ getString(R.string.events_icon_path) + icon, (ImageView) view);
						}
						return true;
					case R.id.eventRunningNow:
						// Only the value 1 shows the marker; 0 or any other value hides it.
						view.setVisibility(cursor.getInt(columnIndex) == 1 ? View.VISIBLE : View.GONE);
						return true;
					default:
						return false;
				}
			}
		});
		listView.setAdapter(adapter);
		// id is the row's _id column, which SimpleCursorAdapter requires; it is passed on as a
		// string, and the host activity must be an EventListActivity for the cast to hold.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((EventListActivity) getActivity()).openEvent(String.valueOf(id));
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Copied so that later putString/putInt calls change only this fragment's loader state.
		loaderArgs = new Bundle(getArguments());
		getLoaderManager().initLoader(LOADER_ID, loaderArgs, this);
		IntentFilter filter = new IntentFilter(ACTION_RELOAD);
		filter.addAction(ACTION_SEARCH_SORT);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onActivityCreated, so the receiver does not outlive the
		// view.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_SEARCH_SORT.equals(intent.getAction())) {
				// Missing extras become a null search and sort 0, which clears earlier values.
				loaderArgs.putString("extra_search", intent.getStringExtra("extra_search"));
				loaderArgs.putInt("extra_sort", intent.getIntExtra("extra_sort", 0));
			}
			getLoaderManager().restartLoader(LOADER_ID, loaderArgs, EventListFragment.this);
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return EventDAO.getEvents(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// changeCursor also closes the previous cursor.
		adapter.changeCursor(data);
		// The empty text shows for a null cursor or zero rows.
		emptyView.setVisibility(data == null || data.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.changeCursor(null);
	}
}
