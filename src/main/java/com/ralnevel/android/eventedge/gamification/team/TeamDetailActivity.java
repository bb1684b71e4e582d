/*
 * Shows one team's details, read from a JSON string passed in the launching intent, above two
 * tabbed lists of the team's activity and members, and lets the user act on the team from the
 * action bar. updateValues fills the header and picks the right-hand action: admins get an
 * overflow popup with edit and delete, and other users get a Leave, Requested, hidden or Join text
 * button. Join, leave and delete each run an AsyncTask that shows a cancelable progress dialog
 * tagged "tag_progress" with its own request code, so the dialog's cancel callback can stop the
 * matching task. Success paths call setResult(RESULT_OK) so the caller knows the team changed.
 * init must parse team and teamId before setViewPager runs, because the tab fragments receive
 * teamId as an argument.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class TeamDetailActivity extends BaseActivity implements ISimpleDialogCancelListener,
        ISimpleDialogListener {
    /**
     * Intent extra key for the team as a JSON string; the edit screen's result is read back under
     * the same key in onActivityResult.
     */
    protected static final String ARG_DATA = "arg_data";
    /**
     * Request codes link each dialog to the task it controls; REQ_DELETE_TEAM is used by both the
     * delete confirmation and the delete progress dialog.
     */
    private static final int REQ_JOIN_TEAM = 10;
    private static final int REQ_DELETE_TEAM = 11;
    private static final int REQ_LEAVE_TEAM = 12;

    /**
     * Replaced after a successful edit, but teamId is not re-read then.
     */
    private JSONObject team;
    /**
     * Set once in init from the "id" field and passed to every task and to both tab fragments.
     */
    private String teamId;
    /**
     * Running tasks are kept so onCancelled can cancel them; each task sets its own field back to
     * null in onPostExecute.
     */
    private JoinRequestTask joinRequest;
    private DeleteTeamTask deleteTask;
    private LeaveTeamTask leaveRequest;

    private View view;
    private PopupWindow popupWindow;
    /**
     * Positions follow the items array built in initPopUpWindow: 0 is edit, and any other position
     * is delete.
     */
    private AdapterView.OnItemClickListener popUpItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            if (position == 0) {
                Intent intent = TeamAddEditActivity.getEditIntent(TeamDetailActivity.this, team);
                // Request code 1 is the value onActivityResult checks before reloading the edited
                // team.
                startActivityForResult(intent, 1);
            } else {
                // Delete is only confirmed here; the task starts in onPositiveButtonClicked when
                // OK returns REQ_DELETE_TEAM.
                SimpleDialogFragment.createBuilder(TeamDetailActivity.this, getSupportFragmentManager())
                        .setTitle(R.string.team_menu_delete_team)
                        .setMessage(R.string.team_menu_delete_team_msg)
                        .setPositiveButtonText(R.string.alert_btn_ok)
                        .setNegativeButtonText(R.string.alert_btn_cancel)
                        .setRequestCode(REQ_DELETE_TEAM)
                        .show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must come first: it inflates view and sets teamId, and setViewPager uses both.
        init();
        setViewPager();
    }

    private void init() {
        // view is the inflated root, and every later findViewById goes through it.
        view = inflater.inflate(R.layout.team_detail, getMiddleContent());
        setModuleNameByFeature(31);

        setHomeButton();
        setBackButton();
        Bundle bundle = getIntent().getExtras();
        // A missing or malformed extra is swallowed by the empty catch, leaving team and teamId
        // null and the header unfilled.
        if (bundle != null) {
            try {
                team = new JSONObject(bundle.getString(ARG_DATA));
                teamId = team.optString("id");
                // Needs view, which is inflated above.
                updateValues();
            } catch (Exception e) {
            }
        }

        txtRightText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                ContextCompat.getDrawable(this, R.drawable.transparent_padding),
                null);

        HashMap<String, String> data = new HashMap<>();
        // String.valueOf turns a null teamId into the text "null" rather than throwing.
        data.put("team_id", String.valueOf(teamId));
        FlurryAgent.logEvent("TeamDetail", data);
        AnalyticsUtil.logEvent("TeamDetail", data);
    }

    private void initPopUpWindow() {
        // Built lazily on the first overflow tap.
        View popupView =
                inflater.inflate(R.layout.cityguide_category_list_popup, null);

        // The focusable flag, together with the background drawable set next, lets a touch outside
        // the popup close it.
        popupWindow = new PopupWindow(popupView,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.cg_popup_holo_light));

        ListView listView = (ListView) popupView.findViewById(R.id.categoryList);
        String items[] = {getString(R.string.team_menu_edit_team),
                getString(R.string.team_menu_delete_team)};

        listView.setAdapter(new ArrayAdapter<String>(this,
                R.layout.overflow_menu_item_simple, R.id.txtMenuItem,
                items));
        listView.setOnItemClickListener(popUpItemClickListener);
        listView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // Width is half the screen, so a 1080 px wide screen gives a 540 px popup.
        popupWindow.setWidth((DeviceUtil.getScreenWidth(this) / 2));
        popupWindow.setContentView(popupView);
    }

    @Override
    public void onLeftActionButton1Click() {
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    public void onRightActionButton1Click() {
        // Created only once; later taps re-show the same popup and list.
        if (popupWindow == null) {
            initPopUpWindow();
        }
        // Right action button 1 is set up as the overflow button only in the admin branch of
        // updateValues.
        popupWindow.showAsDropDown(getRightActionBtn1());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the edit screen started from the popup uses request code 1.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The result is set before parsing, so the caller is told of the change even if
                // the returned JSON fails to parse.
                setResult(RESULT_OK);
                try {
                    // Only team is replaced; teamId keeps the id read in init.
                    team = new JSONObject(data.getStringExtra(ARG_DATA));
                    updateValues();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onRightActionButton2Click() {
    }

    /**
     * Used for users who are not yet members, and again after a successful leave.
     */
    public void setJoinTeamButton() {
        txtRightText.setText(R.string.team_menu_join_team);
        txtRightText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Joining starts right away, with no confirmation dialog.
                joinTeamRequest();
            }
        });
    }

    private void joinTeamRequest() {
        joinRequest = new JoinRequestTask(this);
        joinRequest.execute(teamId);
    }

    /**
     * Leaving also starts right away, with no confirmation dialog.
     */
    protected void leaveTeam() {
        leaveRequest = new LeaveTeamTask(this);
        leaveRequest.execute(teamId);
    }

    /**
     * Runs when a progress dialog is cancelled; the request code picks the task. A cancelled
     * AsyncTask skips onPostExecute, so its field is not cleared and keeps the cancelled task
     * until the next run replaces it.
     */
    @Override
    public void onCancelled(int requestCode) {
        if (requestCode == REQ_JOIN_TEAM) {
            if (joinRequest != null) {
                joinRequest.cancel(true);
            }
        } else if (requestCode == REQ_DELETE_TEAM) {
            if (deleteTask != null) {
                deleteTask.cancel(true);
            }
        } else if (requestCode == REQ_LEAVE_TEAM) {
            if (leaveRequest != null) {
                leaveRequest.cancel(true);
            }
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Only the delete confirmation is handled here, so other positive clicks do nothing.
        if (requestCode == REQ_DELETE_TEAM) {
            deleteTask = new DeleteTeamTask(this);
            deleteTask.execute(teamId);
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {
    }

    /**
     * Pairs fragments with tab titles by index, so the team_tabs array must have at least as many
     * entries as there are fragments.
     */
    public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
        ArrayList<Fragment> fragments;
        String[] titles = null;

        public SampleFragmentPagerAdapter(ArrayList<Fragment> fragments) {
            // Uses the enclosing activity's support fragment manager, which is why this is an
            // inner class rather than a static one.
            super(getSupportFragmentManager());
            this.fragments = fragments;
            titles =
                    TeamDetailActivity.this.getResources().getStringArray(
                            R.array.team_tabs);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * Both fragments share one Bundle holding "team_id"; the order added here (activity, then
     * members) must match the order of the team_tabs titles.
     */
    private ArrayList<Fragment> prepareFragmentList() {
        ArrayList<Fragment> lstFragment = new ArrayList<>();
        Bundle bundle = new Bundle();

        TeamActivityListFragment activityListFragment = new TeamActivityListFragment();
        TeamMembersListFragment membersListFragment = new TeamMembersListFragment();

        bundle.putString("team_id", teamId);
        activityListFragment.setArguments(bundle);
        membersListFragment.setArguments(bundle);

        lstFragment.add(activityListFragment);
        lstFragment.add(membersListFragment);
        return lstFragment;
    }

    private void setViewPager() {
        ViewPager pager =
                (ViewPager) view.findViewById(R.id.tabviewpager);
        PagerSlidingTabStrip tabs =
                (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        GraphicsUtil.setThemeColor(tabs);
        // With two pages, a limit of 2 keeps both fragments alive, so switching tabs does not
        // rebuild either list.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(new SampleFragmentPagerAdapter(prepareFragmentList()));
        tabs.setViewPager(pager);
    }

    /**
     * Reads nm, desc, points, rank, color, is_admin, my_team, is_req and members; missing fields
     * become empty text or 0 through the opt methods.
     */
    private void updateValues() {
        ((TextView) view.findViewById(R.id.textTeamName)).setText(team.optString("nm"));
        ((TextView) view.findViewById(R.id.textTeamDesc)).setText(team.optString("desc"));
        ((TextView) view.findViewById(R.id.txtTeamPoint)).setText(String.format(Locale.getDefault(), "%d",
                team.optInt("points")));

        String tempRank;
        // A numeric rank is formatted through the ranking string resource, for example "5" is
        // passed as 5. Any other text, such as "" or "-", fails parseInt and is shown as it is.
        try {
            tempRank = getString(R.string.gamification_leaderboard_ranking,
                    Integer.parseInt(team.optString("rank")));
        } catch (Exception e) {
            tempRank = team.optString("rank");
        }
        ((TextView) view.findViewById(R.id.txtTeamRank)).setText(tempRank);

        // Builds an oval filled with the team colour at 90 dp square, converted to pixels for this
        // device.
        GradientDrawable background = new GradientDrawable();
        background.setColor(GraphicsUtil.parseColor(team
                .optString("color")));
        background.setShape(GradientDrawable.OVAL);
        background.setSize(
                (int) DeviceUtil.convertDpToPixel(90, this),
                (int) DeviceUtil.convertDpToPixel(90, this));
        ViewCompat.setBackground(view.findViewById(R.id.LinearLayout1), background);

        //Show edit option
        if (CommonUtil.toBoolean(team.optString("is_admin"))) {
            // Admins get only the overflow button; the right-hand text is not made visible in this
            // branch.
            setRightActionBtn1Resource(R.attr.ic_action_more, false, true);
        } else {
            setRightActionTextVisible(true);

            // Checks run in order: member first (Leave), then pending request (Requested), then a
            // team with zero members (no button), and otherwise Join.
            if (CommonUtil.toBoolean(team.optString("my_team"))) {
                txtRightText.setText(R.string.team_menu_leave_team);
                txtRightText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        leaveTeam();
                    }
                });
            } else if (CommonUtil.toBoolean(team.optString("is_req"))) {
                setRequestedButton();
            } else if (team.optInt("members", -1) == 0) {
                setRightActionTextVisible(false);
            } else {
                setJoinTeamButton();
            }
        }
    }

    /**
     * Disabled and greyed so a second join request can't be sent while one is pending.
     */
    private void setRequestedButton() {
        txtRightText.setText(R.string.team_requested_tag);
        txtRightText.setEnabled(false);
        txtRightText.setTextColor(Color.LTGRAY);
    }

    /**
     * Sends a join request for the team id passed to execute, showing a progress dialog while it
     * runs.
     */
    private class JoinRequestTask extends AsyncTask<String, Void, JSONObject> {
        private Context context;

        JoinRequestTask(Context context) {
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return GamificationTeamAPI.requestJoinTeam(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            // All three tasks share the "tag_progress" tag, so this finds whichever progress
            // dialog is showing.
            ProgressDialogFragment dialogFragment =
                    (ProgressDialogFragment) getSupportFragmentManager()
                            .findFragmentByTag("tag_progress");
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }
            int code = json.optInt("code");
            // 2054 is the code this task treats as a sent request. Its message is looked up by
            // that code in ErrorsDAO, with a local string used when the lookup comes back empty.
            if (code == 2054) {
                setResult(RESULT_OK);

                String message = ErrorsDAO.getErrorMessage(TeamDetailActivity.this,
                        String.valueOf(code), null);
                if (TextUtils.isEmpty(message)) {
                    message = getString(R.string.team_join_request_sent_msg);
                }

                SimpleDialogFragment.createBuilder(TeamDetailActivity.this,
                        getSupportFragmentManager())
                        .setTitle(R.string.team_join_team_title)
                        .setMessage(message)
                        .setPositiveButtonText(R.string.alert_btn_ok).show();
                // Swaps the Join button to the disabled Requested state without reloading the
                // team.
                setRequestedButton();
            } else {
                ErrorsDAO.showResponseError(TeamDetailActivity.this, json, R.string.team_join_team_title);
            }
            // Cleared so onCancelled finds nothing to cancel after the task has finished.
            joinRequest = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelable; cancelling the dialog calls onCancelled with REQ_JOIN_TEAM, which
            // cancels this task.
            ProgressDialogFragment.createBuilder(context, getSupportFragmentManager())
                    .setMessage(R.string.team_join_team_msg).setCancelable(true)
                    .setTag("tag_progress")
                    .setTitle(R.string.team_join_team_title)
                    .setRequestCode(REQ_JOIN_TEAM).show();

        }
    }

    /**
     * Deletes the team for the id passed to execute. It is started only after the user confirms
     * the delete dialog.
     */
    private class DeleteTeamTask extends AsyncTask<String, Void, JSONObject> {
        private Context context;

        DeleteTeamTask(Context context) {
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return GamificationTeamAPI.deleteTeam(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            ProgressDialogFragment dialogFragment =
                    (ProgressDialogFragment) getSupportFragmentManager()
                            .findFragmentByTag("tag_progress");
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }

            int code = json.optInt("code");
            // -1 is shown as the internet-required message; any other code except 200 goes to
            // ErrorsDAO.showResponseError.
            if (code == -1) {
                SimpleDialogFragment.createBuilder(TeamDetailActivity.this,
                        getSupportFragmentManager())
                        .setTitle(R.string.team_menu_delete_team)
                        .setMessage(R.string.err_msg_internet_required)
                        .setPositiveButtonText(R.string.alert_btn_ok).show();
            } else if (code == 200) {
                // On success the screen closes with RESULT_OK, since the team no longer exists.
                setResult(RESULT_OK);
                finish();
            } else {
                ErrorsDAO.showResponseError(TeamDetailActivity.this, json,
                        R.string.team_menu_delete_team);
            }
            deleteTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shares REQ_DELETE_TEAM with the confirmation dialog; onCancelled maps that code to
            // deleteTask.
            ProgressDialogFragment.createBuilder(context, getSupportFragmentManager())
                    .setMessage(R.string.please_wait).setCancelable(true)
                    .setTag("tag_progress")
                    .setTitle(R.string.team_menu_delete_team)
                    .setRequestCode(REQ_DELETE_TEAM).show();

        }
    }

    /**
     * Removes the current user from the team for the id passed to execute, then keeps the screen
     * open.
     */
    private class LeaveTeamTask extends AsyncTask<String, Void, JSONObject> {
        private Context context;

        LeaveTeamTask(Context context) {
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return GamificationTeamAPI.leaveTeam(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            ProgressDialogFragment dialogFragment =
                    (ProgressDialogFragment) getSupportFragmentManager()
                            .findFragmentByTag("tag_progress");
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }

            int code = json.optInt("code");
            // Handles codes the same way as DeleteTeamTask: -1 means no connection, 200 means
            // success, and anything else is a server error.
            if (code == -1) {
                SimpleDialogFragment.createBuilder(TeamDetailActivity.this,
                        getSupportFragmentManager())
                        .setTitle(R.string.team_leave_team_title)
                        .setMessage(R.string.err_msg_internet_required)
                        .setPositiveButtonText(R.string.alert_btn_ok).show();
            } else if (code == 200) {
                setResult(RESULT_OK);

                // The server's message is preferred; team_left_msg is used when it is missing or
                // empty.
                String message = json.optString("message");

                if (TextUtils.isEmpty(message)) {
                    message = getString(R.string.team_left_msg);
                }
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                // The team JSON is not updated here; only the right-hand text switches back to
                // Join.
                setJoinTeamButton();
            } else {
                ErrorsDAO.showResponseError(TeamDetailActivity.this, json, R.string.team_leave_team_title);
            }
            leaveRequest = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelling this dialog calls onCancelled with REQ_LEAVE_TEAM, which cancels
            // leaveRequest.
            ProgressDialogFragment.createBuilder(context, getSupportFragmentManager())
                    .setMessage(R.string.please_wait).setCancelable(true)
                    .setTag("tag_progress").setTitle(R.string.team_leave_team_title).setRequestCode(REQ_LEAVE_TEAM).show();
        }
    }
}
