/*
 * Shows one gamification task and lets the user redeem it with a scanned QR code or a typed code.
 * onCreate sends a user without the event's "logged_in" preference to login first. The login
 * result goes through parseProfileInfo, which either opens the profile screen (whose return calls
 * init) or marks the user logged in and calls init itself. init loads the task by its "taskID"
 * extra, binds the views and fills them in loadUI. Tapping the redeem area leads, through one
 * method or a chooser dialog, to either the QR activity or the code dialog; both end in
 * savePointValue. savePointValue records completion either through SaveTask or directly, and reads
 * the shared fields redeemMethodId and gamificationVO.
 */
package com.ralnevel.android.eventedge.gamification;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.LoginActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.ProfileActivity;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileSync;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class GamificationDetailActivity extends BaseActivity {
    /**
     * Key under which the QR activity's result bundle carries the scanned code; onActivityResult
     * reads it back with this same key.
     */
    public static final String ARG_CODE = "arg_code";
    protected static final int REQUEST_SNOWSHOE = 111;
    /**
     * Request codes told apart by the switch in onActivityResult; REQUEST_QR (110) is checked
     * before that switch instead.
     */
    private static final int REQUEST_LOGIN = 10;
    private static final int REQUEST_PROFILE = 11;
    private LinearLayout lytRedeem;
    private CustomTextView txtTitle;
    private CustomTextView txtPoint;
    private CustomTextView txtPointTag;
    private CustomTextView lblUpTo;
    private CustomTextView txtRedeem;
    private CustomTextView txtTaskDescription;
    private ImageView imageTask;
    private View view;
    /**
     * Created during field initialisation, so it posts to the main thread; used for the delayed
     * keyboard in showPinPopup and the delayed wrong-code dialog.
     */
    private Handler handler = new Handler();
    private int REQUEST_QR = 110;
    /**
     * Set before askToRedeem, either by the single-method path or by the chooser dialog;
     * getPointValue reads it, so it must hold the chosen type id by the time savePointValue runs.
     */
    private String redeemMethodId;
    /**
     * Assigned only in the not-logged-in branch of onCreate, which is the path that leads to
     * parseProfileInfo, where it keys the saved preferences and profile.
     */
    private String eventId;
    /**
     * Null when GamificationDAO finds no task for the id; loadUI is then skipped, so no redeem
     * listener is attached.
     */
    public GamificationVO gamificationVO;
    TaskRemainTimeFormatter displayDateFormater;
    
    /**
     * Returns an intent to start Gamification detail
     */
    public static Intent getIntent(Context context, long taskID) {
        // The id travels as a long extra; init reads it back with default 0 and turns it into a
        // String for the DAO lookup.
        Intent intent = new Intent(context, GamificationDetailActivity.class);
        intent.putExtra("taskID", taskID);
        return intent;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The login flag is kept per event, keyed by EventEdgeApplication.EVENT_ID.
        if (!EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID)) {

            // Not logged in yet: ask for login first, the detail is shown once the login result arrives.
            eventId = EventEdgeApplication.EVENT_ID;
            // The result arrives in onActivityResult under REQUEST_LOGIN; nothing is inflated
            // until then.
            startActivityForResult(LoginActivity.getIntent(this, EventEdgeApplication.appLoginType,
                    Constants.TransitionFrom.Dashboard, EventEdgeApplication.EVENT_ID), REQUEST_LOGIN);
        } else {
            init();
        }

    }
    /**
     * Builds the whole screen and can run from three places: onCreate, the REQUEST_PROFILE result,
     * and the logged-in branch of parseProfileInfo.
     */
    private void init() {

        // With a non-null root, inflate attaches the layout to the middle container and returns
        // that container, so view is the container and later findViewById calls search inside it.
        view = inflater.inflate(R.layout.gamification_task_detail, getMiddleContent());
        setBackButton();
        setHomeButton();

        txtRightText.setText(getString(R.string.me));
        setRightActionTextVisible(true);
        // The person icon depends on the theme and gets a gray pressed state; the transparent
        // drawable sits on the right as padding.
        Drawable drawable = new PressedEffectStateListDrawable(getDrawableByTheme(R.drawable.ic_social_person,
                R.drawable.ic_social_person_black), Color.GRAY);
        txtRightText.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
                ContextCompat.getDrawable(this, R.drawable.transparent_padding), null);

        txtRightText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GamificationDetailActivity.this, GamificationProfileActivity.class);
                startActivity(intent);
            }
        });

        setDetailModuleName();

        displayDateFormater = new TaskRemainTimeFormatter(GamificationDetailActivity.this);

        // A missing extra gives id 0, which the DAO lookup is then made with.
        gamificationVO = GamificationDAO.getGamificationVO(String.valueOf(getIntent().getLongExtra("taskID",0)));

        // Must run before loadUI, which writes into the fields bound here.
        findAllViews();

        if (null != gamificationVO)
            loadUI();

    }
    /**
     * Binds the view fields from the inflated layout and then applies the admin block.
     */
    private void findAllViews() {
        txtTitle = (CustomTextView) view.findViewById(R.id.txtTitle);
        txtPoint = (CustomTextView) view.findViewById(R.id.txtPoint);
        lblUpTo = (CustomTextView) view.findViewById(R.id.txtlblUPTO);
        txtPointTag = (CustomTextView) view.findViewById(R.id.txtPointTag);
        txtTaskDescription = (CustomTextView) view.findViewById(R.id.txtTaskDescription);
        txtRedeem = (CustomTextView) view.findViewById(R.id.txtRedeem);
        imageTask = (ImageView) view.findViewById(R.id.taskImage);
        lytRedeem = (LinearLayout) view.findViewById(R.id.lytRedeem);

        //admin block
        boolean block_gamificaton_for_admin = SharedPreferenceUtil.getBoolean("block_gamification_admin",
                false);
        if (block_gamificaton_for_admin)
            lytRedeem.setVisibility(View.GONE);

    }
    /**
     * Dispatches on the type id: "1" opens the QR activity for a result, "2" opens the code
     * dialog, and any other id does nothing. type_description becomes the dialog message or an
     * extra for the QR activity.
     */
    private void askToRedeem(HashMap<String, String> selectedRedeemType) {
        String gmfn_redeem_type_id = selectedRedeemType.get("gmfn_redeem_type_id");
        String type_description = selectedRedeemType.get("type_description");
        String type_name = selectedRedeemType.get("type_name");
        int taskID = gamificationVO.getGmfn_task_id();
        if (gmfn_redeem_type_id.equalsIgnoreCase("1")) {
            Intent intent = new Intent(GamificationDetailActivity.this, EarnPointsQrActivity.class);
            intent.putExtra("gmfn_redeem_type_id", gmfn_redeem_type_id);
            intent.putExtra("type_description", type_description);
            intent.putExtra("gmfn_task_id", taskID);
            // The scanned code comes back under REQUEST_QR and onActivityResult feeds it to
            // savePointValue.
            startActivityForResult(intent, REQUEST_QR);

        } else if (gmfn_redeem_type_id.equalsIgnoreCase("2")) {
            // The later code lookup uses the field redeemMethodId, which the caller has already
            // set, not this argument.
            showPinPopup(type_description, gmfn_redeem_type_id, type_name);
        }
    }
    /**
     * Attached in loadUI only for tasks not yet completed. It re-reads the methods on each tap:
     * none shows an alert, one goes straight to askToRedeem, and more than one opens the chooser.
     */
    private View.OnClickListener redeemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            List<HashMap<String, String>> redeemMethods = GamificationDAO.getTypeList(gamificationVO.getGmfn_task_id());
            if (redeemMethods == null || redeemMethods.size() <= 0) {
                GamificationDetailActivity.showAlert(GamificationDetailActivity.this,
                        getString(R.string.gamification_no_redeem_methods));

            } else if (redeemMethods.size() == 1) {
                // Only one redeem method, use it directly.
                HashMap<String, String> selectedRedeemType = redeemMethods.get(0);
                redeemMethodId = selectedRedeemType.get("gmfn_redeem_type_id");
                askToRedeem(selectedRedeemType);
            } else if (redeemMethods.size() > 1) {
                ChooseRedeemMethodDialogFragment dialogFragment = new ChooseRedeemMethodDialogFragment();

                Bundle args = new Bundle();
                // The list goes through the fragment arguments, where the chooser reads it back
                // under "list".
                args.putSerializable("list", (Serializable) redeemMethods);
                dialogFragment.setArguments(args);

                dialogFragment.show(getSupportFragmentManager(), "Dialog");

            }
        }
    };
    /**
     * Looks up the entered code for the current redeemMethodId and task; savePointValue treats the
     * map as valid only if it has both "point_value" and "gmfn_code_id".
     */
    private HashMap<String, String> getPointValue(String pinValue) {
        return GamificationDAO.getPointValueList(redeemMethodId, pinValue, gamificationVO.getGmfn_task_id());
    }
    /**
     * Asks the input method to show the keyboard for the field; any exception is only printed.
     */
    private void showKeyboard(EditText editCode) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(editCode, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Shows the code-entry dialog with the type description as its message. show() commits a
     * fragment transaction, so the dialog and its editCode are built later; the delayed runnable
     * waits for that before focusing.
     */
    private void showPinPopup(String msg, String redeemMethodId, String title) {
        final RedeemViaCodeDialogFragment dialogFragment = new RedeemViaCodeDialogFragment();

        Bundle args = new Bundle();
        args.putString("msg", msg);
        dialogFragment.setArguments(args);

        dialogFragment.show(getSupportFragmentManager(), "Dialog");

        // If the dialog has not built its field within 400 ms, editCode is still null and the
        // keyboard is simply not requested.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                if (dialogFragment.editCode != null) {
                    dialogFragment.editCode.requestFocus();
                    showKeyboard(dialogFragment.editCode);
                }

            }
        }, 400);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // QR results are handled here, outside the switch, and only when the scan activity
        // reported RESULT_OK with extras.
        if (requestCode == REQUEST_QR && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (null != bundle) {
                String code = bundle.getString(ARG_CODE);
                savePointValue(code);
            }

        }
        switch (requestCode) {
            case REQUEST_LOGIN:
                // Only a successful login with data is parsed; any other outcome builds nothing,
                // and parse exceptions are printed.
                if (RESULT_OK == resultCode && null != data)
                    try {
                        String strProfile = data.getStringExtra("data_profile");
                        if (!TextUtils.isEmpty(strProfile)) {
                            parseProfileInfo(new JSONObject(strProfile));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                break;
            // Runs init whatever result code the profile screen returns.
            case REQUEST_PROFILE:
                init();
                break;
        }

    }
    /**
     * Stores the profile status for eventId, then acts on it. Status 1 saves the profile id,
     * inserts the basic profile and opens that profile. Status 0 opens an empty profile screen.
     * Any other value saves the profile, sets logged_in to "1", sets the global PROFILE_ID and
     * builds the screen. optInt gives 0 when the key is absent, so a missing status takes the 0
     * branch.
     */
    protected void parseProfileInfo(JSONObject profileObj) {

        int profileStatus = profileObj.optInt("profile_status");
        EventPreferenceUtil.savePreference("profile_status", String.valueOf(profileStatus), eventId);
        JSONObject profile = profileObj.optJSONObject("profile");

        // In this branch the screen is built only after the profile activity returns under
        // REQUEST_PROFILE.
        if (profileStatus == 1) {
            String profileId = profile.optString("profile_id");
            ProfileDAO.saveLoggedInProfileIdForEvent(profileId, eventId);
            new ProfileSync(eventId, null).insertBasic(profile);
            moveToProfile(profileId);
        } else if (profileStatus == 0) {
            moveToProfile(null);
        } else {

            new ProfileSync(eventId, null).insertBasic(profile);

            String profileId = profile.optString("profile_id");
            ProfileDAO.saveLoggedInProfileIdForEvent(profileId, eventId);

            EventPreferenceUtil.savePreference("logged_in", "1", eventId);

            EventEdgeApplication.PROFILE_ID = profileId;
            init();
        }
    }
    /**
     * Opens ProfileActivity for REQUEST_PROFILE, marked as coming from login. The profile id is
     * added only when non-empty, as in the status-0 path, which passes null.
     */
    private void moveToProfile(String profileID) {
        Intent intent = new Intent(GamificationDetailActivity.this, ProfileActivity.class);
        intent.putExtra("arg_transition_from", Constants.TransitionFrom.Dashboard);
        if (!TextUtils.isEmpty(profileID)) {
            intent.putExtra("arg_profile_id", profileID);
        }
        intent.putExtra("arg_from_login", true);
        startActivityForResult(intent, REQUEST_PROFILE);
    }
    /**
     * The action-bar callbacks from BaseActivity do nothing here; the "me" button uses its own
     * click listener set in init.
     */
    @Override
    public void onLeftActionButton1Click() {

    }
    @Override
    public void onLeftActionButton2Click() {

    }
    @Override
    public void onRightActionButton1Click() {
    }
    @Override
    public void onRightActionButton2Click() {
    }
    /**
     * Validates a scanned or typed code and records the completion. An unknown code shows an error
     * dialog after 300 ms. A known code shows its point value and sets RESULT_OK before the save
     * outcome is known. It then either saves through SaveTask or posts, saves and updates the UI
     * directly.
     */
    private void savePointValue(String pinValue) {
        HashMap<String, String> pointValueList = getPointValue(pinValue);
        // For example, a lookup that returns a map with "point_value" but no "gmfn_code_id" is
        // treated the same as an unknown code.
        if (pointValueList != null && pointValueList.containsKey("point_value")
                && pointValueList.containsKey("gmfn_code_id")) {
            String pointValue = pointValueList.get("point_value");
            String codeId = pointValueList.get("gmfn_code_id");

            txtPoint.setText(pointValue);
            String completedOn = ScheduleDAO.getServerCurrentTime();

            Date postTime = null;
            try {
                String serverTimezone = EventSettings.getString("server_timezone", EventEdgeApplication.EVENT_ID);
                // The server timezone is appended before parsing; on ParseException postTime stays
                // null, and SaveTask then leaves the earned-date text unchanged.
                postTime = DateUtil.getFullDate(completedOn + " " + serverTimezone);

            } catch (ParseException e) {
                e.printStackTrace();
            }


            setResult(RESULT_OK);

            // When CommonsDAO reports feature 31 for the event, the local save waits for the live
            // post to return 200; otherwise the post is fired and the task is stored locally right
            // away.
            if (CommonsDAO.hasFeatureOrExtra(31, EventEdgeApplication.EVENT_ID, true)) {
                new SaveTask(String.valueOf(gamificationVO.getGmfn_task_id()), codeId, pointValue,postTime).execute();
            } else {
                GamificationAPI.postCompletedData(GamificationDetailActivity.this,
                        String.valueOf(gamificationVO.getGmfn_task_id()), codeId, pointValue);
                GamificationDAO.saveCompletedTask(String.valueOf(gamificationVO.getGmfn_task_id()), codeId, completedOn,
                        EventEdgeApplication.EVENT_ID);
                // These UI steps match SaveTask.onPostExecute's success branch; change both
                // together.
                view.findViewById(R.id.txtlblUPTO).setVisibility(View.GONE);
                txtPointTag.setVisibility(View.VISIBLE);
                txtPointTag.setText(R.string.gamification_tag_you_earned);

                int colorGreen = ContextCompat.getColor(GamificationDetailActivity.this, R.color.color_gamification_green);
                txtPointTag.setBackgroundColor(colorGreen);

                Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_up);
                txtPointTag.startAnimation(myFadeInAnimation);

                // The earned date is parsed from completedOn with the db parser and reformatted
                // for display. Disabling lytRedeem stops its click listener from firing again.
                if (null != completedOn) {
                    SimpleDateFormat dbDateParserForServerTime = DateUtil.getDbDateParserForServerTime();
                    SimpleDateFormat serverTimeDisplayFormat = DateUtil
                            .getGamificationDisplayFormat(GamificationDetailActivity.this);

                    try {
                        txtRedeem.setText(getString(R.string.lblEarned,
                                serverTimeDisplayFormat.format(dbDateParserForServerTime.parse(completedOn))));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    txtRedeem.setTextSize(17);
                    lytRedeem.setEnabled(false);
                }

                CroutonUtil.showCroutonOnTop(GamificationDetailActivity.this, pointValue);
            }
        } else {
            // Posted with a 300 ms delay through the handler rather than shown at once.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    SimpleDialogFragment
                            .createBuilder(GamificationDetailActivity.this, getSupportFragmentManager())
                            .setTitle(R.string.gamification_btn_redeem_points)
                            .setMessage(R.string.gamification_incorrect_code)
                            .setPositiveButtonText(R.string.alert_btn_ok).show();
                }
            },300);

        }
    }
    /**
     * Fills each field from gamificationVO and hides the ones with no value. It then styles the
     * point tag by completion and featured state and attaches the redeem listener only for open
     * tasks.
     */
    private void loadUI() {

        if (null != gamificationVO.getTask_name() && gamificationVO.getTask_name().length() > 0) {
            txtTitle.setText(gamificationVO.getTask_name());

        } else
            txtTitle.setVisibility(View.GONE);

        // The literal text "null" in any case is treated like an empty description.
        if ((null != gamificationVO.getTask_description()) && (gamificationVO.getTask_description().length() > 0)
                && (!gamificationVO.getTask_description().equalsIgnoreCase("null"))) {
            txtTaskDescription.setText(gamificationVO.getTask_description());
        } else
            txtTaskDescription.setVisibility(View.GONE);

		// Integer values are reformatted in the default locale, e.g. "0050" shows as "50". A
		// non-integer such as "12.5" fails parsing and is shown as stored, and an empty value
		// shows 0.
		if (!TextUtils.isEmpty(gamificationVO.getPoint_value())) {
			String pointValue;
			try {
	            int point_value = Integer.parseInt(gamificationVO.getPoint_value());
	            pointValue = String.format(Locale.getDefault(), "%d", point_value);
            } catch (Exception e) {
	            pointValue = gamificationVO.getPoint_value();
            }
			txtPoint.setText(pointValue);
		} else
			txtPoint.setText(String.format(Locale.getDefault(), "%d", 0));

        // The URL is the base URL, then the task image path resource, then the stored file name;
        // mImageLoader loads it into imageTask.
        if (null != gamificationVO.getImage() && gamificationVO.getImage().length() > 0) {
            String imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.task_image_path) + gamificationVO.getImage();
            imageTask.setVisibility(View.VISIBLE);
            EventEdgeApplication.mImageLoader.get(imageUrl, imageTask);

        } else
            imageTask.setVisibility(View.GONE);

        // With no redeem methods the area is hidden here; the click listener also re-checks in
        // case this changes later.
        List<HashMap<String, String>> redeemMethods = GamificationDAO.getTypeList(gamificationVO.getGmfn_task_id());
        if (redeemMethods == null || redeemMethods.size() == 0)
            lytRedeem.setVisibility(View.GONE);

        int colorGreen = ContextCompat.getColor(GamificationDetailActivity.this, R.color.color_gamification_green);
        // Completed tasks get the green "you earned" tag, a hidden "up to" label and the earned
        // date, and no click listener. Open tasks get a red tag only when featured is "Y" in any
        // case.
        if (gamificationVO.isFromCompleted()) {
            txtPointTag.setBackgroundColor(colorGreen);
            lblUpTo.setVisibility(View.INVISIBLE);
            String completedOn = gamificationVO.getCompletedOn();
            if (!TextUtils.isEmpty(completedOn)) {
                try {
                    SimpleDateFormat dbDateParserForServerTime = DateUtil.getDbDateParserForServerTime();
                    SimpleDateFormat serverTimeDisplayFormat = DateUtil
                            .getGamificationDisplayFormat(GamificationDetailActivity.this);
                    txtRedeem.setText(getString(R.string.lblEarned,
                            serverTimeDisplayFormat.format(dbDateParserForServerTime.parse(completedOn))));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            txtPointTag.setVisibility(View.VISIBLE);
            txtPointTag.setText(R.string.gamification_tag_you_earned);
        } else {
            if ((gamificationVO.getFeatured() != null) && gamificationVO.getFeatured().equalsIgnoreCase("Y")) {
                int colorRed = ContextCompat.getColor(GamificationDetailActivity.this, R.color.color_gamification_red);
                txtPointTag.setVisibility(View.VISIBLE);
                txtPointTag.setText(R.string.gamification_tag_featured);
                txtPointTag.setBackgroundColor(colorRed);
            } else {
                txtPointTag.setVisibility(View.INVISIBLE);
            }
            // Same view as the lytRedeem field, found again by id.
            view.findViewById(R.id.lytRedeem).setOnClickListener(redeemClickListener);
        }

    }
    /**
     * Single-choice list of the redeem type names, preselecting the index last chosen. On OK it
     * stores the choice, sets the activity's redeemMethodId and calls askToRedeem.
     */
    public static class ChooseRedeemMethodDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
        public EditText editCode;
        private List<HashMap<String, String>> list;
        private static final String KEY_LAST_REDEEM_METHOD = "key_last_redeem_methods";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            list = (List<HashMap<String, String>>) getArguments().getSerializable("list");
            int len = list.size();
            CharSequence[] items = new CharSequence[len];
            for (int i = 0; i < len; i++) {
                HashMap<String, String> hashMap = list.get(i);
                items[i] = hashMap.get("type_name");
            }
            // The stored index is app-wide and shared by every task, so onClick checks the checked
            // position against this list's size before using it.
            int lastSelected = SharedPreferenceUtil.getInt(KEY_LAST_REDEEM_METHOD, 0);
            // getButton returns null until the dialog is created, which is why the builder's
            // show() runs before the negative button is recoloured.
            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setSingleChoiceItems(items, lastSelected, null)
                    .setTitle(R.string.gamification_redeem_choose_method_title)

                    .setPositiveButton(R.string.alert_btn_ok, this)
                    .setNegativeButton(R.string.gamification_pin_cancel, null)
                    .show();

            Button button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            button.setTextColor(Color.GRAY);

            return alert;
        }
        /**
         * The item listener is null, so the choice is read from the list view's checked position
         * when OK is pressed. For example, with three methods and the third chosen, 2 is stored
         * and list.get(2) supplies the type id.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {

            AlertDialog alert = (AlertDialog) dialog;
            ListView listView = alert.getListView();
            int checkedItemPosition = listView.getCheckedItemPosition();

            if (checkedItemPosition >= 0 && checkedItemPosition < list.size()) {
                SharedPreferenceUtil.putValue(KEY_LAST_REDEEM_METHOD, checkedItemPosition);
                SharedPreferenceUtil.save();
                // getActivity is null once the fragment is detached; the choice is then stored but
                // not acted on.
                if (getActivity() != null) {
                    HashMap<String, String> selectedRedeemType = list.get(checkedItemPosition);
                    ((GamificationDetailActivity)getActivity()).redeemMethodId = selectedRedeemType.get("gmfn_redeem_type_id");
                    ((GamificationDetailActivity) getActivity()).askToRedeem(list.get(checkedItemPosition));
                }
            }
            // Dismisses in every case, including when no valid item was checked.
            dialog.dismiss();
        }

    }
    /**
     * Text-entry dialog whose confirm button passes the trimmed code to savePointValue. The
     * message comes from the "msg" argument.
     */
    public static class RedeemViaCodeDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
        public AppCompatEditText editCode;
        private String msg;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            msg = getArguments().getString("msg");

            FragmentActivity activity = getActivity();
            LinearLayout linearLayout = new LinearLayout(activity);
            editCode = new AppCompatEditText(getActivity());
            editCode.setGravity(Gravity.CENTER_HORIZONTAL);
            editCode.setInputType(InputType.TYPE_CLASS_TEXT);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                    .WRAP_CONTENT);
            // 20 dp is converted to pixels for the padding around the field.
            int margin = DeviceUtil.convertDpToPixel(20, getActivity());
            linearLayout.setPadding(margin, margin, margin, margin);
            linearLayout.addView(editCode, layoutParams);
            editCode.requestFocus();

            // The builder's confirm listener is null; the real listener is set on the button after
            // show(), once getButton can return it.
            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.gamification_btn_redeem_points)
                    .setMessage(msg)

                    .setPositiveButton(R.string.gamification_pin_confirm, null)
                    .setNegativeButton(R.string.gamification_pin_cancel, null)
                    .setView(linearLayout)
                    .show();

            Button button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            button.setTextColor(Color.GRAY);
            Button button1 = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            // Own click handler so the dialog stays open when the code is empty.
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {

                        // Whitespace-only input trims to empty and shows the required-field error.
                        // Any other text goes to savePointValue, which handles a wrong code
                        // itself, and the dialog closes.
                        String pinValue = editCode.getText().toString().trim();
                        if (!TextUtils.isEmpty(pinValue)) {
                            ((GamificationDetailActivity)getActivity()).savePointValue(pinValue);
                            dismiss();
                        } else {
                            editCode.setError(getString(R.string.gamification_pin_required));
                        }
                    }
                }
            });
            return alert;
        }

        /**
         * Required by the interface but unused; the confirm button has its own listener and cancel
         * uses the dialog's default dismissal.
         */
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

        }
    }

    /**
     * Posts a completion live off the main thread while a progress dialog tagged "tag_progress" is
     * shown. A 200 response stores the task locally and updates the UI. Any other code is shown as
     * a snackbar error by ErrorsDAO.
     */
    private class SaveTask extends AsyncTask<Void, Void, JSONObject> {
        String taskID;
        String codeId;
        String pointValue;

        /**
         * May be null when savePointValue could not parse the server time.
         */
        private final Date postTime;

        SaveTask(String taskID, String codeId, String pointValue, Date postTime) {
            this.taskID = taskID;
            this.codeId = codeId;
            this.pointValue = pointValue;
            this.postTime = postTime;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelling closes only the dialog; the task keeps running and onPostExecute still
            // updates the screen.
            ProgressDialogFragment
                    .createBuilder(GamificationDetailActivity.this, getSupportFragmentManager())
                    .setMessage(R.string.please_wait).setCancelable(true)
                    .setCancelableOnTouchOutside(false).setTag("tag_progress")
                    .show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // The returned JSON's "code" decides the outcome in onPostExecute.
            return GamificationAPI.postCompletedDataLive(taskID, codeId, pointValue);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // Found by tag and null-checked, since the user may already have cancelled it.
            ProgressDialogFragment progressFragment = (ProgressDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag("tag_progress");
            if (progressFragment != null) {
                progressFragment.dismiss();
            }
            // optInt gives 0 when "code" is missing, which takes the error branch.
            int code = jsonObject.optInt("code");
            if (code == 200) {
                // Server time is read again here, at response time, for the stored completion; the
                // shown date comes from postTime instead.
                String completedOn = ScheduleDAO.getServerCurrentTime();
                GamificationDAO.saveCompletedTask(String.valueOf(gamificationVO.getGmfn_task_id()), codeId,
                        completedOn, EventEdgeApplication.EVENT_ID);

                view.findViewById(R.id.txtlblUPTO).setVisibility(View.GONE);
                txtPointTag.setVisibility(View.VISIBLE);
                txtPointTag.setText(R.string.gamification_tag_you_earned);

                Animation fadeInAnimation = AnimationUtils.loadAnimation
                        (GamificationDetailActivity.this, R.anim.scale_up);
                txtPointTag.startAnimation(fadeInAnimation);

                if (null != postTime) {
                    // The date text is built from postTime with DateUtil.getGamifucationDate,
                    // unlike the direct path, which formats completedOn.
                    txtRedeem.setText(getString(R.string.lblEarned, DateUtil.getGamifucationDate(postTime)));
                    txtRedeem.setTextSize(17);
                    lytRedeem.setEnabled(false);
                }
                CroutonUtil.showCroutonOnTop(GamificationDetailActivity.this, pointValue);
            } else {
                ErrorsDAO.showSnackbarError(GamificationDetailActivity.this, view, jsonObject);
            }

        }
    }
}
