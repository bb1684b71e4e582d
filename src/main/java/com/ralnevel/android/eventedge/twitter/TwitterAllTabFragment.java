/*
 * Shows a scrolling list of search results from the Twitter API for the event's configured search
 * terms, where pulling from the top fetches newer tweets and pulling from the bottom or reaching
 * the end of the list fetches older ones. onActivityCreated wires the adapter and listeners and
 * then calls createList, which builds the query and starts the first load unless a list is already
 * held. Three AsyncTasks run the search off the main thread and then update the UI in
 * onPostExecute. They share currentTweetList, the two query strings and allTweetMaxId. The list is
 * kept newest first: newer tweets are inserted at the front and older pages are appended.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.RetryErrorView;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.models.MediaEntity;
import com.twitter.sdk.android.core.models.Search;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;

/**
 * Implements RemoteBitmapCallback so finished image downloads refresh the rows, and
 * TwitterUpdater, which the activity uses to call createList.
 */
public class TwitterAllTabFragment extends BaseFragment implements RemoteBitmapCallback, TwitterActivity.TwitterUpdater {

    private PageListView listView;
    private ProgressBar progressBar;
    private ErrorView errorView;
    private RetryErrorView retryErrorView;
    private SwipyRefreshLayout refreshLayout;
    /**
     * Page size passed as the count argument of every search request.
     */
    private int NO_OF_PER_REQ = 50;
    /**
     * Null until a load sets it; ordered newest first, so index 0 is the sinceId anchor for newer
     * tweets and the last element is the maxId anchor for older ones.
     */
    private List<Tweet> currentTweetList;
    public TweetListAdapter adapter;
    /**
     * createList sets both to the same OR-joined query; they stay null if the setting is empty or
     * not a valid JSON array.
     */
    private String bottomQuery, topQuery;
    /**
     * Bound to the looper of the thread that creates the fragment, so posted runnables run on that
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Starts at -1 and is passed as maxId by the initial load; RefreshFromBottom moves it to the
     * oldest fetched id, so a later initial load resumes from that depth rather than the newest
     * tweets.
     */
    private long allTweetMaxId = -1;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without a parent, so the root loses its XML layout params; the next line sets
        // MATCH_PARENT in code instead.
        View v = inflater.inflate(R.layout.swipy_pager_list_layout, null);
        ((RelativeLayout) (v.findViewById(R.id.root))).setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout = (SwipyRefreshLayout) v.findViewById(R.id.swipe_container);
        errorView = (ErrorView) v.findViewById(R.id.errorView);
        retryErrorView = (RetryErrorView) v.findViewById(R.id.offlineView); //when no internet connectivity
        listView = (PageListView) v.findViewById(R.id.listView);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init must run before createList because createList and every task call methods on
        // adapter, which is null until init creates it.
        init();
        setEmptyViews();
        setListeners();
        createList();
    }

    private void init() {
        adapter = new TweetListAdapter(getActivity(), false);
        listView.setAdapter(adapter);
        listView.setPagingableListener(new PageListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                // Automatic paging passes autoload true, so the list is not scrolled and an end of
                // results is reported with a toast instead of a snackbar.
                new RefreshFromBottom(true).execute();
            }
        });
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // With no tweets yet, a top pull rebuilds the query and reloads, and the spinner
                // is cleared at once because createList shows its own progress bar; otherwise
                // RefreshTopTweetTask clears it when it finishes.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    if (currentTweetList == null || currentTweetList.size() == 0) {
                        createList();
                        refreshLayout.setRefreshing(false);
                    } else {
                        refreshTopList();
                    }
                } else {
                    // A bottom pull with no tweets falls back to the initial load; otherwise it
                    // pages older tweets with autoload false.
                    if (currentTweetList == null || currentTweetList.size() == 0) {
                        new LoadInitialTweetsTask().execute();
                    } else {
                        new RefreshFromBottom(false).execute();
                    }
                }
            }
        });
        listView.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RefreshFromBottom(false).execute(); //load more tweets when view bottom reached error view is displayed. Its retry click
            }
        });

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark,
                android.R.color.holo_red_dark);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Header rows come first in the ListView, so they are subtracted to get the
                    // list index.
                    int index = position - listView.getHeaderViewsCount();
                    // A position past the last tweet makes get throw, and the catch below turns
                    // any such failure into a click that does nothing.
                    if (index <= currentTweetList.size()) {
                        Tweet tweet = currentTweetList.get(index);
                        Intent intent = new Intent(getActivity(), TweetDetailActivity.class);
                        intent.putExtra("tweetid", tweet.getId());
                        intent.putExtra("userscreenname", tweet.user.screenName);
                        intent.putExtra("username", tweet.user.name);
                        intent.putExtra("tweetsource", tweet.source);
                        intent.putExtra("tweettext", tweet.text);
                        intent.putExtra("imageurl", tweet.user.profileImageUrlHttps);
                        intent.putExtra("createddate", tweet.createdAt);
                        // Only the first media URL is passed, and only when it is non-empty;
                        // entities are present because every search call asks for them.
                        List<MediaEntity> mediaEntities = tweet.entities.media;
                        if (mediaEntities != null && mediaEntities.size() > 0) {
                            if (!TextUtils.isEmpty(mediaEntities.get(0).mediaUrl))
                                intent.putExtra("media", mediaEntities.get(0).mediaUrl);
                        }
                        startActivity(intent);
                    }
                } catch (Exception ignored) {
                }
            }
        });

        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry from the offline view reruns the whole initial load, which shows the
                // progress bar again.
                new LoadInitialTweetsTask().execute(); //retry the initial load from the offline error view
            }
        });

    }

    public void setEmptyViews() {
        setErrorView();
    }

    private void refreshTopList() {
        new RefreshTopTweetTask().execute();
    }

    @Override
    public void createList() {

        // The progress bar is always hidden again later, either directly in the reuse branch below
        // or by LoadInitialTweetsTask.onPostExecute.
        showProgress();
        if (!TextUtils.isEmpty(SocialSettings.getString(Constants.TWITTER_SEARCH_TERM, EventEdgeApplication.EVENT_ID))) {
            try {
                // The setting holds a JSON array of terms joined with OR; for example
                // ["#mic","mic2015"] becomes "#mic OR mic2015". On a parse error the previous
                // query strings are kept.
                JSONArray array = new JSONArray(SocialSettings.getString(Constants.TWITTER_SEARCH_TERM, EventEdgeApplication.EVENT_ID));
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < array.length(); i++) {
                    if (i > 0)
                        stringBuilder.append(" OR ");
                    stringBuilder.append(array.get(i));
                }
                bottomQuery = stringBuilder.toString();
                topQuery = stringBuilder.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // An existing list, for example one kept while the view was recreated, is rebound without
        // a network call.
        if (currentTweetList != null && currentTweetList.size() > 0) {
            refreshLayout.setRefreshing(false);
            adapter.setList(currentTweetList);
            listView.setAdapter(adapter);
            hideProgress();
        } else {
            new LoadInitialTweetsTask().execute();
        }
    }

    private void showProgress() {
        // Hides the whole swipe container, list included, so only the spinner is visible during a
        // full load.
        refreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        refreshLayout.setVisibility(View.VISIBLE);
        // Leaves errorView alone; checkForEmptyList decides whether the empty message shows.
        progressBar.setVisibility(View.GONE);
    }


    private void checkForEmptyList() {
        if ((currentTweetList == null || currentTweetList.size() == 0)) {
            errorView.setVisibility(View.VISIBLE);
        } else
            errorView.setVisibility(View.GONE);
    }


    /**
     * Loads the page of tweets older than the last one shown and appends it to the list.
     */
    private class RefreshFromBottom extends AsyncTask<Void, Void, Integer> {

        /**
         * List size before the append; a manual pull scrolls to this position, which is the first
         * new row.
         */
        private int oldCount;
        private final boolean autoload;
        /**
         * Carries the page from doInBackground to onPostExecute, where the shared list is changed
         * on the main thread.
         */
        private List<Tweet> fetchedTweets;

        RefreshFromBottom(final boolean autoload) {
            this.autoload = autoload;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A manual pull first scrolls to the end so the user sees the new rows arrive.
            if (!autoload)
                listView.smoothScrollToPosition(currentTweetList.size());
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Result codes: 200 means new tweets, 404 means nothing older (also used when there is
            // no list to page from), and -1 means the request failed.
            int code = 404;
            if (currentTweetList == null || currentTweetList.size() <= 0)
                return code;

            try {
                oldCount = currentTweetList.size();
                // The arguments are query, four unused filters, count, until, sinceId null and
                // maxId set to the oldest shown id, then includeEntities true.
                Call<Search> call = TwitterCore.getInstance().getApiClient()
                        .getSearchService().tweets(bottomQuery, null, null, null,
                                null, NO_OF_PER_REQ, null, null, currentTweetList.get(currentTweetList.size() - 1).getId(), true);
                // A null body makes the next line throw, and the catch reports that as -1.
                Search result = call.execute().body();
                List<Tweet> tweets = result.tweets;

                if (tweets != null && tweets.size() > 0) {
                    // max_id is inclusive, so the last tweet already shown may come back first
                    if (currentTweetList.get(currentTweetList.size() - 1).hashCode() == tweets.get(0).hashCode()) {

                        // The returned list may reject remove, so a mutable copy is made and used
                        // in its place.
                        try {
                            tweets.remove(0);
                        } catch (UnsupportedOperationException op) {
                            List<Tweet> tweets2 = new ArrayList<>(tweets);
                            tweets2.remove(0);
                            tweets = tweets2;
                        }
                    }
                    fetchedTweets = tweets;
                    // If the API returned only the duplicate, for example one tweet equal to the
                    // last shown, removing it leaves zero tweets, so code stays 404 and the end of
                    // results is reported.
                    if (tweets.size() > 0)
                        allTweetMaxId = tweets.get(tweets.size() - 1).getId();
                }
                if (tweets != null && tweets.size() > 0)
                    code = 200;
            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
            }
            return code;
        }

        @Override
        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);
            // The task can finish after the fragment has left its activity; the UI calls below
            // need a live activity.
            if (getActivity() == null) {
                return;
            }
            refreshLayout.setRefreshing(false);
            // A 404 while offline is shown as a network failure, so the retry row appears instead
            // of an end-of-results message.
            if (code == 404 && !NetworkUtil.isOnline(getActivity())) {
                code = -1;
            }
            if (code == 200) {
                currentTweetList.addAll(fetchedTweets);
                // Paging stays enabled after each successful page until a page comes back empty.
                listView.setHasMoreItems(true);
                adapter.setList(currentTweetList);
                adapter.notifyDataSetChanged();
                checkForEmptyList();
                // For example, with oldCount 50 and 49 new tweets the list scrolls to position 50.
                if (!autoload && currentTweetList.size() > oldCount)
                    listView.smoothScrollToPosition(oldCount);

            } else if (code == -1) {
                listView.showRetryView();
                CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.err_msg_no_internet));

            } else if (code == 404) {
                listView.setHasMoreItems(false);
                if (!autoload) {
                    // For a long list the snackbar adds an action that scrolls back to the top.
                    if (listView.getCount() > 15) {
                        CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.twitter_end_of_result), getString(R.string.twitter_end_of_result_go_top), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listView.smoothScrollToPosition(0);
                            }
                        });
                    } else {
                        CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.twitter_end_of_result));
                    }

                } else {
                    // Automatic paging uses a lighter toast, since the user did not ask for the
                    // load.
                    CommonUtil.showToast(getActivity(), getString(R.string.twitter_end_of_result));
                }
            }
        }
    }

    /**
     * Fetches tweets newer than the first one shown and inserts them at the front of the list.
     */
    private class RefreshTopTweetTask extends AsyncTask<Void, Void, Integer> {

        private List<Tweet> newTweets;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);
            if (isDetached() || getActivity() == null) {
                return;
            }
            if (code == 200 && newTweets != null) {
                if (currentTweetList == null) {
                    currentTweetList = new ArrayList<>();
                }
                // Inserting at index 0 keeps the list newest first.
                currentTweetList.addAll(0, newTweets);
            }
            checkForEmptyList();
            refreshLayout.setRefreshing(false);
            if (code == 200) {
                adapter.setList(currentTweetList);
                adapter.notifyDataSetChanged();
            } else {
                // Every non-200 result is reported as a lost connection.
                CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.err_msg_no_internet));
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int code = -1;
            try {
                // Both callers start this task only with a non-empty list, so the first tweet's id
                // is the sinceId anchor.
                long tweetId = 0;
                if (currentTweetList != null)
                    tweetId = currentTweetList.get(0).getId();
                Call<Search> call = TwitterCore.getInstance().getApiClient()
                        .getSearchService().tweets(topQuery, null, null, null, null,
                                NO_OF_PER_REQ, null, tweetId, null, true);
                Search result = call.execute().body();
                List<Tweet> tweets = result.tweets;
                if (tweets != null && tweets.size() > 0) {
                    newTweets = new ArrayList<>(tweets);
                }
                // An empty result still counts as success; newTweets then stays null and nothing
                // is added.
                code = 200;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return code;
        }
    }


    /**
     * Replaces the list with a first page of search results and moves the screen between progress,
     * list and error states.
     */
    private class LoadInitialTweetsTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            // Hides any offline error left by an earlier failed attempt before the new load
            // starts.
            retryErrorView.hideError();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int code;
            try {
                Call<Search> call = TwitterCore.getInstance().getApiClient()
                        .getSearchService().tweets(bottomQuery, null, null, null, null, NO_OF_PER_REQ, null, null, allTweetMaxId, true);
                Search result = call.execute().body();
                List<Tweet> tweets = result.tweets;
                // Copied into an ArrayList so later appends and inserts work even if the returned
                // list cannot be changed; a null list throws and yields -1.
                currentTweetList = new ArrayList<>(tweets);
                code = 200;
            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
            }
            return code;
        }

        @Override
        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);
            if (isDetached() || getActivity() == null) {
                return;
            }
            hideProgress();
            checkForEmptyList();
            if (code == 200) {
                refreshLayout.setEnabled(true);
                // Paging is only enabled when the first page has more than 10 tweets; for example
                // 8 results disable it and 11 enable it.
                listView.setHasMoreItems(currentTweetList.size() > 10);
                adapter.setList(currentTweetList);
                adapter.notifyDataSetChanged();
                return;
            }
            // On failure the empty view and swipe refresh are turned off so the retry view is the
            // only way to reload.
            listView.setHasMoreItems(false);
            errorView.setVisibility(View.GONE);
            refreshLayout.setEnabled(false);
            if (code == -1) {
                retryErrorView.showOfflineError();
            } else if (code == -1000) {
                retryErrorView.showError(R.drawable.ic_error_unknown, R.string.twitter_err_key_not_set);
            }
        }
    }

    private void setErrorView() {
        ImageView errorImage = (ImageView) errorView.findViewById(R.id.img_blank);
        errorImage.setImageResource(R.drawable.blank_twitter_indicator);
        TextView errorText = (TextView) errorView.findViewById(R.id.txt_err);
        String defaultText = getString(R.string.no_entries);
        // Passes no_entries as the default for the text that CommonsDAO returns for this module.
        errorText.setText(CommonsDAO.getModuleEmptyText(14, defaultText));
    }

    @Override
    public void onImageDownload(int i) {

        // The download callback is forwarded through handler so notifyDataSetChanged runs on the
        // handler's thread, not the caller's.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });

    }
}
