/*
 * Shows either a splash screen that sends the single configured event straight into setup, or a
 * tabbed, searchable list of events, and walks a chosen event through device registration, login,
 * profile completion and first sync before opening the dashboard. Event fetching runs in a
 * background task whose success sends a local broadcast to the list tabs, and search or sort
 * changes are sent to them the same way. The pre-event and post-event handlers pick the next step
 * from values stored per event, and onActivityResult continues that chain when the login, profile,
 * coach mark or scanner screens return. The paused flag and registeredEvent hold back the sync
 * screen until the activity is resumed.
 */
package com.ralnevel.android.eventedge.events;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.onesignal.OneSignal;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.coachmark.CoachMarkActivity;
import com.ralnevel.android.eventedge.coachmark.CoachMarkDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.mic2015.LoginActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.qr.QRCodeScannerActivity;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.ProfileActivity;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileSync;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.OneSignalUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.eventedge.videos.ShowHideViewAnimation;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomImageButton;
import com.ralnevel.android.ui.CustomSearchView;

import org.json.JSONObject;

public class EventListActivity extends AppCompatActivity implements View.OnClickListener, CustomSearchView.SearchViewListener {

    /**
     * Request codes that tell onActivityResult which launched screen has returned.
     */
    private static final int REQUEST_PROFILE = 100;
    private static final int REQUEST_LOGIN = 101;
    private static final int REQ_COACHMARK = 102;
    private static final int REQ_SCAN_QR = 10;

    /**
     * Intent extra key; when true, the back button is shown and slide transitions are used instead
     * of the dashboard ones.
     */
    public static final String IS_FROM_DASHBOARD = "from_dashboard";
    private boolean fromDashboard;

    /**
     * Local broadcast action for logout; the receiver is registered only between onResume and
     * onPause, so a broadcast sent while the activity is paused is not received here.
     */
    public static final String LOGOUT_BROADCAST_ACTION = "com.ralnevel.android.eventedge.events.LOGOUT";

    /**
     * Current event fetch task; replaced on each refresh and cancelled in onDestroy.
     */
    private FetchEvents fetchEvents;

    private RegisterDeviceTask registerTask;

    /**
     * Set just before launching login so the next onPause skips the slide transition; onPause
     * clears it again, so it applies only once.
     */
    public boolean noAnimation;

    /**
     * paused is set in onPause and cleared in onResume; while it is set, deviceRegistered stores
     * its event id in registeredEvent instead of showing the sync screen, and onResume shows it
     * later.
     */
    private boolean paused;
    private String registeredEvent;

    private View topProgressBar;
    private CustomImageButton leftActionBackBtn, btnRefresh;
    protected CustomImageButton btnScanQR;

