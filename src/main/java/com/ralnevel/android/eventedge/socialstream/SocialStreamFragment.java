/*
 * Shows one tab of a social feed in a RecyclerView, fetching pages through SocialStreamAPI on
 * GetFeedTask background tasks and merging them into a SocialStreamAdapter. Three load kinds drive
 * every change: New replaces the whole list, Top fetches rows newer than the first one, and Bottom
 * fetches rows after the last one. For group chats (group type "G") the newer and older API calls
 * swap roles, so the list grows downward like a chat. While the fragment is resumed, local
 * broadcasts keep the list in step with favorites, reports, searches, reloads, replies, edits and
 * deletions. Fields read in onActivityCreated feed every later request, and the adapter is created
 * there.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.misc.AsyncTask;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.RetryErrorView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one tab's list state; several instances can be alive at once and all of them hear the same
 * broadcasts, so receivers check which tab a result came from.
 */
public class SocialStreamFragment extends BaseFragment {
    public static final String TAG = SocialStreamFragment.class.getName();

    /**
     * Action names for the local broadcasts registered in onResume and unregistered in onPause.
     */
    public static final String BROADCAST_FAVORITE = "SocialStreamFragment.BROADCAST_FAVORITE";
    public static final String BROADCAST_REPORT = "SocialStreamFragment.BROADCAST_REPORT";
    public static final String BROADCAST_SEARCH = "SocialStreamFragment.BROADCAST_SEARCH";
    public static final String BROADCAST_RELOAD = "SocialStreamFragment.BROADCAST_RELOAD";
    /**
     * Carries an "extra_action" SocialStreamAdapter.Action plus optional ids or feed JSON;
     * DeleteFeedTask sends this broadcast itself after a successful delete.
     */
    public static final String BROADCAST_REFRESH_ACTION = "SocialStreamFragment.BROADCAST_REFRESH_ACTION";

    /**
     * Used both as a fragment argument key and as the extra of a search broadcast.
     */
    public static final String EXTRA_SEARCH_TEXT = "extra_search_text";
    /**
     * When true, refreshActionReceiver ignores the broadcast on the Detail tab and in group chats,
     * and elsewhere announces new rows with the banner instead of scrolling.
     */
    static final String EXTRA_AUTO_REFRESH = "extra_auto_refresh";
    private static final String EXTRA_SOCIAL_TAB = "extra_social_tab";

