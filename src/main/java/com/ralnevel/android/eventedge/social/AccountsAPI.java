/*
 * Builds JSON-RPC 2.0 requests for account, email, profile sync, chat, connection, rating, help
 * and language calls. Each call either sends its request to the server right away or hands it to
 * QueueDAO.addToQueue for later delivery. Most builders start from getEERequestJSONObject, which
 * reads the stored device key, app device id and profile id for an event and adds the app version,
 * then put their own keys on top. Direct sends go through getResponseFromWebservice, which opens a
 * new client on the shared post endpoint and turns JSON-RPC errors and empty replies into a
 * JSONObject. The two image uploads call their own endpoint and return the raw reply as a string.
 */
package com.ralnevel.android.eventedge.social;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.Date;
import java.util.HashMap;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountsAPI {

	/**
	 * Default client for the shared post endpoint under UrlUtil.EE_BASE_URL; every request through
	 * getResponseFromWebservice uses this path.
	 */
	private static JSONRPCClient getJSONRPCClient(){
		return getJSONRPCClient(UrlUtil.EE_BASE_URL+"webservices/post/index.php");
	}
	
	/**
	 * Creates a new client on each call, so no connection or client state is shared between
	 * requests; debug output follows EventEdgeApplication.isInDebug and the connection timeout is
	 * 15000.
	 */
	private static JSONRPCClient getJSONRPCClient(String url){
		JSONRPCClient jsoNRPCClient = JSONRPCClient.create(url,
				JSONRPCParams.Versions.VERSION_2);

		jsoNRPCClient.setDebug(EventEdgeApplication.isInDebug);
		jsoNRPCClient.setConnectionTimeout(15000);
		
		return jsoNRPCClient;
	}
	
	/**
	 * Manage profile
	 */
	static JSONObject manageProfile(JSONObject profileObject) {
		// Sends the caller's object unchanged, without the common keys from
		// getEERequestJSONObject, so the caller must supply whatever the server needs.
		return getResponseFromWebservice("manageProfile", profileObject);
	}
	
	/**
	 * SignUp (Registration)
	 */
	public static JSONObject signUp(String emailAddress, String eventId, boolean isResendPin) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("email", emailAddress)
					.put("app_version",
							EventEdgeApplication.versionName)
					.put("pkg_nm",
							EventEdgeApplication.PACKAGE_NAME);
			// lang_id is looked up for eventId even when eventId is empty, while event_id itself
			// is only added when it is non-empty.
			jsonObject.put("lang_id", LanguagesDAO.getSelectedLanguage(eventId));
			if(!TextUtils.isEmpty(eventId)){
				jsonObject.put("event_id", eventId);
			}
			if(isResendPin){
				// Only present on a resend; a first sign-up request carries no resend_email key at
				// all.
				jsonObject.put("resend_email", "1");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("signUp", jsonObject);
	}

	/**
	 * Get JSON response based on Method Name; falls back to an object with code -1
	 */
	public static JSONObject getResponseFromWebservice(String methodName,
			JSONObject jsonObject) {
		
		JSONRPCClient jsonRPCClient = getJSONRPCClient();
		JSONObject objectResult = null;
		try {
			// A JSON-RPC error lands in the catch below; a null or empty reply leaves objectResult
			// null so the {code: -1} fallback is used.
			Object result = jsonRPCClient.call(methodName, jsonObject);

			if (result == null || TextUtils.isEmpty(result.toString())) {
			} else {
				objectResult = (JSONObject) result;
			}
		} catch (JSONRPCException e) {
			e.printStackTrace();
			try {
				// The exception message is tried as JSON so a structured server error still
				// reaches the caller as an object; a message that does not parse falls through to
				// the fallback.
				objectResult = new JSONObject(e.getMessage());
			} catch (JSONException jsonException) {
			}
		}
		// Fallback for both an empty reply and an unparseable error, so for those cases callers
		// can test code == -1 instead of checking for null.
		if (objectResult == null) {
			try {
				objectResult = new JSONObject();
				objectResult.put("code", -1);
			} catch (JSONException e) {
			}
		}
		return objectResult;
	}

	/**
	 * Verify PIN code
	 */
	public static JSONObject verifyPin(String emailAddress, String pin, String eventId, String deviceKey) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("email", emailAddress)
					.put("pin", pin)
					.put("pkg_nm", EventEdgeApplication.PACKAGE_NAME);
			if(!TextUtils.isEmpty(eventId)){
				jsonObject.put("event_id", eventId);
				// app_device_id is read from the event's preferences only when an event id is
				// given; without one the request carries neither event_id nor app_device_id.
				jsonObject.put("app_device_id", EventPreferenceUtil.getPreference("app_device_id", eventId));
			}
			if(!TextUtils.isEmpty(deviceKey)){
				jsonObject.put("device_key", deviceKey);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The server method is signIn: verifying the PIN is the sign-in step.
		return getResponseFromWebservice("signIn", jsonObject);
	}

	/**
	 * Add Email
	 */
	public static JSONObject addEmail(String emailAddress) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("email", emailAddress)
					.put("app_version",
							EventEdgeApplication.versionName)
					.put("pkg_nm",
							EventEdgeApplication.PACKAGE_NAME)
					.put("primary_email",
							EventPreferenceUtil
									.getPreference(
											"user_email", "-1"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("addEmail", jsonObject);
	}

	/**
	 * Delete Email
	 * 
	 * @param id id of the email entry
	 */
	public static JSONObject deleteEmail(String id) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", id)
					.put("app_version",
							EventEdgeApplication.versionName)
					.put("pkg_nm",
							EventEdgeApplication.PACKAGE_NAME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("deleteEmail", jsonObject);
	}
	
	/**
	 * Verify pin for new Email
	 */
	public static JSONObject verifyNewEmailByPin(String emailAddress,
			String pinCode) {
		// Starts from the common request for the current event (EventEdgeApplication.EVENT_ID), so
		// device and profile ids are included, unlike addEmail and deleteEmail.
		JSONObject jsonObject = getEERequestJSONObject();
		try {
			jsonObject.put("email", emailAddress)
					.put("app_version",
							EventEdgeApplication.versionName)
					.put("code", pinCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("verifyEmail", jsonObject);
	}

	/**
	 * Get list of emails of the user
	 */
	public static JSONObject getEmails() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("app_version",
					EventEdgeApplication.versionName)
					.put("pkg_nm",
							EventEdgeApplication.PACKAGE_NAME)
					.put("primary_email",
							EventPreferenceUtil
									.getPreference(
											"user_email", "-1"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("getEmails", jsonObject);
	}
	
	//--------------SYNC WEB SERVICE CALLS--------------//
	
	static JSONObject syncAllProfile(String eventId) throws JSONRPCException {
		// Read before the request is built so that the permission and private-record tables are
		// only sent when a profile exists.
		String profileid = EventPreferenceUtil
				.getPreference("profileid", eventId);
		JSONObject postData = getEERequestJSONObject(eventId);
		try {
			// Each table entry is the value CommonsDAO.getModified returns for that table and
			// event, which the server uses to decide what to send back.
			postData.put("profile",
					CommonsDAO
							.getModified("acnt_profiles", eventId))
					.put("acnt_profile_admin_fields_options",
					CommonsDAO
					.getModified("acnt_profile_admin_fields_options", eventId))
					.put("contacts",
							CommonsDAO
									.getModified(
											"acnt_profile_contacts",
											eventId))
					.put("admin_fields_data",
							CommonsDAO
									.getModified(
											"acnt_profile_admin_fields_data",
											eventId))
					.put("acnt_profile_fields_settings",
							CommonsDAO
									.getModified(
											"acnt_profile_fields_settings",
											eventId))
					.put("my_attendee_groups",
					CommonsDAO.getModified("my_attendee_groups", eventId))
					.put("lang_id", LanguagesDAO.getSelectedLanguage(eventId));
					// Geofencing users are only sent when feature 41 is present; the stored value
					// defaults to Constants.EMPTY_DATE_STR when nothing has been saved.
					if(CommonsDAO.hasFeature(41)){
						postData.put("event_geofencing_users", EventPreferenceUtil.getString("event_geofencing_users", eventId, Constants.EMPTY_DATE_STR));
					}
					if (CommonsDAO.hasFeature(9)) {
						postData.put(
								"event_chat_messages",
								CommonsDAO
										.getModified("event_chat_messages",
												eventId));
					}
			if (!TextUtils.isEmpty(profileid)) {
				postData.put("profile_id", profileid)
						.put("permissions",
								CommonsDAO
										.getModified(
												"acnt_profile_permissions",
												eventId));
				postData.put(
						"private_records",
						CommonsDAO.getModified(
								"app_user", eventId));
			}
			// The passed third argument is true; scanned users are added only when this check on
			// feature 50 for the event passes.
			if(CommonsDAO.hasFeatureOrExtra(50, eventId, true)){
				postData.put("acnt_scanned_users",
						CommonsDAO.getModified("acnt_scanned_users", eventId));
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("syncAllProfileInfo", postData);
	}
	
	static JSONObject syncMessages(String eventId) throws JSONRPCException {
		// Posts to the same syncAllProfileInfo method as syncAllProfile, but only with chat
		// messages, private records and language.
		JSONObject postData = getEERequestJSONObject(eventId);
		try {
			postData.put(
					"event_chat_messages",
					CommonsDAO.getModified(
							"event_chat_messages",
							eventId))
					.put("private_records",
							CommonsDAO.getModified("app_user", eventId))
					.put("lang_id", LanguagesDAO.getSelectedLanguage(eventId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("syncAllProfileInfo", postData);
	}
	
	//--------------END: SYNC WEB SERVICE CALLS--------------//

	
	/**
	 * Builds the common request object (app version, device key, app device id,
	 * event id and profile id) for the given event
	 */
	public static JSONObject getEERequestJSONObject(String eventId){
		JSONObject postData = new JSONObject();
		try {
			if (!TextUtils.isEmpty(EventEdgeApplication.versionName)) {
				postData.put("app_version",
						EventEdgeApplication.versionName);
			}
			// device_key and app_device_id are always put, even when the stored preference is
			// empty; event_id and profile_id are added only when non-empty.
			postData.put("device_key", EventPreferenceUtil.getPreference("device_key", eventId));
			
			postData.put("app_device_id", EventPreferenceUtil.getPreference("app_device_id", eventId));
			
			if (!TextUtils.isEmpty(eventId)) {
				postData.put("event_id", eventId);
			}
			
			String profile_id = EventPreferenceUtil.getPreference("profileid", eventId);
			if(!TextUtils.isEmpty(profile_id)){
				postData.put("profile_id", profile_id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return postData;
	}

	/**
	 * Builds the common request object for the current event
	 */
	public static JSONObject getEERequestJSONObject(){
		// Uses the current event id held in EventEdgeApplication, so the stored values come from
		// whichever event is active at call time.
		return getEERequestJSONObject(EventEdgeApplication.EVENT_ID);
	}

	public static JSONObject setPermission(String toProfileId, String permissionId, boolean isBlocked) {
		JSONObject postData = getEERequestJSONObject();
		try {
			postData.put("for_profile_id", toProfileId)
					.put("fk_permission_id", permissionId);
			if(isBlocked) {
				// The flag is sent as a number: 1 blocks the permission and 0 lifts the block.
				postData.put("block", 1);
			}else {
				postData.put("block", 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("setPermission", postData);
	}

	/**
	 * Used to store image to the server
	 */
	static String imageUpload(Context context, String imageStr, String profile,
							  String originalDeviceKey) throws JSONRPCException {
		String strResult = "";
		JSONObject postData = getEERequestJSONObject();
		try {
			// Replaces the device_key from the common request with the one passed in; profile_id
			// is replaced only when profile is non-empty, otherwise the stored one stays.
			postData
					.put("device_key", originalDeviceKey)
					.put("pic", imageStr);

			if (!TextUtils.isEmpty(profile)) {
				postData.put("profile_id", profile);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONRPCClient jsoNRPCClient = getJSONRPCClient(UrlUtil.EE_BASE_URL+"webservices/account/imageupload.php");
		// Called directly rather than through getResponseFromWebservice, so a JSONRPCException
		// reaches the caller instead of becoming {code: -1}.
		Object result = jsoNRPCClient.call("imageUpload", postData);

		// A null or empty reply gives "", otherwise the reply's string form is returned as is.
		if (result != null && result.toString().length() > 0) {
			strResult = result.toString();
		}

		return strResult;
	}

	/**
	 * Registers this device for the given event
	 */
	public static JSONObject registerDevice(Context context, String eventId,
											String emailAddress) {

		JSONObject postData = new JSONObject();
		try {
			postData
					.put("event_id",
							eventId)
					.put("app_version",
							EventEdgeApplication.versionName)
					.put("platform", "1")
					.put("os_version",
							Build.VERSION.SDK_INT)
					.put("name",
							Build.MANUFACTURER + " " + Build.MODEL)
					.put("udid",
							DeviceUtil.getUDID(context))
					.put("apid", SharedPreferenceUtil.getString("userIdPush", ""))
					.put("lang_id", LanguagesDAO.getSelectedLanguage(eventId));

			// In Pre login mode the email is put without an emptiness check; in any other mode it
			// is only added when non-empty.
			if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
				postData.put("email",
						emailAddress);
				postData.put("app_login",
						Constants.Api.SignUp.APP_LOGIN_PRE);
			} else {
				if (!TextUtils.isEmpty(emailAddress)) {
					postData.put("email",
							emailAddress);
				}
				postData.put("app_login",
						Constants.Api.SignUp.APP_LOGIN_POST);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return getResponseFromWebservice("registerDeviceMultiple", postData);
	}

	public static String makeNewConnectionRequest(Context context,
			String myProfileId, String friendProfileId) {

		String message = null;

		JSONObject postData = getEERequestJSONObject();
		try {
			postData.put("my_profile_id", myProfileId)
					.put("friend_profile_id",
							friendProfileId)
					.put("method", "I");
					
		} catch (Exception e) {
			e.printStackTrace();
		}

		//Request metrics
		HashMap<String, String> reqNumParams = new HashMap<String, String>();
		reqNumParams.put("profile_id", myProfileId);
		FlurryAgent.logEvent("RequestNum", reqNumParams);
		AnalyticsUtil.logEvent("RequestNum", reqNumParams);

		// Queued under acnt_my_connections with action connectionRequest; this method returns null
		// in every case, so callers get no server reply.
		QueueDAO
				.addToQueue(context, postData, "acnt_my_connections",
						"connectionRequest");

		return message;
	}

	/**
	 * Send a connection request using the code of the friend user
	 */
	public static JSONObject connectViaCode(String code, String method, String myProfileId){
		// Same server method as the queued request in makeNewConnectionRequest, but sent right
		// away and identifying the friend by code instead of profile id.
		return getResponseFromWebservice("connectionRequest", getConnectViaCodeRequest(code, method, myProfileId));
	}

	/**
	 * Provides JSONObject used for connecting with the profile having the given code
	 */
	public static JSONObject getConnectViaCodeRequest(String code, String method, String myProfileId){
		JSONObject postData = getEERequestJSONObject();
		try {
			postData.put("code", code)
					.put("my_profile_id", myProfileId)
					.put("method", method);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return postData;
	}

	/**
	 * Post the push id to the web service
	 */
	public static JSONObject registerApID(
			String deviceToken, String eventId) {
		JSONObject postData = getEERequestJSONObject(eventId);
		try {
			// Builds on the common request for the given event, so the push id is tied to that
			// event's stored device key and profile.
			postData.put("apid",
					deviceToken).put("pkg_nm", EventEdgeApplication.PACKAGE_NAME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("registerAPID",
				postData);
	}

	public static JSONObject syncChatInfo(String eventId, String profileId,
			String lastCheckedTimeStamp) {
		JSONObject postData = getEERequestJSONObject(eventId);
		try {
			// Overwrites any profile_id from the common request with the one passed in; modified
			// carries the caller's last check time.
			postData.put("profile_id", profileId)
					.put("modified",
							lastCheckedTimeStamp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("syncChatInfo",
				postData);
	}

	public static JSONObject sendChat(String myProfileId,
			String toProfileIds, String message) {
		JSONObject postData = getEERequestJSONObject();
		try {
			postData
					.put("profile_id", myProfileId)
					.put("to_profile_id", toProfileIds)
					.put("msg", message);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("sendChat",
				postData);
	}

	public static JSONObject updateConnectionStatus(
			Context context, String friendProfileId, String action,
			boolean isSync) {
		try {
			// Without a stored profile id nothing is sent or queued and null is returned.
			String myProfileId = EventEdgeApplication.PROFILE_ID;

			if (!TextUtils.isEmpty(myProfileId)) {
				JSONObject postData = getEERequestJSONObject();
				
				postData.put("friend_profile_id",
						friendProfileId)
						.put("my_profile_id",
								myProfileId)
						.put("status",
								action);
				// Sent right away only when isSync is false; with isSync true the reply is queued
				// and null is returned.
				if(!isSync){
					return getResponseFromWebservice("connectionReply",
							postData);
				}else{
					QueueDAO.addToQueue(context, postData, "acnt_my_connections", "connectionReply");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	public static JSONObject getEvents(String langId) throws JSONRPCException {
		JSONObject postData = new JSONObject();
		try {
			// Uses "-1" as the event id, so the timestamp covers the event list as a whole rather
			// than one event.
			String maxChange = CommonsDAO.getModified("event_master", "-1");
			
			postData
					.put("app_version",
							EventEdgeApplication.versionName)
					.put("event_master",
							maxChange)
					.put("email",
							EventPreferenceUtil.getPreference(
									"user_email", "-1"))
					.put("event_error_messages", CommonsDAO.getMaxChangeDate("event_error_messages"))
					.put("pkg_nm", EventEdgeApplication.PACKAGE_NAME)
					.put("lang_id", langId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice(
				"getUpdatesBeforeAppStarts", postData);
	}

	public static void postFavorite(Context context, String featureId,
			String rowId, int favStatus, String action) {
		JSONObject postData = getEERequestJSONObject();
		try {
			postData
					.put("feature_id", featureId)
					.put("row_id", rowId)
					.put("fav_sts", favStatus);
			// The caller's action string becomes the queued action name under event_favorites;
			// nothing is sent right away.
			QueueDAO
					.addToQueue(context, postData,
							"event_favorites",
							action);// Post Fav Action
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static JSONObject registerSnowShoe(String snowShoeId) {
		JSONObject postData = getEERequestJSONObject();
		try {
			postData.put("snow_show_id", snowShoeId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("snowshowRegister", postData);
	}

	public static JSONObject postHelp(Context context,
			String name, String email, String phone, String message,
			String subject, boolean includeDeviceInfo) {
		
		JSONObject postData = getEERequestJSONObject();
		
		try {
			postData
					.put("app", subject)
					.put("email", email)
					.put("name", name)
					.put("message", message)
					.put("phone", phone)
					.put("posted_date", DateUtil.getDBDate(new Date()));
			
			// Device details are only attached when the user chose to include them.
			if(includeDeviceInfo){
				postData.put("connection_type", NetworkUtil.getNetworkType(context));
				postData.put("platform", "1");
				postData.put("os_version", Build.VERSION.RELEASE+"");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return getResponseFromWebservice("postHelp", postData);
	}

	public static void addMessageReadRequestToQueue(Context context,
			String connectionId) {
		String myProfileId = EventEdgeApplication.PROFILE_ID;
		if (!TextUtils.isEmpty(myProfileId)) {
			JSONObject postData = getEERequestJSONObject();

			try {
				// post_time comes from ScheduleDAO.getServerCurrentTime, and the request is queued
				// with action notifyBeacon under event_chat_messages.
				postData
						.put("post_time",
								ScheduleDAO.getServerCurrentTime())
						.put("connection_id", connectionId);

				QueueDAO.addToQueue(context, postData,
						"event_chat_messages",
						"notifyBeacon");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static JSONObject syncPrivateRecords(String eventId) throws JSONRPCException {
		JSONObject postData = getEERequestJSONObject(eventId);
		try {
			postData.put("private_records",
					CommonsDAO.getModified("app_user", eventId)).put(
					"lang_id", LanguagesDAO.getSelectedLanguage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice(
				"syncAllProfileInfo", postData);
	}

	public static JSONObject getSupportedLanguages() {
		JSONObject postData = new JSONObject();
		try {
			postData
					.put("app_version",
							EventEdgeApplication.versionName)
					.put("event_language_masters",
							CommonsDAO
									.getMaxChangeDate("event_language_masters"))
					.put("pkg_nm",
							EventEdgeApplication.PACKAGE_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("getSupportedLangs",
				postData);
	}

	/**
	 * Call to get the data for languages
	 */
	public static JSONObject getLanguageData(String eventId, String langId,
			String langTable) {
		JSONObject postData = getEERequestJSONObject(eventId);
		try {
			// event_id is put again here, so the key is present even when eventId is empty, unlike
			// in the common request.
			postData.put("ts",
					CommonsDAO.getModified(langTable)).put("event_id", eventId).put(
					"lang_id", langId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("getLanguageData",
				postData);
	}

	public static JSONObject isSessionLive(String agendaId) {
		JSONObject postData = getEERequestJSONObject();
		try {
			postData.put("agenda_id", agendaId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("isLiveSessionOn", postData);
	}

	/**
	 * Gives the rating information for a given feature and row
	 */
	public static JSONObject getRatingInfo(String featureId, String rowId)
			throws JSONRPCException {
		JSONObject postData = getEERequestJSONObject();
		try {
			postData.put("feature_id", featureId)
					.put("pf",
							"1")
					.put("row_id", rowId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("getRatingInfo",
				postData);
	}

	/**
	 * Posts the ratings info from the app; queues it when offline and then returns null
	 */
	public static JSONObject postRatingInfo(Context context,
			String featureId, String rowId, String stars,
			String questionId) throws JSONRPCException {
		// Built from EventEdgeApplication's current fields instead of getEERequestJSONObject, so
		// no event_id is sent.
		JSONObject postData = new JSONObject();
		try {
			postData
					.put("device_key",
							EventEdgeApplication.DEVICE_KEY)
					.put("app_version",
							EventEdgeApplication.versionName)
					.put("feature_id", featureId)
					.put("profile_id",
							EventEdgeApplication.PROFILE_ID)
					.put("stars", stars)
					.put("field_id", questionId)
					.put("pf",
							"1")
					.put("row_id", rowId)
					.put("app_device_id", EventEdgeApplication.APP_DEVICE_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Online: the reply comes back from the server; offline: the request is queued under
		// event_rating and null is returned.
		if (NetworkUtil.isOnline(context)) {
			return getResponseFromWebservice("postRatingInfo",
					postData);
		} else {
			QueueDAO.addToQueue(context, postData,
					"event_rating", "postRatingInfo");
		}
		return null;
	}

	/**
	 * Queues the scanned QR code of a delegate
	 */
	public static void setQRInfo(Context context, String profileIdOfQRCode, String qrCodeOfDelegate, String notes) throws JSONRPCException {
		JSONObject postData = new JSONObject();
		try {
			postData.put("app_version", EventEdgeApplication.versionName)
					.put("device_key", EventEdgeApplication.DEVICE_KEY)
					.put("profile_id",
							EventEdgeApplication.PROFILE_ID);

			// This put replaces the profile_id set just above, so the queued request carries the
			// scanned delegate's profile id, not the user's.
			postData.put("profile_id", profileIdOfQRCode)
					.put("scanned_qr_code", qrCodeOfDelegate);
			if(!TextUtils.isEmpty(notes)){
				postData.put("notes", notes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Queued with an empty table name and action scannedQrCode.
		QueueDAO.addToQueue(context, postData, "", "scannedQrCode");
	}

	public static JSONObject getSeatCount(String sessionId) throws Exception {
		JSONObject postData = null;
		try {
			// getEERequestJSONObject catches its own JSON errors and returns an object, so
			// postData is never null when it reaches getResponseFromWebservice.
			postData = getEERequestJSONObject();
			postData.put("session_id", sessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("getSeatCount", postData);
	}
	
	
	public static String imageUploadForLinkedIn(Context context, String imageStr,
			String profile, String originalDeviceKey) throws JSONRPCException {
		String strResult = "";
		// Starts from an empty object, so unlike imageUpload no app version, app device id or
		// event id is sent.
		JSONObject postData = new JSONObject();
		try {
			postData
					.put("device_key", originalDeviceKey)
					.put("pic", imageStr);

			if (!TextUtils.isEmpty(profile)) {
				postData.put("profile_id", profile);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONRPCClient jsoNRPCClient = getJSONRPCClient(UrlUtil.EE_BASE_URL+"webservices/account/imageupload.php");
		// Same upload endpoint as imageUpload but with the linkedinImageUpload method; errors are
		// thrown to the caller in the same way.
		Object result = jsoNRPCClient.call("linkedinImageUpload", postData);

		if (result != null && result.toString().length() > 0) {
			strResult = result.toString();
		}

		return strResult;
	}

}