    /**
     * Shows the coach mark screen once per event, but only if coach mark images exist. The seen
     * flag is saved as soon as that screen is launched, so when it returns with REQ_COACHMARK and
     * this method runs again, the flag is now true and the else branch opens the dashboard.
     */
    public static void goToDashboard(Activity activity) {
        boolean hasCoachMarkImages = CoachMarkDAO.hasCoachMarkImages();
        boolean seenCoachMark = EventPreferenceUtil.getBoolean("CoachmarkShow", EventEdgeApplication.EVENT_ID, false);
        if (hasCoachMarkImages && !seenCoachMark) {
            activity.startActivityForResult(new Intent(activity, CoachMarkActivity.class), REQ_COACHMARK);
            EventPreferenceUtil.savePreference("CoachmarkShow", true, EventEdgeApplication.EVENT_ID);
        } else {
            DashBoardActivity.switchEvent();
            AppUtil.setUpResource(activity);
            Intent intent = new Intent(activity, DashBoardActivity.class);
            // CLEAR_TOP together with finish() leaves the dashboard on top with this screen
            // removed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ARG_FROM_SPASH_SCREEN", true);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Language resources are refreshed before any view is inflated, so the layout below is
        // built with strings in the selected language.
        LanguagesDAO.resetCurrentLanguageCode();
        LanguagesDAO.updateResources(getBaseContext(), null);
        Bundle bundle = getIntent().getExtras();
        if (null != bundle)
            fromDashboard = bundle.getBoolean(IS_FROM_DASHBOARD, false);
        // The transition depends on fromDashboard, so the extras must be read before this call.
        overridePendingTransition(getEnterAnimation(), getExitAnimation());
        super.onCreate(savedInstanceState);
        // Outside debug builds, FLAG_SECURE blocks screenshots and display on non-secure screens
        // for this window.
        if (!EventEdgeApplication.isInDebug) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        // setTheme must run before setContentView to take effect; a light app color gets the light
        // base theme, and the same test later switches the icons to black versions.
        if (ThemeUtil.isColorTooLight(ThemeUtil.appColor))
            setTheme(R.style.AppBaseTheme);
        else
            setTheme(R.style.AppBaseThemeDark);

        setContentView(R.layout.event_list_main);
        getUserIdsForPush();

        // With a single event there is no list: only the splash image is shown, and the event is
        // routed at once through the post-event or pre-event flow.
        if (EventEdgeApplication.singleEvent) {
            findViewById(R.id.splashImage).setVisibility(View.VISIBLE);
            findViewById(R.id.eventListLayout).setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.primary_dark, null));
            if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Post) {
                handlePostEvent(EventEdgeApplication.EVENT_ID);
            } else {
                handlePreEvent(EventEdgeApplication.EVENT_ID);
            }
        } else {
            searchView = (CustomSearchView) findViewById(R.id.customSearchView);
            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
            pager = (ViewPager) findViewById(R.id.pager);
            // The number and kind of tabs depend on the app flags; see MyPagerAdapter.
            adapter = new MyPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(adapter);
            tabs.setViewPager(pager);
            pager.setPageMargin(0);
            if (ThemeUtil.isColorTooLight(ThemeUtil.appColor)) {
                tabs.setUnderlineColor(Color.DKGRAY);
                tabs.setIndicatorColor(Color.DKGRAY);
            } else {
                tabs.setUnderlineColor(ThemeUtil.appColor);
                tabs.setIndicatorColor(ThemeUtil.appColor);
            }
            tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The selected tab is saved here and restored by setCurrentItem below, so the
                    // screen reopens on the last tab used.
                    SharedPreferenceUtil.putValue("event_last_tab", position);
                    SharedPreferenceUtil.save();

                    // Position 2 exists only in Pre login mode, where it is the my-profile tab;
                    // the search bar is animated away there and brought back for the list tabs.
                    if (position == 2)
                        hideSearchLayout();
                    else
                        showSearchLayout();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            pager.setCurrentItem(SharedPreferenceUtil.getInt("event_last_tab", 0));
            // A limit of 2 keeps every tab (at most three) in memory, so switching tabs does not
            // recreate their fragments.
            pager.setOffscreenPageLimit(2);
            TextView moduleName = (TextView) findViewById(R.id.moduleName);
            leftActionBackBtn = (CustomImageButton) findViewById(R.id.img_back);
            btnRefresh = (CustomImageButton) findViewById(R.id.btnRefresh);
            btnScanQR = (CustomImageButton) findViewById(R.id.btnScanQR);
            btnRefresh.setOnClickListener(this);
            topProgressBar = findViewById(R.id.topProgressBar);

            // Must run after leftActionBackBtn and searchView are assigned above.
            setListeners();


            View toplayout = findViewById(R.id.toplayout);
            int color = ThemeUtil.appColor;
            toplayout.setBackgroundColor(color);
            GraphicsUtil.setStatusBarColor(this, ThemeUtil.appColor);

            // First fetch on creation; on success the tabs are told to reload through reload().
            fetchEvents = new FetchEvents();
            fetchEvents.execute();


            if (EventEdgeApplication.scanEvent)
                btnScanQR.setVisibility(View.VISIBLE);
            else
                btnScanQR.setVisibility(View.GONE);

            btnScanQR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EventListActivity.this, QRCodeScannerActivity.class);
                    intent.putExtra(QRCodeScannerActivity.HIDE_ROTATION,true);
                    startActivityForResult(intent, REQ_SCAN_QR);
                }
            });
            // A light app color gets black icons and dark title text so that they contrast with
            // the top bar.
            if (ThemeUtil.isColorTooLight(ThemeUtil.appColor)) {
                leftActionBackBtn.setImageResource(R.drawable.cancel_black);
                btnScanQR.setImageResource(R.drawable.qr_code_icon_black);
                btnRefresh.setImageResource(R.drawable.refresh_icon_black);
                moduleName.setTextColor(ContextCompat.getColor(this, R.color.theme_black_text));
            }
        }
    }

    /**
     * The back button appears only when the screen was opened from the dashboard. The sort
     * selector starts at SORT_MODE, which is BY_DATE.
     */
    private void setListeners() {
        if (fromDashboard) {
            leftActionBackBtn.setVisibility(View.VISIBLE);
            leftActionBackBtn.setOnClickListener(this);
        } else
            leftActionBackBtn.setVisibility(View.GONE);

        searchView.setSortArray(getResources().getStringArray(R.array.event_sortby));
        searchView.setSearchListener(this);
        searchView.setSortingPosition(SORT_MODE);


    }

    /**
     * Both animation getters are used in onCreate for the opening transition; onPause uses its own
     * fixed slide pair.
     */
    protected int getEnterAnimation() {
        return fromDashboard ? R.anim.slide_in_left : R.anim.dashboard_in;
    }

    protected int getExitAnimation() {
        return fromDashboard ? R.anim.slide_out_right : R.anim.dashboard_out;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the task means AsyncTask skips onPostExecute, so the progress bar and refresh
        // button of a destroyed activity are not touched.
        if (fetchEvents != null) {
            fetchEvents.cancel(true);
        }
    }

    /**
     * Local broadcast with no extras; its action string is the only link to whatever receivers are
     * registered for it.
     */
    public void reload() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(new Intent("com.ralnevel.android.eventedge.events.EventListFragment"));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.btnRefresh:
                // The refresh button is hidden in onPreExecute until the fetch finishes, so it
                // cannot start a second fetch while one is running.
                fetchEvents = new FetchEvents();
                fetchEvents.execute();
                break;
        }
    }

    /**
     * Loads the event list in the background in the selected language. The refresh button is
     * swapped for a progress bar until the task finishes.
     */
    private class FetchEvents extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            topProgressBar.setVisibility(View.VISIBLE);
            btnRefresh.setVisibility(View.GONE);
        }

        @Override
        protected Integer doInBackground(String... params) {
            // The language id is passed as a string. The returned status code decides whether the
            // tabs are reloaded; only 200 does so.
            return EventDAO.fetchAndSaveEvents(
                    String.valueOf(LanguagesDAO.getSelectedLanguage()));
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            topProgressBar.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.VISIBLE);
            if (result == 200) {
                reload();
            }

        }
    }

    /**
     * Pre-login routing: without a stored device key the device is registered first. With a key, a
     * stored profile id defers to handleProfile; otherwise a stored profile status of 3 counts as
     * finished and any other value opens the profile screen without an id.
     */
    private void handlePreEvent(String eventId) {
        String deviceKey = EventPreferenceUtil.getString("device_key", eventId);
        if (TextUtils.isEmpty(deviceKey)) {
            registerTask = new RegisterDeviceTask(this);
            registerTask.execute(eventId);
        } else {
            String getProfileId = EventPreferenceUtil.getString("profileid", eventId);
            if (!TextUtils.isEmpty(getProfileId)) {
                handleProfile(getProfileId, eventId);
            } else {
                int profileStatus = EventPreferenceUtil.getInt("profile_status", eventId);
                if (3 == profileStatus) {
                    deviceRegistered(eventId);
                } else
                    moveToProfile(eventId, null);
            }
        }
    }


    /**
     * Post-login routing, driven by the event's login type. Without a device key, NoLogin
     * registers at once, while LoginRequired and LoginOptional open login first. With a key,
     * NoLogin is done; LoginRequired treats only a stored status string "3" as finished. Other
     * types treat a missing status as 3, so only 0 or 1 reopen the profile: for example, no stored
     * status gives 3 and calls deviceRegistered.
     */
    private void handlePostEvent(String eventId) {
        Constants.EventLoginType loginType = EventDAO.getEventLoginType(eventId);
        String deviceKey = EventPreferenceUtil.getString("device_key", eventId);
        if (TextUtils.isEmpty(deviceKey)) {

            if (loginType == Constants.EventLoginType.NoLogin) {
                registerTask = new RegisterDeviceTask(this);
                registerTask.execute(eventId);
            } else if (loginType == Constants.EventLoginType.LoginRequired || loginType == Constants.EventLoginType.LoginOptional) {
                // Suppresses the slide transition in the onPause that follows this launch.
                noAnimation = true;
                startActivityForResult(LoginActivity.getIntent(this, Constants.AppLoginType.Post, Constants.TransitionFrom.EventList, eventId), REQUEST_LOGIN);
            }
        } else {
            if (loginType == Constants.EventLoginType.NoLogin) {
                deviceRegistered(eventId);
            } else if (loginType == Constants.EventLoginType.LoginRequired) {
                String getProfileId = EventPreferenceUtil.getString("profileid", eventId);
                if (!TextUtils.isEmpty(getProfileId)) {
                    handleProfile(getProfileId, eventId);
                } else {
                    String profileStatus = EventPreferenceUtil.getString("profile_status", eventId);
                    if (String.valueOf(3).equals(profileStatus)) {
                        deviceRegistered(eventId);
                    } else
                        moveToProfile(eventId, null);
                }
            } else {
                String getProfileId = EventPreferenceUtil.getString("profileid", eventId);
                if (!TextUtils.isEmpty(getProfileId)) {
                    handleProfile(getProfileId, eventId);
                } else {
                    int profileStatus = EventPreferenceUtil.getInt("profile_status", eventId, 3);
                    if (profileStatus == 0 || profileStatus == 1) {
                        moveToProfile(eventId, null);
                    } else {
                        deviceRegistered(eventId);
                    }
                }
            }
        }
    }

    /**
     * Maps the stored profile status string: "1" opens the profile with its id, "2" counts as
     * finished, and "0", a missing value or anything else opens a blank profile.
     */
    private void handleProfile(String getProfileId, String eventId) {
        String profileStatus = EventPreferenceUtil.getPreference("profile_status", eventId);
        if (String.valueOf(1).equals(profileStatus))
            moveToProfile(eventId, getProfileId);
        else if (String.valueOf(0).equals(profileStatus))
            moveToProfile(eventId, null);
        else if (String.valueOf(2).equals(profileStatus))
            deviceRegistered(eventId);
        else
            moveToProfile(eventId, null);
    }

    /**
     * Makes the event current and registers it for push. A non-empty log_id other than "0" means
     * the event has synced before, so the dashboard opens directly; otherwise the sync screen is
     * shown, or held until onResume if the activity is paused.
     */
    public void deviceRegistered(String eventId) {
        EventEdgeApplication.setCurrentEvent(eventId);
        OneSignalUtil.registerAPIDtoEE(eventId);
        OneSignalUtil.setEventTag(eventId);
        String syncDate = EventPreferenceUtil.getString("log_id", String.valueOf(eventId));
        if (!TextUtils.isEmpty(syncDate) && !syncDate.equals("0"))
            goToDashboard(EventListActivity.this);
        else if (paused)
            registeredEvent = eventId;
        else
            SyncEventFragment.show(EventListActivity.this, String.valueOf(eventId));
    }

    /**
     * Registers this device for one event on the server, then stores the returned keys and routes
     * to profile, sync or dashboard based on the response. execute() must receive the event id as
     * its first parameter.
     */
    private class RegisterDeviceTask extends AsyncTask<String, Void, Integer> {

        private ProgressDialog dialog;

        private Context context;
        private JSONObject resultJson;
        private String eventId = null;

        RegisterDeviceTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Passing false for cancelable means the dialog cannot be dismissed by the user,
                // so the cancel listener does nothing. Any failure while showing it is printed,
                // and the task still runs.
                dialog = ProgressDialog.show(EventListActivity.this, "", getString(R.string.please_wait), true, false, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            eventId = params[0];
            String deviceEmailId;
            // In Pre mode the email is read from the shared "-1" preference scope; in Post mode it
            // is read from the event's own scope.
            if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
                deviceEmailId = EventPreferenceUtil.getPreference("user_email", "-1");
            } else {
                deviceEmailId = EventPreferenceUtil.getPreference("user_email", eventId);
                // These four values are read before deleteUserData and written back after it, so
                // the language, email, token and color survive the wipe of the event's user data.
                String accessToken = EventPreferenceUtil.getString("access_token", eventId);
                int selectedLangId = EventPreferenceUtil.getInt("language_id", eventId, 1);
                String eventColor = EventPreferenceUtil.getString("event_color", eventId);


                CommonsDAO.deleteUserData(context, eventId, EventDAO.getEventLoginType(eventId));



                EventPreferenceUtil.savePreference("language_id", selectedLangId, eventId);
                EventPreferenceUtil.savePreference("user_email", deviceEmailId, eventId);
                EventPreferenceUtil.savePreference("access_token", accessToken, eventId);
                EventPreferenceUtil.savePreference("event_color", eventColor, eventId);
            }

            resultJson = AccountsAPI.registerDevice(context, eventId, deviceEmailId);

            // optInt returns 0 when "code" is missing, which falls into the generic error branch
            // in onPostExecute.
            return resultJson.optInt("code");
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The dialog is dismissed first, so a cancelled task still removes it before
            // returning.
            if (isCancelled()) return;
            // -1 is shown as a no-network message.
            if (result == -1) {
                CommonUtil.showOKAlert(context, R.string.signup_no_network);
            } else if (result == 200) {
                String deviceKey = resultJson.optString("device_key");
                EventPreferenceUtil.savePreference("device_key", deviceKey, eventId);
                EventEdgeApplication.DEVICE_KEY = deviceKey;
                String appDeviceID = resultJson.optString("app_device_id");
                EventPreferenceUtil.savePreference("app_device_id", appDeviceID, eventId);
                EventEdgeApplication.APP_DEVICE_ID = appDeviceID;
                // These defaults are written only when no value exists yet, so earlier user
                // choices are kept.
                if (TextUtils.isEmpty(EventPreferenceUtil.getPreference("mySchedule_reminder", eventId))) {
                    EventPreferenceUtil.savePreference("mySchedule_reminder", "0", eventId);
                }
                if (TextUtils.isEmpty(EventPreferenceUtil.getPreference("push_notification", eventId))) {
                    EventPreferenceUtil.savePreference("push_notification", "1", eventId);
                }
                // The profile in the response is saved before any routing below.
                saveCurrentProfile(resultJson);
                // A response without profile_status skips the profile step entirely.
                if (!resultJson.has("profile_status")) {
                    deviceRegistered(eventId);
                } else {
                    int profileStatus = resultJson.optInt("profile_status");
                    // Stored as a string, which is the form handleProfile compares against on
                    // later launches.
                    EventPreferenceUtil.savePreference("profile_status", String.valueOf(profileStatus), eventId);
                    JSONObject profile = resultJson.optJSONObject("profile");
                    if (profile != null) {
                        String profileId = profile.optString("profile_id");
                        if(!TextUtils.isEmpty(profileId))
                            OneSignalUtil.setProfileTag(eventId, profileId);
                        // Status 1 saves the profile id and opens that profile, status 0 opens a
                        // blank profile, and any other status saves the id, marks the user as
                        // logged in and continues as registered.
                        if (profileStatus == 1) {
                            String profileID = profile.optString("profile_id");
                            ProfileDAO.saveLoggedInProfileIdForEvent(profileID, eventId);
                            moveToProfile(eventId, profileID);
                        } else if (profileStatus == 0) {
                            moveToProfile(eventId, null);
                        } else {
                            ProfileDAO.saveLoggedInProfileIdForEvent(profile.optString("profile_id"), eventId);
                            EventPreferenceUtil.savePreference("logged_in", "1", eventId);
                            deviceRegistered(eventId);
                        }
                    } else {
                        // Without a profile object, only 3 and 0 lead anywhere; any other status
                        // leaves the screen as it is.
                        if (profileStatus == 3) {
                            deviceRegistered(eventId);
                        } else if (profileStatus == 0) {
                            moveToProfile(eventId, null);
                        }
                    }
                }
            } else {
                // Any other code is shown as a server error labelled with the event's name.
                String eventName = EventDAO.getEventName(context, eventId);
                ErrorsDAO.showResponseError(EventListActivity.this, resultJson, eventName);
            }
        }

        /**
         * profileId stays null when the response has no profile object, and that null object is
         * still passed to insertBasic.
         */
        private void saveCurrentProfile(JSONObject resultJson) {
            JSONObject profileObj = resultJson.optJSONObject("profile");
            String profileId = null;
            if (profileObj != null) {
                profileId = profileObj.optString("profile_id");
            }
            ProfileSync sync = new ProfileSync(eventId, profileId);
            sync.saveProfile(resultJson, false);
            sync.insertBasic(profileObj);
        }
    }

    @Override
    protected void onResume() {
        // Replays a sync that was deferred while paused, then listens for logout; onPause removes
        // the receiver, keeping the two calls paired.
        super.onResume();
        paused = false;

        if (registeredEvent != null) {
            SyncEventFragment.show(EventListActivity.this, String.valueOf(registeredEvent));
            registeredEvent = null;
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(
                logoutBroadcastReceiver, new IntentFilter(LOGOUT_BROADCAST_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!noAnimation && fromDashboard) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        noAnimation = false;
        paused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutBroadcastReceiver);
    }


    /**
     * Asks OneSignal for its ids. The callback runs later; it stores the user id under
     * "userIdPush", logs both ids and clears previously set tags.
     */
    public void getUserIdsForPush(){
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                String message = "UserId: " + userId + "\n\n" + "RegistrationId: ";
                if (registrationId != null)
                    message += registrationId;
                else
                    message += "Did not register. See Android LogCat for errors.";
                SharedPreferenceUtil.putValue("userIdPush", userId);
                SharedPreferenceUtil.save();
                Log.i("OneSignalExample", message + "\n");
                //Delete all previous tags if any
                OneSignalUtil.deleteAllPreviousTagsIfAny();
            }
        });
    }


    /**
     * On logout, clears the event session, opens the dashboard with the key_logout flag on a
     * cleared stack and closes this screen.
     */
    private BroadcastReceiver logoutBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            CommonsDAO.logoutFromEventList(EventListActivity.this);
            Intent dashboardIntent = new Intent(EventListActivity.this, DashBoardActivity.class);
            dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            dashboardIntent.putExtra("key_logout", true);
            startActivity(dashboardIntent);
            finish();
        }
    };

    /**
     * Sets the global current event id before launching, so the profile screen sees the right
     * event. The profile id extra is added only when it is non-empty, and the result comes back as
     * REQUEST_PROFILE.
     */
    private void moveToProfile(String eventId, String profileId) {
        EventEdgeApplication.EVENT_ID = eventId;
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("arg_transition_from", Constants.TransitionFrom.EventList);
        if (!TextUtils.isEmpty(profileId))
            intent.putExtra("arg_profile_id", profileId);
        intent.putExtra("arg_from_login", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_PROFILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A completed profile is stored as status "2", which handleProfile treats as finished
            // on later launches, and the event then continues as registered.
            case REQUEST_PROFILE:
                if (resultCode == RESULT_OK) {
                    if (null != data) {
                        String eventId = data.getStringExtra("arg_event_id");
                        EventPreferenceUtil.savePreference("profile_status", String.valueOf(2), eventId);
                        deviceRegistered(eventId);
                    }
                }
                break;
            case REQUEST_LOGIN:
                // Both a finished login and a "later" choice go on to device registration;
                // otherwise a single-event app closes, since it has no list to return to.
                if ((resultCode == LoginActivity.RESULT_LATER || resultCode == Activity.RESULT_OK) && data != null) {
                    String eventId = data.getStringExtra("arg_event_id");
                    registerTask = new RegisterDeviceTask(this);
                    registerTask.execute(eventId);
                } else if (EventEdgeApplication.singleEvent) finish();
                break;
            case REQ_COACHMARK:
                // The coach mark flag was already saved, so this second call goes to the
                // dashboard.
                goToDashboard(this);
                break;
            case REQ_SCAN_QR:
                if(resultCode==RESULT_OK){
                // The scanned code becomes the search text.
                String scanResult = data.getStringExtra("extra_scanned_code");
                    searchView.setText(scanResult);
                }
                break;
        }
    }


    /**
     * Opens an event by its id through the same pre-login or post-login routing that onCreate uses
     * in single-event mode.
     */
    public void openEvent(String eventId) {
        if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Post) {
            handlePostEvent(eventId);
        } else {
            handlePreEvent(eventId);
        }
    }

    /**
     * Sort positions passed to the search view's sort selector; only BY_DATE is used as the
     * initial value.
     */
    public static final int BY_DATE = 0;
    public static final int BY_TITLE = 1;
    public static final int BY_PLACE = 2;


    public static final int SORT_MODE = BY_DATE;


    private CustomSearchView searchView;
    private ViewPager pager;

    private MyPagerAdapter adapter;
    private boolean isAnimationInProgress;
    private int height;


    @Override
    public void onSearch(CharSequence text, int sortingMode) {
        broadCast();
    }

    private void broadCast() {
        // Local broadcast carrying the search text and the sort position for the list tabs.
        Intent intent = new Intent("com.ralnevel.android.eventedge.events.ACTION_SEARCH_SORT");
        intent.putExtra("extra_search", searchView.getText());
        intent.putExtra("extra_sort", searchView.getSortingPosition());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onSearchClear() {
        broadCast();
    }

    @Override
    public void onSort(AdapterView<?> adapterView, View view, int position, long id) {
        broadCast();
    }

    private void showSearchLayout() {
        if (null != searchView && searchView.getVisibility() != View.VISIBLE) {
            // Restores the height remembered by the last hideSearchLayout call; it stays 0 until a
            // hide has happened.
            ShowHideViewAnimation anim = new ShowHideViewAnimation(searchView, 250, 0);
            anim.setHeight(height);
            searchView.startAnimation(anim);
        }
    }

    private void hideSearchLayout() {
        if (null != searchView && searchView.getVisibility() != View.GONE) {

            ShowHideViewAnimation anim = new ShowHideViewAnimation(searchView, 250, 1);
            // The height is captured before hiding so that showSearchLayout can grow the view back
            // to it.
            height = anim.getHeight();
            searchView.startAnimation(anim);
            isAnimationInProgress = false;
        }
    }


    /**
     * titles and tabPosition are parallel arrays: a pager index selects a title and a tab kind.
     * Single-event mode has one tab, Pre mode has three and other modes have two. For example, in
     * Post mode position 1 maps to TAB_PAST_EVENTS and shows past events.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {

        private static final int TAB_UPCOMING_EVENTS = 0;
        private static final int TAB_PAST_EVENTS = 1;
        private static final int TAB_MY_ACCOUNT = 2;

        private int[] titles = null;
        private int[] tabPosition = null;

        MyPagerAdapter(FragmentManager fm) {
            super(fm);
            if (EventEdgeApplication.singleEvent) {
                titles = new int[]{R.string.events_tab_upcoming};
                tabPosition = new int[]{TAB_UPCOMING_EVENTS};
            } else if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
                titles = new int[]{R.string.events_tab_upcoming, R.string.events_tab_past, R.string.events_tab_my_profile};
                tabPosition = new int[]{TAB_UPCOMING_EVENTS, TAB_PAST_EVENTS, TAB_MY_ACCOUNT};
            } else {

                titles = new int[]{R.string.events_tab_upcoming, R.string.events_tab_past};
                tabPosition = new int[]{TAB_UPCOMING_EVENTS, TAB_PAST_EVENTS};
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles[position]);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (tabPosition[position]) {
                case TAB_UPCOMING_EVENTS:
                    Bundle upcomingArgs = new Bundle();
                    upcomingArgs.putSerializable(EventListFragment.ARG_EVENT_TIME, EventListFragment.EventTime.Upcoming);
                    EventListFragment upcomingFragment = EventListFragment.newInstance();
                    upcomingFragment.setArguments(upcomingArgs);
                    fragment = upcomingFragment;
                    break;
                case TAB_PAST_EVENTS:
                    Bundle pastArgs = new Bundle();
                    pastArgs.putSerializable(EventListFragment.ARG_EVENT_TIME, EventListFragment.EventTime.Past);
                    EventListFragment pastFragment = EventListFragment.newInstance();
                    pastFragment.setArguments(pastArgs);
                    fragment = pastFragment;
                    break;
                case TAB_MY_ACCOUNT:
                    fragment = new MyEventProfileFragment();
                    break;
            }
            return fragment;
        }

    }
}
