/*
 * Shows the signed-in user's profile header and a menu of rows for profile info, challenges, pods,
 * meetings, settings, a QR scanner unlock and sign out. Each row is the same small layout holding
 * a txt_name text and an iv_Pic icon. Once the host activity exists, onActivityCreated looks up
 * the views, attaches click handlers, then fills in text and icons. Which rows show depends on
 * numeric feature checks in CommonsDAO. Editing the profile comes back through onActivityResult,
 * which redraws the header and passes RESULT_OK on to the host activity, while signing out is a
 * confirm dialog followed by a local broadcast.
 */
package com.ralnevel.android.eventedge.social;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardDAO;
import com.ralnevel.android.eventedge.gamification.GamificationProfileActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.pod.AttendeePodDetailActivity;
import com.ralnevel.android.eventedge.pod.PodDAO;
import com.ralnevel.android.eventedge.pod.PodDetailsListFragment;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.Locale;

import org.json.JSONObject;

public class MyProfileFragment extends BaseFragment {

    /**
     * Request code for the profile edit screen started from the profile row; onActivityResult
     * refreshes the header only when it sees this value together with RESULT_OK.
     */
    private static final int MYINFO = 12;

    private CustomTextView txt_fname;
    private RoundedImageView iv_userPic;
    private CustomTextView txt_subTitle;
    private CustomTextView txt_nickname;
    private CustomTextView txt_description;
    private CustomTextView txtProfileName;
    private ImageView txtProfileIcon;
    private CustomTextView txtSocialName;
    private ImageView txtSocialIcon;
    /**
     * Set only when feature 25 is present, so it stays null otherwise and setValues must check it
     * before use.
     */
    private CustomTextView txtChallegesName;
    /**
     * Looked up in the same branch as txtChallegesName, so it is null exactly when that field is.
     */
    private ImageView txtChallegesIcon;
    private CustomTextView txtMeetingName;
    private ImageView txtMeetingIcon;
    private CustomTextView txtSettingName;
    private ImageView txtSettingIcon;
    private CustomTextView txtLogout;
    private ImageView txtLogoutIcon;
    private CustomTextView ulockQRSettingName;
    private ImageView ulockQRSettingIcon;
    private LinearLayout profileInfo;
    private LinearLayout socialInfo;
    private LinearLayout challengesInfo;
    private LinearLayout podInfo;
    private LinearLayout meetingInfo;
    private LinearLayout settingInfo;
    private LinearLayout ulockQRSettingInfo;
    private LinearLayout signOut;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the layout is not attached to the container here; the
        // views inside it are looked up later from getView() in findAllViews.
        return inflater.inflate(R.layout.profile_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: setListeners and setValues both use the fields that findAllViews assigns,
        // and would throw on nulls if run first.
        findAllViews();
        setListeners();
        setValues();
    }

