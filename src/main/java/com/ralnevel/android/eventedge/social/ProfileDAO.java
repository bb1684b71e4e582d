/*
 * Static access to attendee profile data in the local SQLite database, scoped by
 * EventEdgeApplication.EVENT_ID and, for the signed-in user, by PROFILE_ID. Read methods run a raw
 * query, copy rows into VOs, lists or arrays and close the cursor in finally. Each method prints
 * and swallows its exceptions, so a failure looks like no data: null, an empty string or an empty
 * list. Write methods store connections, permissions and scan history with INSERT OR REPLACE.
 * getQRHistory instead returns a loader for QRHistoryListFragment. Methods that use PROFILE_ID
 * depend on saveLoggedInProfileIdForEvent having set it for the current event.
 */
package com.ralnevel.android.eventedge.social;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.profiles.ProfileListsDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.ui.MultiSelectSpinner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Profiles of the attendees (acnt_profiles and the tables ProfileSync fills), my connections,
 * permissions and scanned QR codes.
 */
public class ProfileDAO {

	private static final String GET_PROFILE = "SELECT profile_id, salutation, first_name, last_name, nick_name, picture, "
			+ "company, designation, searchable FROM acnt_profiles WHERE profile_id = ? AND fk_event_id = ?";
	/**
	 * Contacts are selected by profile id and active status only, with no event filter.
	 */
	private static final String GET_CONTACTS = "SELECT contact_id, fk_field_type_id, contact_type, value, public, sort_order "
			+ "FROM acnt_profile_contacts WHERE fk_profile_id = ? AND status = 'A' ORDER BY sort_order";
	private static final String GET_MY_PIN = "SELECT pin FROM acnt_profiles WHERE profile_id = ? AND fk_event_id = ?";
	/**
	 * Matches the PIN ignoring case and skips profiles with status 'D' or 'I'.
	 */
	private static final String GET_PROFILE_FOR_PIN = "SELECT profile_id FROM acnt_profiles WHERE pin = ? COLLATE NOCASE "
			+ "AND fk_event_id = ? AND status NOT IN ('D', 'I')";
	private static final String GET_SEARCHABLE = "SELECT searchable FROM acnt_profiles WHERE profile_id = ? AND fk_event_id = ?";
	private static final String GET_FEATURE_ID = "SELECT fk_feature_id FROM acnt_profiles WHERE profile_id = ? AND fk_event_id = ?";
	/**
	 * Takes the first active contact, by sort_order, whose field type is set up for the event with
	 * field_ref_id 7. The arguments are the event id first, then the profile id.
	 */
	private static final String GET_PHONE = "SELECT c.value FROM acnt_profile_contacts c JOIN acnt_profile_fields_settings s "
			+ "ON s.fk_field_type_id = c.fk_field_type_id AND s.field_ref_id = 7 AND s.fk_event_id = ? "
			+ "WHERE c.fk_profile_id = ? AND c.status = 'A' ORDER BY c.sort_order LIMIT 1";
	private static final String GET_FIELD_SETTINGS = "SELECT field_id, field_ref_id, field_label, is_req, show_on_device, "
			+ "allow_add_more, min_values, sort_order, show_label, show_value, fk_field_type_id, only_for_admin "
			+ "FROM acnt_profile_fields_settings WHERE fk_event_id = ? AND status = 'A' ORDER BY sort_order";
	private static final String GET_ADMIN_FIELD_DATA = "SELECT d.data_id, d.fk_field_id, d.value, d.public, d.sort_order, "
			+ "f.fk_field_type_id, f.label, f.editable, f.is_req, f.show_label, f.show_value, f.only_for_admin "
			+ "FROM acnt_profile_admin_fields_data d LEFT JOIN acnt_profile_admin_fields f ON f.field_id = d.fk_field_id "
			+ "WHERE d.fk_profile_id = ? AND d.fk_field_id = ? AND d.status = 'A' ORDER BY d.sort_order";
	private static final String GET_OPTIONS = "SELECT option_text, field_options_id FROM acnt_profile_admin_fields_options "
			+ "WHERE fk_admin_field_id = ? AND status = 'A' ORDER BY sort_order";
	/**
	 * response_needed is always written as 0; whether an existing row is replaced depends on the
	 * table's unique constraints.
	 */
	private static final String UPDATE_CONNECTION = "INSERT OR REPLACE INTO acnt_my_connections(fk_friend_id, status, modified, "
			+ "response_needed, fk_event_id) VALUES(?,?,?,0,?)";
	private static final String UPDATE_PERMISSION = "INSERT OR REPLACE INTO acnt_profile_permissions(fk_permission_id,from_profile_id,"
			+ "acnt_profile_permission_id,for_profile_id,status,modified) VALUES (?,?,?,?,?,?)";
	private static final String INSERT_SCANNED = "INSERT OR REPLACE INTO acnt_scanned_users(scanned_id, fk_profile_id, "
			+ "scanned_profile_id, scanned_qr_code, notes, modified, status, fk_event_id) VALUES (?,?,?,?,?,?,?,?)";

