/*
 * Takes profile-related JSON from the sync web service and writes it into local SQLite tables with
 * precompiled INSERT OR REPLACE statements, and deletes the rows listed under the "_deleted" keys.
 * The fetch methods ask AccountsAPI for one kind of sync data and pass the response to
 * saveProfile. saveProfile sends each known key to an insert or delete helper and, for most keys,
 * records a last-modified stamp per table and event through CommonsDAO. The instance helpers use
 * the db handle taken in the constructor along with the stored eventId and profileId; the static
 * helpers get their database from the caller or from DatabaseUtil. Permission rows that "-1"
 * grants to the signed-in profile are also copied into shared preferences as admin block flags,
 * and the public methods catch and print exceptions instead of throwing them.
 */
package com.ralnevel.android.eventedge.social;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.messageboard.MsgBoardDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.OneSignalUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSync {
    /**
     * eventId scopes the inserted rows and the last-modified stamps. profileId is the fallback
     * owner for contact and admin-data rows that have no fk_profile_id, and it stays null when the
     * object is built with the one-argument constructor.
     */
    private String eventId, profileId;
    /**
     * Used by most instance insert helpers and passed to insertProfilePermision. It stays null if
     * DatabaseUtil throws DbException in the constructor; compileStatement on it then throws, and
     * each helper's catch prints the error.
     */
    private SQLiteDatabase db = null;
    /**
     * When true, a forced-logout permission from the server is not turned into a "force_logout"
     * preference.
     */
    private final boolean initialSync;
    /**
     * Seventeen placeholders in column order, which insertBasics and insertBasic bind by position,
     * so adding a column means renumbering both. INSERT OR REPLACE overwrites a row that clashes
     * on a unique key, so syncing the same record again updates it instead of failing.
     */
    private final static String INSERT_PROFILE = "INSERT OR REPLACE INTO acnt_profiles (profile_id, salutation,first_name," +
            "last_name,nick_name,picture,birth_date,company,designation, modified, searchable, pin, status,fk_event_id, lock_status, fk_feature_id, row_id) VALUES " +
            "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private final static String INSERT_CONTACTS = "INSERT OR REPLACE INTO acnt_profile_contacts (contact_id, fk_field_type_id,contact_type,value,public,sort_order, modified, fk_profile_id,status) VALUES (?,?,?,?,?,?,?,?,?)";
    private final static String INSERT_ADMIN_FIELDS = "INSERT OR REPLACE INTO acnt_profile_admin_fields (field_id, fk_field_type_id, label, sort_order, is_req, modified, editable, fk_event_id, status, show_label, show_value,only_for_admin) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
    private final static String INSERT_ADMIN_DATA = "INSERT OR REPLACE INTO acnt_profile_admin_fields_data (data_id, fk_field_id ,value,public,sort_order,modified, fk_profile_id,status) VALUES (?,?,?,?,?,?,?,?)";
    private final static String INSERT_USER_DATA = "INSERT OR REPLACE INTO acnt_profile_user_fields (field_id, fk_field_type_id,lable,value,public,sort_order, modified, fk_profile_id,status) VALUES (?,?,?,?,?,?,?,?,?)";
    private final static String INSERT_ADMIN_FIELDS_OPTIONS = "INSERT OR REPLACE INTO acnt_profile_admin_fields_options (field_options_id,fk_admin_field_id,option_text,sort_order,fk_event_id,modified,status)VALUES (?,?,?,?,?,?,?)";
    private static final String INSERT_PROFILE_PERMISSION = "INSERT OR REPLACE INTO acnt_profile_permissions(fk_permission_id,from_profile_id,acnt_profile_permission_id,for_profile_id,status,modified)VALUES (?,?,?,?,?,?) ";
    private static final String INSERT_PROFILE_FIELDS_SETTINGS = "INSERT OR REPLACE INTO acnt_profile_fields_settings(field_id,fk_event_id,field_ref_id,field_label,is_req,show_on_device,allow_add_more,min_values,sort_order,show_value,show_label,fk_field_type_id,only_for_admin,status,modified) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Fourteen placeholders. insertEventChatMessage fills udid, user_id and sync with fixed values
     * instead of values from the JSON.
     */
    private static String INSER_CHAT_MESSAGE_QUERY = "INSERT OR REPLACE INTO event_chat_messages (message_id,nick_name,udid," +
            "post_time,message_text,modified,user_id,source,sync, fk_event_id,status,scheduled_on, img,is_private) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     *
     * @param id  ( event )
     * @param profileId
     */
    public ProfileSync(String id, String profileId)
    {
        // Delegates with initialSync false, so forced-logout permissions take effect.
        this(id,profileId,false);
    }

    /**
     * constructor to create object for fetching single/all user profiles
     * @param id  ( event )
     */
    public ProfileSync(String id)
    {
        // Has no profileId, so rows without fk_profile_id have no fallback owner (see
        // insertAdminFieldsData and insertContacts).
        this(id,null,false);
    }


    /**
     * constructor to create object for fetching single/all user profiles
     * @param id  ( event )
     * @param profileId
     */
    public ProfileSync(String id, String profileId, boolean initialSync)
    {
        this.eventId = id;
        this.profileId = profileId;
        this.initialSync = initialSync;
        try {
            db = DatabaseUtil.getDatabaseInstance();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes each permission entry as a row of acnt_profile_permissions and binds every column as
     * text through optString, so a missing key becomes an empty string. A null or empty array
     * returns before anything is compiled, and finally closes the statement on every path.
     */
    private static void insertProfilePermision(JSONArray result, SQLiteDatabase db){
        SQLiteStatement statement = null;

        try {
            if(result == null || result.length() <= 0)
                return;

            statement = db.compileStatement(INSERT_PROFILE_PERMISSION);
            JSONObject object;

            for(int i=0; i<result.length(); i++){
                // A non-object element gives null here. The exception from optString then ends the
                // loop through the catch, and rows already written stay.
                object = result.optJSONObject(i);
                statement.clearBindings();
                statement.bindString(1, object.optString("fk_permission_id"));
                statement.bindString(2, object.optString("from_profile_id"));
                statement.bindString(3, object.optString("acnt_profile_permission_id"));
                statement.bindString(4, object.optString("for_profile_id"));
                statement.bindString(5, object.optString("status"));
                statement.bindString(6, object.optString("modified"));

                statement.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            DatabaseUtil.closeResource(statement,null);
        }
    }

    /**
     * Deletes, from tableName, each row whose fieldName equals an id in idArray, reusing one
     * compiled statement. Table and column names are concatenated into the SQL; only the ids go
     * through the placeholder.
     */
    private static void deleteData(String tableName, String fieldName, JSONArray idArray){
        SQLiteDatabase db = null;
        SQLiteStatement statement = null;
        StringBuilder querySb = new StringBuilder();

        try {
            db = DatabaseUtil.getDatabaseInstance();

            // For ("acnt_profile_contacts", "contact_id") this builds "DELETE FROM
            // acnt_profile_contacts WHERE contact_id = ? ".
            querySb.append("DELETE FROM ").append(tableName).append(" WHERE ").append(fieldName).append(" = ").append("? ");

            statement = db.compileStatement(querySb.toString());

            // This check comes after compiling, so an empty array still compiles a statement,
            // which finally then closes.
            if (idArray == null || idArray.length() <= 0)
                return;

            for (int i = 0; i < idArray.length(); i++) {
                try {
                    statement.bindString(1, idArray.getString(i));
                    statement.execute();
                    statement.clearBindings();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (DbException e) {
            e.printStackTrace();
        }  finally {
            DatabaseUtil.closeResource(statement, null);
        }
    }

    /**
     * Reads only the permission entries whose from_profile_id is "-1" and whose for_profile_id is
     * the signed-in profile, and copies them into preferences. fk_permission_id 1 to 4 set the
     * gamification, connection, chat and meeting block flags: true when status is 1, false
     * otherwise. Id 5 sets "force_logout" for the event unless initialSync is set, and nothing
     * here clears it.
     */
    private static void checkAdminBlockPermision(JSONArray result,String eventId,boolean initialSync){
        if(result == null || result.length() <= 0)
            return;

        JSONObject object;

        for(int i=0; i<result.length(); i++){
            object = result.optJSONObject(i);

            if(!object.optString("from_profile_id").equals("-1")){
                continue;
            }
            if(object.optString("for_profile_id").equals(EventEdgeApplication.PROFILE_ID)){
                // parseInt throws on an empty or non-numeric id. Nothing here catches that
                // exception, so it ends saveProfile's remaining steps through saveProfile's catch.
                int perID = Integer.parseInt(object.optString("fk_permission_id"));
                final int status = object.optInt("status");
                // Example:
                // {"fk_permission_id":"3","from_profile_id":"-1","for_profile_id":<current
                // id>,"status":1} stores block_chat_admin = true; status 0 would store false.
                final boolean isBlock = (status == 1);
                switch (perID){
                    case 1:
                        SharedPreferenceUtil.putValue("block_gamification_admin", isBlock);
                        SharedPreferenceUtil.save();
                        break;
                    case 2:
                        SharedPreferenceUtil.putValue("block_connection_admin", isBlock);
                        SharedPreferenceUtil.save();
                        break;
                    case 3:
                        SharedPreferenceUtil.putValue("block_chat_admin", isBlock);
                        SharedPreferenceUtil.save();
                        break;
                    case 4:
                         SharedPreferenceUtil.putValue("block_meeting_admin", isBlock);
                        SharedPreferenceUtil.save();
                        break;
                    case 5:
                        if (!initialSync) {
                        EventPreferenceUtil.savePreference("force_logout", "1", eventId);
                        }
                        break;
                }
                // Saves again after every matching entry, including ids outside 1 to 5, which
                // change nothing else.
                SharedPreferenceUtil.save();
            }
        }
    }

    /**
     * Static, and gets its own database from DatabaseUtil instead of using an instance handle.
     * Binds all fifteen columns as strings in the order of INSERT_PROFILE_FIELDS_SETTINGS, one row
     * per array element.
     */
    public static void insertProfileSettingFileds(JSONArray result){
        SQLiteStatement statement = null;
        try {
            if (result == null || result.length() <= 0)
                return;
            // A DbException from getDatabaseInstance falls into the generic catch, so nothing is
            // written.
            statement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_PROFILE_FIELDS_SETTINGS);
            JSONObject object;
            for (int i = 0; i < result.length(); i++) {
                object = result.optJSONObject(i);
                statement.clearBindings();
                statement.bindString(1, object.optString("field_id"));
                statement.bindString(2, object.optString("fk_event_id"));
                statement.bindString(3, object.optString("field_ref_id"));
                statement.bindString(4, object.optString("field_label"));
                statement.bindString(5, object.optString("is_req"));
                statement.bindString(6, object.optString("show_on_device"));
                statement.bindString(7, object.optString("allow_add_more"));
                statement.bindString(8, object.optString("min_values"));
                statement.bindString(9, object.optString("sort_order"));
                statement.bindString(10, object.optString("show_value"));
                statement.bindString(11, object.optString("show_label"));
                statement.bindString(12, object.optString("fk_field_type_id"));
                statement.bindString(13, object.optString("only_for_admin"));
                statement.bindString(14, object.optString("status"));
                statement.bindString(15, object.optString("modified"));
                statement.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }
    }


    /**
     * Pulls every profile of the event and stores it. updateTime decides whether saveProfile
     * advances the stamps of the tables that depend on it.
     */
    public void fetchAll(boolean updateTime) {
        try {
            JSONObject profileObject = AccountsAPI.syncAllProfile(eventId);
            saveProfile(profileObject, updateTime);
        }  catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Builds a request holding the stored last-modified stamps for field settings and admin field
     * options plus the selected language id. It posts the request to "syncAllProfileInfo" and
     * saves the response with stamps updated.
     */
    void syncAndSaveProfileFieldSettings() {
        try {
            JSONObject object = AccountsAPI.getEERequestJSONObject();
            object.put("acnt_profile_fields_settings", CommonsDAO.getModified("acnt_profile_fields_settings", eventId))
                    .put("acnt_profile_admin_fields_options", CommonsDAO.getModified("acnt_profile_admin_fields_options", eventId))
                    .put("lang_id", LanguagesDAO.getSelectedLanguage());
            JSONObject profileObject = AccountsAPI.getResponseFromWebservice("syncAllProfileInfo", object);
            saveProfile(profileObject, true);
        }  catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Syncs the event's messages and stores whatever keys the response carries, with stamps
     * updated.
     */
    public void fetchMessages() {
        try {
            JSONObject profileObject = AccountsAPI.syncMessages(eventId);
            saveProfile(profileObject,true);
        }  catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Same flow for private records, which saveProfile passes to CommonsDAO.insertAppUsersData.
     */
    public void fetchPrivateRecords() {
        try {
            JSONObject profileObject = AccountsAPI.syncPrivateRecords(eventId);
            saveProfile(profileObject,true);
        }  catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Handles the keys of a sync response in a fixed order: profile, contacts, contact deletions,
     * admin field data and its deletions, admin field options, permissions, chat messages,
     * geofencing and beacon messages, private records, attendee groups, field settings and scanned
     * users. Absent keys are skipped and a null response does nothing. An exception stops the
     * remaining keys and the OneSignal call, and what was already written stays.
     */
    public void saveProfile(JSONObject jsonObject, boolean updateTime) {
        if(jsonObject == null)
            return;
        try {
            JSONArray jsonArray = jsonObject.optJSONArray("profile");
            // "profile" may be an array of profiles or a single object. Only the array form stamps
            // acnt_profiles; a single object goes through insertBasic, which stores a fixed
            // modified value.
            if(jsonArray!=null){
                insertBasics(jsonArray);
                if(updateTime)
                    CommonsDAO.updateLastModified("acnt_profiles", eventId);
            } else{
                JSONObject profileObject = jsonObject.optJSONObject("profile");
                if(profileObject != null){
                    insertBasic(profileObject);
                }
            }
            jsonArray = jsonObject.optJSONArray("contacts");
            if(jsonArray!=null){
                insertContacts(jsonArray);
                if(updateTime)
                CommonsDAO.updateLastModified("acnt_profile_contacts", eventId);
            }

            // Deletions run after the inserts for the same table, so an id that appears in both
            // lists ends up removed.
            jsonArray = jsonObject.optJSONArray("contacts_deleted");
            if(jsonArray != null && jsonArray.length() > 0){
                deleteData("acnt_profile_contacts", "contact_id", jsonArray);
            }

            jsonArray = jsonObject.optJSONArray("admin_fields_data");
            if(jsonArray != null) {
                insertAdminFieldsData(jsonArray);
                if(updateTime)
                CommonsDAO.updateLastModified("acnt_profile_admin_fields_data",eventId);
            }
            jsonArray = jsonObject.optJSONArray("admin_fields_data_deleted");
            if(jsonArray != null && jsonArray.length() > 0){
                deleteData("acnt_profile_admin_fields_data", "data_id", jsonArray);
            }

            jsonArray = jsonObject.optJSONArray("acnt_profile_admin_fields_options");
            if(jsonArray != null) {
                insertAdminFieldsOptions(jsonArray);
                // This stamp is written whether or not updateTime is set, and so are the stamps
                // for private records, attendee groups, field settings and scanned users.
                CommonsDAO.updateLastModified("acnt_profile_admin_fields_options", eventId);
            }

            jsonArray = jsonObject.optJSONArray("permissions");
            if(jsonArray != null) {
                // The rows are stored before the block flags are derived, and
                // checkAdminBlockPermision reads the same array rather than the table.
                insertProfilePermision(jsonArray, this.db);
                checkAdminBlockPermision(jsonArray, eventId, initialSync);
                if(updateTime)
                CommonsDAO.updateLastModified("acnt_profile_permissions", eventId);
            }

            jsonArray = jsonObject.optJSONArray("event_chat_messages");
            if(jsonArray != null) {
                insertEventChatMessage(jsonArray);
                if(updateTime)
                CommonsDAO.updateLastModified("event_chat_messages", eventId);
            }

            // The geofencing and beacon objects carry message updates plus a modified value. That
            // value is kept as an event preference instead of going through CommonsDAO.
            JSONObject eventGeofencingUserObject  = jsonObject.optJSONObject("event_geofencing_users");
            if(eventGeofencingUserObject != null){
                if (eventGeofencingUserObject.has("messages")) {
                    MsgBoardDAO.updateGeofecneMessage(eventGeofencingUserObject.optJSONArray("messages"));
                }
                if (eventGeofencingUserObject.has("modified")) {
                    EventPreferenceUtil.savePreference("event_geofencing_users", eventGeofencingUserObject.optString("modified"), eventId);
                }
            }

            JSONObject beaconUserObject  = jsonObject.optJSONObject("beacon_users");
            if(beaconUserObject != null){
                if(beaconUserObject.has("messages")){
                    MsgBoardDAO.updateGeofecneMessage(beaconUserObject.optJSONArray("messages"));
                }
                if(beaconUserObject.has("modified")){
                    EventPreferenceUtil.savePreference("beacon_users", beaconUserObject.optString("modified"), eventId);
                }
            }

            jsonArray = jsonObject.optJSONArray("private_records");
            // These later arrays need at least one element before they are stored and stamped. For
            // contacts or permissions, an empty array still advances the stamp when updateTime is
            // set.
            if(jsonArray != null && jsonArray.length() > 0){
                CommonsDAO.insertAppUsersData(jsonArray,eventId);
                CommonsDAO.updateLastModified("app_user", eventId);
            }

            jsonArray = jsonObject.optJSONArray("my_attendee_groups");
            if(jsonArray != null && jsonArray.length() > 0){
                CommonsDAO.saveAttendeeGroup(jsonArray);
                CommonsDAO.updateLastModified("my_attendee_groups", eventId);
            }

            jsonArray = jsonObject.optJSONArray("acnt_profile_fields_settings");
            if(jsonArray != null && jsonArray.length() > 0){
                insertProfileSettingFileds(jsonArray);
                CommonsDAO.updateLastModified("acnt_profile_fields_settings", eventId);
            }

            jsonArray = jsonObject.optJSONArray("acnt_scanned_users");
            if(jsonArray != null && jsonArray.length() > 0){
                // Passes the instance profileId, which is null for objects built without one.
                ProfileDAO.saveMyQRHistory(jsonArray, profileId, eventId);
                CommonsDAO.updateLastModified("acnt_scanned_users", eventId);
            }

            // send OneSignal Group tags to server
            OneSignalUtil.sendAndDeleteGroupTags();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the seventeen profile columns for each element from the server's short keys (salut,
     * fname, lname, nname, pic, bd, title, search). modified, fk_event_id and lock_status come
     * straight from the JSON, and status defaults to "A" when absent.
     */
    private void insertBasics(JSONArray result) {
        SQLiteStatement statement = null;

        try {
            if(result == null || result.length() <= 0)
                return;

            statement = db.compileStatement(INSERT_PROFILE);

            JSONObject object;

            for(int i=0; i<result.length(); i++){
                object = result.optJSONObject(i);
                statement.bindString(1, object.optString("profile_id"));
                statement.bindString(2, object.optString("salut"));
                statement.bindString(3, object.optString("fname"));
                statement.bindString(4, object.optString("lname"));
                statement.bindString(5, object.optString("nname"));
                statement.bindString(6, object.optString("pic"));
                statement.bindString(7, object.optString("bd"));
                statement.bindString(8, object.optString("company"));
                statement.bindString(9, object.optString("title"));
                statement.bindString(10, object.optString("modified"));
                statement.bindString(11, object.optString("search"));
                statement.bindString(12, object.optString("pin"));
                statement.bindString(13, object.optString("status", "A"));
                statement.bindString(14, object.optString("fk_event_id"));
                statement.bindString(15, object.optString("lock_status"));
                statement.bindString(16, object.optString("fk_feature_id"));
                statement.bindString(17, object.optString("row_id"));
                statement.execute();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }
    }


    /**
     * Stores one profile object with the same key mapping as insertBasics, except that modified is
     * set to Constants.EMPTY_DATE_STR and fk_event_id to this instance's eventId. It gets its own
     * database from DatabaseUtil instead of using the shared handle, and a null object returns
     * after that database is fetched.
     */
    public void insertBasic(JSONObject object) {

        SQLiteDatabase database = null;
        SQLiteStatement statement = null;

        try {
            database = DatabaseUtil.getDatabaseInstance();

            if(object == null)
                return;

            statement = database.compileStatement(INSERT_PROFILE);

            statement.bindString(1, object.optString("profile_id"));
            statement.bindString(2, object.optString("salut"));
            statement.bindString(3, object.optString("fname"));
            statement.bindString(4, object.optString("lname"));
            statement.bindString(5, object.optString("nname"));
            statement.bindString(6, object.optString("pic"));
            statement.bindString(7, object.optString("bd"));
            statement.bindString(8, object.optString("company"));
            statement.bindString(9, object.optString("title"));
            statement.bindString(10, Constants.EMPTY_DATE_STR);
            statement.bindString(11, object.optString("search"));
            statement.bindString(12, object.optString("pin"));
            statement.bindString(13, object.optString("status", "A"));
            statement.bindString(14, eventId);
            statement.bindString(16, object.optString("fk_feature_id"));
            statement.bindString(17, object.optString("row_id"));
            statement.execute();
        } catch (DbException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            DatabaseUtil.closeResource(statement, null);
        }
    }

    /**
     * Inserts each chat message with message_id bound as a long, udid and user_id as empty
     * strings, sync as "1" and the event from this instance. is_private defaults to "0", and a
     * null or empty array returns before compiling.
     */
    private void insertEventChatMessage(JSONArray result) {
        if(result == null || result.length() <= 0)
            return;

        try {
            SQLiteStatement statement = db.compileStatement(INSER_CHAT_MESSAGE_QUERY);
            JSONObject obj = null;
            for(int i=0; i<result.length(); i++){
                statement.clearBindings();
                obj = result.optJSONObject(i);
                statement.bindLong(1,obj.optLong("message_id"));
                statement.bindString(2, obj.optString("nick_name"));
                statement.bindString(3, "");
                statement.bindString(4, obj.optString("post_time"));
                statement.bindString(5, obj.optString("message_text"));
                statement.bindString(6, obj.optString("modified"));
                statement.bindString(7, "");
                statement.bindString(8,obj.optString("source"));
                statement.bindString(9, "1");

                statement.bindString(10,eventId);
                statement.bindString(11,obj.optString("status"));
                statement.bindString(12,obj.optString("scheduled_on"));
                statement.bindString(13,obj.optString("img"));
                statement.bindString(14, obj.optString("is_private","0"));
                statement.executeInsert();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Public entry that stores admin field options and advances their stamp only when updateTime
     * is true. A null array returns without touching the stamp, but an empty array still stamps.
     */
    public void insertAdminFieldsOptions(JSONArray result,boolean updateTime){
        if(result == null)
            return;
        try {
            insertAdminFieldsOptions(result);
            if(updateTime)
            CommonsDAO.updateLastModified("acnt_profile_admin_fields_options", eventId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fk_event_id always comes from this instance rather than from the JSON.
     */
    private void insertAdminFieldsOptions(JSONArray result) {
        SQLiteStatement statement = null;
        SQLiteDatabase database = null;
        try {
            if(result == null || result.length() <= 0)
                return;

            statement = db.compileStatement(INSERT_ADMIN_FIELDS_OPTIONS);
            for (int i = 0; i < result.length(); i++) {
                // getJSONObject throws on a non-object element, which ends the loop through the
                // catch; earlier rows stay written.
                JSONObject object = result.getJSONObject(i);
                statement.clearBindings();
                statement.bindString(1, object.optString("field_options_id"));
                statement.bindString(2, object.optString("fk_admin_field_id"));
                statement.bindString(3, object.optString("option_text"));
                statement.bindString(4, object.optString("sort_order"));
                statement.bindString(5, eventId);
                statement.bindString(6, object.optString("modified"));
                statement.bindString(7, object.optString("status"));
                statement.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement,database);
        }

    }


    /**
     * Maps the short keys id, type, order and required onto the admin field columns. show_label
     * and show_value default to "Y" when absent, and fk_event_id comes from this instance.
     */
    private void insertAdminFields(JSONArray jsonArray) {
        SQLiteStatement statement = null;
        SQLiteDatabase database = null;
        try {
            if(jsonArray == null || jsonArray.length() <= 0)
                return;

            statement = db.compileStatement(INSERT_ADMIN_FIELDS);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                statement.clearBindings();
                statement.bindString(1, object.optString("id"));
                statement.bindString(2, object.optString("type"));
                statement.bindString(3, object.optString("label"));
                statement.bindString(4, object.optString("order"));
                statement.bindString(5, object.optString("required"));
                statement.bindString(6, object.optString("modified"));
                statement.bindString(7, object.optString("editable"));
                statement.bindString(8, eventId);
                statement.bindString(9, object.optString("status"));
                statement.bindString(10, object.optString("show_label", "Y"));
                statement.bindString(11, object.optString("show_value", "Y"));
                statement.bindString(12, object.optString("only_for_admin"));
                statement.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement,database);
        }

    }



    /**
     * Takes each row's field reference from "field" when that key exists, otherwise from
     * "field_id". The owner is fk_profile_id from the JSON or, when that is empty, this instance's
     * profileId.
     */
    public void insertAdminFieldsData(JSONArray result) {
        SQLiteStatement statement = null;
        SQLiteDatabase database = null;
        try {
            if(result == null || result.length() <= 0)
                return;

            statement = db.compileStatement(INSERT_ADMIN_DATA);
            JSONObject object;

            for (int i = 0; i < result.length(); i++) {
                object = result.optJSONObject(i);
                statement.clearBindings();
                statement.bindString(1, object.optString("id"));

                if(object.has("field")) {
                    statement.bindString(2, object.optString("field"));
                } else {
                    statement.bindString(2, object.optString("field_id"));
                }

                statement.bindString(3, object.optString("val"));
                statement.bindString(4, object.optString("pub"));
                statement.bindString(5, object.optString("order"));
                statement.bindString(6, object.optString("modified"));

                String profile= object.optString("fk_profile_id");
                if(!TextUtils.isEmpty(profile)) {
                    statement.bindString(7, profile);
                } else {
                    // Android's bindString throws on a null value. With no profileId (one-argument
                    // constructor), a row that lacks fk_profile_id therefore ends the loop through
                    // the catch.
                    statement.bindString(7,profileId);
                }

                statement.bindString(8, object.optString("status"));
                statement.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement,database);
        }
    }

    /**
     * Maps id, ftype, ctype, val, pub and order onto the contact columns, one row per element. The
     * owner falls back to this instance's profileId in the same way as insertAdminFieldsData.
     */
    public void insertContacts(JSONArray result) {
        SQLiteStatement statement = null;
        SQLiteDatabase database = null;
        try {
            if(result == null || result.length() <= 0)
                return;

            statement = db.compileStatement(INSERT_CONTACTS);
            JSONObject object;

            for (int i = 0; i < result.length(); i++) {
                object = result.optJSONObject(i);
                statement.clearBindings();
                statement.bindString(1, object.optString("id"));
                statement.bindString(2, object.optString("ftype"));
                statement.bindString(3, object.optString("ctype"));
                statement.bindString(4, object.optString("val"));
                statement.bindString(5, object.optString("pub"));
                statement.bindString(6, object.optString("order"));
                statement.bindString(7, object.optString("modified"));

                String profile = object.optString("fk_profile_id");
                if(!TextUtils.isEmpty(profile)) {
                    statement.bindString(8, profile);
                } else {
                    // Same null rule as in insertAdminFieldsData: a null profileId here throws and
                    // stops the remaining contacts.
                    statement.bindString(8, profileId);
                }

                statement.bindString(9, object.optString("status"));
                statement.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement,database);
        }
    }

}
