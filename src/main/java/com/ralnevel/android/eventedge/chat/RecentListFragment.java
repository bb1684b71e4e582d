/*
 * Shows the event's recent chat conversations in a swipe-to-refresh list that a cursor loader
 * fills, and keeps it current by enqueuing background syncs. When the activity is created it sets
 * up the views and click handling, starts the loader and enqueues one sync. While the fragment is
 * resumed, a timer enqueues a sync every 15 seconds, and a local broadcast receiver marks the
 * loader's content changed when a sync finishes. The receiver is registered in onResume and
 * removed in onPause. A custom view binder draws each row and bolds rows with unread messages. A
 * row flagged as an admin message stands for the message board and opens it instead of a chat.
 */
package com.ralnevel.android.eventedge.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.messageboard.MsgBoardDAO;
import com.ralnevel.android.eventedge.messageboard.MsgBoardListActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.ErrorView;

import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

public class RecentListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Id of the one loader this fragment uses; load, refresh and the broadcast receiver all look
     * it up by this id.
     */
    private static final int LOADER_ID = 1500;
    public static final String KEY_SEARCH = "key_search";
    private static final long DELAY = 15 * 1000; // 15 secs
    /**
     * Request code for both the chat screen and the message board screen; onActivityResult reloads
     * only when this code comes back with RESULT_OK.
     */
    public static final int REQUST_DETAIL = 300;
    /**
     * Column names in the conversation cursor; initAdapter maps them to row views and
     * onLoadFinished resolves them to indexes.
     */
    private static final String MSG = "msg";
    private static final String SENT_AT = "modified";
    private static final String TITLE = "title";
    private static final String IMAGE = "picture";
    /**
     * Created in scheduleSync and cancelled in onPause; a cancelled Timer cannot be scheduled
     * again, so each resume builds a new one.
     */
    private Timer timer;

    public static String TAG = "RecentListFragment";
    private SimpleCursorAdapter adapter;
    private String imageUrl;
    private String eventLogo;
    /**
     * Column indexes cached from the last non-empty cursor in onLoadFinished; the view binder and
     * the click listener read them, and they keep their old values (zero at first) when an empty
     * cursor arrives.
     */
    private int INDEX_MSG, INDEX_SENT_AT;
    private int INDEX_NAME, INDEX_IAMGE, INDEX_MSG_COUNT, INDEX_IS_ADMIN;
    /**
     * Unread message board count, fetched each time a load finishes; the admin row shows it
     * instead of its cnt column, and clicking that row resets it to zero.
     */
    private int adminMsgCount;
    private static String IS_ADMIN_MSG = "is_admin_msg";
    private Drawable defaultChatDrawable;

    private ListView listView;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Runs when SyncChatService has stored new conversations; marking the loader's content changed
     * makes it reload the cursor, and a running pull spinner is stopped.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);
                loader.onContentChanged();
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private ErrorView errorView;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.layout_common_swipe_list, null);
        ViewGroup root;
        // Makes the root fill its parent, because inflating with a null parent drops the layout
        // parameters set in XML.
        root = (RelativeLayout) v.findViewById(R.id.root);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        errorView = (ErrorView) v.findViewById(R.id.errorView);
        listView = (ListView) v.findViewById(R.id.listView);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        // One formatter parses the stored server timestamps and the other formats them for display
        // in the date binder.
        dateFormatter = DateUtil.getDbDateParserForServerTime();
        displayDateFormat = DateUtil.getMessageDisplayFormat(getActivity());
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init and setListener use the views bound in onCreateView; load creates the loader that
        // sync broadcasts later mark as changed.
        init();
        setListener();
        load(null);
        sync();
    }

    void init() {
        listView.setCacheColorHint(0);
        listView.setDivider(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.list_divider_light)));
        listView.setDividerHeight(1);
        defaultChatDrawable = ContextCompat.getDrawable(getContext(), R.drawable.default_people);
        // Stored event icon value; the admin row's picture binder fetches an icon from the server
        // only when this equals "1".
        eventLogo = EventDAO.getEventIcon(EventEdgeApplication.EVENT_ID);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                sync();
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark,
                android.R.color.holo_red_dark);
        // Base URL for profile pictures; each row's picture column value is appended to it.
        imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path);
    }

    /**
     * Enqueues one sync job and stops the pull spinner at once; the list changes only when the
     * sync's broadcast reaches the receiver.
     */
    public void sync() {
        SyncChatService.enqueueWork(getActivity(), new Intent(getActivity(), SyncChatService.class));
        refreshLayout.setRefreshing(false);
    }

    // Periodically enqueues a background chat sync while the fragment is resumed
    private void scheduleSync() {
        // Cancels any earlier timer, so repeated resumes never run two sync schedules at once.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // First run after 15 seconds, then every 15 seconds, on the Timer's own background thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task may fire after the fragment is detached, when getActivity returns null;
                // those ticks are skipped.
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), SyncChatService.class);
                    SyncChatService.enqueueWork(getActivity(), intent);
                }
            }
        }, DELAY, DELAY);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Pairs with the registration in onResume, so sync broadcasts are handled only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        scheduleSync();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,
                new IntentFilter(SyncChatService.BROADCAST_ACTION));
    }

    void setListener() {
        setErrorView();

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Moves the adapter's cursor to the clicked row so its flag and count columns can
                // be read.
                Cursor c = adapter.getCursor();
                c.moveToPosition(position);
                int isAdminMsg = c.getInt(c.getColumnIndex(IS_ADMIN_MSG));
                if (isAdminMsg == 1) {
                    Intent intent = new Intent(getActivity(), MsgBoardListActivity.class);
                    intent.putExtra("showBack", true);
                    // The board screen is told whether unread board messages existed; the local
                    // count is then reset, so the admin row shows no unread count until the next
                    // load.
                    intent.putExtra("arg_result_ok_on_load", adminMsgCount > 0 ? true : false);
                    startActivityForResult(intent, REQUST_DETAIL);
                    adminMsgCount = 0;
                } else {
                    // Uses the cnt index cached in onLoadFinished; id is the row's _id value,
                    // which the cursor adapter reports and which is passed on as the attendee id.
                    int cnt = c.getInt(INDEX_MSG_COUNT);

                    // An id of -1 opens no chat.
                    if (id != -1) {
                        startChat(String.valueOf(id), cnt > 0 ? true : false);
                    }
                }

            }
        };

        listView.setOnItemClickListener(listener);
    }

    /**
     * Opens the conversation with the given attendee for a result and passes whether the row had
     * unread messages under arg_result_ok_on_load.
     */
    public void startChat(String id, boolean notify) {
        Intent intent = new Intent(getActivity(), ChatConversationActivity.class);
        intent.putExtra("attendeeId", id);
        intent.putExtra("arg_result_ok_on_load", notify);
        startActivityForResult(intent, REQUST_DETAIL);
    }

    /**
     * Hides the list and the error view behind the spinner while a load runs.
     */
    private void showProgress() {
        refreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the list and the error view again; onLoadFinished then decides whether the error view
     * stays visible.
     */
    private void hideProgress() {
        refreshLayout.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void setErrorView() {
        ImageView v = (ImageView) errorView.findViewById(R.id.img_blank);
        v.setImageResource(R.drawable.blank_chat_indicator);
        TextView txtError = (TextView) errorView.findViewById(R.id.txt_err);
        // Looks up the configured empty-state text with key 28 and falls back to the no_entries
        // string.
        txtError.setText(CommonsDAO.getModuleEmptyText(28,
                getString(R.string.no_entries)));
    }

    /**
     * Posts a reload of the current cursor through handler and also enqueues a sync, so local
     * changes appear at once and server changes follow through the broadcast.
     */
    public void refresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);
                    loader.onContentChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a chat or board screen returns OK, the host activity's result is also set to
        // RESULT_OK before the list reloads.
        if (requestCode == REQUST_DETAIL && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK);
            refresh();
        }
    }


    /**
     * Shows the spinner and starts the conversation loader under its fixed id. An existing loader
     * is restarted so the new arguments replace the old ones. forceLoad starts loading at once in
     * both branches.
     */
    public void load(Bundle in) {
        try {
            showProgress();
            if (in == null) {
                in = new Bundle();
            }
            Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);
            if (loader == null) {
                loader = getLoaderManager().initLoader(LOADER_ID, in, this);
                loader.forceLoad();
            } else {
                loader = getLoaderManager().restartLoader(LOADER_ID, in, this);
                loader.forceLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        // args is never null here, so ChatDAO always gets a bundle, which is empty when load was
        // called with null.
        return ChatDAO.getConversationsList(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter is made on the first result, so the list has no adapter until the loader
        // delivers.
        if (adapter == null) {
            initAdapter();
        }

        // Indexes are resolved only from a cursor that has at least one row.
        if (data != null && data.moveToFirst()) {
            INDEX_MSG = data.getColumnIndex(MSG);
            INDEX_SENT_AT = data.getColumnIndex(SENT_AT);
            INDEX_NAME = data.getColumnIndex(TITLE);
            INDEX_IAMGE = data.getColumnIndex(IMAGE);
            INDEX_MSG_COUNT = data.getColumnIndex("cnt");
            INDEX_IS_ADMIN = data.getColumnIndex(IS_ADMIN_MSG);
        }
        // Read before the cursor swap, so rows drawn after it show the current board count.
        adminMsgCount = com.ralnevel.android.eventedge.messageboard.MsgBoardDAO.getUnreadCount(EventEdgeApplication.EVENT_ID);
        // changeCursor also closes the previous cursor.
        adapter.changeCursor(data);
        adapter.notifyDataSetChanged();
        hideProgress();
        // Shows the empty-state view when there is no cursor or the cursor has no rows.
        if (data != null && data.moveToFirst()) {
            errorView.setVisibility(View.GONE);
        } else {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds each mapped column according to the id of the target view. It returns true for the
     * five handled views, so the adapter skips its default binding; any other view returns false.
     * For an admin row (is_admin_msg equal to 1), the unread count comes from adminMsgCount and
     * not from the cnt column.
     */
    SimpleCursorAdapter.ViewBinder chatListViewBinder = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View v, Cursor cursor, int columnIndex) {
            if (v.getId() == R.id.txt_usrname) {

                String username;
                // Any unread count above zero bolds the whole name; the admin row is labelled with
                // the app name instead of its title column.
                int count = cursor.getInt(INDEX_IS_ADMIN) == 1 ? adminMsgCount : cursor.getInt(INDEX_MSG_COUNT);
                if (count > 0) {
                    if (cursor.getInt(INDEX_IS_ADMIN) == 1) {
                        username = getString(R.string.application_name);
                    } else {
                        username = cursor.getString(INDEX_NAME);
                    }
                    // A null or empty name becomes "", so the span is built on a non-null string
                    // with a valid length.
                    username = TextUtils.isEmpty(username) ? "" : username;
                    SpannableString span = new SpannableString(username);
                    span.setSpan(new StyleSpan(Typeface.BOLD), 0, username.length(), 0);
                    CustomTextView txtUserName = (CustomTextView) v;
                    txtUserName.setText(span);
                } else {
                    if (cursor.getInt(INDEX_IS_ADMIN) == 1) {
                        username = getString(R.string.application_name);

                    } else {
                        username = cursor.getString(INDEX_NAME);
                    }

                    ((CustomTextView) v).setText(username);
                }

                return true;
            } else if (v.getId() == R.id.txt_date) {
                try {
                    // Parses the stored timestamp and reformats it for display, then bolds only
                    // the text before the first space.
                    String time = displayDateFormat.format(dateFormatter.parse(cursor.getString(columnIndex)));
                    SpannableString span = new SpannableString(time);
                    span.setSpan(new StyleSpan(Typeface.BOLD), 0, time.indexOf(' '), 0);
                    ((TextView) v).setText(span);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else if (v.getId() == R.id.txt_msg) {

                String msg = cursor.getString(INDEX_MSG);
                TextView txtMsg = (TextView) v;
                // Same unread rule as the name: a positive count bolds the whole last message.
                int count = cursor.getInt(INDEX_IS_ADMIN) == 1 ? adminMsgCount : cursor.getInt(INDEX_MSG_COUNT);
                if (count > 0) {
                    SpannableString span = new SpannableString(msg);
                    span.setSpan(new StyleSpan(Typeface.BOLD), 0, msg.length(), 0);

                    txtMsg.setText(span);
                } else {
                    txtMsg.setText(msg);
                }

                return true;
            } else if (v.getId() == R.id.iv_userPic) {

                // The admin row shows the server event icon only when eventLogo is "1" and
                // otherwise the bundled launcher image. Other rows load their profile picture, or
                // pass a null URL with the default drawable when the picture column is empty.
                if (cursor.getInt(INDEX_IS_ADMIN) == 1) {
                    if (!TextUtils.isEmpty(eventLogo) && eventLogo.equals("1")) {
                        NetworkImageView imgProfile;
                        imgProfile = (NetworkImageView) v;
                        imgProfile.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.events_icon_path) + eventLogo,
                                EventEdgeApplication
                                        .mImageLoader);
                    } else {

                        ((ImageView) v).setImageResource(R.drawable.app_launcher_flat);
                    }
                } else {
                    if (!TextUtils.isEmpty(cursor.getString(INDEX_IAMGE))) {
                        EventEdgeApplication.mImageLoader.get(imageUrl + cursor.getString(INDEX_IAMGE),
                                (ImageView) v, defaultChatDrawable);
                    } else {
                        EventEdgeApplication.mImageLoader.get(null, (ImageView) v, defaultChatDrawable);
                    }
                }
                return true;
            } else if (v.getId() == R.id.txt_msg_count) {
                // Normal rows read cnt through columnIndex. The parent container is hidden at
                // zero, so the badge disappears: for example, 3 unread shows "3" and 0 hides it.
                int count = cursor.getInt(INDEX_IS_ADMIN) == 1 ? adminMsgCount : cursor.getInt(columnIndex);
                if (count > 0) {
                    ((View) v.getParent()).setVisibility(View.VISIBLE);
                    TextView txtCount = (TextView) v;
                    txtCount.setText(String.valueOf(count));

                } else {
                    ((View) v.getParent()).setVisibility(View.GONE);
                }
                return true;
            }
            return false;
        }


    };
    private SimpleDateFormat displayDateFormat;
    private SimpleDateFormat dateFormatter;

    /**
     * Maps the five cursor columns to row views in matching order. The cursor is null until
     * onLoadFinished supplies one. Flag 0 means the adapter registers no content observer of its
     * own, so reloads come only from the loader.
     */
    private void initAdapter() {
        adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.recent_chat_listitem,
                null,
                new String[]{MSG, IMAGE, SENT_AT, TITLE, "cnt"},
                new int[]{R.id.txt_msg, R.id.iv_userPic, R.id.txt_date, R.id.txt_usrname, R.id.txt_msg_count},
                0);
        adapter.setViewBinder(chatListViewBinder);
        hideProgress();
        listView.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor when the loader is reset, so the adapter keeps no reference to data the
        // loader is releasing.
        adapter.changeCursor(null);
    }
}
