/*
 * Loads pod sessions through a cursor loader from PodDAO.getSessionList and shows them in a
 * sticky-header list, with one header per value of the grouping date column. onActivityCreated
 * runs init and then load; onLoadFinished caches column indexes in fields and hands the cursor to
 * the inner adapter. The click listener reads the same cursor and indexes to build a PodVO for
 * PodDetailActivity. The cached indexes are set only when a loaded cursor has at least one row. A
 * RESULT_OK returned from a started activity marks the loader's content as changed so the list
 * reloads.
 */
package com.ralnevel.android.eventedge.pod;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.EventSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PodListFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Tag under which PodListActivity places this fragment.
     */
    public static final String TAG = "PodListFragment";
    /**
     * One loader id is shared by load and onActivityResult, so both address the same loader.
     */
    static final int LOADER_ID = 1;


    private StickyListHeadersListView stickyList;
    private PodListAdapter adapter;
    private LinearLayout emptyView;
    /**
     * Column indexes are set in onLoadFinished from the first non-empty cursor and read by the
     * adapter's getView and the click listener.
     */
    private int columnTitle;
    private int columnLocation;
    private int columnTableNumber;
    private int colStartTime;
    private int colEndTime;
    private int colGroupBy;
    private int columnTableId;
    ImageView  e_imageView;
    TextView e_textView;


    /**
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_listfragment_layout, container, false);
        emptyView = (LinearLayout) view.findViewById(R.id.empty);
        // The empty view's image and text are found here, before onActivityCreated calls init,
        // which fills them.
        e_imageView = ((ImageView) emptyView.findViewById(R.id.img_blank));

        e_textView = ((TextView) emptyView.findViewById(R.id.txt_err));
        return view;
    }

    /**
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init must run before load, because initAdapter in onLoadFinished sets the adapter on
        // stickyList.
        init();
        final Bundle intent = getArguments();
        load(false, intent);
    }

    /**
     * Initialize pod module layout view.
     */
    private void init() {
        // The empty view is filled before it is attached, so a list with no rows shows this
        // message and image.
        setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(
                44, getString(R.string.no_entries)), R.drawable.blank_pod_sitting_indicator);
        stickyList = (StickyListHeadersListView) getView().findViewById(R.id.listView);
        stickyList.setOnItemClickListener(onListViewItemClickListener);
        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);
        stickyList.setEmptyView(emptyView);
    }

    private void setEmptyViewToListFragment(String errorMessage,  int imageId) {
        e_imageView.setImageResource(imageId);
        e_textView.setText(errorMessage);
    }


    /**
     * With isRestart false, initLoader keeps any existing loader with this id along with its old
     * arguments. With true, restartLoader replaces it with one built from the given Bundle.
     * forceLoad starts loading at once in both cases, and exceptions are printed and swallowed,
     * leaving the list as it was.
     */
    public void load(boolean isRestart, Bundle intent) {
        try {
            if (isRestart) {
                getLoaderManager().restartLoader(LOADER_ID, intent, PodListFragment.this).forceLoad();
            } else {
                getLoaderManager().initLoader(LOADER_ID, intent, PodListFragment.this).forceLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // args are the fragment arguments on the first load, or the Bundle passed to load(true,
        // ...) on a restart.
        return PodDAO.getSessionList(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter is created on the first result, so it exists before setGroupBy and
        // changeCursor run.
        if (adapter == null) {
            initAdapter();
        }

        // Indexes are read only when there is a first row; for a null or empty cursor the earlier
        // values stay, and getCount returns 0, so they are not used.
        if (data != null && data.moveToFirst()) {
            columnTitle = data.getColumnIndex("agenda_title");
            columnLocation = data.getColumnIndex("location_name");
            colStartTime = data.getColumnIndex("start_time");
            colEndTime = data.getColumnIndex("end_time");
            colGroupBy = data.getColumnIndex("groupby");
            columnTableNumber = data.getColumnIndex("table_num");
            columnTableId = data.getColumnIndex("table_id");
        }
        // groupBy is set before changeCursor because notifyDataSetChanged makes the list ask for
        // header ids, which read that column.
        adapter.setGroupBy(colGroupBy);
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor reference so the adapter stops reading it and reports zero rows.
        adapter.changeCursor(null);
    }

    private void initAdapter() {
        adapter = new PodListAdapter(getActivity(), null);
        stickyList.setAdapter(adapter);
    }

    /**
     * Adapter backed by a cursor, where items and ids are just positions. Every row, header and
     * header-id call moves the one shared cursor to its position before reading it.
     */
    public class PodListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        private LayoutInflater inflater;
        private Cursor cursor;
        public int agendaId = -1;

        private String podLabel;


        public Cursor getCursor() {
            return cursor;
        }

        private final SimpleDateFormat dateFormatter;
        private final SimpleDateFormat datetimeFormatter;
        private final SimpleDateFormat displayFormatter;
        private final SimpleDateFormat displayTimeFormatter;

        PodListAdapter(Context context, Cursor cursor) {

            this.cursor = cursor;
            this.inflater = LayoutInflater.from(context);
            // The pod label is read once per adapter and shown on every inflated row.
            podLabel = EventSettings.getString("pod_title", EventEdgeApplication.EVENT_ID);

            // The date-only parser and display formatter are used for headers; the DB date-time
            // parser and time formatter are used for row times.
            dateFormatter = DateUtil.getOnlyDateParserForEventTime();
            datetimeFormatter = DateUtil.getDbDateParserForEventTime();
            displayFormatter = DateUtil.getDisplayDateFormatEventTimeZone();
            displayTimeFormatter = DateUtil.getDisplayTimeFormatForEventTime();
        }

        public void changeCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        public void setGroupBy(int groupBy) {
            this.groupBy = groupBy;
        }

        private int groupBy;

        @Override
        public int getCount() {
            // Returns 0 for a null or empty cursor; moveToFirst also moves the shared cursor.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getCount();
            }

            return 0;
        }

        @Override
        public Object getItem(int position) {
            // The boxed position is returned; callers read the data from the cursor.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            cursor.moveToPosition(position);

            ViewHolder holder;
            // The label is set only when a row is inflated, because podLabel does not change for
            // the adapter's lifetime; recycled rows reuse their holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.pod_list_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.podScheduleTitle);
                holder.date = (TextView) convertView.findViewById(R.id.podScheduleTime);
                holder.location = (TextView) convertView.findViewById(R.id.podScheduleLocationName);
                holder.tableNumber = (TextView) convertView.findViewById(R.id.podTableNumber);

                TextView lblLabel = (TextView) convertView.findViewById(R.id.textPodLabel);
                lblLabel.setText(podLabel);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(cursor.getString(columnTitle));
            holder.location.setText(cursor.getString(columnLocation));
            holder.tableNumber.setText(cursor.getString(columnTableNumber));

            // Start and end are parsed from the DB format and joined, for example "9:00 AM - 9:30
            // AM" if the time formatter gives that style. If parsing fails, the date text is left
            // unchanged.
            try {
                Date parsedStartDate = datetimeFormatter.parse(cursor.getString(colStartTime));
                Date parsedEndDate = datetimeFormatter.parse(cursor.getString(colEndTime));
                String startTime = displayTimeFormatter.format(parsedStartDate);
                String endTime = displayTimeFormatter.format(parsedEndDate);
                String dateTime = startTime + " - " + endTime;
                holder.date.setText(dateTime);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {

            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.header_pod_list, null);
                holder.text = (TextView) convertView.findViewById(R.id.txtLabel);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            // The header text is the group column parsed as a date-only string and reformatted for
            // display.
            cursor.moveToPosition(position);
            Date parsedDate = null;
            try {
                parsedDate = dateFormatter.parse(cursor.getString(groupBy));

                holder.text.setText(displayFormatter.format(parsedDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Rows whose group string is equal get the same id, its hashCode, so consecutive rows on
         * the same date sit under one header.
         */
        @Override
        public long getHeaderId(int position) {
            cursor.moveToPosition(position);
            String date = cursor.getString(groupBy);
            return date.hashCode();

        }

        class HeaderViewHolder {
            TextView text;
        }

        class ViewHolder {
            TextView title;
            TextView date;
            TextView location;
            TextView tableNumber;
        }
    }

    /**
     * @see android.support.v4.app.Fragment#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result triggers onContentChanged, which makes a started loader load
        // again.
        if (resultCode == Activity.RESULT_OK) {
			Loader<Object> loader = getLoaderManager().getLoader(LOADER_ID);
            loader.onContentChanged();
        }
    }

    /**
     * OnItemClickListener of ListView of pod list.
     */
    private AdapterView.OnItemClickListener onListViewItemClickListener = new AdapterView.OnItemClickListener() {

        /**
         * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
         * android.view.View, int, long)
         */
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            // The clicked row's data is read from the adapter's cursor using the indexes cached in
            // onLoadFinished.
            Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(position);
            PodDetailActivity.PodVO pod = new PodDetailActivity.PodVO();
            pod.title = cursor.getString(columnTitle);
            pod.locaiton = cursor.getString(columnLocation);
            pod.table = cursor.getString(columnTableNumber);
            // The date is copied from the row's TextView, so the detail screen gets the already
            // formatted "start - end" text.
            pod.date = ((TextView) view.findViewById(R.id.podScheduleTime)).getText().toString();
            pod.tableId = cursor.getString(columnTableId);

            Intent podDetailIntent = new Intent(
                    getActivity(), PodDetailActivity.class);
            podDetailIntent.putExtra("arg_pod_detail",
                    pod);
            startActivity(podDetailIntent);
        }
    };

    /**
     * Returns true when the list has no children or when its first visible child starts exactly at
     * the top edge.
     */
    private boolean listIsAtTop()   // check scroll state
    {
        if (stickyList.getChildCount() == 0) return true;
        return stickyList.getChildAt(0).getTop() == 0;
    }

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Only when hosted by AttendeePodDetailActivity: the shadow is hidden while the list
            // sits at the top and shown once it scrolls.
            if (getView() != null && stickyList != null && (stickyList.getChildCount() > 0)) {
                if (getActivity() instanceof AttendeePodDetailActivity) {
                    if (listIsAtTop()) {
                        ((AttendeePodDetailActivity) getActivity()).setShadow(false);
                    } else {
                        ((AttendeePodDetailActivity) getActivity()).setShadow(true);
                    }
                }
            }
        }
    };
}
