/*
 * Builds JSON request bodies for social feed calls and passes each to
 * AccountsAPI.getResponseFromWebservice under a service name: getSocialFeeds for listing,
 * getFeedDetail for one thread, manageFeed for add, reply, edit and delete, plus uploadFeedMedia
 * and actionFeed. Every method starts from the object AccountsAPI.getEERequestJSONObject returns
 * and adds only the keys its inputs call for, mostly skipping null or empty strings. The three
 * list wrappers all go through getSocialFeed and differ only in which paging cursor they pass. A
 * JSON error while filling the request is printed, and the request built so far is still sent.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.text.TextUtils;

import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialStreamAPI {
    /**
     * At most one paging cursor is sent: a non-empty nextPage goes out as before and afterFeedId
     * is then ignored, so passing both yields only before. Tags go out as type only when there is
     * no search text, so tags "x" with search "y" sends just q=y. TextUtils.isEmpty treats null
     * and empty alike, so either one leaves its key out.
     */
    static JSONObject getSocialFeed(String afterFeedId, String nextPage, String tags, String searchString, final String userId, String rowId, String groupType) {
        JSONObject requestJSON = AccountsAPI.getEERequestJSONObject();
        try {
            if (!TextUtils.isEmpty(nextPage)) {
                requestJSON.put("before", nextPage);
            } else if (!TextUtils.isEmpty(afterFeedId)) {
                requestJSON.put("after", afterFeedId);
            }

            if (!TextUtils.isEmpty(tags) && TextUtils.isEmpty(searchString)) {
                requestJSON.put("type", tags);
            }

            if (!TextUtils.isEmpty(rowId)) {
                requestJSON.put("row_id", rowId);
            }

            if (!TextUtils.isEmpty(groupType)) {
                requestJSON.put("group_type", groupType);
            }

            if (!TextUtils.isEmpty(userId)) {
                requestJSON.put("usr_id", userId);
            }

            if (!TextUtils.isEmpty(searchString)) {
                requestJSON.put("q", searchString);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return AccountsAPI.getResponseFromWebservice("getSocialFeeds", requestJSON);
    }

    /**
     * feed_id and p_id are put even when null, and JSONObject.put with a null value removes the
     * key rather than storing it. Paging follows the same before-over-after rule as getSocialFeed.
     */
    public static JSONObject getFeedDetail(String feedId, String pId, String afterFeedId, String nextPage) {
        JSONObject requestJSON = AccountsAPI.getEERequestJSONObject();
        try {
            requestJSON.put("feed_id", feedId)
                    .put("p_id", pId);

            if (!TextUtils.isEmpty(nextPage)) {
                requestJSON.put("before", nextPage);
            } else if (!TextUtils.isEmpty(afterFeedId)) {
                requestJSON.put("after", afterFeedId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("getFeedDetail", requestJSON);
    }

    /**
     * Maps the action to the a code. ADD and REPLY both send a, with p_id 0 for a top-level post
     * or id as the parent for a reply. EDIT sends e and DELETE sends d, each with id as the
     * target. ADD stores p_id as the number 0, while the other branches store ids as strings. Any
     * other action leaves a unset.
     */
    public static JSONObject manageFeed(Constants.FeedAction action, String feedMsg, int id, String mediaId, String rowId, String groupType) {
        JSONObject requestJSON = AccountsAPI.getEERequestJSONObject();
        try {
            if (action == Constants.FeedAction.ADD) {
                requestJSON.put("a", "a")
                        .put("feed", feedMsg)
                        .put("p_id", 0);
            } else if (action == Constants.FeedAction.REPLY) {
                requestJSON.put("a", "a")
                        .put("feed", feedMsg)
                        .put("p_id", String.valueOf(id));
            } else if (action == Constants.FeedAction.EDIT) {
                requestJSON.put("a", "e")
                        .put("feed", feedMsg)
                        .put("id", String.valueOf(id));
            } else if (action == Constants.FeedAction.DELETE) {
                requestJSON.put("a", "d")
                        .put("id", String.valueOf(id));
            }

            // For EDIT, a non-null mediaId is sent even when it is empty, so an edit can carry an
            // empty media value. For every other action, and for a null mediaId on EDIT, only
            // non-empty media goes out.
            if (action == Constants.FeedAction.EDIT && mediaId != null) {
                requestJSON.put("media", mediaId);
            } else if (!TextUtils.isEmpty(mediaId)) {
                requestJSON.put("media", mediaId);
            }

            if (!TextUtils.isEmpty(rowId)) {
                requestJSON.put("row_id", rowId);
            }

            if (!TextUtils.isEmpty(groupType)) {
                requestJSON.put("group_type", groupType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("manageFeed", requestJSON);
    }

    /**
     * Builds the same request as the FeedAction overload, keyed on the adapter's Action. The
     * difference is that Reply takes its parent from pId instead of id, while Edit and Delete
     * still target id. For example, Reply with id 7 and pId 3 sends p_id "3".
     */
    public static JSONObject manageFeed(SocialStreamAdapter.Action action, String feedMsg, int id, int pId, String mediaId,
                                        String rowId, String groupType) {
        JSONObject requestJSON = AccountsAPI.getEERequestJSONObject();
        try {
            if (action == SocialStreamAdapter.Action.New) {
                requestJSON.put("a", "a")
                        .put("feed", feedMsg)
                        .put("p_id", 0);
            } else if (action == SocialStreamAdapter.Action.Reply) {
                requestJSON.put("a", "a")
                        .put("feed", feedMsg)
                        .put("p_id", String.valueOf(pId));
            } else if (action == SocialStreamAdapter.Action.Edit) {
                requestJSON.put("a", "e")
                        .put("feed", feedMsg)
                        .put("id", String.valueOf(id));
            } else if (action == SocialStreamAdapter.Action.Delete) {
                requestJSON.put("a", "d")
                        .put("id", String.valueOf(id));
            }

            // Same Edit media rule as the other overload: an empty string is forwarded only on
            // Edit.
            if (action == SocialStreamAdapter.Action.Edit && mediaId != null) {
                requestJSON.put("media", mediaId);
            } else if (!TextUtils.isEmpty(mediaId)) {
                requestJSON.put("media", mediaId);
            }

            if (!TextUtils.isEmpty(rowId)) {
                requestJSON.put("row_id", rowId);
            }

            if (!TextUtils.isEmpty(groupType)) {
                requestJSON.put("group_type", groupType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("manageFeed", requestJSON);
    }

    /**
     * Sends mediaStr unchanged as img, with id converted to a string.
     */
    public static JSONObject uploadMedia(String mediaStr, int id) {
        JSONObject requestJSON = AccountsAPI.getEERequestJSONObject();
        try {
            requestJSON.put("img", mediaStr).put("id", String.valueOf(id));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("uploadFeedMedia", requestJSON);
    }

    /**
     * flag and msgId become strings by concatenation, so flag 1 and msgId 42 send "1" and "42".
     * The a value is forwarded as given.
     */
    public static JSONObject markFavoriteOrReport(int flag, int msgId, String a) {
        JSONObject requestJSON = AccountsAPI.getEERequestJSONObject();
        try {
            requestJSON.put("a", a).put("flag", "" + flag).put("id", "" + msgId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("actionFeed", requestJSON);
    }

    /**
     * Fetches the first page with neither cursor set. Null is passed as the user id, so none of
     * the three wrappers ever sends usr_id.
     */
    public static JSONObject getInitialFeeds(String tab, String search, SocialStreamFragment.SocialTab flag, String groupType, String rowId) {
        return getSocialFeed(null, null, tab, search, null, rowId, groupType);
    }

    /**
     * Fetches an older page: nextPage becomes the before cursor.
     */
    public static JSONObject getNextFeeds(String tab, String search, String nextPage, SocialStreamFragment.SocialTab flag, String groupType, String rowId) {
        return getSocialFeed(null, nextPage, tab, search, null, rowId, groupType);
    }

    /**
     * Fetches newer items: afterFeedId becomes the after cursor, since nextPage is null.
     */
    public static JSONObject getNewFeeds(String tab, String search, String afterFeedId, SocialStreamFragment.SocialTab flag,
                                          String groupType, String rowId) {
        return getSocialFeed(afterFeedId, null, tab, search, null, rowId, groupType);
    }

    /**
     * Sends the same delete request as manageFeed with DELETE, but without row_id or group_type.
     */
    public static JSONObject deleteFeed(int msgId) {
        JSONObject requestJSON = AccountsAPI.getEERequestJSONObject();
        try {
            requestJSON.put("a", "d").put("id", String.valueOf(msgId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("manageFeed", requestJSON);
    }
}
