/*
 * Screen for creating a team, or for editing one passed in as JSON through getEditIntent. onCreate
 * picks a random starting colour. When the intent carries arg_data, it fills the name, description
 * and colour from that JSON and keeps the object and its id. Save validates both fields, starts
 * NewTeamTask with the hex colour and shows a cancelable progress dialog tagged "tag_progress",
 * whose cancel callback cancels the task. On a 200 reply the task dismisses the dialog, returns
 * the updated team JSON when editing or a plain RESULT_OK when creating, and finishes.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.GraphicsUtil;

import java.security.SecureRandom;

import org.json.JSONObject;

public class TeamAddEditActivity extends BaseActivity implements ColorPicker.OnColorChangedListener,
        ISimpleDialogCancelListener {

    private static final String ARG_DATA = "arg_data";
    EditText      editTextTeamName;
    EditText      editTextDesc;
    private Button           btn_choose_color;
    /**
     * Current team colour as an ARGB int. onCreate replaces the initial white with a random or
     * stored colour, and colorChanged updates it.
     */
    private int              defultcolor = Color.WHITE;
    private NewTeamTask      addEditTask;
    private View             view;
    private String           id;
    private JSONObject       team;

    /**
     * The extra key equals ARG_DATA, so onCreate takes the edit path; data must be non-null for
     * toString.
     */
    public static Intent getEditIntent(Context context, JSONObject data) {
        Intent intent = new Intent(context, TeamAddEditActivity.class);
        intent.putExtra("arg_data", data.toString());
        return intent;
    }

    @Override
    public void colorChanged(int color) {
        btn_choose_color.setBackgroundColor(color);
        defultcolor = color;
    }

    private void doSave() {
        String name = editTextTeamName.getText().toString().trim();
        String desc = editTextDesc.getText().toString().trim();
        // Both fields are required after trimming. The first empty one gets an inline error and
        // nothing is sent.
        if (name.length() == 0) {
            editTextTeamName.setError(getString(R.string.err_msg_admin_empty));
            return;
        }
        if (desc.length() == 0) {
            editTextDesc.setError(getString(R.string.err_msg_admin_empty));
            return;
        }
        addEditTask = new NewTeamTask();
        // toHexString keeps the alpha byte, e.g. opaque white 0xFFFFFFFF is sent as "ffffffff".
        addEditTask.exe(id, name, desc, Integer.toHexString(defultcolor));
        ProgressDialogFragment.createBuilder(this, getSupportFragmentManager())
                .setMessage(R.string.please_wait)
                .setTitle(getModuleName())
                .setCancelable(true)
                .setTag("tag_progress")
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = inflater.inflate(R.layout.team_create_new_main, getMiddleContent());

        setLeftActionBtn1Resource(R.attr.cancel, false, true);
        setRightActionBtn1Resource(R.attr.save, false, true);

        editTextTeamName = (EditText) view.findViewById(R.id.editTeamName);
        editTextDesc = (EditText) view.findViewById(R.id.editDesc);
        btn_choose_color = (Button) view.findViewById(R.id.btnChooseColor);
        btn_choose_color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorPicker(TeamAddEditActivity.this, TeamAddEditActivity.this, defultcolor).show();
            }
        });
        // nextInt(255) yields 0 to 254 per channel, and Color.rgb makes the colour fully opaque.
        SecureRandom rgen = new SecureRandom();
        defultcolor = Color.rgb(rgen.nextInt(255), rgen.nextInt(255), rgen.nextInt(255));

        Bundle args = getIntent().getExtras();
        if (args != null && args.containsKey(ARG_DATA)) {
            setModuleName(getString(R.string.team_edit_team));
            // A failure part way leaves later fields at earlier values; if parsing itself fails,
            // team and id stay null, so a save returns the plain create result.
            try {
                team = new JSONObject(args.getString(ARG_DATA));
                id = team.optString("id");
                editTextTeamName.setText(team.optString("nm"));
                editTextDesc.setText(team.optString("desc"));
                defultcolor = GraphicsUtil.parseColor(team.optString("color"));
            } catch (Exception ex) {
            }
        } else {
            setModuleName(getString(R.string.team_create_team));
        }
        btn_choose_color.setBackgroundColor(defultcolor);
    }

    @Override
    public void onLeftActionButton1Click() {
        onBackPressed();
    }

    @Override
    public void onCancelled(int requestType) {
        // Called when the cancelable progress dialog is dismissed by the user, so the request is
        // abandoned.
        if (addEditTask != null) {
            addEditTask.cancel(true);
        }
    }

    @Override
    public void onRightActionButton1Click() {
        doSave();
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    public void onRightActionButton2Click() {
    }

    /**
     * Sends one create-or-edit request in the background. The values it stores are reused after
     * success to update the edited team JSON.
     */
    public class NewTeamTask extends AsyncTask<String, Void, JSONObject> {

        private String id;
        private String name;
        private String desc;
        private String color;

        @Override
        protected JSONObject doInBackground(String... arg0) {
            // id comes from the field set by exe, and the other three values come from the execute
            // arguments in name, description, colour order.
            return GamificationTeamAPI.addEditTeam(id, arg0[0], arg0[1], arg0[2]);
        }

        /**
         * Use this instead of execute so the fields needed by doInBackground and onPostExecute are
         * set before the task starts.
         */
        public void exe(String id, String name, String desc, String color) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.color = color;
            execute(name, desc, color);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            ProgressDialogFragment progress = (ProgressDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag("tag_progress");
            if (progress != null) {
                progress.dismiss();
            }
            // Only code 200 counts as success; any other reply shows the error in a snackbar and
            // keeps the screen open for another try.
            if (result.optInt("code") == 200) {
                if (team != null && id != null) {
                    try {
                        team.put("nm", name);
                        team.put("desc", desc);
                        // The stored colour is the same hex string sent to the server, not the int
                        // form.
                        team.put("color", color);
                    } catch (Exception ex) {
                    }
                    Intent it = new Intent();
                    it.putExtra("arg_data", team.toString());
                    setResult(RESULT_OK, it);
                } else {
                    setResult(RESULT_OK);
                }
                finish();
            } else {
                ErrorsDAO.showSnackbarError(TeamAddEditActivity.this, view, result);
            }
            // Cleared so a later dialog cancel does not act on this finished task.
            addEditTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }
}
