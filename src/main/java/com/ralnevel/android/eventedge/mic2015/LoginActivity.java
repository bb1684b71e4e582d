/*
 * Runs a two-step email sign-in: the entered address goes to AccountsAPI.signUp in VerifyEmail,
 * and on success a four-field PIN row is shown, whose joined digits VerifyPin sends to
 * AccountsAPI.verifyPin. Login type, optional event id and transition source arrive as extras
 * built by getIntent, and they decide branding, whether "Later" is offered, and where credentials
 * are saved. A Pre login stores them under the "-1" preference key and opens the event list, while
 * a Post login stores them per event and returns a result, sometimes after a ProfileActivity round
 * trip. The three AsyncTasks share the activity's views and eventId, and onDestroy cancels any
 * still referenced.
 */
package com.ralnevel.android.eventedge.mic2015;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.ui.NetworkImageView;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.dd.processbutton.iml.ActionProcessButton;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.ProfileActivity;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileSync;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants.AppLoginType;
import com.ralnevel.android.eventedge.util.Constants.EventLoginType;
import com.ralnevel.android.eventedge.util.Constants.TransitionFrom;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener,

        ISimpleDialogListener {

    /**
     * Request code carried by the no-network dialog that all three tasks show, so
     * onPositiveButtonClicked can tell which dialog's button was pressed.
     */
    private static final int DIALOG_REQUEST_NO_NETWORK = 10;

    private ActionProcessButton btnEmailVerify;

    private ActionProcessButton btnResend;

    private ActionProcessButton btnEmailConfirm;

    private EditText editPreRegEmail;

    /**
     * Pre reads branding and saves credentials under the "-1" preference key; Post reads and saves
     * them under eventId.
     */
    private AppLoginType appLoginType;

    /**
     * Stays null when the intent carries no event id, and is then passed as null to the DAOs and
     * AccountsAPI.
     */
    private String eventId;

    /**
     * PIN confirm area; VerifyEmail makes it visible after a 200 response.
     */
    LinearLayout linearLayout;

    /**
     * PIN fields, joined in order 1 to 4 when Confirm is pressed.
     */
    EditText editpin1, editpin2, editpin3, editpin4;

    /**
     * Task references kept so onDestroy can cancel them; VerifyPin clears its own at the end of
     * onPostExecute.
     */
    private VerifyPin verifyPinTask;

    private VerifyEmail verifyEmailTask;

    private ResendEmail resendEmailTask;

    public static final String ARG_EVENT_ID = "arg_event_id";

    /**
     * Result code returned by the Later button together with the event id.
     */
    public static final int RESULT_LATER = 10;

    /**
     * Dashboard switches on the slide transitions, hides Later, and makes VerifyPin send the
     * stored device key.
     */
    private TransitionFrom from;

    public static final String ARG_TRANSITION_FROM = "arg_transition_from";

    public static final String ARG_APP_LOGIN_TYPE = "arg_app_login_type";

    /**
     * Overload for callers with no event, such as the app-wide Pre login.
     */
    public static Intent getIntent(Context c, AppLoginType appLoginType, TransitionFrom transitionFrom) {
        return getIntent(c, appLoginType, transitionFrom, null);
    }

    public static Intent getIntent(Context c, AppLoginType appLoginType, TransitionFrom transitionFrom, String eventId) {
        Intent intent = new Intent(c, LoginActivity.class);
        intent.putExtra(ARG_APP_LOGIN_TYPE, appLoginType);
        // A null or empty id is left out, so onCreate keeps eventId null instead of storing "".
        if (!TextUtils.isEmpty(eventId)) {
            intent.putExtra(ARG_EVENT_ID, eventId);
        }
        intent.putExtra(ARG_TRANSITION_FROM, transitionFrom);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Expects the extras written by getIntent; the login type and transition source are read
        // without a null check.
        Bundle bundle = getIntent().getExtras();
        from = (TransitionFrom) bundle.getSerializable(ARG_TRANSITION_FROM);
        if (from == TransitionFrom.Dashboard) {
            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.activity_close_translate_up);
        }

        appLoginType = (AppLoginType) bundle.getSerializable(ARG_APP_LOGIN_TYPE);

        if (bundle.containsKey(ARG_EVENT_ID)) {
            eventId = bundle.getString(ARG_EVENT_ID);
        }

        // Language resources are updated before the layout is inflated, so its strings come from
        // the event's language.
        LanguagesDAO.resetCurrentLanguageCode();
        LanguagesDAO.updateResources(getBaseContext(), eventId);

        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings except in debug
        // runs.
        if (!EventEdgeApplication.isInDebug) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.email_verify);

        final NetworkImageView logoTop = (NetworkImageView) findViewById(R.id.applogo);
        editPreRegEmail = (EditText) findViewById(R.id.edtPreRegEmail);

        btnEmailVerify = (ActionProcessButton) findViewById(R.id.buttonVerify);
        // In ENDLESS mode the tasks use setProgress(50) for the busy state, 100 for completed and
        // 0 to return to normal.
        btnEmailVerify.setMode(ActionProcessButton.Mode.ENDLESS);
        btnEmailVerify.setTypeface(CommonUtil
                .getTypeface(LoginActivity.this, R.string.font_regular));

        btnEmailConfirm = (ActionProcessButton) findViewById(R.id.buttonConfirm);
        btnEmailConfirm.setMode(ActionProcessButton.Mode.ENDLESS);
        btnEmailConfirm.setTypeface(CommonUtil
                .getTypeface(LoginActivity.this, R.string.font_regular));
        

        ActionProcessButton btnLater = (ActionProcessButton) findViewById(R.id.btnLater);
        btnLater.setTypeface(CommonUtil
                .getTypeface(LoginActivity.this, R.string.font_regular));

        btnResend = (ActionProcessButton) findViewById(R.id.btnSendAgain);
        // Hidden until a successful VerifyEmail decides from the server flag whether to show it.
        btnResend.setVisibility(View.GONE);
        btnResend.setTypeface(CommonUtil
                .getTypeface(LoginActivity.this, R.string.font_regular));

        // Later is offered only for a Post login not opened from the Dashboard whose event is
        // LoginOptional; otherwise it gets no click listener, so the btnLater case in onClick can
        // run only then.
        if (appLoginType == AppLoginType.Pre || TransitionFrom.Dashboard == from) {
            btnLater.setVisibility(View.GONE);
        } else {
            if (EventDAO.getEventLoginType(eventId) == EventLoginType.LoginOptional) {
                btnLater.setVisibility(View.VISIBLE);
                btnLater.setOnClickListener(this);
            } else {
                btnLater.setVisibility(View.GONE);
            }

        }

        TextView tvInst1 = (TextView) findViewById(R.id.textInst1);
        TextView tvInst2 = (TextView) findViewById(R.id.textInst2);

        logoTop.setDefaultImageResId(R.drawable.applogo);

        // A Post login takes logo, colour and instruction texts from the event; the other branch
        // uses app-wide values.
        if (appLoginType == AppLoginType.Post) {
            String logo = EventDAO.getEventLogo(eventId);
            if (!TextUtils.isEmpty(logo)) {
                logoTop.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.events_image_path) + logo, EventEdgeApplication.mImageLoader);
            } else {
                logoTop.setImageUrl(null, EventEdgeApplication.mImageLoader);
            }

            // If the stored event colour fails to parse, the exception is printed and the logo
            // keeps its layout background.
            try {
                logoTop.setBackgroundColor(GraphicsUtil.parseColor(EventPreferenceUtil.getString("event_color", eventId)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            GraphicsUtil.setStatusBarColor(this, GraphicsUtil.parseColor(EventPreferenceUtil.getString("event_color", eventId)));

            tvInst1.setText(EventDAO.getEventLoginText(eventId));

            tvInst2.setText(EventDAO.getEventLoginPinText(eventId));

        } else {
            // App-wide preferences are read with "-1" as the key instead of an event id.
            String logo = EventPreferenceUtil.getPreference("app_logo", "-1");
            if (!TextUtils.isEmpty(logo)) {
                logoTop.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.events_image_path) + logo, EventEdgeApplication.mImageLoader);
            } else {
                logoTop.setImageUrl(null, EventEdgeApplication.mImageLoader);
            }
            logoTop.setBackgroundColor(ThemeUtil.appColor);

            GraphicsUtil.setStatusBarColor(this, ThemeUtil.appColor);

            String loginText = EventPreferenceUtil.getPreference("login_text", "-1");
            // An empty stored text falls back to the same key in the "ee" object of the saved
            // server config, which itself yields "" when absent.
            if (TextUtils.isEmpty(loginText)) {
                loginText = getPreferenceFromEEObject("login_text");
            }
            tvInst1.setText(loginText);

            String pinText = EventPreferenceUtil.getPreference("pin_text", "-1");
            if (TextUtils.isEmpty(pinText)) {
                pinText = getPreferenceFromEEObject("pin_text");
            }
            tvInst2.setText(pinText);
        }

        btnResend.setOnClickListener(this);

        linearLayout = (LinearLayout) findViewById(R.id.lytConfirm);

        editpin1 = (EditText) findViewById(R.id.edtpin1);
        editpin2 = (EditText) findViewById(R.id.edtpin2);
        editpin3 = (EditText) findViewById(R.id.edtpin3);
        editpin4 = (EditText) findViewById(R.id.edtpin4);


        // Each watcher moves focus to the next field once a character is typed, so digits fill
        // left to right; the fourth field hides the keyboard instead.
        editpin1.addTextChangedListener(new PinInputWatcher(editpin2));
        editpin2.addTextChangedListener(new PinInputWatcher(editpin3));
        editpin3.addTextChangedListener(new PinInputWatcher(editpin4));
        editpin4.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // count is the number of characters just inserted, so deletions (count 0) neither
                // move focus nor hide the keyboard.
                if (count >= 1) {
                    try {
                        // Last pin digit entered: hide the keyboard
                        InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE
                        );

                        inputManager.hideSoftInputFromWindow(editpin4.getWindowToken(), 0);
                    } catch (Exception e) {

                    }

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btnEmailVerify.setOnClickListener(this);
        btnEmailConfirm.setOnClickListener(this);

        editPreRegEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The IME Go action hides the keyboard and runs the same path as tapping Verify;
                // other actions return false and keep default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editPreRegEmail.getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    btnEmailVerify.performClick();
                    handled = true;
                }
                return handled;
            }
        });

    }


    /**
     * Parses the JSON saved under "server-config-data" and returns the key's string from its "ee"
     * object. The result is "" when the object or key is missing, or when the stored text is not
     * valid JSON and the JSONException is caught.
     */
    private String getPreferenceFromEEObject(final String key) {
        String result = "";
        try {
            String dataValue = SharedPreferenceUtil.getString("server-config-data", "");
            JSONObject eeObject = (new JSONObject(dataValue)).optJSONObject("ee");
            if (eeObject != null && eeObject.has(key)) {
                result = eeObject.optString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonVerify:
                // The trimmed address is what gets checked for emptiness and sent to VerifyEmail.
                String email = editPreRegEmail.getText().toString().trim();
                if (!TextUtils.isEmpty(email)) {
                    if (CommonUtil.isEmailValid(editPreRegEmail.getText().toString())) {
                        verifyEmailTask = new VerifyEmail(LoginActivity.this);
                        verifyEmailTask.execute(email);
                    } else {
                        editPreRegEmail.setError(getString(R.string.socail_error_email_invalid));
                        editPreRegEmail.requestFocus();
                    }
                } else {
                    editPreRegEmail.setError(getString(R.string.socail_error_email_required));
                    editPreRegEmail.requestFocus();
                }

                break;
            case R.id.buttonConfirm:
                String pin;
                // All four PIN fields must be filled; digits 1, 2, 3, 4 are sent as "1234"
                // together with the email field's text.
                if (TextUtils.isEmpty(editpin1.getText()) || TextUtils.isEmpty(editpin2.getText())
                        || TextUtils.isEmpty(editpin3.getText()) || TextUtils.isEmpty(editpin4.getText())) {
                    showAlert(getString(R.string.socail_error_pin_required));

                } else {
                    pin = editpin1.getText().toString() + editpin2.getText().toString()
                            + editpin3.getText().toString() + editpin4.getText().toString();
                    verifyPinTask = new VerifyPin(LoginActivity.this);
                    verifyPinTask.execute(editPreRegEmail.getText().toString(), pin);
                }
                break;
            case R.id.btnLater:
                // Returns RESULT_LATER with the event id so the caller knows which event's login
                // was put off.
                Intent data = new Intent();
                data.putExtra(ARG_EVENT_ID, eventId);
                setResult(RESULT_LATER, data);
                finish();
                break;
            case R.id.btnSendAgain:
                // The email field is disabled after a successful verify, so this resends to the
                // address that was verified.
                resendEmailTask = new ResendEmail(LoginActivity.this);
                resendEmailTask.execute(editPreRegEmail.getText().toString().trim());
                break;
        }
    }

    /**
     * Informational dialog; the OK button only dismisses it.
     */
    private void showAlert(String message) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.application_name))
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Exit animations for the Dashboard entry, paired with the ones set in onCreate.
        if (from == TransitionFrom.Dashboard) {
            overridePendingTransition(R.anim.activity_open_translate_bottom, R.anim.slide_out_to_bottom);
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Only the no-network dialog acts here, opening wireless settings as a new task; a
        // negative or neutral click does nothing.
        if (requestCode == DIALOG_REQUEST_NO_NETWORK) {
            Intent onWifiIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
            onWifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(onWifiIntent);
        }
    }

    /**
     * Verifies email (params[0]) and PIN (params[1]) for eventId. A code of -1 shows the
     * no-network dialog, 200 completes the login, and any other code is shown through ErrorsDAO
     * with the server message.
     */
    private class VerifyPin extends AsyncTask<String, Void, Integer> {

        private Context context;

        private String deviceKey;

        private JSONObject resultJson;

        VerifyPin(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btnEmailConfirm.setEnabled(false);
            btnEmailConfirm.setProgress(50);

            // The device key is only fetched for Dashboard entry; otherwise it stays null.
            // onPostExecute later uses it to choose between finishing at once and going through
            // parseProfileInfo.
            if (from == TransitionFrom.Dashboard) {
                deviceKey = EventPreferenceUtil.getPreference("device_key", eventId);
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            resultJson = AccountsAPI.verifyPin(params[0], params[1], eventId, deviceKey);
            // optInt gives 0 when "code" is missing, which falls into the generic error branch.
            return resultJson.optInt("code");
        }

        @Override
        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);

            if (isCancelled()) {
                return;
            }

            btnEmailConfirm.setEnabled(true);

            if (code == -1) {
                btnEmailConfirm.setProgress(0);
                SimpleDialogFragment.createBuilder(context, getSupportFragmentManager())
                        .setTitle(R.string.email_confirm_btn)
                        .setMessage(R.string.signup_no_network)
                        .setPositiveButtonText(R.string.signup_no_network_btn_network)
                        .setNegativeButtonText(R.string.signup_no_network_btn_close)
                        .setRequestCode(DIALOG_REQUEST_NO_NETWORK)
                        .show();
            } else if (code == 200) {
                btnEmailConfirm.setProgress(100);

                // Clears the event's stored favourites and survey data before the new credentials
                // are saved; skipped when there is no event id.
                if (!TextUtils.isEmpty(eventId)) {
                    CommonsDAO.clearEventFavorites(eventId);
                    CommonsDAO.clearSurveyData(eventId);
                }

                // Pre login: opens the event list, then saves the logged-in flag, email and access
                // token under the "-1" key before finishing.
                if (appLoginType == AppLoginType.Pre) {
                    Intent i = new Intent(LoginActivity.this, EventListActivity.class);
                    i.putExtra("from_dashboard", false);
                    startActivity(i);
                    EventPreferenceUtil.savePreference("logged_in", String.valueOf("1"), "-1");
                    EventPreferenceUtil.savePreference("user_email", editPreRegEmail.getText().toString().trim(), "-1");
                    EventPreferenceUtil.savePreference("access_token", resultJson.optString("access_token"), "-1");
                    finish();
                } else {
                    // Post login: email and token are stored under the event id, and RESULT_OK
                    // with that id is set before any profile step.
                    EventPreferenceUtil.savePreference("user_email", editPreRegEmail.getText().toString().trim(), eventId);
                    EventPreferenceUtil.savePreference("access_token", resultJson.optString("access_token"), eventId);
                    Intent intent = new Intent();
                    intent.putExtra(ARG_EVENT_ID, eventId);
                    setResult(Activity.RESULT_OK, intent);
                    // With a device key the profile JSON is attached to the result intent.
                    // parseProfileInfo returns true only when no ProfileActivity was started;
                    // otherwise the activity stays open until onActivityResult.
                    if (!TextUtils.isEmpty(deviceKey)) {
                        JSONObject profileJson = resultJson.optJSONObject("profile");
                        if (profileJson != null) {
                            intent.putExtra(DATA_PROFILE, profileJson.toString());
                        }
                        if (parseProfileInfo(profileJson)) {
                            finish();
                        }
                    } else {
                        finish();
                    }
                }
            } else {
                btnEmailConfirm.setProgress(0);
                ErrorsDAO.showResponseError(context, code, R.string.email_confirm_btn, resultJson.optString("message"));
            }
            // Drops the reference so onDestroy does not cancel a task that has already finished.
            verifyPinTask = null;
        }
    }

    /**
     * Resends the email by calling AccountsAPI.signUp with true. The button is re-enabled and
     * reset whatever the outcome, and a 200 shows a short toast.
     */
    private class ResendEmail extends AsyncTask<String, Void, Integer> {

        private Context context;

        private JSONObject resultJson;

        ResendEmail(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btnResend.setEnabled(false);
            btnResend.setProgress(50);
        }

        @Override
        protected Integer doInBackground(String... params) {
            resultJson = AccountsAPI.signUp(params[0], eventId, true);
            return resultJson.optInt("code");
        }

        @Override
        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);
            btnResend.setEnabled(true);
            btnResend.setProgress(0);

            if (code == -1) {
                SimpleDialogFragment.createBuilder(context, getSupportFragmentManager())
                        .setTitle(R.string.btn_send_again)
                        .setMessage(R.string.signup_no_network)
                        .setPositiveButtonText(R.string.signup_no_network_btn_network)
                        .setNegativeButtonText(R.string.signup_no_network_btn_close)
                        .setRequestCode(DIALOG_REQUEST_NO_NETWORK)
                        .show();
            } else if (code == 200) {
                Toast.makeText(context, R.string.verification_email_resent_new, Toast.LENGTH_SHORT).show();
            } else {
                ErrorsDAO.showResponseError(context, code, R.string.btn_send_again, resultJson.optString("message"));
            }
        }
    }

    /**
     * Sends the address with AccountsAPI.signUp(..., false). A 200 locks the email field, replaces
     * the Verify button with the PIN area, hides the first instruction and slides in the second.
     */
    private class VerifyEmail extends AsyncTask<String, Void, Integer> {

        private Context context;

        private JSONObject resultJson;

        VerifyEmail(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btnEmailVerify.setEnabled(false);
            btnEmailVerify.setProgress(50);
        }

        @Override
        protected Integer doInBackground(String... params) {
            resultJson = AccountsAPI.signUp(params[0], eventId, false);
            return resultJson.optInt("code");
        }

        @Override
        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);
            btnEmailVerify.setEnabled(true);

            if (code == -1) {
                btnEmailVerify.setProgress(0);
                SimpleDialogFragment.createBuilder(context, getSupportFragmentManager())
                        .setTitle(R.string.email_verify_btn)
                        .setMessage(R.string.signup_no_network)
                        .setPositiveButtonText(R.string.signup_no_network_btn_network)
                        .setNegativeButtonText(R.string.signup_no_network_btn_close)
                        .setRequestCode(DIALOG_REQUEST_NO_NETWORK)
                        .show();
            } else if (code == 200) {
                editPreRegEmail.setEnabled(false);
                btnEmailVerify.setProgress(100);
                btnEmailVerify.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.textInst1).setVisibility(View.GONE);
                findViewById(R.id.textInst2).startAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.slide_in_from_top));

                try {
                    // The resend button shows unless the response has hide_resend_email_btn equal
                    // to 1. A non-numeric value makes getInt throw, and the button then keeps its
                    // current visibility, which is GONE from onCreate after the first success.
                    if (resultJson.has("hide_resend_email_btn") && resultJson.getInt("hide_resend_email_btn") == 1) {
                        btnResend.setVisibility(View.GONE);
                    } else {
                        btnResend.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // On a server error the button is restored to a usable state and the email stays
                // editable for another try.
                btnEmailVerify.setProgress(0);
                btnEmailVerify.setTextColor(Color.WHITE);
                btnEmailVerify.setEnabled(true);
                ErrorsDAO.showResponseError(context, code, R.string.email_verify_btn, resultJson.optString("message"));
            }
        }
    }

    /**
     * Moves focus to nextFocus as soon as characters are inserted into the watched field.
     */
    public class PinInputWatcher implements TextWatcher {

        private EditText nextFocus;

        /**
         * nextFocus must not be null, since onTextChanged calls it without a check.
         */
        PinInputWatcher(EditText nextFocus) {
            this();
            this.nextFocus = nextFocus;
        }

        private PinInputWatcher() {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (count >= 1) {
                nextFocus.requestFocus();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

    /**
     * Reads profile_status, with a null profile counting as 0, and saves it per event. Status 1
     * stores the profile id and basic data and opens ProfileActivity with that id; status 0 opens
     * it without an id. Any other value, such as 2, stores the profile, marks the event as logged
     * in and sets the global PROFILE_ID. Returns true only in that last case, and false whenever
     * ProfileActivity was started.
     */
    protected boolean parseProfileInfo(JSONObject jsonProfile) {
        int status = jsonProfile != null ? jsonProfile.optInt("profile_status") : 0;
        EventPreferenceUtil.savePreference("profile_status", String.valueOf(status), eventId);
        String profileId;
        if (status == 1) {
            profileId = jsonProfile.optString("profile_id");
            ProfileDAO.saveLoggedInProfileIdForEvent(profileId, eventId);
            new ProfileSync(eventId, null).insertBasic(jsonProfile);
            moveToProfile(profileId);
        } else if (status == 0) {
            moveToProfile(null);
        } else {
            new ProfileSync(eventId, null).insertBasic(jsonProfile);
            profileId = jsonProfile.optString("profile_id");
            ProfileDAO.saveLoggedInProfileIdForEvent(profileId, eventId);
            EventPreferenceUtil.savePreference("logged_in", "1", eventId);
            EventEdgeApplication.PROFILE_ID = profileId;
            return true;
        }
        return false;
    }

    public static final String DATA_PROFILE = "data_profile";

    /**
     * Passes ProfileActivity's result code on as this activity's result and finishes.
     * setResult(int) sends no data, so the event id and profile extras set earlier are not
     * returned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PROFILE) {
            setResult(resultCode);
            finish();
        }
    }

    private static final int REQUEST_PROFILE = 110;

    /**
     * Opens ProfileActivity as a Dashboard transition flagged as coming from login, adding the
     * profile id only when non-empty, and waits for REQUEST_PROFILE.
     */
    private void moveToProfile(String profileId) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra(ARG_TRANSITION_FROM, TransitionFrom.Dashboard);
        if (!TextUtils.isEmpty(profileId)) {
            intent.putExtra("arg_profile_id", profileId);
        }
        intent.putExtra("arg_from_login", true);
        startActivityForResult(intent, REQUEST_PROFILE);
    }

    @Override
    protected void onDestroy() {
        // Cancels any tasks still referenced, interrupting their background calls; AsyncTask then
        // calls onCancelled instead of onPostExecute, so no UI updates reach the destroyed views.
        super.onDestroy();
        if (verifyPinTask != null) {
            verifyPinTask.cancel(true);
        }
        if (verifyEmailTask != null) {
            verifyEmailTask.cancel(true);
        }
        if (resendEmailTask != null) {
            resendEmailTask.cancel(true);
        }
    }
}
