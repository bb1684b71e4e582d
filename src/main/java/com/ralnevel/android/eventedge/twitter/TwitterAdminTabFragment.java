/*
 * Shows a paged, pull-to-refresh list of tweets from the timeline of the screen name stored under
 * TWITTER_ADMIN_TERM for the current event, and opens TweetDetailActivity when a row is tapped.
 * onCreateView binds the views, then onActivityCreated sets up the adapter, error view and
 * listeners before createList starts the first load. Three AsyncTasks call the Twitter Kit
 * statuses userTimeline endpoint. LoadInitialTweetsTask replaces currentTweetList,
 * RefreshFromBottom appends older tweets using allTweetMaxId as max id, and RefreshTopTweetTask
 * prepends newer tweets using the first tweet's id as since id. The background threads write the
 * shared list and cursor, and each onPostExecute pushes the list into the adapter and updates the
 * progress, error and retry views.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.RetryErrorView;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.models.MediaEntity;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class TwitterAdminTabFragment extends BaseFragment implements TwitterActivity.TwitterUpdater {
    private Twitter twitter;
    private PageListView listView;
    private SwipyRefreshLayout refreshLayout;
    /**
     * Shared tweet list, ordered newest first. It is null until a load succeeds, is replaced by
     * the initial load and is then grown at either end by the refresh tasks.
     */
    private List<Tweet> currentTweetList;
    private TweetListAdapter adapter;
    /**
     * Id of the oldest loaded tweet, used as the max id cursor for loading older pages. It starts
     * at -1 and createList resets it to 0 when it clears the list.
     */
    private long allTweetMaxId = -1;

    /**
     * Number of tweets requested per userTimeline call.
     */
    private int NO_OF_PER_REQ = 50;
    private ErrorView errorView;
    private ProgressBar progressBar;
    private RetryErrorView retryErrorView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent drops the root's layout params, so the next line gives the
        // root full-size params explicitly.
        View rootView = inflater.inflate(R.layout.swipy_pager_list_layout, null);
        rootView.findViewById(R.id.root).setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.swipe_container);
        errorView = (ErrorView) rootView.findViewById(R.id.errorView);
        retryErrorView = (RetryErrorView) rootView.findViewById(R.id.offlineView);
        listView = (PageListView) rootView.findViewById(R.id.listView);
        progressBar =  (ProgressBar) rootView.findViewById(R.id.progressBar);
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init must run before createList, because createList calls adapter.notifyDataSetChanged
        // on the adapter that init creates.
        init();
        setErrorView();
        setLiteners();
        createList();
    }

    private void init() {
        adapter = new TweetListAdapter(getActivity(), false);
        listView.setAdapter(adapter);
        listView.setPagingableListener(new PageListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                // Paging from the list end passes autoload true, so no scrolling is done and the
                // end of results is reported with a toast instead of a snackbar.
                new RefreshFromBottom(true).execute();
            }
        });
    }

    private void setLiteners() {
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(final SwipyRefreshLayoutDirection direction) {

                // On a top swipe with no tweets, a full reload runs; it shows its own progress
                // bar, so the swipe spinner is stopped at once. Otherwise only newer tweets are
                // fetched.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    if (currentTweetList == null || currentTweetList.size() == 0) {
                        createList();
                        refreshLayout.setRefreshing(false);
                    } else {
                        refreshTopList();
                    }
                } else {
                    // On a bottom swipe with no tweets, the initial load is retried; otherwise
                    // older tweets are appended with autoload false.
                    if (currentTweetList == null || currentTweetList.size() == 0) {
                        new LoadInitialTweetsTask().execute();
                    } else {
                        new RefreshFromBottom(false).execute();
                    }
                }
            }
        });

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_red_dark);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any exception thrown while reading the tweet or building the intent is caught
                // and dropped, so the tap then opens nothing.
                try {
                    // Converts the adapter position to an index into currentTweetList by removing
                    // the header rows.
                    int actualPosition = position - listView.getHeaderViewsCount();
                    if (actualPosition <= currentTweetList.size()) {
                        Tweet tweet = currentTweetList.get(actualPosition);
                        Intent intent = new Intent(getActivity(), TweetDetailActivity.class);
                        intent.putExtra("tweetid", tweet.getId());
                        intent.putExtra("userscreenname", tweet.user.screenName);
                        intent.putExtra("username", tweet.user.name);
                        intent.putExtra("tweetsource", tweet.source);
                        intent.putExtra("tweettext", tweet.text);
                        intent.putExtra("imageurl", tweet.user.profileImageUrlHttps);
                        intent.putExtra("createddate", tweet.createdAt);
                        final List<MediaEntity> mediaEntities = tweet.entities.media;
                        // Only the first media entity's URL is passed, and only when it is
                        // non-empty.
                        if (mediaEntities != null && mediaEntities.size() > 0 && !TextUtils.isEmpty(mediaEntities.get(0).mediaUrl)) {
                            intent.putExtra("media", mediaEntities.get(0).mediaUrl);
                        }
                        startActivity(intent);
                    }
                } catch (Exception e) {
                }
            }
        });

        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry from the offline or error view repeats the full initial load.
                new LoadInitialTweetsTask().execute();
            }
        });
    }

    private void refreshTopList() {
        new RefreshTopTweetTask().execute();
    }

    @Override
    public void createList() {
        showProgress();
        if (currentTweetList != null && currentTweetList.size() > 0) {
            currentTweetList.clear();
            allTweetMaxId = 0;
        }
        // The adapter is notified now so that the cleared rows disappear before the new data
        // arrives.
        adapter.notifyDataSetChanged();
        if (!TextUtils.isEmpty(SocialSettings.getString(Constants.TWITTER_ADMIN_TERM, EventEdgeApplication.EVENT_ID))) {
            new LoadInitialTweetsTask().execute();
        } else {
            hideProgress();
        }

    }


    /**
     * The empty-state view is visible when the list is null or empty and hidden otherwise.
     */
    private void checkForEmptyList() {
        if (currentTweetList != null && currentTweetList.size() > 0)
            errorView.setVisibility(View.GONE);
        else
            errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Maps IOExceptions, or any exception caused by UnknownHostException, to -1, which is shown as
     * the offline error. Every other exception becomes -100, which is shown as the protected-tweet
     * error.
     */
    private int handleException(Exception e) {
        int error;
        if (e instanceof IOException || e.getCause() instanceof UnknownHostException) {
            error = -1;
        } else {
            error = -100;
        }

        return error;
    }

    private void showProgress() {
        // Hides both the list container and the empty view while loading. hideProgress restores
        // only the container and leaves the empty view to checkForEmptyList.
        refreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }


    private void hideProgress() {
        refreshLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void setErrorView() {
        ((ImageView) errorView.findViewById(R.id.img_blank)).setImageResource(R.drawable.blank_twitter_indicator);
        ((TextView) errorView.findViewById(R.id.txt_err)).setText(
                CommonsDAO.getModuleEmptyText(14, getString(R.string.no_entries)));
    }


    /**
     * Loads the first page of the timeline and replaces the shared list. It returns 200 on success
     * or a code from handleException on failure.
     */
    private class LoadInitialTweetsTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            retryErrorView.hideError();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int code = 0;
            try {
                Call<List<Tweet>> call = TwitterCore.getInstance().getApiClient().getStatusesService().
                        userTimeline(null, SocialSettings.getString(Constants.TWITTER_ADMIN_TERM, EventEdgeApplication.EVENT_ID),
                                NO_OF_PER_REQ, null, null, null, null, null, null);
                // Copies the body into a mutable ArrayList so later addAll calls work. A null body
                // makes this constructor throw a NullPointerException, which is caught and mapped
                // to -100.
                currentTweetList = new ArrayList<>(call.execute().body());
                if (currentTweetList != null && currentTweetList.size() > 0) {
                    Log.d("TwitterTest", currentTweetList.toString());
                    // The timeline comes back newest first, so the last element is the oldest
                    // tweet and becomes the cursor for paging older tweets.
                    allTweetMaxId = currentTweetList.get(currentTweetList.size() - 1).getId();
                }
                code = 200;
            } catch (Exception e) {
                e.printStackTrace();
                code = handleException(e);
            }
            return code;
        }


        @Override
        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);
            // The result is ignored once the fragment is detached or has no activity.
            if (!isDetached() && getActivity() != null) {
                hideProgress();
                checkForEmptyList();
                if (code == 200) {
                    refreshLayout.setEnabled(true);
                    // Paging is enabled only when more than 10 tweets came back; for example, 8
                    // tweets means no load-more is offered.
                    listView.setHasMoreItems(currentTweetList.size() > 10);
                    adapter.setList(currentTweetList);
                    adapter.notifyDataSetChanged();
                } else {
                    listView.setHasMoreItems(false);
                    // On failure the empty view is hidden again after checkForEmptyList, so only
                    // the retry view is shown.
                    errorView.setVisibility(View.GONE);
                    refreshLayout.setEnabled(false);
                    if (code == -1) {
                        retryErrorView.showOfflineError();
                    } else if (code == -100) {
                        retryErrorView.showError(R.drawable.ic_tweet_protected, R.string.twitter_err_protected_tweet);
                    } else if (code == -1000) {
                        retryErrorView.showError(R.drawable.ic_error_unknown, R.string.twitter_err_key_not_set);
                    }
                }
            }
        }

    }


    /**
     * Appends tweets older than allTweetMaxId. It is started with autoload true by the pager and
     * with autoload false by a bottom swipe.
     */
    private class RefreshFromBottom extends AsyncTask<Void, Void, Integer> {
        private boolean autoload;
        private int oldCount;
        private List<Tweet> fetchedTweets;

        RefreshFromBottom(boolean auto) {
            this.autoload = auto;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On a manual swipe, the list first scrolls to its end.
            if (!autoload)
                listView.smoothScrollToPosition(currentTweetList.size());
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int statusCode;
            if (currentTweetList == null || currentTweetList.size() <= 0) {
                // 404 here means there is nothing to page from, and onPostExecute treats it as the
                // end of results.
                statusCode = 404;
            } else {
                try {
                    oldCount = currentTweetList.size();
                    Call<List<Tweet>> call = TwitterCore.getInstance().getApiClient().getStatusesService().
                            userTimeline(null, SocialSettings.getString(Constants.TWITTER_ADMIN_TERM, EventEdgeApplication.EVENT_ID),
                                    NO_OF_PER_REQ, null, allTweetMaxId, null, null, null, null);
                    List<Tweet> response = call.execute().body();
                    if (response != null && response.size() > 0) {
                        // The max id is inclusive, so the first result can repeat the last loaded
                        // tweet and is dropped when their hashCodes match. For example, with the
                        // oldest loaded id 900, a response of [900, 899, …] loses the 900.
                        if (currentTweetList.get(currentTweetList.size() - 1).hashCode() == response.get(0).hashCode()
                                ) {
                            try {
                                response.remove(0);
                            } catch (UnsupportedOperationException e) {
                                response = new ArrayList<Tweet>(response);
                                response.remove(0);
                            }
                        }
                        fetchedTweets = new ArrayList<>(response);

                        if (response.size() > 0)
                            allTweetMaxId = response.get(response.size() - 1).getId();
                    }
                    // A response holding only the duplicate becomes empty after removal and yields
                    // 404, which ends paging.
                    statusCode = response != null && response.size() > 0 ? 200 : 404;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Unlike the initial load, every failure here becomes -1 and is shown as a
                    // no-internet message.
                    statusCode = -1;
                }
            }
            return statusCode;
        }

        @Override
        protected void onPostExecute(final Integer code) {
            super.onPostExecute(code);
            if (getActivity() == null) return;

            refreshLayout.setRefreshing(false);
            if (code == 200) {
                // fetchedTweets is set only on the 200 path, so it is safe to read here.
                currentTweetList.addAll(fetchedTweets);
                listView.setHasMoreItems(true);
                adapter.setList(currentTweetList);
                adapter.notifyDataSetChanged();
                checkForEmptyList();
                // On a manual refresh, the list scrolls to the first newly added row, whose index
                // is the old size.
                if (!autoload && currentTweetList.size() > oldCount) {
                    listView.smoothScrollToPosition(oldCount);
                }
            } else if (code == -1) {
                // The list's retry row is shown along with a no-internet snackbar.
                listView.showRetryView();
                CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.err_msg_no_internet));

            } else if (code == 404) {
                listView.setHasMoreItems(false);
                if (!autoload) {
                    // For long lists, the end-of-results snackbar adds an action that scrolls back
                    // to the top.
                    if (listView.getCount() > 15) {
                        CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.twitter_end_of_result),
                                getString(R.string.twitter_end_of_result_go_top), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        listView.smoothScrollToPosition(0);
                                    }
                                });
                    } else {
                        CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.twitter_end_of_result));
                    }

                } else {
                    CommonUtil.showToast(getActivity(), getString(R.string.twitter_end_of_result));
                }
            }
        }
    }


    /**
     * Prepends tweets newer than the first loaded tweet. It is started only from a top swipe when
     * the list is non-empty.
     */
    private class RefreshTopTweetTask extends AsyncTask<Void, Void, Integer> {

        private List<Tweet> newTweets;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int code;
            try {

                // Uses the newest loaded tweet's id as since id, which excludes that tweet, so no
                // duplicate has to be removed. A since id of 0 is used if the list is null.
                long tweetId = currentTweetList != null ? currentTweetList.get(0).getId() : 0;
                Call<List<Tweet>> call = TwitterCore.getInstance().getApiClient().getStatusesService().
                        userTimeline(null, SocialSettings.getString(Constants.TWITTER_ADMIN_TERM, EventEdgeApplication.EVENT_ID),
                                NO_OF_PER_REQ, tweetId, null, null, null, null, null);
                List<Tweet> response = call.execute().body();
                if (response != null && response.size() > 0) {

                    // newTweets stays null when nothing newer exists, and the task still reports
                    // 200.
                    newTweets = new ArrayList<Tweet>(response);
                }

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
            if (!isDetached() && getActivity() != null) {
                if (code == 200 && newTweets != null) {
                    if (currentTweetList == null)
                        currentTweetList = new ArrayList<>();
                    // Inserting at index 0 keeps the list ordered newest first.
                    currentTweetList.addAll(0, newTweets);
                }
                checkForEmptyList();
                refreshLayout.setRefreshing(false);
                if (code == 200) {
                    adapter.setList(currentTweetList);
                    adapter.notifyDataSetChanged();
                } else {
                    // Any failure of the request is reported as a missing internet connection.
                    CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.err_msg_no_internet));
                }
            }
        }

    }
}
