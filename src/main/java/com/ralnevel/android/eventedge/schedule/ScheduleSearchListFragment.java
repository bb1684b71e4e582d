/*
 * Shows schedule search results from a cursor loader in a sticky-header list, one row per session
 * grouped under headers. onActivityCreated reads the arguments (search text, "isInMtSc",
 * "sortmode") and starts loader LOADER_ID, whose cursor comes from ScheduleDAO.getSearchingList.
 * onLoadFinished stores the cursor's column indexes in fragment fields, which the inner adapter
 * reads when it binds rows and headers. A tap opens session details and a long press opens
 * MyScheduleDialog. A local broadcast from that dialog marks a session for a badge animation, may
 * start a share, and reloads the loader; sortMode, shared by fragment and adapter, decides the
 * second label and the header text.
 */
package com.ralnevel.android.eventedge.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;

import java.text.ParseException;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * This class for show cursor via list view for schedule module
 */
public class ScheduleSearchListFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = ScheduleSearchListFragment.class
			.getSimpleName();
	/**
	 * Empty-state views, looked up inside the empty layout in onCreateView and filled by
	 * setEmptyViewToListFragment.
	 */
	private ImageView e_imageView;
	private TextView e_textView;
	/**
	 * Pixel offset read from a dimension resource in init; getView applies it as the title's top
	 * padding whenever the "is happening" badge is hidden.
	 */
	private int agendaTitleTopPadding;
	/**
	 * Cursor loader ID
	 */
	static final int LOADER_ID = 1;

	/**
	 * List View
	 */
	private StickyListHeadersListView stickyList;

	/**
	 * Index of the column for Sessions title
	 */
	private int COLUMN_TITLE;

	/**
	 * Index of the column for Sessions location
	 */
	private int COLUMN_LOCATION;

	/**
	 * Index of the column for Sessions start Time
	 */
	private int COLUMN_START_TIME;

	/**
	 * Index of the column for Sessions end time
	 */
	private int COLUMN_END_TIME;

	/**
	 * Index of the column for Sessions on schedule flag
	 */
	private int COLUMN_ON_SCHEDULE;

	/**
	 * Index of the column for Sessions is happening
	 */
	private int COLUMN_IS_HAPPENING;

	/**
	 * Set from the "sortmode" argument, default 0. Mode 0 shows the location as the second label
	 * and dates as headers; mode 3 maps group values to previous/now/upcoming headers; other modes
	 * show the start time and the raw group text.
	 */
	int sortMode = 0;

	/**
	 * Index of the column for Sessions featured
	 */
	private int COLUMN_IS_FEATURED;

	/**
	 * Cursor adapter for show List view
	 */
	private ScheduleSearchAdapter adapter;
	
	/**
	 * Index of groupby field
	 */
	private int COLUMN_GROUPBY;

	/**
	 * Index of the column for color code
	 */
	private int COLUMN_CATEGORY_COLOR_CODE;
	
	/**
	 * Read from the "isInMtSc" argument; onCreateLoader copies it into the loader bundle only when
	 * it is given a null bundle.
	 */
	private boolean isInMySchedule;
	
	

	AdapterView.OnItemLongClickListener longclicklistener = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int position, long id) {
			// The listener acts only when CommonsDAO.hasFeature(2) is true; otherwise the long
			// press is still consumed and nothing happens.
			if (CommonsDAO.hasFeature(2)) {
				if (id != -1) {
					String scheduleId = "" + id;
					// Kept in a field so the broadcast receiver can put the session name into the
					// share text once the dialog reports back.
					scheduleTitle = ScheduleDAO.getSessionName("" + scheduleId);
					// The dialog receives true when ScheduleDAO reports the session absent from my
					// schedule and false when it is present.
					if(!ScheduleDAO.isInMySchedule(scheduleId + ""))
						MyScheduleDialog.newInstance("" + scheduleId,true).show(getFragmentManager(), "");
					else
						MyScheduleDialog.newInstance("" + scheduleId,false).show(getFragmentManager(), "");
				}
			}
			// Returning true consumes the long press, so Android does not also deliver a click to
			// onListViewItemClickListener for the same touch.
			return true;
		}

	};

	
	/**
	 * Name of the most recently long-pressed session; null until the first long press.
	 */
	private String scheduleTitle;
	/**
	 * The listener that is called when an item of the list is clicked
	 */
	private AdapterView.OnItemClickListener onListViewItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// id is the row's _id from the adapter's getItemId. onActivityResult ignores the
			// request code 100 and reloads on any RESULT_OK.
			startActivityForResult(ScheduleDetailsActivity
					.getIntent(getActivity(), String.valueOf(id),getScheduleActivity().isInMySchedule()),
					100);
		}
	};

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater
	 *      , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_listfragment_layout,
				container, false);

		LinearLayout emptyLayout = (LinearLayout) view
				.findViewById(R.id.empty);
		e_imageView = (ImageView) emptyLayout.findViewById(R.id.img_blank);
		e_textView = (TextView) emptyLayout.findViewById(R.id.txt_err);

		stickyList = (StickyListHeadersListView) view
				.findViewById(R.id.listView);
		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setAreHeadersSticky(true);
		// Fills the empty view from CommonsDAO.getModuleEmptyText for module 1, passing the
		// no_entries string. Runs after e_imageView and e_textView have been assigned above.
		setEmptyViewToListFragment(
				CommonsDAO.getModuleEmptyText(1,
						getString(R.string.no_entries)),
				R.drawable.blank_agenda_indicator);
		// The list shows emptyLayout whenever the adapter reports a count of 0, for example when
		// the search matches nothing.
		stickyList.setEmptyView(emptyLayout);
		return view;
	}

	/**
	 * Must run only after onCreateView has assigned e_imageView and e_textView.
	 */
	private void setEmptyViewToListFragment(String emptyMessage, int emptyImage) {
		e_imageView.setImageResource(emptyImage);
		e_textView.setText(emptyMessage);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: init attaches listeners and reads the padding, then handleArguements sets
		// sortMode and isInMySchedule, so both are in place before the load delivers rows to bind.
		init();
		handleArguements();
		load(false, getArguments());
	}

	private void handleArguements() {
		// Requires non-null arguments; missing keys yield false and 0.
		isInMySchedule = getArguments().getBoolean("isInMtSc");
		sortMode = getArguments().getInt("sortmode", 0);
		
	}

	private void init() {
		stickyList.setOnItemClickListener(onListViewItemClickListener);
		stickyList.setOnItemLongClickListener(longclicklistener);
		// getDimension returns pixels as a float; the cast truncates it, e.g. 12.75 becomes 12.
		agendaTitleTopPadding=(int) getResources().getDimension(R.dimen.schedule_title_padding_wihtout_happeningow);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Casts the host, so this fragment must live in a ScheduleActivity; the activity is told
		// to leave search readiness with both flags false.
		super.onDestroy();
		((ScheduleActivity) getActivity()).isReadyToSearch(false, false);
	}

	/**
	 * Returns parent activity
	 * 
	 * @return Returns {@link ScheduleActivity}
	 */
	private ScheduleActivity getScheduleActivity() {
		return (ScheduleActivity) getActivity();
	}

	/**
	 * Initialize Cursor loader Reload cursor if it is already initialized
	 */
	public void load(boolean isForReload, Bundle arguements) {
		// restartLoader drops any existing loader with LOADER_ID and builds one with the new
		// arguments; initLoader reuses an existing loader and keeps its old arguments. forceLoad
		// starts loading at once either way. Any exception is printed and swallowed, so no load
		// happens.
		try {
			if (isForReload)
				getLoaderManager().restartLoader(LOADER_ID, arguements, this)
						.forceLoad();
			else
				getLoaderManager().initLoader(LOADER_ID, arguements, this)
						.forceLoad();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create Cursor loader to provide cursor with data
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle bundle) {
		// A null bundle is rebuilt from the fragment's "searchText" argument and the
		// isInMySchedule field, so the DAO always receives both keys.
		if (bundle == null) {
			bundle = new Bundle();
			bundle.putString("searchText", getArguments()
					.getString("searchText"));
			bundle.putBoolean("isInMtSc", isInMySchedule);
		}
		return ScheduleDAO.getSearchingList(getActivity(), bundle);
	}

	/**
	 * Provide cursor to Cursor Adapter when Data is loaded
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
		// init adapter
		if (adapter == null)
			initAdapter();

		// find and set indexes for data in cursor
		if (arg1 != null && arg1.moveToFirst()) {
			// Indexes are refreshed only when the cursor is non-null and has at least one row; an
			// empty result keeps the previous indexes. getColumnIndex returns -1 for a column the
			// query did not return.
			COLUMN_TITLE = arg1.getColumnIndex("agenda_title");
			COLUMN_LOCATION = arg1
					.getColumnIndex("location_name");
			COLUMN_START_TIME = arg1
					.getColumnIndex("start_time");
			COLUMN_END_TIME = arg1
					.getColumnIndex("end_time");

			COLUMN_IS_HAPPENING = arg1
					.getColumnIndex("is_happening");
			COLUMN_ON_SCHEDULE = arg1
					.getColumnIndex("on_schedule");
			COLUMN_IS_FEATURED = arg1
					.getColumnIndex("featured");

			COLUMN_GROUPBY = arg1.getColumnIndex("groupby");
			COLUMN_CATEGORY_COLOR_CODE = arg1
					.getColumnIndex("category_color_code");
		}
		// provide cursor to the adapter
		adapter.setGroupBy(COLUMN_GROUPBY);
		// A null or empty cursor makes getCount return 0, so the empty view shows.
		adapter.changeCursor(arg1);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the adapter's reference so rows are never bound from a cursor the loader is
		// releasing.
		adapter.changeCursor(null);
	}

	/**
	 * Creates and initializes Adapter
	 */
	private void initAdapter() {
		// Created lazily on the first finished load with no cursor; onLoadFinished hands the
		// cursor over right after.
		adapter = new ScheduleSearchAdapter(getActivity(), null);
		stickyList.setAdapter(adapter);
	}

	/*
	 * =========================================================================
	 * ================== Private Adapter
	 * ===========================================
	 * ========================================================
	 */
	private class ScheduleSearchAdapter extends BaseAdapter implements
			StickyListHeadersAdapter {

		public int status;
		/**
		 * Cursor
		 */
		private Cursor cursor;

		/**
		 * Inflater to inflate layouts
		 */
		private LayoutInflater inflater;
		/**
		 * Index of groupby field
		 */

		private int groupBy;

		/**
		 * Session id set by the broadcast receiver, -1 meaning none. getView compares it with
		 * column 0 of each bound row; on a match it plays the badge animation once and resets it
		 * to -1, so later rebinds do not replay it.
		 */
		int agendaId = -1;

		/**
		 * Context
		 */
		private Context context;

		ScheduleSearchAdapter(Context context, Cursor c) {
			this.cursor = c;
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		/**
		 * Change cursor and notify data set changed to the adapter
		 * 
		 * @param cursor
		 *            Cursor
		 */
		public void changeCursor(Cursor cursor) {
			this.cursor = cursor;
			this.notifyDataSetChanged();
		}

		/**
		 * Sets the index of grouping field in the cursor
		 * 
		 * @param index
		 *            Groupby index
		 */
		public void setGroupBy(int index) {
			groupBy = index;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getCount()
		 */
		public int getCount() {
			// Returns 0 for a null or empty cursor. moveToFirst shifts the cursor's position, but
			// every other method repositions before reading.
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getCount();
			}
			return 0;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItem(int)
		 */
		public Object getItem(int position) {
			// Returns the position itself, boxed as an Integer, not row data.
			return position;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		public long getItemId(int position) {
			// Reads the row's _id column, which both list listeners receive as id; returns 0 when
			// there is no cursor or the position is out of range.
			if (cursor != null && cursor.moveToPosition(position)) {
				int columnId = cursor.getColumnIndex("_id");
				return cursor.getLong(columnId);
			}
			return 0;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			// The one cursor is shared by getCount, getItemId and getHeaderId, so it must be
			// repositioned before any column is read.
			cursor.moveToPosition(position);
			ViewHolder viewHolder;
			// Recycled rows reuse the ViewHolder stored in the tag and skip the findViewById
			// lookups.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.schedulelistitem, null);
				viewHolder.start_date = (TextView) convertView
						.findViewById(R.id.start_date);
				viewHolder.end_date = (TextView) convertView
						.findViewById(R.id.end_date);
				viewHolder.txt_label1 = (TextView) convertView
						.findViewById(R.id.txt_label1);
				viewHolder.txt_label2 = (TextView) convertView
						.findViewById(R.id.txt_label2);
				viewHolder.img_track = (ImageView) convertView
						.findViewById(R.id.img_track);
				viewHolder.img_mysc = (TextView) convertView
						.findViewById(R.id.img_mysc);
				viewHolder.img_featured = (TextView) convertView
						.findViewById(R.id.img_featured);
				viewHolder.img_ishappening = (TextView) convertView
						.findViewById(R.id.img_ishappening);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			String session = cursor.getString(COLUMN_TITLE);
			viewHolder.txt_label1.setText(session);

			
			// In mode 0 the second label is the location; otherwise it is the formatted start
			// time, and if parsing fails the raw database string is shown.
			if(sortMode==0){
				String location = cursor.getString(COLUMN_LOCATION);
				viewHolder.txt_label2.setText(location);
			}
			else{
				String date = cursor.getString(COLUMN_START_TIME);
				try {
					date=ScheduleDateUtil.getDisplayDate(ScheduleDateUtil.getDBDate(date));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				viewHolder.txt_label2.setText(date);
				
			}
			
			// If formatting throws, the time view keeps whatever text it already had.
			String start_date = cursor.getString(COLUMN_START_TIME);
			try {
				String dateString = DateUtil.getTimeDateLowercase(ScheduleDateUtil
						.getDBDate(start_date));

				viewHolder.start_date.setText(dateString);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			String end_date = cursor.getString(COLUMN_END_TIME);
			try {
				String dateString = DateUtil.getTimeDateLowercase(ScheduleDateUtil
						.getDBDate(end_date));
				viewHolder.end_date.setText(dateString);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// A value of 1 shows the badge and drops the title's top padding; any other value
			// hides the badge and applies agendaTitleTopPadding.
			int ishappening = cursor.getInt(COLUMN_IS_HAPPENING);
			if (ishappening == 1) {
				viewHolder.img_ishappening.setVisibility(View.VISIBLE);
				viewHolder.txt_label1.setPadding(0, 0, 0, 0);
			} else {
				viewHolder.img_ishappening.setVisibility(View.GONE);
				viewHolder.txt_label1.setPadding(0, agendaTitleTopPadding, 0, 0);
			}
			int isOnSchedule = cursor.getInt(COLUMN_ON_SCHEDULE);
			// Example: the receiver sets agendaId to 42 and reloads; when row 42 binds with
			// on_schedule 1, scale_up plays on the badge and agendaId returns to -1. With
			// on_schedule 0, scale_down plays and the badge is hidden.
			if (CommonsDAO.hasFeature(2)) {
				if (isOnSchedule == 1) {
					// column 0 holds the session id
					if (agendaId == cursor
							.getInt(0)) {
						Animation anim = AnimationUtils.loadAnimation(context,
								R.anim.scale_up);
						viewHolder.img_mysc.startAnimation(anim);
						agendaId = -1;
					}
					viewHolder.img_mysc.setVisibility(View.VISIBLE);
				} else {
					if (agendaId == cursor
							.getInt(0)) {
						Animation anim = AnimationUtils.loadAnimation(context,
								R.anim.scale_down);
						viewHolder.img_mysc.startAnimation(anim);
						agendaId = -1;
					}
					viewHolder.img_mysc.setVisibility(View.GONE);

				}
			} else {
				viewHolder.img_mysc.setVisibility(View.GONE);
			}
			// The category color code is parsed by GraphicsUtil with "#999999" as the second
			// argument and painted as the row's track strip.
			String colorcode = cursor.getString(COLUMN_CATEGORY_COLOR_CODE);
			int trackColor = GraphicsUtil.parseColor(colorcode, "#999999");
			viewHolder.img_track.setBackgroundColor(trackColor);

			// The featured badge shows only for the value "Y", in any case.
			if (cursor.getString(COLUMN_IS_FEATURED).equalsIgnoreCase("Y")) {
				viewHolder.img_featured.setVisibility(View.VISIBLE);
			} else {
				viewHolder.img_featured.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see se.emilsjolander.stickylistheaders.StickyListHeadersAdapter#getHeaderView(int,
		 *      android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			HeaderViewHolder viewHolder;
			cursor.moveToPosition(position);
			if (convertView == null) {
				viewHolder = new HeaderViewHolder();
				convertView = inflater.inflate(R.layout.header_speaker, null);
				viewHolder.text = (TextView) convertView
						.findViewById(R.id.txtLabel);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (HeaderViewHolder) convertView.getTag();
			}

			// Reads the group value at the index passed to setGroupBy.
			String grouping = cursor.getString((groupBy));
			if (!TextUtils.isEmpty(grouping)) {

				// The marker value "ZZ!@" is shown as the header "Other", whatever the sort mode.
				if (grouping.equals("ZZ!@")) {
					viewHolder.text.setText("Other");
				} else {
					// In mode 0 the group value is parsed as a date and shown formatted; on a
					// parse failure the header keeps its previous text.
					if(sortMode==0){
						try {
							String date=DateUtil.getDisplayDate(ScheduleDateUtil.getSimpleDate(grouping));
							viewHolder.text.setText(date);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					else if(sortMode==3){
						// In mode 3, "0" shows previous, "1" shows now, and every other value
						// shows upcoming.
						if(grouping.equalsIgnoreCase("0"))
							viewHolder.text.setText(context.getString(R.string.sort_happening_previous));
						else if(grouping.equalsIgnoreCase("1"))
							viewHolder.text.setText(context.getString(R.string.sort_happening_now));
						else
							viewHolder.text.setText(context.getString(R.string.sort_happening_upcoming));
					}
					else
						viewHolder.text.setText(cursor.getString(groupBy));
				}
			} else {
				// A null or empty group value gives a blank header.
				viewHolder.text.setText("");
			}
			return convertView;
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see se.emilsjolander.stickylistheaders.StickyListHeadersAdapter#getHeaderId(int)
		 */
		@Override
		public long getHeaderId(int position) {
			// The header id is the hash of the group string, so adjacent rows with equal group
			// values share one header. The sticky list starts a new header whenever the id
			// changes, so rows must arrive sorted by group.
			cursor.moveToPosition(position);
			return cursor.getString(groupBy).hashCode();
		}

		class ViewHolder {
			TextView start_date;
			TextView end_date;
			TextView txt_label1;
			TextView txt_label2;
			ImageView img_track;
			TextView img_mysc;
			TextView img_featured;
			TextView img_ishappening;
		}

		class HeaderViewHolder {
			TextView text;
		}

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onActivityResult(int, int,
	 *      android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK reloads; onContentChanged on the loader triggers a fresh query while the
		// loader is started.
		if (resultCode == Activity.RESULT_OK) {
			getLoaderManager().getLoader(LOADER_ID).onContentChanged();
		}
	}

	 /* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The receiver is registered only between onResume and onPause, so broadcasts sent while
		// the fragment is paused are not received.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(myscheduleBroadcastReceiver);
	}



	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Listens only for intents with the action MyScheduleDialog broadcasts locally.
		LocalBroadcastManager.getInstance(getActivity())
		.registerReceiver(myscheduleBroadcastReceiver,
				new IntentFilter("com.ralnevel.android.eventedge.MyScheduleDialog"));
	}



	private BroadcastReceiver myscheduleBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				Bundle params = intent.getExtras();
				// A missing extras bundle or a non-numeric scheduleId throws before the reload
				// below; the catch prints it and the list is not refreshed.
				int status = params.getInt("status");
				String scheduleId = params.getString("scheduleId");
				adapter.agendaId = Integer.parseInt(scheduleId);
				adapter.status = status;
				// status 2: session was added to my schedule, offer to share it
				if (status == 2) {
					// Text comes from CommonsDAO for feature 1; unless sharing is custom, it is
					// wrapped in social_share_schedule together with scheduleTitle from the last
					// long press.
					String text = CommonsDAO.getSharingText(
							1, scheduleId);
					if(!CommonsDAO.isSharingTypeCustom())
						text=	getString(R.string.social_share_schedule, scheduleTitle, text);
					Bundle extras = new Bundle();
					// The share screen receives feature id 1, the New action and the prepared
					// message.
					extras.putInt("extra_feature_id",
							1);
					extras.putSerializable("extra_action",
							SocialStreamAdapter.Action.New);
					extras.putString("arg_message", text);
					startActivity(SocialStreamPostActivity.getSocialShareIntent(getActivity(),
							extras));
				}
				// Reloads so the on_schedule flag is re-read; the row matching agendaId then plays
				// its badge animation in getView.
				getLoaderManager().getLoader(LOADER_ID).onContentChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

}
