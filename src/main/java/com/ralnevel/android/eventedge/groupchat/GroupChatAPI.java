/*
 * Builds JSON request bodies for group chat, each starting from
 * AccountsAPI.getEERequestJSONObject, and posts them with getResponseFromWebservice under an
 * action name. A JSON error while filling a request is printed, and the partly filled request is
 * still sent. The two list calls share pagedRequest, which adds the paging token and the search
 * text.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.text.TextUtils;

import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.Constants;

import org.json.JSONObject;

/**
 * Server calls of group chat: admin topics and user groups (paged with "next").
 */
public class GroupChatAPI {

	static JSONObject getAdminTopicList(Constants.Load load, String next, String query, String groupId) {
		JSONObject req = pagedRequest(load, next, query);
		try {
			if (!TextUtils.isEmpty(groupId)) {
				// group_id is optional and left out when empty.
				req.put("group_id", groupId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return AccountsAPI.getResponseFromWebservice("getAdminTopics", req);
	}

	static JSONObject getGroupList(Constants.Load load, String next, String query, String groupType) {
		JSONObject req = pagedRequest(load, next, query);
		try {
			req.put("group_type", groupType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return AccountsAPI.getResponseFromWebservice("getGroups", req);
	}

	static JSONObject addTopic(String groupId, String title, String description) {
		JSONObject req = AccountsAPI.getEERequestJSONObject();
		try {
			if (!TextUtils.isEmpty(groupId)) {
				req.put("group_id", groupId);
			}
			// put returns the same object, so the calls chain onto one request.
			req.put("title", title).put("description", description);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return AccountsAPI.getResponseFromWebservice("addTopic", req);
	}

	static JSONObject getGroupMembers(String groupId) {
		JSONObject req = AccountsAPI.getEERequestJSONObject();
		try {
			req.put("group_id", groupId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return AccountsAPI.getResponseFromWebservice("getGroupMembers", req);
	}

	static JSONObject addEditGroup(String groupId, String groupName, String memberIds) {
		JSONObject req = AccountsAPI.getEERequestJSONObject();
		try {
			if (!TextUtils.isEmpty(groupId)) {
				// With no group id the request carries no group_id, which is how
				// AddUserGroupActivity saves a new group.
				req.put("group_id", groupId);
			}
			req.put("group_name", groupName).put("members", memberIds);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return AccountsAPI.getResponseFromWebservice("addEditGroup", req);
	}

	private static JSONObject pagedRequest(Constants.Load load, String next, String query) {
		JSONObject req = AccountsAPI.getEERequestJSONObject();
		try {
			// next is sent only when loading more at the bottom; any other load mode asks for the
			// first page even when a token is held.
			if (load == Constants.Load.Bottom && !TextUtils.isEmpty(next)) {
				req.put("next", next);
			}
			// q is left out when the search text is empty.
			if (!TextUtils.isEmpty(query)) {
				req.put("q", query);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return req;
	}
}
