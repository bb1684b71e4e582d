/*
 * Thin wrappers that build a request from AccountsAPI.getEERequestJSONObject, add the operation's
 * fields and send it to a named webservice operation, returning the response JSON unchanged. If
 * adding a field throws, the error is printed and the request is still sent without it.
 * AllPhotosFragment uses getAllPhotos for paging and deleteMyPhoto for removal.
 */
package com.ralnevel.android.eventedge.photostream;

import com.ralnevel.android.eventedge.social.AccountsAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoStreamAPI {

    static JSONObject addPhoto(JSONObject jsonObject) {
        return AccountsAPI.getResponseFromWebservice("addPhoto", jsonObject);
    }

    static JSONObject getAllPhotos(String before, int type) {
        JSONObject jsonObject = AccountsAPI.getEERequestJSONObject();
        try {
            // "before" is the paging cursor chosen by the caller, either the fixed start value or
            // the last item's "modified" field.
            jsonObject.put("before", before);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Type 0 calls "getAllPhotos", and any other value calls "getMyPhotos".
        return AccountsAPI.getResponseFromWebservice((type == 0) ? "getAllPhotos" : "getMyPhotos", jsonObject);
    }

    static JSONObject deleteMyPhoto(String photoId) {
        JSONObject jsonObject = AccountsAPI.getEERequestJSONObject();
        try {
            jsonObject.put("photo_id", photoId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("removePhoto", jsonObject);
    }

    static JSONObject likePhoto(String photoId, String like) {
        JSONObject jsonObject = AccountsAPI.getEERequestJSONObject();
        try {
            jsonObject.put("photo_id",photoId).put("like",like);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("likePhoto", jsonObject);
    }

}