	/**
	 * rowid is aliased as _id for CursorAdapter. The LEFT JOIN keeps scans whose profile is not
	 * stored locally, giving an empty name and a null company. Rows with status 'D' are left out.
	 */
	private static final String GET_QR_HISTORY = "SELECT s.rowid AS _id, TRIM(IFNULL(p.first_name,'') || ' ' || IFNULL(p.last_name,'')) "
			+ "AS name, p.company, s.notes, s.modified FROM acnt_scanned_users s LEFT JOIN acnt_profiles p ON "
			+ "p.profile_id = s.scanned_profile_id AND p.fk_event_id = s.fk_event_id WHERE s.fk_event_id = ? AND s.fk_profile_id = ? "
			+ "AND s.status != 'D' ORDER BY s.modified DESC";

	/**
	 * Builds the profile in steps: the basic row first (null if absent), then contacts appended to
	 * the new VO's list, then the connection status from ProfileListsDAO.
	 */
	public static ProfileVO getProfile(String profileId, boolean allContacts) {
		ProfileVO vo = getBasicProfile(profileId);
		if (vo == null) {
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_CONTACTS, new String[]{profileId});
			while (cursor.moveToNext()) {
				// contacts not made public are only for connections
				if (!allContacts && !"1".equals(cursor.getString(4))) {
					continue;
				}
				ProfileContactVO contact = new ProfileContactVO();
				contact.setContact_id(cursor.getString(0));
				contact.setFk_field_type_id(cursor.getString(1));
				contact.setContact_type(cursor.getString(2));
				contact.setValue(cursor.getString(3));
				contact.setIspublic(cursor.getString(4));
				contact.setSort_order(cursor.getInt(5));
				vo.getContactsList().add(contact);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		// Set even when the contact query failed, so the VO may come back with status but no
		// contacts.
		vo.setConnectionStatus(ProfileListsDAO.getConnectionStatus(profileId));
		return vo;
	}

	public static ProfileVO getBasicProfile() {
		return getBasicProfile(EventEdgeApplication.PROFILE_ID);
	}

	/**
	 * Returns null when the profile has no row for the current event or the query fails.
	 */
	private static ProfileVO getBasicProfile(String profileId) {
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_PROFILE,
					new String[]{profileId, EventEdgeApplication.EVENT_ID});
			if (cursor.moveToFirst()) {
				ProfileVO vo = new ProfileVO();
				vo.setProfileId(cursor.getString(0));
				vo.setSalutation(cursor.getString(1));
				vo.setFirstName(cursor.getString(2));
				vo.setLastName(cursor.getString(3));
				vo.setNickName(cursor.getString(4));
				vo.setPicture(cursor.getString(5));
				vo.setCompany(cursor.getString(6));
				vo.setDesignation(cursor.getString(7));
				vo.setSearchable(cursor.getString(8));
				return vo;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return null;
	}

	public static String getName(String profileId) {
		ProfileVO vo = getBasicProfile(profileId);
		if (vo == null) {
			return "";
		}
		// Missing parts become empty strings before trimming: a first name with a null last name
		// gives just the first name, and both null give "".
		return ((vo.getFirstName() == null ? "" : vo.getFirstName()) + " "
				+ (vo.getLastName() == null ? "" : vo.getLastName())).trim();
	}

	public static String getNickName(String profileId) {
		ProfileVO vo = getBasicProfile(profileId);
		// A null or empty nickname falls back to the full name, which reads the profile a second
		// time.
		if (vo != null && !TextUtils.isEmpty(vo.getNickName())) {
			return vo.getNickName();
		}
		return getName(profileId);
	}

	public static String getMyPin() {
		return getString(GET_MY_PIN, EventEdgeApplication.PROFILE_ID, EventEdgeApplication.EVENT_ID);
	}

	/**
	 * The QR code of an attendee is the PIN of the profile.
	 */
	public static boolean isValidQRCode(String code) {
		return getProflieInfoFORCode(code) != -1;
	}

	public static int getProflieInfoFORCode(String code) {
		// A null code is matched as an empty string; other codes are trimmed first.
		String profileId = getString(GET_PROFILE_FOR_PIN, code == null ? "" : code.trim(), EventEdgeApplication.EVENT_ID);
		// Returns -1 when no usable profile matches; otherwise the stored profile_id is parsed as
		// an int.
		return TextUtils.isEmpty(profileId) ? -1 : Integer.parseInt(profileId);
	}

	public static boolean isProfileSearchable(String profileId) {
		// Only the exact value "N" means not searchable; a missing profile (null) counts as
		// searchable.
		return !"N".equals(getString(GET_SEARCHABLE, profileId, EventEdgeApplication.EVENT_ID));
	}

	public static int getAttendeeFeatureId(String profileId) {
		String featureId = getString(GET_FEATURE_ID, profileId, EventEdgeApplication.EVENT_ID);
		// Falls back to 26 when the profile has no row or an empty fk_feature_id.
		return TextUtils.isEmpty(featureId) ? 26 : Integer.parseInt(featureId);
	}

	public static JSONObject getProfileForHelp() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("name", getName(EventEdgeApplication.PROFILE_ID));
			String phone = getString(GET_PHONE, EventEdgeApplication.EVENT_ID, EventEdgeApplication.PROFILE_ID);
			// A missing phone is sent as "" so the key is always present.
			obj.put("phone", phone == null ? "" : phone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	public static SparseArray<FieldSettingVO> getFieldSettings(String eventId) {
		SparseArray<FieldSettingVO> settings = new SparseArray<FieldSettingVO>();
		// Keyed by field id; if two rows share an id, the later one in sort order wins.
		for (FieldSettingVO vo : getFieldSettingsOrder(eventId)) {
			settings.put(vo.getFieldId(), vo);
		}
		return settings;
	}

	/**
	 * Returns an empty list, never null, when there are no rows or the query fails; a null
	 * show_on_device is stored as "".
	 */
	public static ArrayList<FieldSettingVO> getFieldSettingsOrder(String eventId) {
		ArrayList<FieldSettingVO> list = new ArrayList<FieldSettingVO>();
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_FIELD_SETTINGS, new String[]{eventId});
			while (cursor.moveToNext()) {
				FieldSettingVO vo = new FieldSettingVO();
				vo.setFieldId(cursor.getInt(0));
				vo.setFieldRefId(cursor.getInt(1));
				vo.setFieldLabel(cursor.getString(2));
				vo.setRequired(cursor.getInt(3) == 1);
				vo.setShowOnDevice(cursor.getString(4) == null ? "" : cursor.getString(4));
				vo.setAllowAddMore(cursor.getInt(5) == 1);
				vo.setMinAdd(cursor.getInt(6));
				vo.setSortOrder(cursor.getInt(7));
				vo.setShowLabel(cursor.getInt(8) == 1);
				vo.setShowValue(cursor.getInt(9) == 1);
				vo.setFieldTypeId(cursor.getString(10));
				vo.setOnlyForAdmin(cursor.getInt(11) == 1);
				list.add(vo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return list;
	}

	public static ArrayList<AdminFieldsVO> getAdminFiledData(String profileId, int fieldId) {
		ArrayList<AdminFieldsVO> list = new ArrayList<AdminFieldsVO>();
		Cursor cursor = null;
		try {
			// The LEFT JOIN keeps data rows even when their field definition is missing.
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_ADMIN_FIELD_DATA,
					new String[]{profileId, String.valueOf(fieldId)});
			while (cursor.moveToNext()) {
				AdminFieldsVO vo = new AdminFieldsVO();
				vo.setData_id(cursor.getString(0));
				vo.setFkfieldId(cursor.getInt(1));
				vo.setValue(cursor.getString(2));
				vo.setIsPublic(cursor.getInt(3) == 1);
				vo.setSortOrder(cursor.getString(4));
				vo.setFkFieldTypeId(cursor.getString(5));
				vo.setLabel(cursor.getString(6));
				vo.setEditable(cursor.getString(7));
				vo.setIsReq(cursor.getInt(8) == 1);
				vo.setShowLabel(cursor.getInt(9) == 1);
				vo.setShowValue(cursor.getInt(10) == 1);
				vo.setOnlyAdminField(cursor.getInt(11) == 1);
				list.add(vo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return list;
	}

	/**
	 * Same as the two-argument form with no leading default option.
	 */
	public static MultiSelectSpinner.LabelValue[] getOptionText(int fieldId) {
		return getOptionText(fieldId, null);
	}

	/**
	 * Options of an admin choice field; a default text becomes the first, empty-valued option.
	 */
	public static MultiSelectSpinner.LabelValue[] getOptionText(int fieldId, String defaultText) {
		ArrayList<MultiSelectSpinner.LabelValue> list = new ArrayList<MultiSelectSpinner.LabelValue>();
		if (defaultText != null) {
			list.add(new MultiSelectSpinner.LabelValue(defaultText, ""));
		}
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_OPTIONS, new String[]{String.valueOf(fieldId)});
			while (cursor.moveToNext()) {
				// The option text becomes the label and field_options_id becomes the value.
				list.add(new MultiSelectSpinner.LabelValue(cursor.getString(0), cursor.getString(1)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return list.toArray(new MultiSelectSpinner.LabelValue[list.size()]);
	}

	/**
	 * Stores the friend from a "connect via code" answer (2053 connected, else pending) and returns its id.
	 */
	public static String parseQrConnectResponse(JSONObject response) {
		JSONObject profile = response.optJSONObject("profile");
		String friendId = profile != null ? profile.optString("profile_id") : response.optString("friend_profile_id");
		if (profile != null) {
			new ProfileSync(EventEdgeApplication.EVENT_ID, EventEdgeApplication.PROFILE_ID).insertBasic(profile);
		}
		if (!TextUtils.isEmpty(friendId)) {
			updateMyConnections(response.optInt("code") == 2053 ? "C" : "P", friendId);
		}
		return friendId;
	}

	public static void saveLoggedInProfileIdForEvent(String profileId, String eventId) {
		// The preference is saved for any event, but the global PROFILE_ID changes only when
		// eventId is the current event.
		EventPreferenceUtil.savePreference("profileid", profileId, eventId);
		if (eventId != null && eventId.equals(EventEdgeApplication.EVENT_ID)) {
			EventEdgeApplication.PROFILE_ID = profileId;
		}
	}

	public static void saveMyQRHistory(JSONArray scannedUsers, String profileId, String eventId) {
		try {
			SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			for (int i = 0; i < scannedUsers.length(); i++) {
				JSONObject obj = scannedUsers.optJSONObject(i);
				// Missing fields become "" through optString, and status defaults to "A". No
				// transaction wraps the loop, so an exception stops it and keeps the rows already
				// written.
				database.execSQL(INSERT_SCANNED, new Object[]{obj.optString("scanned_id"), profileId,
						obj.optString("scanned_profile_id"), obj.optString("scanned_qr_code"), obj.optString("notes"),
						obj.optString("modified"), obj.optString("status", "A"), eventId});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The event and profile ids are read when the loader is created, so they should be set before
	 * the fragment starts it.
	 */
	public static Loader<Cursor> getQRHistory(Context context) {
		return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), GET_QR_HISTORY,
				new String[]{EventEdgeApplication.EVENT_ID, EventEdgeApplication.PROFILE_ID});
	}

	public static void updateMyConnections(String status, String friendId) {
		try {
			// The modified time comes from ScheduleDAO.getServerCurrentTime rather than from the
			// caller.
			DatabaseUtil.getDatabaseInstance().execSQL(UPDATE_CONNECTION, new Object[]{friendId, status,
					ScheduleDAO.getServerCurrentTime(), EventEdgeApplication.EVENT_ID});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateMyProfilePicture(String picture) {
		try {
			// Matches on profile id only, so the row for that id in every event gets the new
			// picture.
			DatabaseUtil.getDatabaseInstance().execSQL("UPDATE acnt_profiles SET picture = ? WHERE profile_id = ?",
					new Object[]{picture, EventEdgeApplication.PROFILE_ID});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateProfilePermision(String permissionRowId, String fromProfileId, String forProfileId,
											  int permissionId, int status) {
		try {
			// The parameters are passed in the SQL column order, which differs from the method's:
			// permissionId, fromProfileId, permissionRowId, forProfileId, status, then time.
			DatabaseUtil.getDatabaseInstance().execSQL(UPDATE_PERMISSION, new Object[]{permissionId, fromProfileId,
					permissionRowId, forProfileId, status, ScheduleDAO.getServerCurrentTime()});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clearQRData() {
		try {
			// Deletes every scanned row for all events and profiles.
			DatabaseUtil.getDatabaseInstance().delete("acnt_scanned_users", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clearProfileFieldSettings(String eventId) {
		try {
			// After the delete, CommonsDAO's last-modified record for this table and event is
			// reset as well.
			DatabaseUtil.getDatabaseInstance().delete("acnt_profile_fields_settings", "fk_event_id = ?", new String[]{eventId});
			CommonsDAO.resetLastModified("acnt_profile_fields_settings", eventId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first column of the first row, or null when there is no row or the query fails.
	 */
	private static String getString(String sql, String... args) {
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(sql, args);
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return null;
	}
}
