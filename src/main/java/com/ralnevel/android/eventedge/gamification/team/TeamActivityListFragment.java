/*
 * Shows a team's activity feed as a paged, searchable list. onActivityCreated builds the adapter
 * and listeners and starts a first load. Each load runs a FetchActivities background task that
 * asks GamificationTeamAPI for a page keyed by the nextpage_ts cursor, then moves the cursor to
 * that page's last "ts". On the UI thread, a Bottom page is appended to the adapter's JSONArray,
 * while New and Top pages replace it. Pull-to-refresh starts a Top load, search starts a New load,
 * and scrolling onto the fully visible last row starts a Bottom load guarded by the loading flag
 * and hasMoreRecords.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.Constants.Load;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.RoundedImageView;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamActivityListFragment extends BaseFragment {

    public static final String             TAG                   = TeamActivityListFragment.class.getSimpleName();
    /**
     * Paging cursor sent with every fetch. After a non-empty page it holds that page's last "ts";
     * an empty value makes the next fetch fall back to a New load.
     */
    public              String             nextpage_ts           = "0000-00-00 00:00:00";
    private             SwipeRefreshLayout refreshLayout;
    private             ListView           listView;
    private             TeamActivityAdapter adapter;
    /**
     * Set by the scroll listener when a bottom load starts and cleared in that task's
     * onPostExecute, so the many onScroll calls of one fling start only one bottom load.
     */
    private             boolean            loading;
    private             FetchActivities    fetchActivity;
    /**
     * Cleared when a Bottom page comes back empty, which stops further scroll-triggered loads;
     * refreshFromTop sets it back to true.
     */
    private             boolean            hasMoreRecords        = true;
    private             ProgressBar        progressBar;
    private             String             query;
    private             String             teamId;
    private             ErrorView          errorView;
    private             View               footerView;
    private             String             imageUrl;

    /**
     * Called only from onPreExecute of a New load, so the list and the empty-state view are hidden
     * behind the full-screen spinner.
     */
    private void showProgress() {
        refreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * errorView is made visible here on every finish; onPostExecute hides it again when the
     * adapter has rows, so the empty-state message stays only for an empty list.
     */
    private void hideProgress() {
        refreshLayout.setRefreshing(false);
        refreshLayout.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void setErrorView() {
        ((ImageView) errorView.findViewById(R.id.img_blank))
                .setImageResource(R.drawable.blank_activity_indicator);
        ((TextView) errorView.findViewById(R.id.txt_err))
                .setText(R.string.team_empty_activity_records);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_common_swipe_list, null);
        ((RelativeLayout) view.findViewById(R.id.root))
                .setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        errorView = (ErrorView) view.findViewById(R.id.errorView);
        listView = (ListView) view.findViewById(R.id.listView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        return view;
    }

    protected boolean load(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Load the next page only when the last row is fully on screen
        boolean isLastItem = false;
        // True only when the last adapter position is on screen; then the last visible child's
        // bottom must not pass the list height. E.g. first 17, 3 visible, 20 total gives 17+3=20,
        // and child index 2 is checked.
        if ((firstVisibleItem + visibleItemCount) == (totalItemCount)) {
            isLastItem = listView.getChildAt(visibleItemCount - 1) != null
                    && listView.getChildAt(visibleItemCount - 1).getBottom() <= listView.getHeight();
        }
        // More than 10 rows must already be loaded, so a first page of 10 or fewer rows never
        // triggers paging.
        boolean hasResults = adapter.getCount() > 10;
        return hasMoreRecords && hasResults && isLastItem;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps fields such as the cursor, adapter and running task across
        // configuration changes.
        setRetainInstance(true);
        // Prefix for member photos; getView appends each row's "pic" value to it.
        imageUrl = UrlUtil.EE_BASE_URL +
                getString(R.string.team_member_image_base_path);
        if (getArguments() != null) {
            teamId = getArguments().getString("team_id");
        }
        // Starts with an empty JSONArray, so getCount is 0 and the load checks fail until the
        // first page arrives.
        adapter = new TeamActivityAdapter(getActivity(), null);
        listView.setAdapter(adapter);
        listView.setSelector(android.R.color.transparent);
        // Added to the list while a bottom load runs and removed in onPostExecute.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.footer, null);
        setListeners();
        setErrorView();
        // The first load uses New, so the full-screen spinner shows until the page arrives.
        refreshFromTop(Load.New);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask skips onPostExecute, so no views are touched after destruction.
        // Only the latest task is referenced, because each load replaces fetchActivity.
        if (fetchActivity != null) {
            fetchActivity.cancel(true);
        }
    }

    /**
     * The query is kept and sent with every later fetch, including bottom pages, until the next
     * search call.
     */
    public void search(String query) {
        this.query = query;
        refreshFromTop(Load.New);
    }

    public void refreshBottomList() {
        fetchActivity = new FetchActivities(Load.Bottom);
        fetchActivity.execute();
    }

    public void refreshFromTop(Load load) {
        hasMoreRecords = true;
        fetchActivity = new FetchActivities(load);
        fetchActivity.execute();
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshFromTop(Load.Top);
            }
        });

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark,
                android.R.color.holo_red_dark);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // loading is set before the footer is added and the fetch starts, so the onScroll
                // calls fired by adding the footer do not start a second bottom load.
                if (!loading && load(firstVisibleItem, visibleItemCount, totalItemCount)) {
                    loading = true;
                    listView.addFooterView(footerView);
                    refreshLayout.setRefreshing(false);
                    refreshBottomList();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

            }
        });
    }

    /**
     * Fetches one page in doInBackground and applies it to the adapter and views in onPostExecute;
     * load may be switched to New before the request.
     */
    private class FetchActivities extends AsyncTask<String, Void, Integer> {

        private JSONObject resultJSON;
        private int        newCount = 0;
        private JSONArray  pageArray;
        private Load       load;

        FetchActivities(Load load) {
            this.load = load;
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            // An empty cursor turns any load into New, so its result replaces the list instead of
            // being appended.
            if (TextUtils.isEmpty(nextpage_ts)) {
                load = Load.New;
            }
            resultJSON = GamificationTeamAPI.getTeamActivityList(load, teamId,
                    nextpage_ts, query);
            // optInt gives 0 when "code" is absent, which falls into the error branch in
            // onPostExecute.
            int code = resultJSON.optInt("code");

            if (code == 200) {
                JSONArray resultsArray = resultJSON.optJSONArray("activity");
                // A missing or empty "activity" array leaves newCount at 0, pageArray null and the
                // cursor unchanged.
                if (resultsArray != null && resultsArray.length() > 0) {
                    newCount = resultsArray.length();
                    JSONObject obj = resultsArray.optJSONObject(resultsArray.length() - 1);
                    nextpage_ts = obj.optString("ts");
                    pageArray = resultsArray;
                }
            }
            return code;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Skips all view work once the fragment is detached, because getActivity() is then
            // null.
            if (!isCancelled() && getActivity() != null) {
                if (load == Load.Top) {
                    refreshLayout.setRefreshing(false);
                } else if (load == Load.New) {
                    hideProgress();
                } else if (load == Load.Bottom) {
                    listView.removeFooterView(footerView);
                    loading = false;
                }
                // Runs for every load type after the specific handling above, so the swipe spinner
                // always stops and the list is shown again.
                hideProgress();
                if (result == 200) {
                    if (pageArray != null) {
                        if (load == Load.Bottom) {
                            adapter.appendList(pageArray);
                        } else {
                            adapter.setList(pageArray);
                        }
                    }
                    if (adapter.getCount() > 0) {
                        errorView.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                    // An empty Bottom page ends paging. An empty New result clears the list, e.g.
                    // a search answered with {"code":200,"activity":[]} leaves getCount at 0 and
                    // errorView visible.
                    if (newCount == 0) {
                        if (load == Load.Bottom) {
                            hasMoreRecords = false;
                        } else if (load == Load.New) {
                            adapter.setList(null);
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // Any non-200 code leaves the current rows in place and only shows the
                    // server's error in a snackbar.
                    ErrorsDAO.showSnackbarError(getContext(), listView, resultJSON);
                }
                // Cleared only on this non-cancelled path; onDestroy then has no finished task to
                // cancel.
                fetchActivity = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (load == Load.New) {
                showProgress();
            }
        }
    }

    /**
     * List adapter over a JSONArray of activity objects. setList swaps the array reference, and
     * appendList copies rows into the current array.
     */
    private class TeamActivityAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private String         timezone;
        private JSONArray      activitymArray = null;

        TeamActivityAdapter(Context context, JSONArray data) {
            inflater = LayoutInflater.from(context);
            if (data == null) {
                activitymArray = new JSONArray();
            } else {
                activitymArray = data;
            }
            // Suffix appended to each "ts" before parsing. It comes from the event's
            // server_timezone setting, with the device's short daylight-time zone name as the
            // default, and the leading space separates it from the time.
            timezone = " " + EventSettings.getString("server_timezone", EventEdgeApplication.EVENT_ID,
                    Calendar.getInstance().getTimeZone().getDisplayName(true, TimeZone.SHORT));
        }

        /**
         * Entries that are not JSON objects are skipped silently by the empty catch.
         */
        void appendList(JSONArray appendData) {
            for (int i = 0; i < appendData.length(); i++) {
                try {
                    activitymArray.put(appendData.getJSONObject(i));
                } catch (Exception ex) {
                }
            }
        }

        @Override
        public int getCount() {
            // setList(null) can leave the array null, which must count as an empty list here.
            if (activitymArray == null) {
                return 0;
            }
            return activitymArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return activitymArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows without an "id" field get id 0.
            JSONObject item = activitymArray.optJSONObject(position);
            if (item != null) {
                return item.optLong("id");
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The two labels are hidden only when a row is first inflated; recycled rows keep that
            // state through the ViewHolder tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.team_activity_item, null);
                holder.iv_image = (RoundedImageView) convertView.findViewById(R.id.iv_userPic);
                holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
                holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
                holder.txtPoint = (TextView) convertView.findViewById(R.id.txtPoint);
                holder.lblPoint = (TextView) convertView.findViewById(R.id.lblPoint);
                convertView.findViewById(R.id.txtlblUPTO).setVisibility(View.INVISIBLE);
                convertView.findViewById(R.id.txtPointTag).setVisibility(View.INVISIBLE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject obj = getItem(position);
            if (obj != null) {
                holder.txtTitle.setText(obj.optString("task_name"));
                try {
                    String ts = obj.optString("ts");
                    // The date line is the earnPoint string, a space, then the gamification form
                    // of the parsed "ts" plus the zone suffix.
                    holder.txtDate.setText(getString(R.string.earnPoint) +
                            " " + DateUtil.getGamifucationDate(
                            DateUtil.getFullDate(ts + timezone)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // A missing "points" value is shown as 0.
                holder.txtPoint.setText(String.format(Locale.getDefault(), "%d", obj.optInt("points")));
                // Requests the photo at imageUrl plus the row's "pic", with speakerstandard as the
                // drawable passed to the loader.
                EventEdgeApplication.mImageLoader.get(imageUrl +
                        obj.optString("pic"), holder.iv_image, R.drawable.speakerstandard);
                holder.lblPoint.setText(getString(R.string.points_lable));
            }
            return convertView;
        }

        public void setList(JSONArray jsonArray) {
            this.activitymArray = jsonArray;
        }

        private class ViewHolder {
            RoundedImageView iv_image;
            TextView txtTitle;
            TextView txtDate;
            TextView txtPoint;
            TextView lblPoint;
        }
    }
}
