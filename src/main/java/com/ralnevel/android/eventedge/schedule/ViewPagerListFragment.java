/*
 * Shows one page of a paged schedule as a list, filled from a cursor loader that reads either one
 * speaker's sessions or the sessions for a sorting value taken from the hosting ScheduleActivity.
 * Setup runs from onActivityCreated: init reads the arguments and sets listeners, then load starts
 * the loader, and onLoadFinished builds or refreshes the adapter, shows or hides the activity's
 * title and sets up the empty view. Changes to a user's schedule arrive as a local broadcast from
 * the schedule dialog or as a result from the details screen, and each causes a reload. In speaker
 * mode the list gets a placeholder header and reports its scroll to the activity so a shared
 * parallax header can follow it.
 */
package com.ralnevel.android.eventedge.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.speakers.SpeakerDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.ui.parallax.FragmentScrollListner;
import com.ralnevel.android.ui.parallax.ScrollableHeaderFragment;

public class ViewPagerListFragment extends BaseCustomListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, ScrollableHeaderFragment {

	private SimpleCursorAdapter adapter;
	private static final String ARGUMENT_TAG = "position";
	/**
	 * Set from the static counter in onActivityCreated, so each fragment created in the process
	 * asks the LoaderManager for a different loader id.
	 */
	int LOADER_ID = 0;
	static int count;
    private ListViewBinder viewBinder;
    private ListView mListView;
    private FragmentScrollListner mFragmentScrollListner;
    private int mTabPosition;
    
