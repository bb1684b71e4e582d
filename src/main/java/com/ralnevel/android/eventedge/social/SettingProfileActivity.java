/*
 * Builds the event app's settings screen: the activity puts a preference fragment into its middle
 * layout, and the fragment inflates the preference XML and removes whole categories based on
 * feature flags and event settings. It sets each remaining switch or list from locally stored
 * values and gives titles the app fonts through a custom span. The block switches change a
 * permission on the server through a background task, show a progress dialog meanwhile, and flip
 * the switch back on failure. The language entry opens a picker and, if the language changed,
 * clears event data and restarts at the splash screen.
 */
package com.ralnevel.android.eventedge.social;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;
import android.view.View;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.alarm.AlarmUtil;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.languages.LanguageListActivity;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.mic2015.SplashScreen2;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.FontManager;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.OneSignalUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.Arrays;

import org.json.JSONObject;

public class SettingProfileActivity extends BaseActivity {
    public static final String KEY_MY_SETTING_CONNECTION_BLOCK = "block_connection";
    public static final String KEY_MY_SETTING_CHAT_BLOCK = "block_chat";
    public static final String KEY_MY_SCHEDULE_REMINDER_CHOICE = "mySchedule_reminder";
    public static final String KEY_PUSH_NOTIFICATION = "push_notification";
    public static final String KEY_ALLOW_LOCATION = "allow_location";
    /**
     * Content area from getMiddleContent(), captured in onCreate; the fragment uses it as the
     * anchor for offline snackbars.
     */
    private View view;

    /**
     * Span that swaps in a typeface and applies it both when measuring and when drawing, so the
     * measured text width matches what is rendered.
     */
    private static class CustomTypefaceSpan extends MetricAffectingSpan {

        private final Typeface newType;

        public CustomTypefaceSpan(Typeface type) {
            newType = type;
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            applyCustomTypeFace(textPaint);
        }

        @Override
        public void updateMeasureState(TextPaint textPaint) {
            applyCustomTypeFace(textPaint);
        }

