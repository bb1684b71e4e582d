/*
 * Shows a paged, pull-to-refresh list of team leaderboard rows that are fetched in the background.
 * onActivityCreated wires up the adapter and listeners and then starts the first load. Each load
 * creates a FetchLeaders task and stores it in fetchLeaders. The task calls
 * GamificationTeamAPI.getLeadersList with the adapter's nextPage cursor and the current query,
 * then on the main thread replaces or appends rows and updates the empty, offline and paging
 * states. A non-null fetchLeaders makes swipe refreshes be ignored until onPostExecute clears it.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.RetryErrorView;
import com.ralnevel.android.ui.RoundedImageView;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeadersListFragment extends BaseFragment {

    /*
     * TAG for Fragment
     */
    public static final String TAG = "LeadersListFragment";

    private static final int MAX = 7;

    private LeaderAdapter adapter;
    private SwipyRefreshLayout refreshLayout;
    private PageListView listView;
    private ProgressBar progressBar;
    /**
     * Most recent load task; the swipe listener treats a non-null value as a load in progress, and
     * onPostExecute resets it to null.
     */
    private FetchLeaders fetchLeaders;
    private ErrorView errorView;
    private RetryErrorView retryErrorView;
    /**
     * Search text passed to every fetch; it stays null until search is called.
     */
    private String query;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent drops the root's XML layout params, so the next lines set
        // MATCH_PARENT on the root explicitly.
        View rootView = inflater.inflate(R.layout.common_swipe_list_layout, null);
        RelativeLayout root = (RelativeLayout) rootView.findViewById(R.id.root);
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.swipe_container);
        errorView = (ErrorView) rootView.findViewById(R.id.errorView);

        listView = (PageListView) rootView.findViewById(R.id.listView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        retryErrorView = (RetryErrorView) rootView.findViewById(R.id.offlineView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained fragment is not destroyed on configuration changes, so onDestroy, and the
        // task cancel in it, runs only on real teardown.
        setRetainInstance(true);
        adapter = new LeaderAdapter(getActivity(), null);

        listView.setAdapter(adapter);
        listView.setSelector(android.R.color.transparent);

        setListeners();
        setErrorView();
        showProgress();
        // A New load also calls showProgress again from onPreExecute, so the full-screen spinner
        // stays up until the first result arrives.
        refreshFromTop(Constants.Load.New);
    }

    private void showProgress() {
        refreshLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        // Also stops any swipe spinner, so one call ends both kinds of loading indicator.
        refreshLayout.setRefreshing(false);
        refreshLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void setErrorView() {
        ImageView emptyImage = (ImageView) errorView.findViewById(R.id.img_blank);
        emptyImage.setImageResource(R.drawable.blank_leaderboard_indicator);

        TextView emptyText = (TextView) errorView.findViewById(R.id.txt_err);
        emptyText.setText(CommonsDAO.getModuleEmptyText(31,
                getString(R.string.no_entries)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) makes AsyncTask skip onPostExecute, so a finished request cannot touch the
        // views of a destroyed fragment.
        if (fetchLeaders != null) {
            fetchLeaders.cancel(true);
        }
    }

    /**
     * A Bottom load appends the next page, but doInBackground turns it into New when no cursor is
     * stored yet.
     */
    public void refreshBottomList() {
        fetchLeaders = new FetchLeaders(Constants.Load.Bottom);
        fetchLeaders.execute();
    }

    /**
     * Only the swipe listener checks for a running task; this method always starts a new one and
     * overwrites the reference.
     */
    public void refreshFromTop(Constants.Load load) {
        fetchLeaders = new FetchLeaders(load);
        fetchLeaders.execute();
    }

    /**
     * Setup all listeners for loading to refresh
     */
    private void setListeners() {
        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full-screen retry starts again from scratch with a New load, which brings
                // back the full-screen progress bar.
                retryErrorView.hideError();
                refreshFromTop(Constants.Load.New);
            }
        });

        listView.setPagingableListener(new PageListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                refreshBottomList();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Ignores a swipe while a task is pending and stops its spinner right away, so two
                // requests for the same cursor cannot both run from swipes.
                if (fetchLeaders != null) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                // A top swipe reloads with Top, which replaces the list without the full-screen
                // progress. Any other direction pages downward.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    refreshFromTop(Constants.Load.Top);
                } else {
                    refreshBottomList();
                }
            }
        });

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark, android.R.color.holo_red_dark);

        // The list footer's retry only clears the error state; it does not start a fetch itself.
        listView.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryErrorView.hideError();
                refreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * The guard skips the reload when the fragment is detached. The query is kept, and every later
     * fetch sends it too.
     */
    public void search(String query) {
        if (getActivity() != null) {
            this.query = query;
            retryErrorView.hideError();
            errorView.setVisibility(View.GONE);
            refreshFromTop(Constants.Load.New);
        }
    }

    /**
     * The String parameters are unused; the Integer result is the response "code" that
     * onPostExecute branches on.
     */
    private class FetchLeaders extends AsyncTask<String, Void, Integer> {
        private Constants.Load load;

        FetchLeaders(Constants.Load load) {
            this.load = load;
        }

        private JSONObject resultJSON;
        private JSONArray array;
        private int newCount = 0;

        @Override
        protected Integer doInBackground(String... strings) {
            // With no cursor, any load becomes New. For example, a Bottom request before any page
            // has loaded then replaces the list instead of appending to it.
            if (TextUtils.isEmpty(adapter.nextPage)) {
                load = Constants.Load.New;
            }

            resultJSON = GamificationTeamAPI.getLeadersList(load, adapter.nextPage,query);
            // optInt returns 0 when "code" is absent, so such a response falls into the generic
            // error branch. A code of -1 is handled as offline.
            int code = resultJSON.optInt("code");
            if (code == HttpURLConnection.HTTP_OK) {
                array = resultJSON.optJSONArray("team");
                // The cursor moves only on a non-empty page. A missing "next" gives an empty
                // string, which forces the following load to be New.
                if (array != null && array.length() > 0) {
                    adapter.nextPage = resultJSON.optString("next");
                }
            }

            return code;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // When the task is cancelled or detached, it returns before fetchLeaders is reset, so
            // the reference keeps pointing at this task.
            if (isCancelled() || getActivity() == null) {
                return;
            }
            hideProgress();
            refreshLayout.setRefreshing(false);
            retryErrorView.hideError();

            // Offline: the full-screen offline view appears only when there are no rows to show. A
            // failed Bottom load also shows the list's footer retry.
            if (result == -1) {
                if (adapter.getCount() == 0) {
                    errorView.setVisibility(View.GONE);
                    retryErrorView.showOfflineError();
                }
                if (load == Constants.Load.Bottom) {
                    listView.showRetryView();
                }
            } else if (result == HttpURLConnection.HTTP_OK) {

                // newCount stays 0 unless the page has rows, so an absent or empty "team" array
                // goes through the no-data branch below.
                if (array != null && array.length() > 0) {
                    newCount = array.length();
                    if (load == Constants.Load.Bottom) {
                        adapter.appendList(array);
                    } else {
                        adapter.setList(array);
                    }
                    adapter.notifyDataSetChanged();

                }
                // Paging rule traced: 10 or more rows keep paging on, while 7 rows turn it off.
                // Zero rows on Bottom stop paging and show a snackbar, zero on New clear the list,
                // and zero on Top leave the current rows unchanged.
                if (newCount <= 0) {
                    if (load == Constants.Load.Bottom) {
                        listView.setHasMoreItems(false);
                        CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.err_no_more_data));
                    } else if (load == Constants.Load.New) {
                        adapter.setList(new JSONArray());
                        adapter.notifyDataSetChanged();
                    }
                } else if (newCount < 10) {
                    listView.setHasMoreItems(false);
                } else {
                    listView.setHasMoreItems(true);
                }

                // After a success the empty-state view tracks the adapter, so it reflects appended
                // as well as replaced data.
                if (adapter.getCount() == 0) {
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    errorView.setVisibility(View.GONE);
                }

            } else {
                // Any other code shows the retry view with a message that ErrorsDAO builds from
                // the response JSON.
                retryErrorView.showError(R.drawable.blank_leaderboard_indicator, ErrorsDAO.getErrorMessage(getActivity(), resultJSON));
            }
            // Clearing the reference lets the next swipe start a load.
            fetchLeaders = null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only New shows the full-screen progress; Top and Bottom loads rely on the swipe
            // spinner.
            if (load == Constants.Load.New) {
                showProgress();
            }
        }
    }

    /**
     * Holds the rows as one JSONArray plus the nextPage cursor, and FetchLeaders reads and writes
     * both fields directly.
     */
    private class LeaderAdapter extends BaseAdapter {

        private class ViewHolder {
            TextView name, teamRank, points;
            LinearLayout image_layout;
        }

        private LayoutInflater inflater;
        /**
         * Stays null until the first non-empty page supplies "next".
         */
        private String nextPage = null;
        private JSONArray leadersArray = null;
        private LinearLayout.LayoutParams param;
        private int myTeamBackColor;
        int size = 0;
        /**
         * Number of avatar slots in each row: 5 unless the event's "team_size" setting gives
         * another value.
         */
        private int maxMemberCount=5;

        LeaderAdapter(Context context, JSONArray leadersArray) {
            inflater = LayoutInflater.from(context);
            if (leadersArray == null) {
                this.leadersArray = new JSONArray();
            } else this.leadersArray = leadersArray;
            // Pixel size of one avatar, used both for its layout params and as the image's max
            // size.
            size = getResources().getDimensionPixelSize(R.dimen.team_image_widht);
            param = new LinearLayout.LayoutParams(size, size);
            // The margin is in raw pixels, not dp.
            param.rightMargin=8;

            // Background used for the row whose "my_team" flag is true.
            myTeamBackColor = GraphicsUtil.parseColor("#33FFE066");

            maxMemberCount=EventSettings.getInt("team_size", EventEdgeApplication.EVENT_ID,5);
        }

        /**
         * Copies the incoming objects one by one into the existing array. An entry that is not a
         * JSON object is logged and skipped.
         */
        void appendList(JSONArray leadersArray) {
            for (int i = 0; i < leadersArray.length(); i++) {
                try {
                    this.leadersArray.put(leadersArray.getJSONObject(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getCount() {
            if (leadersArray == null) return 0;
            return leadersArray.length();
        }

        @Override
        public JSONObject getItem(int i) {
            return leadersArray.optJSONObject(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the row's "id" field, or 0 when the row or the field is missing.
            JSONObject jsonObject = leadersArray.optJSONObject(i);
            if (jsonObject != null) {
                return jsonObject.optLong("id");
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row gets its avatar views built once here; recycled rows reuse them, so every
            // holder has maxMemberCount children.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.team_leaders_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.txtTeamName);
                holder.teamRank = (TextView) convertView.findViewById(R.id.txtTeamNo);
                holder.points = (TextView) convertView.findViewById(R.id.txtTeamPoint);
                holder.image_layout = (LinearLayout) convertView.findViewById(R.id.teamMemebersImg);


                for (int i = 0; i < maxMemberCount; i++) {
                    RoundedImageView imageView = new RoundedImageView(getActivity());
                    imageView.setOval(true);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setMaxImageSize(size);
                    imageView.setDefaultImageResId(R.drawable.default_people_rounded);

                    holder.image_layout.addView(imageView, param);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject item = getItem(position);
            if (item != null) {
                holder.name.setText(item.optString("nm"));
                holder.teamRank.setText(getString(R.string.gamification_leaderboard_ranking, item.optInt("rank")));
                holder.points.setText(String.format(Locale.getDefault(), "%d", item.optInt("points")));


                JSONArray jsonArray=item.optJSONArray("pics");
                // Avatars are updated only when "pics" exists. Example: with 3 pics and 5 slots,
                // slots 0 to 2 are shown and slots 3 to 4 are hidden. An empty entry passes a null
                // URL instead of building a path.
                if(jsonArray!=null){
                    for (int i = 0; i < maxMemberCount; i++) {
                        RoundedImageView imageView=(RoundedImageView)holder.image_layout.getChildAt(i);
                        if(i<jsonArray.length()) {
                            if (!TextUtils.isEmpty(jsonArray.optString(i))) {
                                imageView.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.team_member_image_base_path) + jsonArray.optString(i), EventEdgeApplication.mImageLoader);
                            } else {
                                imageView.setImageUrl(null, EventEdgeApplication.mImageLoader);
                            }

                            imageView.setVisibility(View.VISIBLE);
                        }else{
                            imageView.setVisibility(View.GONE);
                        }
                    }
                }

                // "my_team" is read as a string and converted by CommonUtil.toBoolean. The else
                // branch resets the color because views are recycled.
                if (CommonUtil.toBoolean(item.optString("my_team"))) {
                    convertView.setBackgroundColor(myTeamBackColor);
                } else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            return convertView;
        }

        /**
         * Swaps in the given array by reference. Callers follow it with notifyDataSetChanged so
         * the list redraws.
         */
        public void setList(JSONArray array) {
            this.leadersArray = array;
        }
    }

}