	/**
	 * Registered by init only when the "available_seat" setting is false. It returns true, which
	 * consumes the long press so no normal click follows it.
	 */
	AdapterView.OnItemLongClickListener longclicklistener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			try {
				if (CommonsDAO.hasFeature(2)) {
					// Rows without a real id, such as an added header view, report -1 and open no
					// dialog.
					if (id != -1) {
						String sessId = id + "";
						boolean mySc = ScheduleDAO
								.isInMySchedule("" + sessId);
						// The dialog's second argument is true when the session is not yet in the
						// user's schedule and false when it already is.
						if (!mySc) {
							MyScheduleDialog dialog = MyScheduleDialog
									.newInstance(sessId, true);
							dialog.show(getFragmentManager(), "");
						} else {
							MyScheduleDialog dialog = MyScheduleDialog
									.newInstance(sessId, false);
							dialog.show(getFragmentManager(), "");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}
    };
    
	private int sortMode = 0;
	
	private long speakerId = -1;
	private boolean isInMySchedule = false;
	private ScheduleActivity scheduleActivity = null;
	
	/**
	 * Arguments are stored under "position", "isInMtSc" and "sortmode"; init and the loader read
	 * them back from the same bundle.
	 */
	public static ViewPagerListFragment newInstance(int pos,boolean isinmysc, int sortmode) {

		ViewPagerListFragment listFragment = new ViewPagerListFragment();
		Bundle args = new Bundle();

		args.putInt(ARGUMENT_TAG, pos);
		args.putBoolean("isInMtSc", isinmysc);
		args.putInt("sortmode", sortmode);
		listFragment.setArguments(args);

		return listFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(final Bundle bundle) {
		super.onActivityCreated(bundle);
		// Assigned before load runs, because load and the later reload calls look the loader up by
		// this id.
		LOADER_ID = count++;
		
		init();
		load(getArguments());
	}

	/**
	 * Initializes.
	 */
	private void init() {
		setListShownNoAnimation(true);
		mListView = getListView();
		mListView.setOnItemClickListener(onListViewItemClickListener);
		if (!EventSettings.getBoolean("available_seat",
				EventEdgeApplication.EVENT_ID)) {
			mListView.setOnItemLongClickListener(longclicklistener);
		}
		FragmentActivity activity = getActivity();
		if (activity instanceof ScheduleActivity) {
			scheduleActivity = (ScheduleActivity) activity;
		}

        // Entries put into this bundle here, such as "sorting", are passed to the loader when load
        // is given getArguments().
        final Bundle arguments = getArguments();
		if (arguments != null) {
			if (scheduleActivity != null){
				int position = getArguments().getInt(ARGUMENT_TAG);
                // The position must index into the activity's sorting list; if the list is
                // shorter, no "sorting" value is added.
                if(activity != null && scheduleActivity.sortingList.size() > position)
				    arguments.putString("sorting",scheduleActivity.sortingList.get(position).get("id"));
			}

			isInMySchedule = arguments.containsKey("isInMtSc") && arguments.getBoolean("isInMtSc");

			// A speaker id switches the fragment to speaker mode: sortMode becomes 2 and
			// onCreateLoader chooses the speaker query.
			if (arguments.containsKey("extra_speaker_id")) {
				speakerId = arguments.getLong("extra_speaker_id");
				sortMode = 2;
				if (getActivity() instanceof FragmentScrollListner) {
		            mFragmentScrollListner = (FragmentScrollListner) getActivity();
		            mListView.setOnScrollListener(this);
					mTabPosition = arguments.getInt("extra_tab_position");

                    final String featureId = arguments.getString("extra_feature_id");
                    final boolean isChatAvailable = CommonsDAO.isChatAvailable(
                            String.valueOf(speakerId), featureId);

                    final View headerView;
                    // With a feature id, the chat header is used only when chat is available for
                    // this speaker; with no feature id the plain header is used.
                    if (!TextUtils.isEmpty(featureId)) {
                        headerView = View.inflate(getActivity(), isChatAvailable
                                ? R.layout.view_header_chat_placeholder
                                : R.layout.view_header_placeholder, null);
                    } else {
                        headerView = View.inflate(
                                getActivity(), R.layout.view_header_placeholder, null);
                    }
		            mListView.addHeaderView(headerView);

                    // Pads the empty view's blank area by the same header height so that, with no
                    // rows, its content sits below the shared header.
                    getListView().getEmptyView().findViewById(R.id.blacnkView).setPadding(0,
							getResources().getDimensionPixelSize(isChatAvailable
                                    ? R.dimen.header_with_chat_height
                                    : R.dimen.header_height) , 0, 0);
				}
			} else if (arguments.containsKey("sortmode")) {
                sortMode = arguments.getInt("sortmode");
            }
		}
	}

	/**
	 * Sets the properties of empty list view.
	 */
    private void setEmptyView() {
		if (isInMySchedule) {
			getListView()
					.getEmptyView()
					.findViewById(R.id.img_blank)
					.setBackgroundResource(
							R.drawable.blank_my_schedule_indicator);
		} else {
			getListView().getEmptyView()
					.findViewById(R.id.img_blank)
					.setBackgroundResource(R.drawable.blank_agenda_indicator);
		}
		TextView emptyView = (TextView) getListView().getEmptyView()
				.findViewById(R.id.txt_err);

		// The text for module 2 is used only in the user's own schedule, when sortMode is not 3
		// and the activity has at least one sorting value; every other case uses the module 1
		// text.
		if (isInMySchedule && sortMode != 3 && (scheduleActivity != null)
				&& scheduleActivity.getSortingList().size() >= 1) {
			emptyView.setTextColor(Color.GRAY);
			String msg = CommonsDAO.getModuleEmptyText(
					2, getString(R.string.no_entries));
			emptyView.setText(msg);
		} else {
			emptyView.setText(CommonsDAO.getModuleEmptyText(
					1, getString(R.string.no_entries)));
		}
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A null bundle is replaced so the DAO methods are never given null arguments.
		if (args == null)
			args = new Bundle();

		if (speakerId >= 0) {
			return (SpeakerDAO.getSchedulesForSpeaker(getActivity(), args));
		} else {
			return (ScheduleDAO.getSortingList(getActivity(), args));
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// The first result creates the adapter and view binder; later results only swap the cursor
		// into the existing adapter.
		if (adapter == null) {
			initAdapter(cursor);
		} else {
			SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
			adapter.changeCursor(cursor);
		}

		if (cursor != null) {
			// Column indexes are handed to the binder only when the cursor has a row; for an empty
			// cursor the binder keeps its earlier values.
			if (cursor.moveToFirst()) {
                viewBinder.setColumnLocation(cursor.getColumnIndex("location_name"));
                viewBinder.setColumnStartTime(cursor.getColumnIndex("start_time"));
                viewBinder.setColumnOnSchedule(cursor.getColumnIndex("on_schedule"));
			}

			if (scheduleActivity != null) {
				// Show sub tab if its sort mode is not All and sort values
				// exists.
				if (isInMySchedule && (scheduleActivity.getSortingList().size() == 1) && sortMode != 3
                        && cursor.getCount() == 0) {
					scheduleActivity.removeTitle();
				} else if (scheduleActivity.getSortingList().size() == 0 && sortMode != 3
                        &&  cursor.getCount() == 0){
					scheduleActivity.removeTitle();
				} else {
					scheduleActivity.showTitle();
				}

			} 
		}
		setEmptyView();
	}

	/**
	 * Initializes the local adapter.
	 * 
	 */
	private void initAdapter(Cursor cursor) {
		// The two arrays are matched by index, so "start_time" feeds both R.id.start_date and
		// R.id.txt_label2, and "_id" feeds R.id.img_mysc; the binder receives every one of these
		// pairs.
		String[] from = new String[] { "start_time",
				"end_time", "agenda_title",
				"start_time", "category_color_code",
				"_id", "is_happening", "featured" };
		int[] to = new int[] { R.id.start_date, R.id.end_date,
				R.id.txt_label1, R.id.txt_label2, R.id.img_track,
				R.id.img_mysc, R.id.img_ishappening, R.id.img_featured };

		adapter = new SimpleCursorAdapter(getActivity(),
				R.layout.schedulelistitem, cursor, from, to, 0);
		setListAdapter(adapter);
		
		// The binder is created after the adapter and reads sortMode, so init must have set
		// sortMode before the first load finishes.
		viewBinder = new ListViewBinder(false, sortMode, getActivity());
		
        adapter.setViewBinder(viewBinder);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
		adapter.changeCursor(null);
	}

    /**
     * Loads data.
     */
	private void load(Bundle bundle) {
		try {
			// An existing loader for this id is restarted with the new bundle rather than reused,
			// and forceLoad starts the query at once in both cases.
			if (getLoaderManager().getLoader(LOADER_ID) == null)
				getLoaderManager().initLoader(LOADER_ID, bundle, this)
						.forceLoad();
			else
				getLoaderManager().restartLoader(LOADER_ID, bundle, this)
						.forceLoad();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	public void onContentChanged() {
		// initLoader returns the loader already registered under this id, so this marks the
		// current loader's content as changed instead of creating a new one.
		getLoaderManager().initLoader(LOADER_ID, getArguments(), this).onContentChanged();
	}

	/**
	 * Schedule item click listener.
	 */
	private AdapterView.OnItemClickListener onListViewItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			// Negative ids, such as that of the header placeholder, are ignored.
			if (id < 0)
				return;

			Intent i = ScheduleDetailsActivity.getIntent(getActivity(),
					String.valueOf(id), isInMySchedule);
			// Request code 100; onActivityResult reloads when the details screen returns
			// RESULT_OK.
			startActivityForResult(i, 100);
		}
	};
	
	/**
	 * Registered in onResume and unregistered in onPause, so it only acts while the fragment is
	 * resumed.
	 */
	private BroadcastReceiver myscheduleBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle extras = intent.getExtras();
				int statusupdate = extras.getInt("status");
				String scheduleId = extras.getString("scheduleId");

				ListViewBinder	viewBinder = (ListViewBinder) adapter.getViewBinder();
				
				// The schedule id must parse as an int; missing extras or a bad number throw and
				// are caught below, and then no reload happens.
				viewBinder.agendaId = Integer.parseInt(scheduleId);
				viewBinder.status = statusupdate;

				// In the user's own schedule the whole pager is rebuilt by the activity after 100
				// ms; in other views only this page's loader reloads.
				if (isInMySchedule) {
					getListView().postDelayed(new Runnable() {

						@Override
						public void run() {
							if (scheduleActivity != null) {
								scheduleActivity.loadViewPagerAndSetProperties(
										sortMode, false);
							}
						}
					}, 100);
				} else {
					getLoaderManager().getLoader(LOADER_ID).onContentChanged();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(myscheduleBroadcastReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				myscheduleBroadcastReceiver,
				new IntentFilter("com.ralnevel.android.eventedge.MyScheduleDialog"));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			// Reloads this page first; in the user's own schedule the activity also rebuilds the
			// pager 100 ms later.
			getLoaderManager().getLoader(LOADER_ID).onContentChanged();
			if (isInMySchedule) {
				getListView().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (scheduleActivity != null) {
							scheduleActivity.loadViewPagerAndSetProperties(
									sortMode, false);
						}
					}
				}, 100);
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	
	@Override
	public void adjustScroll(int scrollHeight, int headerTranslation) {

		// The header translation is added to the scroll height, for example 300 plus -120 gives
		// 120 pixels.
		int correctedScrollHeight = scrollHeight + headerTranslation;

		if (mListView == null) {
			return;
		}

		// At 0, a list already scrolled past the header is left where it is rather than being
		// moved back.
		if ((correctedScrollHeight == 0) && (mListView.getFirstVisiblePosition() >= 1)) {
			return;
		}

		// Places row 1, the first row after the header, the corrected number of pixels below the
		// top of the list.
		mListView.setSelectionFromTop(1, correctedScrollHeight);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mFragmentScrollListner != null) {
			// Reports the first visible item with this fragment's tab position so the activity can
			// tell which page is scrolling.
			mFragmentScrollListner.onScroll(view, 0, mTabPosition, firstVisibleItem);
		}
	}
}