        private void applyCustomTypeFace(Paint paint) {
            Typeface old = paint.getTypeface();
            // A paint with no typeface is treated as normal style (0).
            int oldStyle = old == null ? 0 : old.getStyle();

            // Keeps only the styles the old typeface had that the new one lacks, and fakes them.
            // For example, old bold-italic (3) and new bold (1) give 3 & ~1 = 2, so only italic is
            // emulated with a -0.25 skew.
            int merge = oldStyle & (~newType.getStyle());
            if ((merge & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((merge & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(newType);
        }
    }

    public SettingProfileActivity() {
        super();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        /**
         * Root screen; every set*Setting method removes hidden categories from it, so init must
         * assign it before calling them.
         */
        private PreferenceScreen screen = null;
        private SettingProfileActivity activity;
        /**
         * The switch references are kept so setVisibileCheckPreferene can undo a toggle after a
         * failed server call.
         */
        private SwitchPreferenceCompat prefBlockMeeting;
        private SwitchPreferenceCompat prefBlockConnections;
        private SwitchPreferenceCompat prefBlockChat;
        private boolean isContactSwapFeatureAvailable;
        /**
         * Event setting read as an int; the value 1 swaps in the alternate contact swap list
         * arrays.
         */
        private int isSnowShowFeatureAvailable;
        /**
         * Request code for the language picker, matched in onActivityResult.
         */
        private static final int REQ_SELECT_LANGUAGE = 111;

        /**
         * Sent as the first argument of every SetPermission request from the block switches.
         */
        private String BLOCK_ALL = "-1";
        private ProgressDialog progress;
        private Typeface typeface;
        private Typeface typefaceCatTitle;

        public SettingsFragment() {
            super();
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The XML must be inflated before init, or findPreference returns nothing; the cast
            // assumes this fragment is only hosted by SettingProfileActivity.
            setPreferencesFromResource(R.xml.settingprofile, rootKey);
            activity = (SettingProfileActivity) getActivity();
            init();
        }

        private void init() {
            screen = getPreferenceScreen();

            // Both flags are read before the setters run, because the contact swap and
            // block-permission sections branch on them.
            isSnowShowFeatureAvailable = EventSettings.getInt("snow_shoe_for_contact_swap", EventEdgeApplication.EVENT_ID);
            isContactSwapFeatureAvailable = CommonsDAO.isSocialFeatureAvailale("contact_swap");

            // Fonts are loaded here because every setter below passes them to
            // convertPreferenceToUseCustomFont.
            typeface = FontManager.getInstance().getFont(getString(R.string.font_regular));
            typefaceCatTitle = FontManager.getInstance().getFont(getString(R.string.font_bold));

            setContactSwapSetting();
            setSnowShoeSetting();
            setBlockPermissionSetting();
            setPushNotiSetting();
            setMyScheduleReminderSetting();
            setLocationSetting();
            setLanguageSetting();
        }

        private void setContactSwapSetting() {
            PreferenceCategory prefCat = (PreferenceCategory) findPreference("cat_contactSwap");
            if (!isContactSwapFeatureAvailable) {
                screen.removePreference(prefCat);
            } else {
                convertPreferenceToUseCustomFont(prefCat, typefaceCatTitle);
                final ListPreference prefContactSwapList = (ListPreference) findPreference("pref_contactSwapList");
                // Without the flag, the list keeps the entries declared in the XML.
                if (isSnowShowFeatureAvailable == 1) {
                    prefContactSwapList.setEntries(R.array.contact_swap_methods_title);
                    prefContactSwapList.setEntryValues(R.array.contact_swap_methods_value);
                }
                // The stored method defaults to "Q". If it is not among the current entry values,
                // for example after the arrays were swapped, the first entry is selected and
                // written back so the stored and shown values agree.
                String savedMethods = SharedPreferenceUtil.getString("my_contactswap_methods", "Q");
                if (!Arrays.asList(prefContactSwapList.getEntryValues()).contains(savedMethods)) {
                    prefContactSwapList.setValueIndex(0);
                    SharedPreferenceUtil.putValue("my_contactswap_methods", prefContactSwapList.getValue().toString());
                    SharedPreferenceUtil.save();
                } else {
                    prefContactSwapList.setValue(savedMethods);
                }

                // The summary shows the human-readable label of the selected entry, not its raw
                // value.
                prefContactSwapList.setSummary(prefContactSwapList.getEntry());
                prefContactSwapList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The value and summary are set by hand, and the value is stored under
                        // my_contactswap_methods. Returning false stops the preference framework
                        // from persisting the change under the preference's own key.
                        prefContactSwapList.setValue(newValue.toString());
                        preference.setSummary(prefContactSwapList.getEntry());
                        SharedPreferenceUtil.putValue("my_contactswap_methods", newValue.toString());
                        SharedPreferenceUtil.save();
                        return false;
                    }
                });
            }
        }

        private void setSnowShoeSetting() {
            Preference prefCat = findPreference("cat_snowshoe");
            // Removed unconditionally; the snow shoe flag only affects the contact swap list.
            screen.removePreference(prefCat);
        }

        private void setBlockPermissionSetting() {
            PreferenceCategory prefCat = (PreferenceCategory) findPreference("cat_blockPermission");
            convertPreferenceToUseCustomFont(prefCat, typefaceCatTitle);
            prefBlockMeeting = (SwitchPreferenceCompat) findPreference("pref_block_meeting");
            // The meeting switch is always taken out of its category, but it is still configured
            // and referenced so permission code 4 can be reverted.
            prefCat.removePreference(prefBlockMeeting);
            prefBlockMeeting.setOnPreferenceClickListener(preferenceClickListener);
            convertPreferenceToUseCustomFont(prefBlockMeeting, typeface);
            // The category stays only if contact swap or feature 28 is available. When it is
            // removed, prefBlockConnections and prefBlockChat are never assigned.
            if (!isContactSwapFeatureAvailable && !CommonsDAO.hasFeature(28)) {
                screen.removePreference(prefCat);
            } else {
                prefBlockConnections = (SwitchPreferenceCompat) findPreference("pref_block_connections");
                if (!isContactSwapFeatureAvailable) {
                    prefCat.removePreference(prefBlockConnections);
                } else {
                    // The initial state comes from the local cache keys, which SetPermission
                    // updates only after the server answers with code 200.
                    prefBlockConnections.setChecked(SharedPreferenceUtil.getBoolean(KEY_MY_SETTING_CONNECTION_BLOCK, false));
                    prefBlockConnections.setOnPreferenceClickListener(preferenceClickListener);
                    convertPreferenceToUseCustomFont(prefBlockConnections, typeface);
                }
                prefBlockChat = (SwitchPreferenceCompat) findPreference("pref_block_chat");
                if (!CommonsDAO.hasFeature(28)) {
                    prefCat.removePreference(prefBlockChat);
                } else {
                    prefBlockChat.setChecked(SharedPreferenceUtil.getBoolean(KEY_MY_SETTING_CHAT_BLOCK, false));
                    prefBlockChat.setOnPreferenceClickListener(preferenceClickListener);
                    convertPreferenceToUseCustomFont(prefBlockChat, typeface);
                }
            }
        }

        private void setPushNotiSetting() {
            Preference prefCat = findPreference("cat_push_noti");
            convertPreferenceToUseCustomFont(prefCat, typefaceCatTitle);
            SwitchPreferenceCompat switchPrefPushNotification = (SwitchPreferenceCompat) findPreference("pref_push_notification");
            convertPreferenceToUseCustomFont(switchPrefPushNotification, typeface);
            // Read per event; savePreferenceValue stores it as "1" or "0" under the same key.
            switchPrefPushNotification.setChecked(EventPreferenceUtil.getBoolean(KEY_PUSH_NOTIFICATION, EventEdgeApplication.EVENT_ID));
            switchPrefPushNotification.setOnPreferenceClickListener(preferenceClickListener);
        }

        private void setMyScheduleReminderSetting() {
            PreferenceCategory prefCat = (PreferenceCategory) findPreference("cat_myShcedule");
            // The reminder category exists only when feature 2 is available.
            if (!CommonsDAO.hasFeature(2)) {
                screen.removePreference(prefCat);
            } else {
                convertPreferenceToUseCustomFont(prefCat, typefaceCatTitle);
                final ListPreference prefMyScheduleReminderList = (ListPreference) findPreference("pref_MyScheduleReminderList");
                // The choice is stored per event as an int, default 0, and turned into a string to
                // match the list's entry values.
                prefMyScheduleReminderList.setValue(String.valueOf(EventPreferenceUtil.getInt(KEY_MY_SCHEDULE_REMINDER_CHOICE, EventEdgeApplication.EVENT_ID, 0)));

                prefMyScheduleReminderList.setSummary(prefMyScheduleReminderList.getEntry());
                prefMyScheduleReminderList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        prefMyScheduleReminderList.setValue(newValue.toString());
                        preference.setSummary(prefMyScheduleReminderList.getEntry());
                        EventPreferenceUtil.savePreference(KEY_MY_SCHEDULE_REMINDER_CHOICE, newValue.toString(), EventEdgeApplication.EVENT_ID);
                        // Runs after the new choice is saved, so the alarm check sees the updated
                        // reminder setting.
                        AlarmUtil.checkNow(getActivity());
                        return false;
                    }
                });
            }
        }

        private void setLocationSetting() {
            Preference prefCat = findPreference("cat_location");
            convertPreferenceToUseCustomFont(prefCat, typefaceCatTitle);
            SwitchPreferenceCompat switchPrefLocation = (SwitchPreferenceCompat) findPreference("pref_location");
            convertPreferenceToUseCustomFont(switchPrefLocation, typeface);
            switchPrefLocation.setChecked(EventPreferenceUtil.getBoolean(KEY_ALLOW_LOCATION, EventEdgeApplication.EVENT_ID));
            switchPrefLocation.setOnPreferenceClickListener(preferenceClickListener);
            // The location category is fully set up and then always removed from the screen.
            screen.removePreference(findPreference("cat_location"));
        }

        private void setLanguageSetting() {
            boolean isMultiLanguageEnabled = SharedPreferenceUtil.getBoolean("multi_lang", false);
            String mSupportLang = EventDAO.getSupportedLanguage(EventEdgeApplication.EVENT_ID);
            // The language section appears only when the multi_lang flag is on and the event lists
            // at least one supported language.
            if (!isMultiLanguageEnabled || TextUtils.isEmpty(mSupportLang)) {
                screen.removePreference(findPreference("cat_language"));
            } else {
                Preference prefCat = findPreference("cat_language");
                convertPreferenceToUseCustomFont(prefCat, typefaceCatTitle);
                Preference preference = findPreference("pref_language");
                convertPreferenceToUseCustomFont(preference, typeface);
                int selectedLanguage = LanguagesDAO.getSelectedLanguage(EventEdgeApplication.EVENT_ID);
                String languageName = LanguagesDAO.getLanguageName(String.valueOf(selectedLanguage));
                // The title shows the currently selected language's name instead of a fixed label.
                preference.setTitle(languageName);

                Intent intent = new Intent(activity, LanguageListActivity.class);
                intent.putExtra("extra_from_event_settings", true);
                intent.putExtra("eventID", EventEdgeApplication.EVENT_ID);
                // The intent is stored on the preference and launched with startActivityForResult,
                // so the result reaches this fragment's onActivityResult.
                preference.setIntent(intent);
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startActivityForResult(preference.getIntent(), REQ_SELECT_LANGUAGE);
                        // Returning true marks the click as handled, so the framework does not
                        // also start the attached intent itself.
                        return true;
                    }
                });
            }
        }

        /**
         * Flips back the switch for permission code 4 (meeting), 3 (chat) or 2 (connections);
         * these are the same codes the click listener sends to SetPermission.
         */
        public void setVisibileCheckPreferene(int key) {
            if (key == 4) {
                prefBlockMeeting.setChecked(!prefBlockMeeting.isChecked());
            }
            if (key == 3) {
                prefBlockChat.setChecked(!prefBlockChat.isChecked());
            }
            if (key == 2) {
                prefBlockConnections.setChecked(!prefBlockConnections.isChecked());
            }
        }

        /**
         * Background task with arguments [target id, permission code, new checked state as a
         * string]. It calls the accounts API off the main thread and reports back on the UI
         * thread.
         */
        private class SetPermission extends AsyncTask<String, Void, JSONObject> {
            int permission;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected JSONObject doInBackground(String... strings) {
                JSONObject jsonResult = null;
                boolean value = Boolean.parseBoolean(strings[2]);
                permission = Integer.parseInt(strings[1]);

                // For codes 2 and 3, the local cache flag is written only on code 200. Code 4
                // calls the server without caching, and any other code leaves jsonResult null.
                if (permission == 2) {
                    jsonResult = AccountsAPI.setPermission(strings[0], String.valueOf(strings[1]), value);
                    if (jsonResult.optInt("code") == 200)
                        SharedPreferenceUtil.putValue(KEY_MY_SETTING_CONNECTION_BLOCK, value);
                } else if (permission == 3) {
                    jsonResult = AccountsAPI.setPermission(strings[0], String.valueOf(strings[1]), value);
                    if (jsonResult.optInt("code") == 200)
                        SharedPreferenceUtil.putValue(KEY_MY_SETTING_CHAT_BLOCK, value);
                } else if (permission == 4) {
                    jsonResult = AccountsAPI.setPermission(strings[0], String.valueOf(strings[1]), value);
                }
                // save() runs on every path and commits whatever putValue calls were made above.
                SharedPreferenceUtil.save();

                // The local profile permission row is updated only when the server succeeds and
                // returns the permission id.
                if (jsonResult != null && jsonResult.optInt("code") == 200 && jsonResult.has("acnt_profile_permission_id")) {
                    String permissionId = jsonResult.optString("acnt_profile_permission_id");
                    ProfileDAO.updateProfilePermision(permissionId, EventEdgeApplication.PROFILE_ID, strings[0], permission, value ? 1 : 0);
                }
                return jsonResult;
            }

            @Override
            protected void onPostExecute(JSONObject data) {
                super.onPostExecute(data);
                stopProgress();
                // On a non-200 code the switch, already toggled by the click, is flipped back and
                // the server error is shown.
                if (data.optInt("code") != 200) {
                    setVisibileCheckPreferene(permission);
                    ErrorsDAO.showSnackbarError(getActivity(), getView(), data);
                }
            }
        }

        /**
         * One listener serves all switches and dispatches on the preference key. Switch
         * preferences toggle their checked state before this click callback runs, so isChecked()
         * is already the new value.
         */
        Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String stringCheck = preference.getKey();
                if (stringCheck.equals("pref_block_meeting")) {
                    // When offline, a snackbar is shown and the switch is toggled back, so no
                    // request is sent and the UI is unchanged.
                    if (!NetworkUtil.isOnline(activity)) {
                        CommonUtil.showSnackbarDismiss(activity, activity.view, SettingsFragment.this.getString(R.string.alert_message_offline));
                        SwitchPreferenceCompat mSwitchPreferenceCompat = (SwitchPreferenceCompat) preference;
                        mSwitchPreferenceCompat.setChecked(!mSwitchPreferenceCompat.isChecked());
                        return false;
                    }
                    // The progress dialog opens before the task starts and is dismissed in
                    // SetPermission.onPostExecute.
                    showProgress(SettingsFragment.this.getString(R.string.setting_progress_dialog_msg));
                    new SetPermission().execute(String.valueOf(BLOCK_ALL), String.valueOf(4), String.valueOf(((SwitchPreferenceCompat) preference).isChecked()));
                    return true;
                } else if (stringCheck.equals("pref_block_connections")) {
                    if (!NetworkUtil.isOnline(activity)) {
                        CommonUtil.showSnackbarDismiss(activity, activity.view, SettingsFragment.this.getString(R.string.alert_message_offline));
                        SwitchPreferenceCompat mSwitchPreferenceCompat = (SwitchPreferenceCompat) preference;
                        mSwitchPreferenceCompat.setChecked(!mSwitchPreferenceCompat.isChecked());
                        return false;
                    }
                    showProgress(SettingsFragment.this.getString(R.string.setting_progress_dialog_msg));
                    new SetPermission().execute(String.valueOf(BLOCK_ALL), String.valueOf(2), String.valueOf(((SwitchPreferenceCompat) preference).isChecked()));
                    return true;
                } else if (stringCheck.equals("pref_block_chat")) {
                    if (!NetworkUtil.isOnline(activity)) {
                        CommonUtil.showSnackbarDismiss(activity, activity.view, SettingsFragment.this.getString(R.string.alert_message_offline));
                        SwitchPreferenceCompat mSwitchPreferenceCompat = (SwitchPreferenceCompat) preference;
                        mSwitchPreferenceCompat.setChecked(!mSwitchPreferenceCompat.isChecked());
                        return false;
                    }
                    showProgress(SettingsFragment.this.getString(R.string.setting_progress_dialog_msg));
                    new SetPermission().execute(String.valueOf(BLOCK_ALL), String.valueOf(3), String.valueOf(((SwitchPreferenceCompat) preference).isChecked()));
                    return true;
                } else if (stringCheck.equals("pref_push_notification")) {
                    // Push and location changes are only saved locally; no server call is made.
                    savePreferenceValue(KEY_PUSH_NOTIFICATION, ((SwitchPreferenceCompat) preference).isChecked());
                    return true;
                } else if (stringCheck.equals("pref_location")) {
                    savePreferenceValue(KEY_ALLOW_LOCATION, ((SwitchPreferenceCompat) preference).isChecked());
                    return true;
                }
                // Keys not handled here return false and are left to the framework.
                return false;
            }
        };

        @Override
        public void setDivider(Drawable divider) {
            // Ignores the requested divider and always uses a transparent one; the override below
            // likewise forces the height to 0.
            super.setDivider(new ColorDrawable(Color.TRANSPARENT));
        }

        @Override
        public void setDividerHeight(int height) {
            super.setDividerHeight(0);
        }

        private void showProgress(String message) {
            // The dialog is created on first use and reused for later requests; only its message
            // is reset.
            if (progress == null)
                progress = new ProgressDialog(getActivity());
            progress.setMessage(message);
            progress.setCanceledOnTouchOutside(false);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progress.cancel();
                }
            });
            // Skips showing the dialog when the activity is finishing, so it is never attached to
            // a closing window.
            if (!getActivity().isFinishing())
                progress.show();
        }

        private void stopProgress() {
            if (progress != null) {
                progress.dismiss();
            }
        }

        private void savePreferenceValue(String key, boolean value) {
            // Booleans are stored per event as the strings "1" and "0".
            EventPreferenceUtil.savePreference(key, value ? "1" : "0", EventEdgeApplication.EVENT_ID);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Runs only for the language picker and only when it returns RESULT_OK. A missing
            // language extra defaults to 1, and a missing stored language defaults to 0.
            if (requestCode == REQ_SELECT_LANGUAGE && resultCode == RESULT_OK) {
                int languageId = data.getIntExtra("extra_selected_lang", 1);
                String eventId = data.getStringExtra("eventID");
                int oldLanguageId = EventPreferenceUtil.getInt("language_id", eventId, 0);
                // Choosing the already stored language does nothing. A different one clears push
                // tags and event data, then restarts the app at the splash screen with
                // FLAG_ACTIVITY_CLEAR_TOP.
                if (oldLanguageId != languageId) {
                    OneSignalUtil.deleteAllCurrentEventTags();
                    CommonsDAO.clearDataForLanguageChange(String.valueOf(languageId), eventId);
                    Intent intent = new Intent(activity, SplashScreen2.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Wraps the title and summary in one span covering the whole text, skipping whichever is null.
     * EXCLUSIVE_INCLUSIVE lets text appended at the end keep the font. A later setSummary with
     * plain text replaces the styled summary.
     */
    private static void convertPreferenceToUseCustomFont(Preference preference, Typeface typeface) {
        CustomTypefaceSpan span = new CustomTypefaceSpan(typeface);
        if (preference.getTitle() != null) {
            SpannableStringBuilder spannableTitle = new SpannableStringBuilder(
                    preference.getTitle().toString());
            spannableTitle.setSpan(span, 0, spannableTitle.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            preference.setTitle(spannableTitle);
        }
        if (preference.getSummary() != null) {
            SpannableStringBuilder spannableSummary = new SpannableStringBuilder(
                    preference.getSummary().toString());
            spannableSummary.setSpan(span, 0, spannableSummary.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            preference.setSummary(spannableSummary);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is captured before the fragment is added, so it is set by the time the
        // fragment's listeners use it.
        view = getMiddleContent();
        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.middlelayout, new SettingsFragment())
                .commit();
        setModuleName(R.string.module_setting_title);
        setBackButton();
    }

    /**
     * The header action buttons do nothing on this screen; all four handlers are empty.
     */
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

}
