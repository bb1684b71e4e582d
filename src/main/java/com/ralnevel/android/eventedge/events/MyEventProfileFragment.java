/*
 * Shows the user's profile screen with the app version, a sign-out action, a website link and the
 * list of email addresses on the account. Once the activity exists, views are bound, listeners are
 * attached and FetchEmails starts the first load. FetchEmails builds the list from the locally
 * stored address first and then the server's "acnt_emails" entries. Each row's delete icon carries
 * that email's id as its tag; a click runs DeleteEmailTask, and a successful delete reloads the
 * list. A successful return from AddEmailActivity also reloads it, and a confirmed sign-out sends
 * a local LOGOUT broadcast.
 */
package com.ralnevel.android.eventedge.events;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.ui.CustomTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyEventProfileFragment extends Fragment {
    /**
     * Passed with the AddEmailActivity launch and checked in onActivityResult to recognise that
     * activity's result.
     */
    protected static final int REQUEST_ADD_EMAIL = 10;
    private CustomTextView lblVersion, lblSignOut, lblWebsite, lblAddnewEmail;
    private View view;
    private ListView listView;
    private EmailListAdapter adapter;
    private View progressBar;
    private DeleteEmailTask deleteEmailTask;
    /**
     * Shared by the delete icon of every row that getView creates. The tag holds the int id set in
     * getView, passed to the task as a string; any exception while starting the task is discarded.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.deleteEmail) {
                try {
                    String id = String.valueOf(v.getTag());
                    deleteEmailTask = new DeleteEmailTask(getActivity());
                    deleteEmailTask.execute(id);
                } catch (Exception e) {

                }
            }
        }
    };
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_profile_info, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: findAllViews fills the fields that setListeners and setValues use, and
        // getView() is only non-null once onCreateView has returned.
        init();
        findAllViews();
        setListeners();
        setValues();
    }

    private void init() {

    }

    private void findAllViews() {
        view = getView();
        lblVersion = view.findViewById(R.id.lblVersion);
        lblSignOut = view.findViewById(R.id.lblSignOut);
        lblWebsite = view.findViewById(R.id.lblwebsite);
        lblAddnewEmail = view.findViewById(R.id.lblAddnewEmail);
        listView = view.findViewById(R.id.listView);
        progressBar = view.findViewById(R.id.progressBar);
        // The adapter starts without a list, so getCount reports 0 until FetchEmails hands it one.
        adapter = new EmailListAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    private void setListeners() {
        lblSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutAlert();
            }
        });
        lblWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link opens only when NetworkUtil reports a connection; otherwise the click
                // does nothing. The label's trimmed text goes through CommonUtil.getSecureUrl
                // before being parsed as the VIEW target.
                if(NetworkUtil.isOnline(getActivity())) {
                    Intent intent = new Intent("android.intent.action.VIEW",
                            Uri.parse(CommonUtil.getSecureUrl(lblWebsite.getText().toString().trim())));
                    startActivity(intent);
                }
            }
        });
        lblAddnewEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddEmailActivity.class);
                // Started for a result so that onActivityResult can reload the list after an
                // address is added.
                startActivityForResult(intent, REQUEST_ADD_EMAIL);
            }
        });
    }

    private void setValues() {
        // The application's version name is substituted into the formatted label string.
        lblVersion.setText(getString(R.string.my_profile_lbl_version, EventEdgeApplication.versionName));
        new FetchEmails().execute();
    }

    private void showLogoutAlert() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.application_name))
                .setMessage(R.string.msg_logout_alert)
                .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog can outlive the fragment's attachment, so the broadcast is
                        // sent only while an activity is available. It goes through
                        // LocalBroadcastManager, so only receivers registered in-process for this
                        // action react.
                        if (getActivity() != null) {
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.ralnevel.android.eventedge.events.LOGOUT"));
                        }
                    }
                })
                .setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from AddEmailActivity reloads; any other result leaves the list as it
        // is.
        if (requestCode == REQUEST_ADD_EMAIL && resultCode == Activity.RESULT_OK) {
            new FetchEmails().execute();
        }
    }

    /**
     * Sends one email id to AccountsAPI.deleteEmail off the main thread. The "code" field of the
     * reply picks the outcome shown to the user.
     */
    private class DeleteEmailTask extends AsyncTask<String, Void, JSONObject> {
        private Context context;

        DeleteEmailTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected JSONObject doInBackground(String... params) {

            return AccountsAPI.deleteEmail(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Skips all UI work when the task was cancelled or the fragment is no longer attached.
            if (isCancelled() || getActivity() == null) {
                return;
            }
            int responseCode = result.optInt("code");
            // A code of -1 shows a no-network dialog, any other non-200 code goes to ErrorsDAO,
            // and 200 shows a toast and refetches the list.
            if (responseCode == -1) {
                SimpleDialogFragment.createBuilder(context, getFragmentManager())
                        .setTitle(R.string.add_email_remove_email_title)
                        .setMessage(R.string.signup_no_network)
                        .setPositiveButtonText(R.string.signup_no_network_btn_close)
                        .show();
            } else if (responseCode != 200) {
                ErrorsDAO.showResponseError(context, result, R.string.add_email_remove_email_title);
            } else {
                Toast.makeText(context, R.string.add_email_remove_email_success, Toast.LENGTH_SHORT).show();
                new FetchEmails().execute();
            }
        }
    }

    /**
     * Rebuilds the whole email list on each run and swaps it into the adapter; the progress view
     * covers the list while it runs.
     */
    private class FetchEmails extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONArray list = new JSONArray();
            // The local address goes at index 0 with no "id" field, so getView reads its id as 0
            // and hides its delete icon.
            if (!TextUtils.isEmpty(EventDAO.getEmailAddress())) {
                try {
                    list.put(0, new JSONObject().put("emails", EventDAO.getEmailAddress()));
                } catch (Exception ignored) {

                }
            }
            JSONObject result = AccountsAPI.getEmails();
            try {
                // Server entries are appended after the local one. When the array is missing, the
                // list holds only the local entry, or nothing at all.
                JSONArray emails = result.optJSONArray("acnt_emails");
                if (emails != null) {
                    for (int i = 0; i < emails.length(); i++) {
                        list.put(emails.optJSONObject(i));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The new array replaces the adapter's list here, but rows only refresh when
            // notifyDataSetChanged runs in onPostExecute.
            adapter.setList(list);

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if (isCancelled() || getActivity() == null) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // A non-200 code only adds an error toast; the list is still shown with whatever
            // entries were collected.
            if (result.optInt("code") != 200) {
                Toast.makeText(getActivity(), ErrorsDAO.getErrorMessage(getContext(), result), Toast.LENGTH_SHORT).show();
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapts a JSONArray of objects with an "emails" text field and an optional numeric "id".
     */
    private class EmailListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private JSONArray emailArray = null;

        EmailListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setList(JSONArray list) {
            emailArray = list;
        }

        @Override
        public int getCount() {
            // The list is still null before the first fetch finishes.
            if (emailArray == null) {
                return 0;
            }
            return emailArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return emailArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            JSONObject jsonObject = emailArray.optJSONObject(position);
            if (jsonObject != null) {
                // A missing "id" yields 0, the same value that hides the delete icon for the local
                // entry.
                return jsonObject.optLong("id");
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view gets its holder and delete listener once; recycled views reuse both
            // from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.account_email_listitem, null);
                holder.txtEmail = convertView.findViewById(R.id.txt_email);
                holder.deleteIcon = convertView.findViewById(R.id.deleteEmail);
                holder.deleteIcon.setOnClickListener(clickListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject item = getItem(position);
            if (item != null) {
                holder.txtEmail.setText(item.optString("emails"));
                // Visibility is set in both branches because recycled rows keep the state of the
                // item they showed before. For example, a row reused from id 12 for the local
                // entry must hide the icon again.
                if (item.optInt("id") == 0) {
                    holder.deleteIcon.setVisibility(View.GONE);
                } else {
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                    holder.deleteIcon.setTag(item.optInt("id"));
                }
            }

            return convertView;
        }

        private class ViewHolder {
            TextView txtEmail;
            ImageView deleteIcon;
        }
    }
}