    private RecyclerView recyclerView;
    private SwipyRefreshLayout refreshLayout;
    private ErrorView errorView;
    private View progressBar;
    private RetryErrorView retryErrorView;
    /**
     * These stay null unless the arguments or a search broadcast supply them, and they are passed
     * unchanged to every list request.
     */
    private String query, rowId, groupType;
    /**
     * reload is set only by favoriteReceiver on the Favorite tab and is consumed once by
     * reloadReceiver; userGroupChat is derived from groupType in onActivityCreated.
     */
    private boolean reload, userGroupChat;
    /**
     * Banner that is hidden when created, shown only after an auto-refresh Top load outside group
     * chat, and hidden again when tapped or when the first row scrolls into view.
     */
    private CustomTextView newStories;
    /**
     * Selects the blank image and the empty-list text in setErrorView.
     */
    private int featureId;
    private SocialStreamAdapter adapter;
    private SocialTab tab;
    /**
     * Registered only for the Search tab or a group chat, so other tabs never react to a search.
     */
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                query = bundle.getString(EXTRA_SEARCH_TEXT);
                // The old rows are cleared and load-more is switched off before the new query is
                // fetched with a fresh New load; broadcasts without extras are ignored.
                adapter.resetFeeds();
                adapter.setMoreDataAvailable(false);
                adapter.notifyDataChanged();
                loadInitialFeeds();
            }
        }
    };
    /**
     * The flag is cleared before loading, so repeated reload broadcasts start only one New load
     * until favoriteReceiver sets it again.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (reload) {
                reload = false;
                loadInitialFeeds();
            }
        }
    };
    /**
     * Reacts to changes made to a feed elsewhere; every branch except Delete ends in a refresh so
     * the server's current rows are shown.
     */
    private BroadcastReceiver refreshActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            SocialStreamAdapter.Action action = (SocialStreamAdapter.Action) bundle.getSerializable("extra_action");
            boolean autoRefresh = bundle.getBoolean(EXTRA_AUTO_REFRESH);

            // Auto refreshes are dropped on Detail and in group chat, so only explicit actions
            // refresh those lists.
            if (autoRefresh && (tab == SocialTab.Detail || userGroupChat)) {
                return;
            }

            if (action == SocialStreamAdapter.Action.New) {
                // In group chat new rows appear at the bottom, so the load-more path is reused
                // instead of a Top fetch.
                if (userGroupChat) {
                    loadNewFeedsFromBottom();
                } else {
                    // A manual refresh jumps to the top first; an auto refresh keeps the scroll
                    // position so the banner can announce the new rows.
                    if (!autoRefresh) {
                        recyclerView.scrollToPosition(0);
                    }
                    loadNewFeedsFromTop(autoRefresh);
                }

            } else if (action == SocialStreamAdapter.Action.Reply) {
                // The reply count of the parent feed is raised in place; if "extra_feed" fails to
                // parse, only this update is skipped and the refresh below still runs.
                try {
                    JSONObject feed = new JSONObject(bundle.getString("extra_feed"));
                    int feedId = feed.optInt("id");
                    adapter.updateReplyCount(feedId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (userGroupChat) {
                    loadNewFeedsFromBottom();
                } else {
                    recyclerView.scrollToPosition(0);
                    loadNewFeedsFromTop(autoRefresh);
                }

            } else if (action == SocialStreamAdapter.Action.Edit) {
                // The edited feed's current row is removed by id before the same refresh used for
                // a reply runs; a parse failure skips only the removal.
                try {
                    JSONObject feed = new JSONObject(bundle.getString("extra_feed"));
                    int feedId = feed.optInt("id");
                    adapter.removeFeed(handler, feedId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (userGroupChat) {
                    loadNewFeedsFromBottom();
                } else {
                    recyclerView.scrollToPosition(0);
                    loadNewFeedsFromTop(autoRefresh);
                }
            } else if (action == SocialStreamAdapter.Action.Delete) {
                // The feed is already gone on the server (see DeleteFeedTask), so it is only
                // removed locally; the empty indicator appears if it was the last row.
                int feedId = bundle.getInt("extra_id");
                adapter.removeFeed(handler, feedId);
                showEmptyListIndicator(true);

                // A full notify follows 500 ms later, after removeFeed has been given the same
                // handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataChanged();
                    }
                }, 500);
            }
        }
    };
    /**
     * Handles the server's answer to a report; broadcasts without "extra_result" are ignored. On
     * code 200 a reported feed is removed when CommonsDAO enables auto-hide, otherwise its report
     * state is set to extra_action.
     */
    private BroadcastReceiver reportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            SocialTab fromTab = (SocialTab) extras.getSerializable("extra_from_tab");
            if (extras.containsKey("extra_result")) {
                try {
                    JSONObject jsonObject = new JSONObject(extras.getString("extra_result"));
                    if (jsonObject.optInt("code") == 200) {
                        boolean action = extras.getBoolean("extra_action");
                        int id = extras.getInt("extra_id");
                        if (action && CommonsDAO.isFeedAutoHideOnReport()) {
                            adapter.removeFeed(handler, id);
                            showEmptyListIndicator(true);
                        } else {
                            adapter.updateReportStatus(id, action);
                        }
                    } else {
                        // Only the tab that started the report shows the snackbar, so several live
                        // fragments do not each show one.
                        if (fromTab == tab) {
                            ErrorsDAO.showSnackbarError(getActivity(), recyclerView, jsonObject);
                        }

                        // On failure the optimistic state is reverted: extra_action true with a
                        // non-200 code leads to updateReportStatus(id, false).
                        boolean action = !extras.getBoolean("extra_action");
                        int id = extras.getInt("extra_id");
                        adapter.updateReportStatus(id, action);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Applies a favorite toggle's server result to this tab. On success there are four cases:
     * unfavoriting from the Favorite tab removes the row there and updates the like state
     * elsewhere; toggling from another tab patches the Favorite list locally and updates the like
     * state on other tabs.
     */
    private BroadcastReceiver favoriteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            SocialTab fromTab = (SocialTab) extras.getSerializable("extra_from_tab");
            if (extras.containsKey("extra_result")) {
                try {
                    JSONObject jsonObject = new JSONObject(extras.getString("extra_result"));
                    if (jsonObject.optInt("code") == 200) {
                        if (fromTab == SocialTab.Favorite) {
                            if (tab == SocialTab.Favorite) {
                                int id = extras.getInt("extra_id");
                                adapter.removeFeed(handler, id);
                                showEmptyListIndicator(true);
                            } else {
                                boolean action = extras.getBoolean("extra_action");
                                int id = extras.getInt("extra_id");
                                adapter.updateLikeStatus(id, action);
                            }
                        } else {
                            if (tab == SocialTab.Favorite) {
                                // The Favorite list is marked stale so the next BROADCAST_RELOAD
                                // refetches it, even though it is patched locally right away.
                                reload = true;

                                try {
                                    boolean action = extras.getBoolean("extra_action");
                                    int id = extras.getInt("extra_id");

                                    // A new favorite is inserted from the full "extra_feed" JSON,
                                    // and a removed favorite is dropped by id.
                                    if (action) {
                                        JSONObject feedObject = new JSONObject(extras.getString("extra_feed"));
                                        adapter.appendFavorited(feedObject);
                                    } else {
                                        adapter.removeFeed(handler, id);
                                    }
                                    showEmptyListIndicator(true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                boolean action = extras.getBoolean("extra_action");
                                int id = extras.getInt("extra_id");
                                adapter.updateLikeStatus(id, action);
                            }
                        }
                    } else {
                        // Only the originating tab shows the error; every tab reverts the like
                        // state to the opposite of extra_action.
                        if (fromTab == tab) {
                            ErrorsDAO.showSnackbarError(getActivity(), recyclerView, jsonObject);
                        }
                        boolean action = !extras.getBoolean("extra_action");
                        int id = extras.getInt("extra_id");
                        adapter.updateLikeStatus(id, action);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Root feed for the Detail tab, parsed from the "extra_feed" argument; it stays null if the
     * argument is missing or does not parse.
     */
    private JSONObject feed;

    public static SocialStreamFragment newInstance(Bundle bundle, SocialTab tab, String query) {
        return newInstance(bundle, tab, null, query);
    }

    public static SocialStreamFragment newInstance(Bundle bundle, SocialTab tab) {
        return newInstance(bundle, tab, null, null);
    }

    /**
     * Copies every key of the caller's bundle (such as extra_feature_id, group_type and row_id)
     * and then adds the tab. The query is stored only when non-empty and the feed JSON only when
     * non-null, so onActivityCreated can test for them with containsKey.
     */
    public static SocialStreamFragment newInstance(Bundle bundle, SocialTab tab, String extraFeed, String query) {
        Bundle args = new Bundle();
        args.putAll(bundle);
        args.putSerializable(EXTRA_SOCIAL_TAB, tab);
        if (!TextUtils.isEmpty(query)) {
            args.putSerializable(EXTRA_SEARCH_TEXT, query);
        }
        if (extraFeed != null) {
            args.putString("extra_feed", extraFeed);
        }
        SocialStreamFragment fragment = new SocialStreamFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True only for exactly "G"; null, empty or any other value gives false.
     */
    protected static boolean isUserGroupChat(String groupType) {
        return !TextUtils.isEmpty(groupType) && groupType.equals("G");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.social_stream_fragment, null);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        refreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipe_container);
        progressBar = view.findViewById(R.id.progressBar);
        retryErrorView = (RetryErrorView) view.findViewById(R.id.offlineView);
        errorView = (ErrorView) view.findViewById(R.id.errorView);
        newStories = (CustomTextView) view.findViewById(R.id.txtNewStories);
        newStories.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are expected to come from newInstance, which always sets the tab.
        Bundle bundle = getArguments();
        tab = (SocialTab) bundle.getSerializable(EXTRA_SOCIAL_TAB);
        featureId = bundle.getInt("extra_feature_id");

        if (bundle.containsKey(EXTRA_SEARCH_TEXT)) {
            query = bundle.getString(EXTRA_SEARCH_TEXT);
        }

        if (bundle.containsKey("group_type")) {
            groupType = bundle.getString("group_type");
        }
        // Worked out once here; the receivers, the swipe handling and GetFeedTask all branch on
        // it.
        userGroupChat = isUserGroupChat(groupType);

        if (bundle.containsKey("row_id")) {
            rowId = bundle.getString("row_id");
        }

        if (bundle.containsKey("extra_feed")) {
            try {
                feed = new JSONObject(bundle.getString("extra_feed"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Must run after featureId is read, since it picks the image and text from it.
        setErrorView();

        // Scheme colors for animation
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark,
                android.R.color.holo_red_dark);

        // A bottom swipe does not fetch here: it stops the spinner, turns on the adapter's
        // more-data state and scrolls to the last row. The Bottom fetch itself is started from the
        // adapter's load-more callback. A top swipe loads newer rows.
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                    refreshLayout.setRefreshing(false);
                    adapter.setMoreDataAvailable(true);
                    adapter.notifyDataChanged();
                    recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                } else {
                    loadNewFeedsFromTop(false);
                }
            }
        });

        // The adapter is created before the first load and before onResume registers the receivers
        // that use it.
        adapter = new SocialStreamAdapter(getContext(), tab, groupType);
        adapter.setLoadMoreListener(new SocialStreamAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A new task is built per call because an AsyncTask instance can run only once.
                new GetFeedTask(Constants.Load.Bottom).execute();
            }
        });

        // Retrying after a full-screen error hides that error and starts over with a New load.
        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryErrorView.hideError();
                loadInitialFeeds();
            }
        });
        // Retry from the adapter's footer error (shown by showBottomLoadErrorView) repeats the
        // same re-enable-and-scroll steps as a bottom swipe.
        adapter.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setMoreDataAvailable(true);
                adapter.notifyDataChanged();
                recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // In group chat the newest rows are at the bottom, so the tap only hides the banner
        // without scrolling to the top.
        newStories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!userGroupChat) {
                    recyclerView.smoothScrollToPosition(0);
                }

                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_out);
                newStories.startAnimation(animation);
                newStories.setVisibility(View.GONE);
            }
        });

        // Once row 0 is visible the banner has nothing left to point to; the check runs on every
        // scroll but animates only while the banner is visible.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager.findFirstVisibleItemPosition() == 0 && newStories.getVisibility() == View.VISIBLE) {

                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_out);
                    newStories.startAnimation(animation);
                    newStories.setVisibility(View.GONE);
                }
            }
        });

        // Starts with a full New load; for a Detail tab this fetches the root feed and its
        // replies.
        loadInitialFeeds();
    }

    /**
     * The Detail tab keeps the parent feed as its first row, so a list holding only that row
     * counts as empty: [parent] is empty there, while one row on any other tab is not.
     */
    private boolean isFeedEmpty() {
        if (this.tab == SocialTab.Detail) {
            return adapter.getFeeds().length() <= 1; // Detail tab have parent feed as first item, so check length <= 1
        }

        return adapter.getFeeds().length() == 0;
    }

    /**
     * A Top fetch needs a top timestamp, so an empty list falls back to a New load. The pull
     * spinner is stopped first because a successful New load never clears it.
     */
    private void loadNewFeedsFromTop(boolean autoRefresh) {
        if (isFeedEmpty()) {
            refreshLayout.setRefreshing(false);
            loadInitialFeeds();
        } else {
            new GetFeedTask(Constants.Load.Top, autoRefresh).execute();
        }
    }

    /**
     * Group-chat counterpart of a top refresh: it re-enables load-more and scrolls to the last
     * row, the same steps as a bottom swipe.
     */
    private void loadNewFeedsFromBottom() {
        refreshLayout.setRefreshing(false);
        adapter.setMoreDataAvailable(true);
        adapter.notifyDataChanged();
        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
    }

    private void setErrorView() {
        ImageView img_blank = (ImageView) errorView.findViewById(R.id.img_blank);
        // featureId 46 selects the user-group blank image; any other id gets the social stream
        // one.
        img_blank.setImageResource((featureId == 46) ? R.drawable.blank_user_group_indicator : R.drawable.blank_social_stream_indicator);

        // The default empty_feed string is passed to CommonsDAO along with the feature id.
        String emptyText = CommonsDAO.getModuleEmptyText(featureId, getString(R.string.empty_feed));
        TextView txt_err = (TextView) errorView.findViewById(R.id.txt_err);
        txt_err.setText(emptyText);
    }

    private void loadInitialFeeds() {
        new GetFeedTask(Constants.Load.New).execute();
    }

    /**
     * The toast needs a context and is skipped when the fragment is detached; the adapter's footer
     * error is shown in either case.
     */
    public void showBottomLoadErrorView() {
        Context context = getContext();
        if (context != null) {
            CommonUtil.showToast(context, context.getString(R.string.err_msg_no_internet));
        }

        adapter.showErrorView(true);
    }

    /**
     * Maps the tab to the list-type value sent with list requests: Favorite "fav", Announcement
     * "anc", All an empty string, and Search or Detail null. The Detail path in GetFeedTask never
     * calls it.
     */
    public String getFeedType() {
        switch (tab) {
            case Favorite:
                return "fav";
            case Announcement:
                return "anc";
            case All:
                return "";
            default:
                return null;
        }
    }

    /**
     * With show true the blank view appears only if the adapter holds zero rows and the retry view
     * is hidden; with show false the blank view is always hidden. The list background is tinted
     * only when rows exist and a context is available, otherwise white.
     */
    private void showEmptyListIndicator(boolean show) {
        JSONArray feeds = adapter.getFeeds();
        if (show && feeds.length() == 0) {
            errorView.setVisibility(View.VISIBLE);
            retryErrorView.setVisibility(View.GONE);
        } else {
            errorView.setVisibility(View.GONE);
        }

        if (feeds.length() > 0 && getContext() != null) {
            recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.social_stream_list_background));
        } else {
            recyclerView.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * The receivers are active only while resumed, so broadcasts sent while paused are missed; the
     * search receiver condition matches onPause exactly, which keeps registration and
     * unregistration paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(favoriteReceiver, new IntentFilter(BROADCAST_FAVORITE));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(reportReceiver, new IntentFilter(BROADCAST_REPORT));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(reloadReceiver, new IntentFilter(BROADCAST_RELOAD));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshActionReceiver, new IntentFilter(BROADCAST_REFRESH_ACTION));
        if (tab == SocialTab.Search || userGroupChat) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(searchReceiver, new IntentFilter(BROADCAST_SEARCH));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(favoriteReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reportReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reloadReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshActionReceiver);
        if (tab == SocialTab.Search || userGroupChat) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(searchReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears state that is static on SocialStreamAdapter and therefore shared by every
        // instance, not just this fragment's.
        SocialStreamAdapter.clearProfileNameArray();
    }

    /**
     * Context menu items carry the owning tab's ordinal as their order and the row position as
     * their group id. Selections are offered to fragments in turn, so a tab that does not match
     * breaks out and leaves the item to others.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.option_delete:
                if (item.getOrder() == tab.ordinal()) {
                    // The row position from the group id locates the feed, whose "id" is captured
                    // for the confirm button.
                    final int feedId = adapter.getFeeds().optJSONObject(item.getGroupId()).optInt("id");
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.alert_confirm_delete)
                            .setMessage(R.string.alert_delete_feed)
                            .setCancelable(true)
                            .setPositiveButton(R.string.option_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the server delete happens here; the row is removed when
                                    // DeleteFeedTask's success broadcast reaches
                                    // refreshActionReceiver.
                                    new DeleteFeedTask(feedId).execute();
                                }
                            })
                            .setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();

                    // AlertDialog buttons exist only after the dialog is shown, which is why the
                    // colors are set after show().
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                    alertDialog.show();

                    return true;
                }
                break;

            case R.string.option_edit:
                if (item.getOrder() == tab.ordinal()) {
                    try {
                        // Editing is handed to the activity through its own broadcast, carrying
                        // the Edit action and the feed as a JSON string.
                        Intent intent = new Intent("SocialStreamActivity.BROADCAST_ACTION");
                        intent.putExtra("extra_action", SocialStreamAdapter.Action.Edit);
                        intent.putExtra("extra_feed", adapter.getFeeds().optJSONObject(item.getGroupId()).toString());
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Ordinals identify tabs in context menu items, so reordering the constants changes which
     * fragment handles a menu selection.
     */
    public enum SocialTab {Favorite, All, Announcement, Search, Detail}

    /**
     * Runs one fetch for the given load kind. resultJson and resultArrays are written in the
     * background and read in onPostExecute on the main thread.
     */
    private class GetFeedTask extends android.os.AsyncTask<String, Void, Integer> {
        private Constants.Load load;
        private JSONArray resultArrays;
        private boolean autoRefresh;
        private JSONObject resultJson;

        /**
         * autoRefresh stays false here; only Top loads started by refreshActionReceiver may set
         * it.
         */
        GetFeedTask(Constants.Load load) {
            this.load = load;
        }

        public GetFeedTask(Constants.Load load, boolean autoRefresh) {
            this.load = load;
            this.autoRefresh = autoRefresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The full-screen spinner shows only for a New load over an empty list, so a refresh
            // never covers existing rows.
            if (load == Constants.Load.New) {
                if (isFeedEmpty()) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                retryErrorView.setVisibility(View.GONE);
            }

            showEmptyListIndicator(false);
        }

        @Override
        protected Integer doInBackground(String... params) {
            // On Detail, the feed argument must have been parsed, because its id and p_id choose
            // what is fetched.
            if (tab == SocialTab.Detail) {
                String feedId = feed.optString("id");
                String parentId = feed.optString("p_id");

                if (load == Constants.Load.New) {
                    resultJson = SocialStreamAPI.getFeedDetail(feedId, parentId, null, null);

                } else if (load == Constants.Load.Bottom) {
                    // Pages are fetched for the thread root, which is p_id unless it is empty or
                    // "0", in which case it is the feed's own id: id "42" with p_id "17" gives
                    // root "17", and p_id "0" gives "42".
                    String rootId = !TextUtils.isEmpty(parentId) && !parentId.equals("0") ? parentId : feedId;
                    resultJson = SocialStreamAPI.getFeedDetail(rootId, "0", null, adapter.getLastFeedTimestamp());

                } else if (load == Constants.Load.Top) {
                    String rootId = !TextUtils.isEmpty(parentId) && !parentId.equals("0") ? parentId : feedId;
                    resultJson = SocialStreamAPI.getFeedDetail(rootId, "0", adapter.getTopFeedTimestamp(true), null);
                }

            } else if (load == Constants.Load.New) {
                resultJson = SocialStreamAPI.getInitialFeeds(getFeedType(), query, tab, groupType, rowId);

            } else if (load == Constants.Load.Bottom) {
                // In group chat Bottom calls getNewFeeds and Top calls getNextFeeds, the reverse
                // of other tabs, to match a list whose newest rows are at the bottom.
                if (userGroupChat) {
                    resultJson = SocialStreamAPI.getNewFeeds(getFeedType(), query, adapter.getLastFeedTimestamp(), tab, groupType, rowId);
                } else {
                    resultJson = SocialStreamAPI.getNextFeeds(getFeedType(), query, adapter.getLastFeedTimestamp(), tab, groupType, rowId);
                }

            } else if (load == Constants.Load.Top) {
                if (userGroupChat) {
                    resultJson = SocialStreamAPI.getNextFeeds(getFeedType(), query, adapter.getTopFeedTimestamp(false), tab, groupType, rowId);
                } else {
                    resultJson = SocialStreamAPI.getNewFeeds(getFeedType(), query, adapter.getTopFeedTimestamp(false), tab, groupType, rowId);
                }
            }

            int resultCode = resultJson.optInt("code");
            if (resultCode == 200) {

                // Detail tab at the time loading more results, also returns parent feed, so remove it.
                resultArrays = resultJson.optJSONArray("feeds");
                // Only the first entry whose p_id is 0 is dropped, which is the root already shown
                // as row 0: [root, reply] becomes [reply]. An entry without p_id also reads as 0
                // through optInt.
                if (tab == SocialTab.Detail && (load == Constants.Load.Bottom || load == Constants.Load.Top)) {
                    try {
                        for (int i = 0; i < resultArrays.length(); i++) {
                            JSONObject object = resultArrays.optJSONObject(i);
                            int parent = object.optInt("p_id");
                            if (parent == 0) {
                                resultArrays = CommonUtil.removeFromJSONArray(resultArrays, i);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);

            if (load == Constants.Load.New) {
                // The spinner is hidden before the detach check so it never remains after a New
                // load.
                progressBar.setVisibility(View.GONE);
            }

            FragmentActivity activity = getActivity();
            // When the fragment is detached or the task was cancelled, the adapter and views are
            // left untouched.
            if (activity == null || isCancelled()) {
                return;
            }

            if (code == 200) {
                if (resultArrays != null && resultArrays.length() > 0) {
                    // The row count before appending gives the start of the insert range for
                    // Bottom loads.
                    int currLength = adapter.getFeeds().length();

                    if (load == Constants.Load.New) {
                        adapter.resetFeeds();
                        // New replaces everything. Group chat scrolls to the newest, last row with
                        // load-more off; other tabs keep load-more on only when the page has more
                        // than 10 rows, so 11 rows enable it and 10 do not.
                        adapter.appendToFeeds(resultArrays, true);
                        adapter.notifyDataChanged();
                        showEmptyListIndicator(false);
                        if (userGroupChat) {
                            adapter.setMoreDataAvailable(false);
                            recyclerView.scrollToPosition(resultArrays.length() - 1);
                        } else {
                            adapter.setMoreDataAvailable(resultArrays.length() > 10);
                        }

                    } else if (load == Constants.Load.Top) {
                        // Newer rows go ahead of the existing ones: the insert range starts at 0,
                        // or at 1 on Detail, where the parent stays first.
                        adapter.appendToFeeds(resultArrays, false);
                        if (userGroupChat) {
                            recyclerView.smoothScrollToPosition(resultArrays.length() - 1);

                        } else {
                            if (!autoRefresh) {
                                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                                // Within 10 rows of the top the list smooth-scrolls; farther down
                                // it jumps, so the scroll stays short.
                                if (layoutManager.findFirstVisibleItemPosition() < 10) {
                                    recyclerView.smoothScrollToPosition(0);
                                } else {
                                    recyclerView.scrollToPosition(0);
                                }
                            } else {
                                // An auto refresh leaves the scroll position alone and shows the
                                // banner instead.
                                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.push_down_in);
                                newStories.startAnimation(animation);
                                newStories.setVisibility(View.VISIBLE);
                            }
                        }

                        if (tab == SocialTab.Detail) {
                            adapter.notifyItemRangeInserted(1, resultArrays.length());
                        } else {
                            adapter.notifyItemRangeInserted(0, resultArrays.length());
                        }
                        refreshLayout.setRefreshing(false);

                    } else if (load == Constants.Load.Bottom) {
                        // Older rows are appended; a one-row page falls back to a full notify
                        // instead of a ranged insert.
                        adapter.appendToFeeds(resultArrays, true);
                        if (userGroupChat) {
                            adapter.notifyItemRangeInserted(currLength + 1, resultArrays.length());
                            adapter.setMoreDataAvailable(false);
                            recyclerView.smoothScrollToPosition(currLength + resultArrays.length());
                        } else {
                            if (resultArrays.length() > 1) {
                                adapter.notifyItemRangeInserted(currLength + 1, resultArrays.length());
                            } else {
                                adapter.notifyDataChanged();
                            }
                            adapter.setMoreDataAvailable(resultArrays.length() > 10);
                        }
                    }
                } else if (load == Constants.Load.Bottom) {
                    adapter.setMoreDataAvailable(false);
                    // The end-of-results toast is shown only when the adapter has more than 7
                    // items, so short lists do not show it.
                    if (adapter.getItemCount() > 7) {
                        CommonUtil.showToast(activity, getString(R.string.social_stream_end_of_result));
                    }
                    showEmptyListIndicator(true);
                    adapter.notifyDataChanged();
                } else if (load == Constants.Load.New) {
                    showEmptyListIndicator(true);
                } else if (load == Constants.Load.Top) {
                    // An empty Top page only stops the spinner; in group chat, where Top fetches
                    // older messages, it also reports the end of results.
                    refreshLayout.setRefreshing(false);
                    if (userGroupChat) {
                        CommonUtil.showToast(activity, getString(R.string.social_stream_end_of_result));
                    }
                }
            } else {
                // Failure code -1 is treated as offline. A New load then shows the offline retry
                // view only over an empty list, a Bottom load shows the footer error, and a Top
                // load only stops the spinner. Other codes show the full error screen when the
                // list is empty and a snackbar otherwise.
                refreshLayout.setRefreshing(false);

                // -1 means no internet connection
                if (code == -1) {
                    if (load == Constants.Load.New) {
                        if (isFeedEmpty()) {
                            retryErrorView.showOfflineError();
                        }
                    } else if (load == Constants.Load.Bottom) {
                        showBottomLoadErrorView();
                    }
                } else {
                    if (isFeedEmpty()) {
                        retryErrorView.showError(R.drawable.ic_error_unknown, ErrorsDAO.getErrorMessage(activity, resultJson));
                    } else {
                        ErrorsDAO.showSnackbarError(activity, recyclerView, resultJson);
                    }
                }
            }

            // Reached by every run that was not detached or cancelled, whatever the result code.
            adapter.setLoading(false);
        }
    }

    /**
     * Deletes one feed on the server behind a progress dialog and, on code 200, broadcasts
     * BROADCAST_REFRESH_ACTION with the Delete action so every resumed fragment drops the row.
     */
    private class DeleteFeedTask extends AsyncTask<Void, Void, Integer> {
        private final int feedId;
        private JSONObject response;

        DeleteFeedTask(int feedId) {
            this.feedId = feedId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog(getString(R.string.msg_wait_deleteing_feed));
        }

        @Override
        protected Integer doInBackground(Void... param) {
            response = SocialStreamAPI.deleteFeed(feedId);
            return response.optInt("code");
        }

        @Override
        protected void onPostExecute(final Integer code) {
            super.onPostExecute(code);

            // The dialog is stopped before the detach check so it closes even when the fragment
            // has gone.
            stopProgressDialog();

            if (getContext() == null) {
                return;
            }

            if (code == 200) {
                Intent intent = new Intent(BROADCAST_REFRESH_ACTION);
                intent.putExtra("extra_action", SocialStreamAdapter.Action.Delete);
                intent.putExtra("extra_id", feedId);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            } else {
                ErrorsDAO.showSnackbarError(getContext(), recyclerView, response);
            }
        }
    }
}
