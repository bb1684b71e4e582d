/*
 * Builds request JSON for gamification webservice calls, starting each time from the base request
 * object that AccountsAPI provides. Leaderboard, updates, popular tasks and profile attributes are
 * sent at once through getResponseFromWebservice, and the response is returned. Completion and
 * bonus posts are put on QueueDAO under a table name and a method name instead, except
 * postCompletedDataLive, which sends immediately. When building the JSON fails, the error is
 * printed and the partly built request is still sent or queued.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Context;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GamificationAPI {

    /**
     * Asks for 20 profiles; "next" is added only for Bottom loads that page further, and "q" only
     * for a non-empty query.
     */
    static JSONObject getLeaderboardList(Constants.Load pull, String next, String query) {
        JSONObject req = AccountsAPI.getEERequestJSONObject();
        try {
            req.put("prf_cnt", "20");
            if (pull == Constants.Load.Bottom)
                req.put("next", next);
            if (!TextUtils.isEmpty(query))
                req.put("q", query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("getLeaderboard", req);
    }

    /**
     * Sends CommonsDAO.getModified for four local tables under the server's key names, plus the
     * selected language for the event.
     */
    static JSONObject getCompletedTaskList(String eventID) {
        JSONObject req = AccountsAPI.getEERequestJSONObject(eventID);
        try {
            req.put("regular_completed_task",
                    CommonsDAO.getModified("gmfn_completed_tasks", eventID))
                    .put("bonus_completed_task",
                            CommonsDAO.getModified("gmfn_bonus_redeem_log", eventID))
                    .put("bonus_rule_redeem_log", CommonsDAO.getModified("gmfn_bonus_rule_redeem_log", eventID))
                    .put("gmfn_bonus_rule_master_count", CommonsDAO.getModified("gmfn_bonus_rule_master_count", eventID));
            req.put("lang_id", LanguagesDAO.getSelectedLanguage(eventID));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("getUpdates", req);
    }

    static JSONObject getPopularTaskList() {
        JSONObject req = AccountsAPI.getEERequestJSONObject();
        return AccountsAPI.getResponseFromWebservice("getPopularTasks", req);
    }

    /**
     * Same payload as the queued postCompletedData, but it is sent now and the server response is
     * returned.
     */
    static JSONObject postCompletedDataLive(String task_id, String code, String points) {
        JSONObject req = AccountsAPI.getEERequestJSONObject();
        try {
            req.put("task", task_id).put("code", code).put("pnts", points)
                    .put("completedOn", ScheduleDAO.getServerCurrentTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("completeTask", req);
    }


    static void postCompletedData(Context context, String task_id, String code, String points) {
        JSONObject req = AccountsAPI.getEERequestJSONObject();
        try {
            req.put("task", task_id).put("code", code).put("pnts", points)
                    .put("completedOn", ScheduleDAO.getServerCurrentTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        QueueDAO.addToQueue(context, req, "gmfn_completed_tasks", "completeTask");
    }

    /**
     * Adds the question and answer ids to the same completion payload and queues it under the same
     * table and method as the shorter overload.
     */
    public static void postCompletedData(Context context, String task_id, String code, String points, String question_id, String answer_id) {
        JSONObject req = AccountsAPI.getEERequestJSONObject();
        try {
            req.put("task", task_id).put("code", code).put("pnts", points)
                    .put("answer_id", answer_id).put("question_id", question_id)
                    .put("completedOn", ScheduleDAO.getServerCurrentTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        QueueDAO.addToQueue(context, req, "gmfn_completed_tasks", "completeTask");
    }

    public static void postBonusActivity(Context context, CroutonUtil.BonusRule bonusRule) {
        JSONObject req = AccountsAPI.getEERequestJSONObject();
        final String completedOn = ScheduleDAO.getServerCurrentTime();
        // The same millisecond-based uid goes into both the local bonus row and the queued
        // request.
        String uid = String.valueOf(System.currentTimeMillis());
        try {
            req.put("bonus_rule_id", bonusRule.id)
                    .put("completedOn", completedOn)
                    .put("_uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The local bonus row is written only for positive points, and the master consume count
        // rises only for a non-zero master rule id; both happen before queueing, so local data
        // changes even before the request is sent.
        if (bonusRule.point > 0) {
            GamificationDAO.insertBonusRulePoint(bonusRule.id, completedOn, uid);
        }
        if (bonusRule.masterRuleId != 0) {
            GamificationDAO.increaseMasterConsumeCount(String.valueOf(bonusRule.masterRuleId), EventEdgeApplication.EVENT_ID);
        }
        QueueDAO.addToQueue(context, req, "gmfn_bonus_rule_redeem_log", "postBonusActivity");
    }

    /**
     * Asks for rank, points earned and tasks completed, and caches the response in preferences
     * only on HTTP 200. If no response comes back, optInt throws, the exception is caught and null
     * is returned.
     */
    static JSONObject updateGamificationProfileAttribute() {
        JSONObject jsonObject = null;
        try {
            JSONObject req = AccountsAPI.getEERequestJSONObject();
            req.put("rank", true)
                    .put("pnts_earned", true)
                    .put("task_completed", true);
            jsonObject = AccountsAPI.getResponseFromWebservice("getProfileAttributes", req);
            int code = jsonObject.optInt("code");
            if (code == HttpURLConnection.HTTP_OK)
                EventPreferenceUtil.savePreference("getGamificationProfileData", jsonObject.toString(), EventEdgeApplication.EVENT_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
