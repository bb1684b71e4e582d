package com.ralnevel.android.eventedge.groupchat;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;

import org.json.JSONObject;

public class AddAdminTopicActivity extends BaseActivity implements ISimpleDialogCancelListener {

    private JSONObject topic;
    /**
     * Set while a save request is running and cleared when the server rejects it.
     */
    private boolean isSaved;
    private NewTopicTask addTopicTask;
    private String id;
    private View view;

    private int MAX = 100;
    private TextInputLayout inputTopicName, inputDesc;
    private TextView txtCharleft;
    EditText editTextName, editTextDesc;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.topic_create_new_main, getMiddleContent());
        setModuleName(getString(R.string.groupchat_new_topic));

        setLeftActionBtn1Resource(R.attr.cancel, false, true);
        setRightActionBtn1Resource(R.attr.save, false, true);

        editTextName = (EditText) view.findViewById(R.id.editTopicName);
        editTextDesc = (EditText) view.findViewById(R.id.editDesc);
        inputTopicName = (TextInputLayout) view.findViewById(R.id.inputTopicName);
        inputDesc = (TextInputLayout) view.findViewById(R.id.inputDesc);
        editTextDesc.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The error appears only when the length equals MAX exactly, for example at 100
                // characters. The next change to any other length clears it.
                if (s.toString().length() == MAX)
                    inputDesc.setError(getString(R.string.error_maximum_char_allowed, MAX));
                else if (inputDesc.getError() != null)
                    inputDesc.setError(null);
            }

            public void afterTextChanged(Editable s) {
            }

        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                // Bad JSON leaves id null. A missing "group_id" key gives an empty string.
                id = new JSONObject(bundle.getString("arg_data")).optString("group_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onCancelled(int requestCode) {
    }


    @Override
    public void onLeftActionButton1Click() {
        onBackPressed();
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    public void onRightActionButton1Click() {
        doSave();
    }

    @Override
    public void onRightActionButton2Click() {
    }


    private void doSave() {
        String title = editTextName.getText().toString().trim();
        String desc = editTextDesc.getText().toString().trim();

        // Both fields filled resets isSaved, so every such tap starts a new request even while one
        // is running. isSaved only matters when a field is empty, and then the tap does nothing.
        boolean persited = !TextUtils.isEmpty(title) && !TextUtils.isEmpty(desc);
        if (persited) {
            isSaved = false;
        }
        if (!isSaved) {
            if (title.length() == 0) {
                inputTopicName.setError(getString(R.string.err_msg_admin_empty));
                editTextName.requestFocus();
                return;
            }
            if (desc.length() == 0) {
                inputDesc.setError(getString(R.string.err_msg_admin_empty));
                editTextDesc.requestFocus();
                return;
            }
            isSaved = true;
            addTopicTask = new NewTopicTask();
            // The progress dialog uses tag "tag_progress", which onPostExecute looks up to dismiss
            // it; both strings must match.
            addTopicTask.exe(id, title, desc);
            ProgressDialogFragment.createBuilder(AddAdminTopicActivity.this, getSupportFragmentManager())
                    .setMessage(R.string.please_wait).setTitle(getModuleName()).setCancelable(true)
                    .setTag("tag_progress").show();
        }
    }

    public class NewTopicTask extends AsyncTask<String, Void, JSONObject> {
        private String id, name, desc;

        public void exe(String id, String name, String desc) {
            // These fields shadow the activity's own; onPostExecute reads name and desc from here.
            this.id = id;
            this.name = name;
            this.desc = desc;
            execute(id, name, desc);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String[] params) {
            return GroupChatAPI.addTopic(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(JSONObject roomJo) {
            super.onPostExecute(roomJo);
            ProgressDialogFragment fragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("tag_progress");
            if (fragment != null) {
                fragment.dismiss();
            }
            // Only code 200 counts as success. Any other code resets isSaved so the user can
            // retry, and shows the response error in a snackbar.
            if (roomJo.optInt("code") == 200) {
                // id here is the task's field set in exe, not the activity's.
                if (topic != null && id != null) {
                    try {
                        topic.put("title", name);
                        topic.put("description", desc);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent data = new Intent();
                    data.putExtra("arg_data", topic.toString());
                    setResult(RESULT_OK, data);
                } else {
                    setResult(RESULT_OK);
                }
                finish();
            } else {
                isSaved = false;
                ErrorsDAO.showSnackbarError(AddAdminTopicActivity.this, view, roomJo);
            }
            addTopicTask = null;
        }
    }
}
