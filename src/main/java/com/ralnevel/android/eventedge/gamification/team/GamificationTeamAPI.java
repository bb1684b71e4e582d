/*
 * Builds request JSON for team gamification endpoints on top of AccountsAPI's common request
 * object and sends it by method name through AccountsAPI.getResponseFromWebservice. List calls
 * share pagedRequest for paging and search, and single-id calls share call. Every field goes
 * through put, which only logs JSON errors. Only updateRequestStatus behaves differently depending
 * on the calling thread.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.Constants;

import org.json.JSONObject;

/**
 * Server calls of team gamification (teams, members, join requests, leaders, activity).
 */
public class GamificationTeamAPI {

	static JSONObject getTeamList(Constants.Load load, String next, String query) {
		return AccountsAPI.getResponseFromWebservice("getTeams", pagedRequest(load, next, query));
	}

	static JSONObject getLeadersList(Constants.Load load, String next, String query) {
		return AccountsAPI.getResponseFromWebservice("getTeamLeaderboard", pagedRequest(load, next, query));
	}

	static JSONObject getTeamActivityList(Constants.Load load, String teamId, String next, String query) {
		JSONObject req = pagedRequest(load, next, query);
		put(req, "team_id", teamId);
		return AccountsAPI.getResponseFromWebservice("getTeamActivity", req);
	}

	static JSONObject getMembersList(String teamId) {
		return call("getTeamMembers", "team_id", teamId);
	}

	static JSONObject addEditTeam(String teamId, String name, String description, String color) {
		JSONObject req = AccountsAPI.getEERequestJSONObject();
		// team_id is added only for a non-empty teamId, while name, description and colour are
		// always sent, so one method covers both the new-team and edit cases.
		if (!TextUtils.isEmpty(teamId)) {
			put(req, "team_id", teamId);
		}
		put(req, "name", name);
		put(req, "description", description);
		put(req, "color", color);
		return AccountsAPI.getResponseFromWebservice("manageTeam", req);
	}

	static JSONObject deleteTeam(String teamId) {
		return call("deleteTeam", "team_id", teamId);
	}

	static JSONObject leaveTeam(String teamId) {
		return call("leaveTeam", "team_id", teamId);
	}

	static JSONObject requestJoinTeam(String teamId) {
		return call("joinTeamRequest", "team_id", teamId);
	}

	/**
	 * Answers a join request ("1" accept, "0" decline). Called on the UI thread the answer is
	 * queued for the dispatcher (empty result), else sent at once.
	 */
	public static JSONObject updateRequestStatus(Context context, String requestId, String accepted) {
		JSONObject req = AccountsAPI.getEERequestJSONObject();
		put(req, "team_request_id", requestId);
		put(req, "accepted", accepted);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// On the main thread, where Android forbids network calls, the request is stored in
			// the dispatcher queue under this method name. An empty JSONObject then returns at
			// once, so such callers get no server result.
			QueueDAO.addToQueue(context, req, "", "updateTeamRequest");
			return new JSONObject();
		}
		return AccountsAPI.getResponseFromWebservice("updateTeamRequest", req);
	}

	private static JSONObject call(String method, String key, String value) {
		JSONObject req = AccountsAPI.getEERequestJSONObject();
		put(req, key, value);
		return AccountsAPI.getResponseFromWebservice(method, req);
	}

	private static JSONObject pagedRequest(Constants.Load load, String next, String query) {
		JSONObject req = AccountsAPI.getEERequestJSONObject();
		// next is sent only when loading more at the bottom with a non-empty cursor; any other
		// load leaves it out.
		if (load == Constants.Load.Bottom && !TextUtils.isEmpty(next)) {
			put(req, "next", next);
		}
		// An empty query sends no q key.
		if (!TextUtils.isEmpty(query)) {
			put(req, "q", query);
		}
		return req;
	}

	/**
	 * If put throws, the failure is only logged and the request goes out without that key.
	 */
	private static void put(JSONObject req, String key, String value) {
		try {
			req.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