    private void findAllViews() {
        View rootView = getView();

        txt_fname = (CustomTextView) rootView.findViewById(R.id.txt_fname);
        txt_subTitle = (CustomTextView) rootView.findViewById(R.id.txt_subTitle);
        txt_nickname = (CustomTextView) rootView.findViewById(R.id.txt_nickName);
        txt_description = (CustomTextView) rootView.findViewById(R.id.txt_description);
        iv_userPic = (RoundedImageView) rootView.findViewById(R.id.iv_userPic);
        profileInfo = (LinearLayout) rootView.findViewById(R.id.profileInfo);
        // Every menu row reuses the ids txt_name and iv_Pic, so each lookup is made on its own row
        // container; a lookup on rootView would return the first row's views instead.
        txtProfileName = (CustomTextView) profileInfo.findViewById(R.id.txt_name);
        txtProfileIcon = (ImageView) profileInfo.findViewById(R.id.iv_Pic);
        socialInfo = (LinearLayout) rootView.findViewById(R.id.socialInfo);
        txtSocialName = (CustomTextView) socialInfo.findViewById(R.id.txt_name);
        txtSocialIcon = (ImageView) socialInfo.findViewById(R.id.iv_Pic);
        challengesInfo = (LinearLayout) rootView.findViewById(R.id.challengesInfo);
        ulockQRSettingInfo = (LinearLayout) rootView.findViewById(R.id.unLockQRsettingInfo);
        ulockQRSettingName = (CustomTextView) ulockQRSettingInfo.findViewById(R.id.txt_name);
        ulockQRSettingIcon = (ImageView) ulockQRSettingInfo.findViewById(R.id.iv_Pic);

        // Display Challenges module only if the challenge feature is available
        if (CommonsDAO.hasFeature(25)) {
            // The name view is looked up only here, which is why txtChallegesName can be null
            // later in setValues.
            challengesInfo.setVisibility(View.VISIBLE);
            txtChallegesName = (CustomTextView) challengesInfo.findViewById(R.id.txt_name);
            CustomTextView txtInfo = (CustomTextView) challengesInfo.findViewById(R.id.txt_info);
            // The points label starts hidden and is shown only when cached data gives a positive
            // count.
            txtInfo.setVisibility(View.GONE);

            // Reads the gamification profile JSON cached for the current event; if nothing is
            // stored, the points label stays hidden.
            String savedGamificationProfile = EventPreferenceUtil.getPreference("getGamificationProfileData"
                , EventEdgeApplication.EVENT_ID);
            if (!TextUtils.isEmpty(savedGamificationProfile)){

                // A malformed string throws inside this block and is only printed, so the label
                // keeps the hidden state set just above.
                try {
                    JSONObject jsonObj = new JSONObject(savedGamificationProfile);
                    // optInt gives 0 when the key is missing or not a number, so
                    // {"pnts_earned":15} shows "15" while a missing key or 0 keeps the label
                    // hidden.
                    int totPoints = jsonObj.optInt("pnts_earned");
                    if(totPoints > 0){
                        txtInfo.setVisibility(View.VISIBLE);
                        txtInfo.setText(String.format(Locale.getDefault(), "%d",totPoints));
                    } else {
                        txtInfo.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The icon is found only inside this branch; setValues sets its image only when the
            // name field is also non-null.
            txtChallegesIcon = (ImageView) challengesInfo.findViewById(R.id.iv_Pic);
        }else {
            challengesInfo.setVisibility(View.GONE);
        }

        meetingInfo = (LinearLayout) rootView.findViewById(R.id.MeetingInfo);
        txtMeetingName = (CustomTextView) meetingInfo.findViewById(R.id.txt_name);
        txtMeetingIcon = (ImageView) meetingInfo.findViewById(R.id.iv_Pic);
        settingInfo = (LinearLayout) rootView.findViewById(R.id.settingInfo);
        txtSettingName = (CustomTextView) settingInfo.findViewById(R.id.txt_name);
        txtSettingIcon = (ImageView) settingInfo.findViewById(R.id.iv_Pic);

        signOut = (LinearLayout) rootView.findViewById(R.id.signOut);
        txtLogout = (CustomTextView) signOut.findViewById(R.id.txt_name);
        txtLogoutIcon = (ImageView) signOut.findViewById(R.id.iv_Pic);
        // The sign-out row is hidden only for a multi-event app that uses the Pre login type;
        // every other mix keeps it visible.
        if (!EventEdgeApplication.singleEvent && EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
            signOut.setVisibility(View.GONE);
        }

        // The social row is always hidden, even though setValues still gives it a label and icon,
        // and it gets no click handler.
        socialInfo.setVisibility(View.GONE);

        // init pod navigation button
        podInfo = (LinearLayout) rootView.findViewById(R.id.PodInfo);
        ((CustomTextView) podInfo.findViewById(R.id.txt_name)).setText(CommonsDAO.getModuleNameByFeature(44));
        ((ImageView) podInfo.findViewById(R.id.iv_Pic)).setImageResource(R.drawable.ic_pod);
        // The pod row gets its label and icon before this check, so it is fully set up even when
        // hidden; its click handler is still attached in setListeners.
        if (!CommonsDAO.hasFeature(44)) {
            podInfo.setVisibility(View.GONE);
        }

        // hide unlock QR code setting if code is already unlocked
        if (CommonsDAO.hasFeatureOrExtra(50, EventEdgeApplication.EVENT_ID, true)  &&
                !CommonsDAO.hasFeatureOrExtra(50, EventEdgeApplication.EVENT_ID, false)) {
            ((CustomTextView)(ulockQRSettingName.findViewById(R.id.txt_name))).setText(
                    EventSettings.getString("lead_capture_setting_tab_text", EventEdgeApplication.EVENT_ID));
        } else {
            // The unlock row stays visible only when hasFeatureOrExtra(50, ...) is true with the
            // flag set to true and false with it set to false; any other result hides it. In the
            // branch above, findViewById on ulockQRSettingName finds that same view, since it
            // already carries the txt_name id.
            ulockQRSettingInfo.setVisibility(View.GONE);
        }


    }

    /**
     * Fills in the header first, then the row labels and icons; it depends on findAllViews having
     * run.
     */
    private void setValues() {
        setBasicInfo();

        txtProfileName.setText(getString(R.string.lbl_my_profile_info));
        txtSocialName.setText(getString(R.string.lbl_social_account));
        // Null here means feature 25 was absent in findAllViews, so both the name and the icon are
        // skipped.
        if(txtChallegesName != null){
            txtChallegesName.setText(CommonsDAO.getModuleNameByFeature(25));
            txtChallegesIcon.setImageResource(R.drawable.chellenge);
        }
        txtMeetingName.setText(getString(R.string.lbl_meeting_avl));
        txtSettingName.setText(getString(R.string.module_setting_title));
        txtProfileIcon.setImageResource(R.drawable.profile_info);
        txtSocialIcon.setImageResource(R.drawable.social_account);
        txtMeetingIcon.setImageResource(R.drawable.meeting);
        txtSettingIcon.setImageResource(R.drawable.settings);
        txtLogoutIcon.setImageResource(R.drawable.sign_out);
        txtLogout.setText(getString(R.string.lbl_signout));
        ulockQRSettingIcon.setImageDrawable(getResources().getDrawable(R.drawable.unlock_exhibitor));

        // Check if any of the basic features are available then only display setting options
        if (!CommonsDAO.isSocialFeatureAvailale("contact_swap") && !CommonsDAO.hasFeature(28) && !CommonsDAO.hasFeature(2) && !CommonsDAO.hasFeature(1)) {
            // Hidden only when all four checks fail: no contact_swap social feature and none of
            // features 28, 2 or 1. Any one of them keeps the settings row.
            settingInfo.setVisibility(View.GONE);
        } else {
            settingInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs from setValues on creation and again from onActivityResult after an edit. When
     * ProfileDAO returns null, every header view keeps whatever it already showed.
     */
    public void setBasicInfo() {

        ProfileVO profileVO = ProfileDAO.getBasicProfile();
        if (profileVO != null) {
            StringBuffer sb = new StringBuffer(profileVO.getFirstName());
            sb.append(" ");
            sb.append(profileVO.getLastName());

            if (!TextUtils.isEmpty(sb)) {
                txt_fname.setVisibility(View.VISIBLE);
                txt_fname.setText(sb.toString());
            } else {
                txt_fname.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(profileVO.getDesignation())) {
                txt_description.setVisibility(View.VISIBLE);
                txt_description.setText(profileVO.getDesignation());
            } else {
                txt_description.setVisibility(View.GONE);
            }

            // The default image is set before either branch below, so it is in place even when no
            // picture url is given.
            iv_userPic.setDefaultImageResId(R.drawable.default_people);
            if (!TextUtils.isEmpty(profileVO.getPicture())) {
                // The url is the base url, then the profile image path string, then the stored
                // file name; an empty picture passes null instead.
                iv_userPic.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path) + profileVO.getPicture(),
                        EventEdgeApplication.mImageLoader);
            } else {
                iv_userPic.setImageUrl(null, EventEdgeApplication.mImageLoader);
            }

            // Company, nickname and designation each follow the same rule: show the view with the
            // value when it is non-empty, else hide it.
            if (!TextUtils.isEmpty(profileVO.getCompany())) {
                txt_subTitle.setVisibility(View.VISIBLE);
                txt_subTitle.setText(profileVO.getCompany());
            } else {
                txt_subTitle.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(profileVO.getNickName())) {
                txt_nickname.setVisibility(View.VISIBLE);
                txt_nickname.setText(profileVO.getNickName());
            } else {
                txt_nickname.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed edit leaves the header as it was; only this request code with
        // RESULT_OK triggers a reload.
        if (requestCode == MYINFO && resultCode == Activity.RESULT_OK) {
            setBasicInfo();
            // notify base activity that this fragment has changes
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

    private void setListeners() {
        signOut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLogoutAlert();
            }
        });

        profileInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent profileInfoIntent = new Intent(getActivity(), ProfileActivity.class);
                // The profile id comes from application-wide state, so the edit screen opens the
                // signed-in user's own profile.
                profileInfoIntent.putExtra("arg_profile_id", EventEdgeApplication.PROFILE_ID);
                // Started for a result so that onActivityResult can refresh the header once it
                // returns.
                startActivityForResult(profileInfoIntent, MYINFO);
            }
        });

        challengesInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), GamificationProfileActivity.class);
                // Tells the gamification screen it was opened from this profile menu.
                intent.putExtra("isFromMyProfile", true);
                startActivity(intent);
            }
        });

        settingInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SettingProfileActivity.class);
                startActivity(intent);
            }
        });

        meetingInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The meetings row opens nothing yet and only shows a coming-soon message.
                showMessage(getActivity(), getString(R.string.commingsoon));
            }
        });

        // handle click on unlock QR code option
        ulockQRSettingInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.application_name));
                builder.setMessage(R.string.lbl_enter_code_unlock_scanner);
                View viewInflated = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_unlock_qr, null);
                final EditText editText = (EditText) viewInflated.findViewById(R.id.editText);
                builder.setView(viewInflated);
                // The button is given no listener here, because the builder's listeners always
                // dismiss the dialog. A handler added to the button in onShow can keep the dialog
                // open on bad input.
                builder.setPositiveButton(R.string.alert_unlock, null);

                final AlertDialog mAlertDialog = builder.create();
                mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // getButton returns the button only once the dialog has been created and
                        // shown, which is why this is wired in onShow.
                        Button button = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Blank or all-space input marks the field with an error and
                                // leaves the dialog open.
                                if(TextUtils.isEmpty(editText.getText().toString().trim())) {
                                    editText.setError(getString(R.string.err_blank_code));
                                } else {
                                    // The expected code is an event setting with "" as its
                                    // default.
                                    String unlockQRCode = EventSettings.getString("lead_capture_unlock_code",EventEdgeApplication.EVENT_ID,"");
                                    // The match ignores case, but the input is not trimmed here.
                                    // If the code is "AbC12", then "abc12" unlocks while " abc12"
                                    // with a leading space is rejected.
                                    if(editText.getText().toString().equalsIgnoreCase(unlockQRCode)) {
                                        // On success the stored status of module 50 is updated, a
                                        // flag is saved to shared preferences, the row is hidden
                                        // and the dialog is closed. A wrong code only shows a
                                        // message and leaves the dialog open for another try.
                                        DashBoardDAO.updateModuleStatus(String.valueOf(50));
                                        Toast.makeText(getActivity().getApplicationContext(),
                                                R.string.lbl_unlocked_scanner,Toast.LENGTH_SHORT).show();
                                        SharedPreferenceUtil.putValue("unlockQRCode", true);
                                        // putValue alone stages the flag; save is what writes it
                                        // to storage.
                                        SharedPreferenceUtil.save();
                                        ulockQRSettingInfo.setVisibility(View.GONE);
                                        mAlertDialog.dismiss();
                                    } else {
                                        showMessage(getActivity(),R.string.err_invalid_code);
                                    }
                                }
                            }
                        });
                    }
                });
                mAlertDialog.show();
            }
        });

        podInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the user's own pod attendee record; when none exists, a plain OK alert
                // appears instead of the detail screen.
                PodDetailsListFragment.PodAttendeeVO podAttendeeVO = PodDAO.getMyAttendeeVO();
                if (podAttendeeVO != null) {
                    Intent intent = new Intent(getActivity(), AttendeePodDetailActivity.class);
                    intent.putExtra("arg_attendee_detail", podAttendeeVO);
                    startActivity(intent);
                } else {
                    CommonUtil.showOKAlert(getActivity(), R.string.profile_no_detail);
                }
            }
        });
    }

    /*
     * Show logout alert and broadcast a logout request on positive button press
     */
    private void showLogoutAlert() {
        // Tapping yes sends a LOGOUT action through LocalBroadcastManager, so the actual sign-out
        // happens in whichever receiver listens for it. Tapping no has an empty handler and only
        // closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.application_name))
                .setMessage(R.string.msg_logout_alert)
                .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();
                        // The fragment may already be detached when the dialog button is pressed,
                        // and then getActivity() returns null; in that case no broadcast is sent.
                        if (activity != null) {
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.ralnevel.android.eventedge.social.LOGOUT"));
                        }
                    }
                })
                .setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

}
