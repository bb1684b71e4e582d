/*
 * Pulls the current user's changes for one event from the server, writes them to the local
 * database and reports progress through an UpdateListener. On a full run, run first applies
 * querylog rows, refreshes profiles and re-initialises settings when event_settings looks stale.
 * It then builds a getUpdates request that holds each synced table's stored modified stamp, and
 * passes a 200 response to parseSyncResponse. parseSyncResponse hands each returned array to a DAO
 * and advances that table's stamp. A static running flag, shared by all instances, makes any run
 * that starts while another is in progress return at once with no callbacks.
 */
package com.ralnevel.android.syncutility;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.gamification.GamificationDAO;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.mic2015.SplashScreen2;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.NotificationDAO;
import com.ralnevel.android.eventedge.social.ProfileSync;
import com.ralnevel.android.eventedge.survey.SurveyDAO;
import com.ralnevel.android.eventedge.travel.TravelDAO;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a TimerTask, so each call to run is one sync pass on the timer's thread; state codes go
 * to the listener from that thread.
 */
public class SyncUpdates extends TimerTask {

    public static final String BROADCAST_ACTION = "com.ralnevel.android.eventedge.SyncUpdates";
    /**
     * The five placeholders are bound in insertMyConnection in this order: friend id, status,
     * modified, response_needed, event id. A row that clashes on a unique key is replaced rather
     * than duplicated.
     */
    private static final String INSERT_UPDATE_MY_CONNECTION = "INSERT OR REPLACE INTO acnt_my_connections(fk_friend_id, status, modified, response_needed, fk_event_id) VALUES(?,?,?,?,?)";
    /**
     * State codes sent to UpdateListener.onStateChange. A listener-visible run starts with START
     * (unless silent) and ends with DONE, with UPDATED, NO_UPDATE, FAIL or QUERYLOG_UPDATED in
     * between.
     */
    public static final int STATE_DONE = 7;
    public static final int STATE_QUERYLOG_UPDATED = 6;
    public static final int STATE_UPDATED = 3;
    public static final int STATE_NO_UPDATE = 2;
    public static final int STATE_FAIL = 4;
    public static final int STATE_START = 1;
    private final Context context;
    /**
     * Suppresses only the STATE_START callback; every other state is still delivered when a
     * listener is set.
     */
    private boolean silent;
    private UpdateListener listener = null;
    private String eventId;
    private String profileId;
    /**
     * Static, so it guards all instances together rather than each task on its own.
     */
    private static boolean running;

    /**
     * Set only by the five-argument constructor; when true, the querylog, profile and settings
     * steps are skipped and only getUpdates is called.
     */
    private boolean callOnlyGetUpdates = false;

    /**
     * Reads the event and profile ids from EventEdgeApplication once, at construction, so later
     * changes to those fields do not reach this instance.
     */
    public SyncUpdates(Context context, UpdateListener listener, boolean silent) {
        this.context = context;
        this.listener = listener;
        this.silent = silent;
        eventId = EventEdgeApplication.EVENT_ID;
        profileId = EventEdgeApplication.PROFILE_ID;
    }

    /**
     * Uses the given ids instead of the application-wide ones, and limits the run to the
     * getUpdates request.
     */
    public SyncUpdates(Context context, UpdateListener listener, boolean silent, String eventId,
                       String profileId) {
        this.context = context;
        this.listener = listener;
        this.silent = silent;
        this.eventId = eventId;
        this.profileId = profileId;
        this.callOnlyGetUpdates = true;
    }

