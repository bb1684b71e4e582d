/*
 * Shows the user's notifications in a RecyclerView fed by a cursor loader from NotificationDAO,
 * with an empty view when there are none. A SyncUpdates run starts once when the activity is
 * created and then every 30 seconds between onStart and onStop. When a sync reports an update, it
 * sends a local broadcast; while the fragment is resumed, that broadcast or a chat-sync broadcast
 * marks the loader's content as changed so the list reloads. Tapping a row opens a profile or chat
 * for a result, and an OK result also reloads. Accept or decline on a row goes through
 * closeOpenedCell, which updates the connection or team request, hides the notification and
 * restarts the loader.
 */
package com.ralnevel.android.eventedge.social;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.chat.ChatConversationActivity;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.gamification.team.GamificationTeamAPI;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.syncutility.SyncUpdates;

import java.util.Timer;

import org.json.JSONObject;

public class NotificationFragment extends BaseFragment implements LoaderManager
        .LoaderCallbacks<Cursor>, SyncUpdates.UpdateListener {

    /**
     * Request codes for startActivityForResult; onActivityResult reloads the list when either the
     * attendee or the ticket request comes back with RESULT_OK.
     */
    public static final int REQ_ATTENDEE_DETAIL = 10;
    public static final int REQ_CHAT_DETAIL = 11;
    protected static final int REQ_TICKET_DETAIL = 12;
    private static final int LOADER_ID = 1;
    private RecyclerView recyclerView;
    private LinearLayout errorView;
    /**
     * Created anew in each onStart and cancelled in onStop, because a cancelled java.util.Timer
     * cannot schedule further tasks.
     */
    private Timer timer;

    private int screenWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_notification_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recyclerView = (RecyclerView) getView().findViewById(R.id.recyclerView);
        errorView = (LinearLayout) getView().findViewById(R.id.listview_empty);

        screenWidth = DeviceUtil.getScreenWidth(getContext());

        setEmptyView();
        initListView();
        setValues();

        // Runs one sync at once on the shared thread pool, since the timer's first run only comes
        // 30 seconds after onStart.
        EventEdgeApplication.threadPool.execute(new SyncUpdates(getContext(), this, true));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts only reach the fragment while it
        // is in the foreground.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralnevel.android.eventedge.SYNC_CHAT");
        intentFilter.addAction("com.ralnevel.android.eventedge.SyncUpdates");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
    }

    private void setEmptyView() {
        ((ImageView) errorView.findViewById(R.id.img_blank)).setImageResource(R.drawable.notification_empty);
        ((TextView) errorView.findViewById(R.id.txt_err)).setText(getString(R.string.profile_notification_no_updates));
    }

    private void showErrorView() {
        errorView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private void initListView() {
        // The adapter must exist before the first load, because onLoadFinished swaps its cursor;
        // it starts with a null cursor.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new NotificationAdapter(getActivity(), null, this);
        recyclerView.setAdapter(adapter);
        // Any scroll closes a row that has been swiped open, so an open cell never scrolls along
        // with the list.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (adapter != null) {
                    adapter.closeOpenedCell();
                }
            }
        });
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(), linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    public void onItemClicked(int position) {
        Cursor cursor = adapter.getCursor();
        // moveToPosition fails for a position beyond the cursor, and then the tap does nothing;
        // types other than 1, 2 and 3 also do nothing.
        if (cursor.moveToPosition(position)) {
            int type = cursor.getInt(NotificationAdapter.COLUMN_INDEX_TYPE);

            // types 1 and 3 open the attendee profile, type 2 opens the chat
            if (type == 1 || type == 3) {

                startActivityForResult(ProfileDetailActivity.getIntent(getActivity(),
                        cursor.getString(adapter.COLUMN_INDEX_ACTION_ID)), REQ_ATTENDEE_DETAIL);

            } else if (type == 2) {
                Intent msgIntent = new Intent(getActivity(), ChatConversationActivity.class);
                msgIntent.putExtra("attendeeId",
                        cursor.getString(adapter.COLUMN_INDEX_ACTION_ID));
                // The chat activity receives true only when this row's message count is above
                // zero.
                msgIntent.putExtra("arg_result_ok_on_load", cursor.getInt(NotificationAdapter.COLUMN_MSG_COUNT) > 0);
                startActivityForResult(msgIntent, REQ_CHAT_DETAIL);
            }
        }
    }

    private void setValues() {
        load(false);
    }

    /**
     * restart discards the existing loader and builds a new one, while initLoader reuses a loader
     * that already exists. forceLoad then starts a query at once in both cases. The null-activity
     * check keeps a detached fragment from reaching its LoaderManager.
     */
    public void load(boolean restart) {
        if (getActivity() == null)
            return;

        if (restart)
            getLoaderManager().restartLoader(LOADER_ID, null, this).forceLoad();
        else
            getLoaderManager().initLoader(LOADER_ID, null, this).forceLoad();
    }

    /**
     * id is the notification id looked up in NotificationDAO; nothing happens if no notification
     * has that id.
     */
    public void closeOpenedCell(int position, String id, boolean isAccept) {
        final NotificationDAO.NotificationVO notificationVO = NotificationDAO.getNotification(id);
        if (notificationVO == null)
            return;

        FragmentActivity context = getActivity();
        // type 1: connection request, type 3: team join request
        if (notificationVO.type == 1) {
            // The status sent to the server is also written to the local connection data, so the
            // profile shows it without waiting for a sync.
            String connectionStatus;
            if (isAccept)
                connectionStatus = "C";
            else
                connectionStatus = "N";

            AccountsAPI.updateConnectionStatus(
                    getContext(), notificationVO.actionId, connectionStatus, true);
            ProfileDAO.updateMyConnections(connectionStatus, notificationVO.actionId);
            if (isAccept) {
                // Error-message code 2049 is used only when a text is configured for it. Its
                // "##attendee_name##" placeholder is replaced with the sender's name; otherwise
                // the string resource is formatted with that name.
                String msg = ErrorsDAO.getErrorMessage(context, 2049, null);
                if (!TextUtils.isEmpty(msg))
                    CommonUtil.showToast(context, msg.replaceAll("##attendee_name##", ProfileDAO.getName(notificationVO.actionId)));
                else
                    CommonUtil.showToast(context, getString(R.string.profile_connection_success,
                            ProfileDAO.getName(notificationVO.actionId)));
                getActivity().startActivity(ProfileDetailActivity.getIntent(context, notificationVO.actionId));
            } else {
                String msg = ErrorsDAO.getErrorMessage(context, 2050, null);
                if (!TextUtils.isEmpty(msg))
                    CommonUtil.showToast(context, msg.replaceAll("##attendee_name##", ProfileDAO.getName(notificationVO.actionId)));
                else
                    CommonUtil.showToast(context, getString(R.string.profile_connection_you_decline,
                            ProfileDAO.getName(notificationVO.actionId)));
            }
            // The notification is hidden locally right away for both accept and decline of a
            // connection.
            NotificationDAO.changeNotificationVisibility(id);
        } else if (notificationVO.type == 3) {
            if (isAccept) {
                // Accepting a team request runs asynchronously with the request id from extra2 and
                // status "1". The task itself hides the notification, so it stays visible until
                // the reply arrives.
                new TeamRequestReplyTask(getActivity(), notificationVO).execute(notificationVO.extra2, "1");
            } else {
                // Declining sends status "0" directly on the calling thread. A toast appears only
                // when code 2052 has a configured text, with no fallback string.
                GamificationTeamAPI.updateRequestStatus(getContext(), notificationVO.extra2, "0");
                String msg = ErrorsDAO.getErrorMessage(context, 2052, null);
                if (!TextUtils.isEmpty(msg))
                    CommonUtil.showToast(context, msg.replaceAll("##attendee_name##", ProfileDAO.getName(notificationVO.actionId)));
                NotificationDAO.changeNotificationVisibility(id);
            }
        }

        // The list restarts for every type, including the asynchronous accept, which restarts it
        // again when its reply arrives.
        load(true);
    }

    /**
     * RecyclerView adapter
     */
    private NotificationAdapter adapter;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return NotificationDAO.getNotifications(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The cursor is swapped before the empty check, so the adapter always holds the latest
        // result, even an empty one.
        adapter.swapCursor(cursor);
        // moveToFirst both tests for rows and places the cursor on the first row for the scan
        // below.
        if (cursor == null || !cursor.moveToFirst()) {
            showErrorView();
        } else {
            errorView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // The one-time guide is shown only when the flag is still true (true when absent) and
            // at least one row has type 1. The scan stops at the first such row.
            if (SharedPreferenceUtil.getBoolean("notification_guide", true)) {
                boolean hasAttendeeNotification = false;
                do {
                    int type = cursor.getInt(NotificationAdapter.COLUMN_INDEX_TYPE);
                    if (type == 1) {
                        hasAttendeeNotification = true;
                        break;
                    }
                } while (cursor.moveToNext());

                if (hasAttendeeNotification) {
                    // The dialog is posted 700 ms later and skipped if the fragment has detached
                    // by then; it cannot be cancelled, so the user must press OK.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null)
                                return;

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.msg_notification_guide)
                                    .setTitle(R.string.tab_notification)
                                    .setPositiveButton(getString(R.string.alert_btn_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            setNotificationGuideShow();
                                        }
                                    }).setCancelable(false);
                            builder.show();
                        }
                    }, 700);
                    // The flag is cleared as soon as the dialog is posted, not when OK is pressed.
                    // A reload within the 700 ms delay, or after, therefore cannot post a second
                    // guide.
                    setNotificationGuideShow();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor reference when the loader is reset, so the adapter never reads a
        // closed cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_ATTENDEE_DETAIL || requestCode == REQ_TICKET_DETAIL) {
            if (resultCode == Activity.RESULT_OK)
                getLoaderManager().getLoader(LOADER_ID).onContentChanged();
        } else if (requestCode == REQ_CHAT_DETAIL) {
            if (resultCode == Activity.RESULT_OK) {
                getLoaderManager().getLoader(LOADER_ID).onContentChanged();
                // A changed chat is passed on to the host activity as its own OK result.
                getActivity().setResult(Activity.RESULT_OK);
            }
        }
    }

    /**
     * Created with no looper argument, so it runs on the looper of the thread that builds the
     * fragment. The delayed guide dialog above is posted through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Reaches the loader through the LoaderManager, and any exception, for example
                // while the fragment is detaching, is only printed.
                getLoaderManager().getLoader(LOADER_ID).onContentChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void setNotificationGuideShow() {
        // save() after putValue writes the false flag to storage, so the guide stays off in later
        // sessions.
        SharedPreferenceUtil.putValue("notification_guide", false);
        SharedPreferenceUtil.save();
    }

    @Override
    public void onStateChange(int state) {
        // Only STATE_UPDATED triggers a reload. It is sent as the same broadcast this fragment
        // registers for, so it takes effect only while the fragment is resumed.
        if (state == SyncUpdates.STATE_UPDATED) {
            // The sync may finish after the fragment has detached, when getContext returns null.
            if (getContext() != null) {
                Intent intent = new Intent("com.ralnevel.android.eventedge.SyncUpdates");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onStateChange(int state, String message) {

    }

    @Override
    public void onStart() {
        super.onStart();
        timer = new Timer();
        // First run after 30,000 ms, then one run every 30,000 ms on the timer's own background
        // thread, each reporting back to this fragment.
        timer.scheduleAtFixedRate(new SyncUpdates(getContext(), this, true), 30 * 1000, 30 * 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        timer.cancel();
    }

    /**
     * Sends a team-request reply off the main thread. onPreExecute shows a progress dialog tagged
     * "tag_progress", and onPostExecute finds it by that tag to dismiss it before handling the
     * reply's "code".
     */
    private class TeamRequestReplyTask extends AsyncTask<String, Void, JSONObject> {

        private NotificationDAO.NotificationVO notificationVO;
        private Context context;

        TeamRequestReplyTask(Context context, NotificationDAO.NotificationVO notificationVO) {
            this.context = context;
            this.notificationVO = notificationVO;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // params[0] is the request id and params[1] the status, as passed to execute in
            // closeOpenedCell.
            return GamificationTeamAPI.updateRequestStatus(getContext(), params[0], params[1]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // If the fragment has detached while the request ran, the reply is dropped, along with
            // the dialog and reload.
            if (getActivity() == null)
                return;

            ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("tag_progress");
            if (progressDialogFragment != null)
                progressDialogFragment.dismiss();

            // optInt returns 0 when "code" is missing, which takes the last branch.
            int code = result.optInt("code");
            // -1 shows an internet-required dialog and leaves the notification visible so the user
            // can retry.
            if (code == -1) {
                SimpleDialogFragment.createBuilder(context, getFragmentManager())
                        .setTitle(R.string.team_join_team_title)
                        .setMessage(R.string.err_msg_internet_required)
                        .setPositiveButtonText(R.string.alert_btn_ok)
                        .show();
            } else if (code == 2051) {
                String msg = ErrorsDAO.getErrorMessage(getActivity(), String.valueOf(2051), null);
                if (!TextUtils.isEmpty(msg))
                    msg = msg.replaceAll("##attendee_name##", ProfileDAO.getName(notificationVO.actionId));
                else
                    msg = getString(R.string.team_request_accepted, ProfileDAO.getName(notificationVO.actionId));
                CommonUtil.showSnackbarDismiss(getActivity(), recyclerView, msg);
                NotificationDAO.changeNotificationVisibility(notificationVO.id);// hide notification
                load(true);// load updated notification list
            } else {
                // Any other code shows the server's error, then declines the request with status
                // "0" and hides the notification.
                ErrorsDAO.showResponseError(getContext(), result, R.string.team_join_team_title);
                GamificationTeamAPI.updateRequestStatus(getContext(), notificationVO.extra2, "0");
                NotificationDAO.changeNotificationVisibility(notificationVO.id);// hide notification
                load(true);// load updated notification list
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelable, so the user can close the dialog while the task keeps running; the
            // dismissal in onPostExecute then finds nothing.
            ProgressDialogFragment.createBuilder(context, getFragmentManager())
                    .setMessage(R.string.please_wait)
                    .setCancelable(true)
                    .setTag("tag_progress")
                    .setTitle(R.string.team_request_reply)
                    .show();
        }
    }
}
