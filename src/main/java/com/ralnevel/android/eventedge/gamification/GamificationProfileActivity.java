/*
 * Shows the signed-in user's gamification profile: nickname, full name, email and picture, three
 * circular badges for rank, total points and tasks completed, and a CompletedListFragment below
 * them. onCreate inflates the layout, sizes the circles, reads the launch flag and pre-fills the
 * badges from JSON cached in preferences. loadUI then fills the profile block and starts
 * GetPoints, which fetches fresh JSON in the background and passes it to updatePoints on the UI
 * thread. The view fields set in findAllViews are shared by loadUI and updatePoints, so they must
 * be looked up before either runs. Returning from ProfileActivity with RESULT_OK runs loadUI
 * again.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.ProfileActivity;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileVO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.Locale;

import org.json.JSONObject;

public class GamificationProfileActivity extends BaseActivity {

    /**
     * Intent extra key read by getIntentExtras; when true, loadUI hides the profile info block.
     */
    public static final String ARG_FromMyProfile = "isFromMyProfile";
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    protected static final int REQUEST_EDITINFO = 12;
    private boolean isFromProfile = false;

    // Global view fields
    private View view;
    private CustomTextView txt_fname, txt_subTitle, txt_email, txtRankingPoint, txtTaskPoint, txtTotalPoint;
    private CustomTextView txtRankingPointTag, txtTaskPointTag, txtTotalPointTag;
    private LinearLayout taskPointlyt, totalPointlyt, lyt_profileInfo, rankinglyt;
    private RoundedImageView iv_userPic;

    @Override
    public void onRightActionButton1Click() {
    }

    @Override
    public void onRightActionButton2Click() {
    }

    @Override
    public void onLeftActionButton1Click() {
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findAllViews searches inside view, so the layout must be inflated before it is called.
        view = inflater.inflate(R.layout.gamification_profile, getMiddleContent());

        // Order matters: findAllViews must set the fields before updatePoints and loadUI use them,
        // and getIntentExtras must set isFromProfile before loadUI reads it.
        init();
        findAllViews();
        getIntentExtras();

        setBackButton();

        // populate saved points from shared prefs if exists.
        String pointsJsonString = EventPreferenceUtil.getPreference(
                "getGamificationProfileData", EventEdgeApplication.EVENT_ID);
        // With no cached string the badges keep the placeholders from findAllViews; malformed JSON
        // is caught below and also leaves them.
        if (!TextUtils.isEmpty(pointsJsonString)) {
            try {
                JSONObject json = new JSONObject(pointsJsonString);
                updatePoints(json);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The fetch started here overwrites the cached values only when the server replies with
        // code 200.
        loadUI();
    }

    /**
     * Sets the module title of the activity
     */
    private void init() {
        setModuleName(R.string.gamification_module_profile_title);
    }

    /**
     * Finds all views by id in the inflated layout and sizes the point circles
     */
    private void findAllViews() {
        txt_fname = (CustomTextView) view.findViewById(R.id.txt_fname);
        txt_subTitle = (CustomTextView) view.findViewById(R.id.txt_subTitle);
        txt_email = (CustomTextView) view.findViewById(R.id.txt_email);

        View rankingPoint = view.findViewById(R.id.rankingPoint);
        View totalPoint = view.findViewById(R.id.totalPoint);
        View taskPoint = view.findViewById(R.id.taskPoint);

        int noOfPoints = 3;
        // A third of the screen width minus a 10 dp gap, capped at 175 dp. For example, with a
        // 1080 px screen and 10 dp as 30 px, this gives 360 - 30 = 330 px, which stays under a cap
        // of 525 px. Integer division drops any remainder.
        int width = (DeviceUtil.getScreenWidth(this) / noOfPoints)
                - DeviceUtil.convertDpToPixel(10, this);
        int maxSize = DeviceUtil.convertDpToPixel(175, this);
        if (width > maxSize) {
            width = maxSize;
        }

        // The same value is used for width and height so each badge stays square.
        rankingPoint.setLayoutParams(new LinearLayout.LayoutParams(width, width));
        totalPoint.setLayoutParams(new LinearLayout.LayoutParams(width, width));
        taskPoint.setLayoutParams(new LinearLayout.LayoutParams(width, width));

        // The three badge views share child ids, so each lookup is scoped to its own container
        // rather than to view.
        txtRankingPoint = (CustomTextView) rankingPoint.findViewById(R.id.txtPoint);
        // Placeholders until updatePoints runs: 0 for rank and tasks, and "not applicable" for the
        // total.
        txtRankingPoint.setText(String.format(Locale.getDefault(), "%d", 0));

        txtRankingPointTag = (CustomTextView) rankingPoint.findViewById(R.id.txtPointTag);
        rankinglyt = (LinearLayout) rankingPoint.findViewById(R.id.LinearLayoutRound);

        txtTotalPoint = (CustomTextView) totalPoint.findViewById(R.id.txtPoint);
        txtTotalPoint.setText(R.string.not_applicable);

        txtTotalPointTag = (CustomTextView) totalPoint.findViewById(R.id.txtPointTag);
        totalPointlyt = (LinearLayout) totalPoint.findViewById(R.id.LinearLayoutRound);

        txtTaskPoint = (CustomTextView) taskPoint.findViewById(R.id.txtPoint);
        txtTaskPoint.setText(String.format(Locale.getDefault(), "%d", 0));
        txtTaskPointTag = (CustomTextView) taskPoint.findViewById(R.id.txtPointTag);
        taskPointlyt = (LinearLayout) taskPoint.findViewById(R.id.LinearLayoutRound);

        iv_userPic = (RoundedImageView) view.findViewById(R.id.iv_userPic);
        lyt_profileInfo = (LinearLayout) view.findViewById(R.id.lyt_profileInfo);
        // set tag min width
        txtTaskPointTag.setMinWidth(DeviceUtil.convertDpToPixel(60, this));
    }

    /**
     * Opens the editor for the current profile id; the result comes back through onActivityResult
     * with REQUEST_EDITINFO.
     */
    protected void goToEditProfile() {
        Intent mProfileIntent = new Intent(this, ProfileActivity.class);
        mProfileIntent.putExtra("arg_profile_id", EventEdgeApplication.PROFILE_ID);
        startActivityForResult(mProfileIntent, REQUEST_EDITINFO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a successful edit reloads. loadUI refreshes the profile, starts a new GetPoints and
        // replaces the fragment.
        if (requestCode == REQUEST_EDITINFO && resultCode == RESULT_OK) {
            loadUI();
        }
    }

    private void loadUI() {
        // When this is null, the name, email and picture keep their layout defaults and get no
        // click listener. The badges and the fragment still load.
        ProfileVO mMyInfo = ProfileDAO.getBasicProfile();
        if (mMyInfo != null) {
            if (!TextUtils.isEmpty(mMyInfo.getNickName())) {
                txt_fname.setVisibility(View.VISIBLE);
                txt_fname.setText(mMyInfo.getNickName());
            } else {
                txt_fname.setVisibility(View.GONE);
            }

            String name = mMyInfo.getFirstName() + " " + mMyInfo.getLastName();
            txt_subTitle.setText(name);

            // The email is read from preferences under "user_email". For the Pre login type the
            // scope argument is "-1"; otherwise it is the current event id.
            String email = EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre ? EventPreferenceUtil.getPreference("user_email", "-1")
                    : EventPreferenceUtil.getPreference("user_email", EventEdgeApplication.EVENT_ID);
            txt_email.setText(email);

            iv_userPic.setDefaultImageResId(R.drawable.default_people);
            // The picture URL is built as base URL + profile image path + picture name. Without a
            // picture, null is passed, leaving the default_people resource set just above.
            if (!TextUtils.isEmpty(mMyInfo.getPicture()))
                iv_userPic.setImageUrl(UrlUtil.EE_BASE_URL
                        + getString(R.string.profile_image_path) + mMyInfo.getPicture(), EventEdgeApplication.mImageLoader);
            else
                iv_userPic.setImageUrl(null, EventEdgeApplication.mImageLoader);

            iv_userPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToEditProfile();
                }
            });

        }

        // Hides the profile block when opened from the user's own profile. Nothing here makes it
        // visible again.
        if (isFromProfile)
            lyt_profileInfo.setVisibility(View.GONE);

        // Each loadUI call starts a new fetch, including after an edit.
        new GetPoints().execute();

        // Color coding: ranking is green, total is blue and tasks are red. The task tag gets no
        // text here; updatePoints sets it from the count.
        txtRankingPointTag.setVisibility(View.VISIBLE);
        txtRankingPointTag.setText(R.string.gamification_tag_ranking);
        txtRankingPointTag.setBackgroundColor(ContextCompat.getColor(this, R.color.color_gamification_green));
        txtRankingPointTag.setTextSize(11);
        ViewCompat.setBackground(rankinglyt, ContextCompat.getDrawable(this, R.drawable.gamification_round_green));
        txtRankingPoint.setTextColor(ContextCompat.getColor(this, R.color.color_gamification_green));

        txtTotalPointTag.setVisibility(View.VISIBLE);
        txtTotalPointTag.setText(R.string.gamification_tag_total);
        txtTotalPointTag.setBackgroundColor(ContextCompat.getColor(this, R.color.color_gamification_blue));
        txtTotalPointTag.setTextSize(11);
        ViewCompat.setBackground(totalPointlyt, ContextCompat.getDrawable(this, R.drawable.gamification_round_blue));
        txtTotalPoint.setTextColor(ContextCompat.getColor(this, R.color.color_gamification_blue));

        txtTaskPointTag.setVisibility(View.VISIBLE);
        txtTaskPointTag.setBackgroundColor(ContextCompat.getColor(this, R.color.color_gamification_red));
        txtTaskPointTag.setTextSize(11);
        ViewCompat.setBackground(taskPointlyt, ContextCompat.getDrawable(this, R.drawable.gamification_round_red));
        txtTaskPoint.setTextColor(ContextCompat.getColor(this, R.color.color_gamification_red));

        // replace, rather than add, keeps repeated loadUI calls from stacking copies of the list.
        CompletedListFragment completedListFragment = new CompletedListFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.replace(R.id.contentProfile, completedListFragment,
                CompletedListFragment.TAG);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
    }

    /**
     * Shows the progress bar, calls the API off the UI thread, then applies the result and hides
     * the bar. A null result still reaches updatePoints, which ignores it.
     */
    private class GetPoints extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            return GamificationAPI.updateGamificationProfileAttribute();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            updatePoints(jsonObject);
            stopProgressBar();
        }
    }

    private void updatePoints(JSONObject jsonObject) {
        try {
            // Anything other than code 200 leaves the badges unchanged. optInt yields 0 for
            // missing keys, so an absent pnts_earned shows 0.
            if (jsonObject != null && jsonObject.optInt("code") == 200) {
                // parse json and update points
                txtTotalPoint.setText(String.format(Locale.getDefault(), "%d", jsonObject.optInt("pnts_earned")));

                String rank = jsonObject.optString("rank");
                // A rank of "-1" shows "not applicable". A missing rank gives "" here and falls
                // through, formatting 0 as the rank.
                if (rank.equalsIgnoreCase("-1")) {
                    txtRankingPoint.setText(getString(R.string.not_applicable));
                } else {
                    txtRankingPoint.setText(getString(R.string.gamification_leaderboard_ranking,
                            jsonObject.optInt("rank")));
                }

                int tasksCompleted = jsonObject.optInt("task_completed");
                txtTaskPoint.setText(String.format(Locale.getDefault(), "%d", tasksCompleted));
                // The plural form follows the count, so 1 picks the "one" quantity and 0 or 5 pick
                // another form, depending on the locale.
                txtTaskPointTag.setText(getResources().getQuantityString(R.plurals.gamification_tag_tasks, tasksCompleted));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to false when the extra is absent.
     */
    private void getIntentExtras() {
        isFromProfile = getIntent().getBooleanExtra(ARG_FromMyProfile,
                false);
    }
}