    @Override
    public void run() {
        // Any overlapping run returns here without touching the flag, so only the run that set it
        // clears it in the finally block.
        if (running) {
            return;
        }
        running = true;

        boolean isQuerylogUpdated = false;
        try {
            // A DashBoardActivity listener doubles as the Context needed to reload the base URL
            // before any request is made.
            if (listener instanceof DashBoardActivity) {
                SplashScreen2.loadBaseUrlIfChanged((Context) listener, true);
            }
            if (!silent && listener != null) {
                listener.onStateChange(STATE_START);
            }

            // Querylogs, profiles and settings are only synced on a full run
            if (callOnlyGetUpdates == false) {
                isQuerylogUpdated = syncQuerylogs();

                // A profile fetch failure is logged and ignored, so the settings check and
                // getUpdates still go ahead.
                try {
                    new ProfileSync(eventId, profileId).fetchAll(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Settings are re-initialised only when querylogs brought changes and the stored
                // event_settings stamp differs from the newest change date for the event.
                if (isQuerylogUpdated) {
                    try {
                        String modified = CommonsDAO.getModified("event_settings", eventId);
                        String mostRecentModified = CommonsDAO.getMaxChangeDateByEvent(
                                "event_settings", eventId);

                        boolean isDateSame = modified.equals(mostRecentModified);

                        if (!isDateSame) {
                            AppUtil.initSettings();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Each key added below carries the local modified stamp of one table;
            // parseSyncResponse moves the matching stamp forward after saving rows.
            JSONObject request = AccountsAPI.getEERequestJSONObject(eventId);
            String modified = CommonsDAO.getModified("event_error_messages", eventId);
            request.put("event_error_messages", modified);
            request.put("lang_id", LanguagesDAO.getSelectedLanguage(eventId));

            // Schedule, survey and later keys are sent only when their numbered feature (or extra)
            // is enabled, so the response holds no data for disabled features.
            if (CommonsDAO.hasFeature(2)) {
                modified = CommonsDAO.getModified("t_my_schedule", eventId);
                request.put("event_agenda_myschedules", modified);
            }
            if (CommonsDAO.hasFeatureOrExtra(12, eventId, true)) {
                modified = CommonsDAO.getModified("event_survey_responses", eventId);
                request.put("event_survey_responses", modified);
            }
            modified = CommonsDAO.getModified("event_favorites", eventId);
            request.put("event_favorites", modified);

            // Profile-bound keys need a profile id. A JSONException here drops only the remaining
            // profile keys, and the request is still sent.
            if (!TextUtils.isEmpty(profileId)) {
                try {
                    request.put("profile_id", profileId);
                    boolean hasContactSwap = CommonsDAO.isSocialFeatureAvailale("contact_swap");
                    if (hasContactSwap) {
                        modified = CommonsDAO.getModified("acnt_my_connections", eventId);
                        request.put("connection_ts", modified);
                    }

                    if (CommonsDAO.hasFeatureOrExtra(25, eventId, true)) {
                        modified = CommonsDAO.getModified("gmfn_completed_tasks", eventId);
                        String bonusModified = CommonsDAO.getModified("gmfn_bonus_redeem_log", eventId);
                        String bonusRuleModified = CommonsDAO.getModified("gmfn_bonus_rule_redeem_log", eventId);
                        String bonusRuleMasterCountModified = CommonsDAO.getModified("gmfn_bonus_rule_master_count", eventId);
                        request.put("regular_completed_task", modified).put("bonus_completed_task", bonusModified)
                                .put("bonus_rule_redeem_log", bonusRuleModified).put("gmfn_bonus_rule_master_count", bonusRuleMasterCountModified);
                    }
                    if (CommonsDAO.hasFeatureOrExtra(38, eventId, true)) {
                        modified = CommonsDAO.getModified("travel_aux_fields_data", eventId);
                        request.put("travel_aux_fields_data", modified);
                    }
                    if (CommonsDAO.hasFeatureOrExtra(31, eventId, true))
                    {
                        // Unlike the other stamps, the team request stamp lives in event
                        // preferences; it defaults to EMPTY_DATE_STR and is written by
                        // insertTeamRequest.
                        String teamModified = EventPreferenceUtil.getString("team_request", eventId,
                                Constants.EMPTY_DATE_STR);
                        request.put("team_request", teamModified);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONObject response = AccountsAPI
                    .getResponseFromWebservice("getUpdates", request);
            // Code 200 means success and -1 means failure. Any other code sends neither result
            // state, only STATE_DONE at the end.
            if (response.optInt("code") == 200) {
                parseSyncResponse(response);

                int selectedLanID = LanguagesDAO.getSelectedLanguage(eventId);
                // Language id 1 needs no extra data; higher ids pull translations page by page.
                // hasMoreData is reset at the top of each pass, so any code other than 200 or -1
                // also ends the loop.
                if (selectedLanID > 1) {
                    String languageTable = LanguagesDAO.getLanguageTable(String.valueOf(selectedLanID));
                    boolean hasMoreData = false;
                    do {
                        hasMoreData = false;
                        JSONObject languageResonse = AccountsAPI.getLanguageData(eventId,
                                String.valueOf(selectedLanID), languageTable);
                        if (languageResonse.optInt("code") == 200) {
                            JSONArray translations = languageResonse.optJSONArray(languageTable);
                            LanguagesDAO.saveLanguagesData(translations, eventId, false);
                            hasMoreData = languageResonse.optInt("has_more_data") == 1;
                        } else if (languageResonse.optInt("code") == -1) {
                            hasMoreData = false;
                            if (listener != null) {
                                listener.onStateChange(STATE_FAIL);
                            }
                            break;
                        }
                    } while (hasMoreData);
                }

                if (listener != null) {
                    // A response whose only key is the code, e.g. {"code":200} with length 1,
                    // counts as no update; any extra key counts as updated.
                    if (response.length() > 1) {
                        listener.onStateChange(STATE_UPDATED);
                    } else  {
                        listener.onStateChange(STATE_NO_UPDATE);
                    }
                }
            } else if (response.optInt("code") == -1) {
                if (listener != null) {
                    listener.onStateChange(STATE_FAIL);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onStateChange(STATE_FAIL);
            }
        } finally {
            running = false;
        }
        // These callbacks come after running is cleared, so a listener that starts a new sync from
        // here is not turned away.
        if (isQuerylogUpdated && listener != null) {
            listener.onStateChange(STATE_QUERYLOG_UPDATED);
        }
        if (listener != null) {
            listener.onStateChange(STATE_DONE);
        }
    }

    /**
     * Returns true only when the querylog request returned a non-empty JSON array. An empty or
     * null body returns false before finishInstall is reached. finishInstall runs once parsing is
     * tried, even if parsing fails or the array is empty, and then gets a null install id.
     */
    private boolean syncQuerylogs() {
        boolean isQuerylogUpdated = false;
        SyncQuerylogRequestNew syncQuerylogRequest = new SyncQuerylogRequestNew(null);
        String installID = null;
        try {
            String jsonString = syncQuerylogRequest.doGet(eventId);
            if (TextUtils.isEmpty(jsonString)) {
                return isQuerylogUpdated;
            }
            try {
                JSONArray updates = new JSONArray(jsonString);
                if (updates.length() > 0) {
                    isQuerylogUpdated = true;
                    if (EventEdgeApplication.isInDebug) {
                        Log.d("Sync", "No of updates:" + updates.length());
                        Log.d("QuerySync", updates.toString());
                    }
                    // initSync is called before saveData, and saveData returns the install id that
                    // finishInstall later closes.
                    SyncDAO.initSync();
                    installID = SyncDAO.saveData(updates);
                    isQuerylogUpdated = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    SyncDAO.finishInstall(installID, EventEdgeApplication.EVENT_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isQuerylogUpdated;
    }

    /**
     * Each key is handled on its own: only a present, non-empty array is saved, and only then is
     * its table's stamp advanced, so absent keys leave stamps unchanged. All sections share one
     * try, so an exception in one DAO call skips every later section.
     */
    private void parseSyncResponse(JSONObject r) {
        try {

            JSONArray array = r.optJSONArray("connection");
            if (array != null && array.length() > 0) {
                insertMyConnection(array);
            }

            array = r.optJSONArray("event_agenda_myschedules");
            if (array != null && array.length() > 0) {
                // The response key differs from the table name: schedules are stamped under
                // t_my_schedule, as in the request.
                ScheduleDAO.insertMySchedules(context, array);

                CommonsDAO.updateLastModified("t_my_schedule", eventId);
            }

            array = r.optJSONArray("event_error_messages");
            if (array != null && array.length() > 0) {
                CommonsDAO.insertErrorCode(array);

                CommonsDAO.updateLastModified("event_error_messages", eventId);
            }

            array = r.optJSONArray("event_agenda_mycheckin");
            if (array != null && array.length() > 0) {
                ScheduleDAO.insertCheckIn(array);

                // Check-ins are stamped under event_check_in even though no stamp for that table
                // is sent in the request.
                CommonsDAO.updateLastModified("event_check_in", eventId);
            }

            array = r.optJSONArray("regular_completed_task");
            if (array != null && array.length() > 0) {
                GamificationDAO.insertCompletedTask(array, eventId);

                CommonsDAO.updateLastModified("gmfn_completed_tasks", eventId);
            }

            // team_request comes as an object holding a data array and a name, not as a bare array
            // like the other keys.
            JSONObject obj = r.optJSONObject("team_request");
            if (obj != null && obj.length() > 0) {
                insertTeamRequest(obj);
            }

            array = r.optJSONArray("bonus_completed_task");
            if (array != null && array.length() > 0) {
                GamificationDAO.insertBonusPoints(array, eventId);

                CommonsDAO.updateLastModified("gmfn_bonus_redeem_log", eventId);
            }

            array = r.optJSONArray("bonus_rule_redeem_log");
            if (array != null && array.length() > 0) {
                GamificationDAO.insertBonusRulePoints(array, eventId);

                CommonsDAO.updateLastModified("gmfn_bonus_rule_redeem_log", eventId);
            }

            array = r.optJSONArray("event_survey_responses");
            if (array != null && array.length() > 0) {
                SurveyDAO.insertCompletedSurvey(array);

                CommonsDAO.updateLastModified("event_survey_responses", eventId);
            }

            array = r.optJSONArray("travel_aux_fields_data");
            if (array != null && array.length() > 0) {
                TravelDAO.saveMyTravelInfo(array, profileId, eventId);
                CommonsDAO.updateLastModified("travel_aux_fields_data", eventId);
            }

            array = r.optJSONArray("gmfn_bonus_rule_master_count");
            if (array != null && array.length() > 0) {
                GamificationDAO.saveBonusRuleMasterCount(array);

                CommonsDAO.updateLastModified("gmfn_bonus_rule_master_count", eventId);
            }

            array = r.optJSONArray("event_favorites");
            if (array != null && array.length() > 0) {
                CommonsDAO.saveFavorites(array);

                CommonsDAO.updateLastModified("event_favorites", eventId);
            }

            // Only the android entry of version_check is kept; save() writes it to shared
            // preferences.
            obj = r.optJSONObject("version_check");
            if (obj != null) {
                if (obj.has("android")) {
                    SharedPreferenceUtil.putValue("version_check", obj.optString("android"));
                    SharedPreferenceUtil.save();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows with accepted == 0 are pending: each one adds a team request notification and logs an
     * analytics event to both Flurry and AnalyticsUtil. Other rows hide the notification tied to
     * that request id. The stamp saved is the modified value of the last row in array order; for
     * rows stamped A then B, B is saved whatever their order in time. An empty data array saves
     * nothing.
     */
    private void insertTeamRequest(JSONObject obj) {
        JSONArray array = obj.optJSONArray("data");
        String modified = null;
        if (array != null && array.length() > 0) {
            String teamName = obj.optString("nm");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                String from_profile_id = o.optString("fk_profile_id");
                String request_id = o.optString("team_request_id");
                int accept = o.optInt("accepted");
                modified = o.optString("modified");

                if (accept == 0) {
                    HashMap<String, String> flurryParams = new HashMap<String, String>();
                    flurryParams.put("profile_id", profileId);
                    FlurryAgent.logEvent("ConnectionNotificationNum", flurryParams);
                    AnalyticsUtil.logEvent("ConnectionNotificationNum", flurryParams);
                    NotificationDAO.addTeamRequestNotification(from_profile_id, teamName, request_id, true, modified);

                } else {
                    NotificationDAO.changeNotificationVisibilityByExtra2(request_id, 3);
                }
            }
            EventPreferenceUtil.savePreference("team_request", modified, eventId);
        }
    }

    /**
     * Works out which party each connection row refers to. If my_profile_id is this user, the user
     * started it, so friend_id is friend_profile_id and no response is needed. Otherwise the other
     * party started it: for profile 42 and a row with my=7, friend=42, st=P, friend_id becomes 7,
     * a request notification is added and response_needed is 1.
     */
    private void insertMyConnection(JSONArray array) {
        try {
            int response_needed;
            // The statement is compiled once and rebound for every row. Only DbException is caught
            // here, so other exceptions reach parseSyncResponse's handler.
            SQLiteStatement statement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_UPDATE_MY_CONNECTION);

            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    response_needed = 0;
                    JSONObject obj = array.optJSONObject(i);
                    String myProfID = obj.optString("my_profile_id");
                    String friendProfId = obj.optString("friend_profile_id");
                    String status = obj.optString("st");
                    String modified = obj.optString("ts");
                    String friend_id;
                    int hide_notification = obj.optInt("hide_notification");
                    // optString returns an empty string for a missing key, so equals here never
                    // sees null.
                    if (myProfID.equals(profileId)) {
                        // its in friend committee
                        friend_id = friendProfId;
                    } else {
                        if (status.equals("P")) { // its in requested committee. The status for this friend will be P.
                            friend_id = myProfID;

                            // INSERT IN NOTIFICATIONS TABLE
                            NotificationDAO.addNewContactRequestNotification(myProfID, hide_notification == 0, modified);

                            HashMap<String, String> flurryParams = new HashMap<String, String>();
                            flurryParams.put("profile_id", profileId);
                            FlurryAgent.logEvent("ConnectionNotificationNum", flurryParams);
                            AnalyticsUtil.logEvent("ConnectionNotificationNum", flurryParams);

                            response_needed = 1;
                        } else { // its in "C" committee
                            // CHANGE NOTIFICATION VISIBILITY TO TRUE
                            friend_id = myProfID;
                            NotificationDAO.changeNotificationVisibility(myProfID, String.valueOf(1));
                            // The listener gets the friend id only for status C rows whose method
                            // is not I, letting it react to one accepted connection.
                            if (listener != null && !obj.optString("method").equals("I") && status.equals("C")) {
                                listener.onStateChange(STATE_UPDATED, friend_id);
                            }
                        }
                    }
                    // Every column is bound as a string, so response_needed is stored as "0" or
                    // "1".
                    statement.bindString(1, friend_id);
                    statement.bindString(2, status);
                    statement.bindString(3, modified);
                    statement.bindString(4, String.valueOf(response_needed));
                    statement.bindString(5, eventId);

                    statement.execute();
                }
            }
            // The connections stamp is advanced after all rows are written, which the
            // connection_ts request key then sends.
            CommonsDAO.updateLastModified("acnt_my_connections", eventId);
            DatabaseUtil.closeResource(statement, null);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * The one-argument form carries plain state changes; the two-argument form is used only to
     * report an accepted connection along with the friend's profile id.
     */
    public interface UpdateListener {
        void onStateChange(int state);

        void onStateChange(int state, String additionaInfo);
    }

}
