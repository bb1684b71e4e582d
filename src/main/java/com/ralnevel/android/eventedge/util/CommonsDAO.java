/*
 * Static data-access helpers over the app's one SQLite database (taken from DatabaseUtil),
 * covering sync bookkeeping, custom field lookups, favorites, ratings, feature checks and logout
 * cleanup. Sync bookkeeping takes two steps: after a table is written, updateLastModified reads
 * the newest modified value the device holds and upserts it into last_sync_info, and getModified
 * later reads it back, falling back to Constants.EMPTY_DATE_STR. Custom fields are read label
 * first, then value: getSmallLable or getLargeLabelInfo returns the field list plus a
 * parenthesised id list, which the caller passes to getSmallValueInfo or getLargeValueInfo.
 * Methods without an event parameter use the shared static EventEdgeApplication.EVENT_ID, and the
 * logout paths clear it or PROFILE_ID. Caught exceptions are printed and turned into defaults such
 * as null, false, an empty map or the caller's fallback, not rethrown.
 */
package com.ralnevel.android.eventedge.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.IntentReceiver;
import com.ralnevel.android.eventedge.chat.ChatDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.dashboard.DashBoardDAO;
import com.ralnevel.android.eventedge.dashboard.ModuleVO;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorDetailActivity;
import com.ralnevel.android.eventedge.gamification.GamificationDAO;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.materials.MaterialsDAO;
import com.ralnevel.android.eventedge.messageboard.MsgBoardDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.schedule.CustomFieldVO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.speakers.SpeakerDetailActivity;
import com.ralnevel.android.eventedge.travel.TravelDAO;
import com.ralnevel.android.eventedge.twitter.TwitterAuthActivity;
import com.ralnevel.android.storage.DatabaseConfig;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.storage.UserPreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonsDAO {
    public static final String SOURCE_ANDROID = "D";

    /**
     * Label metadata for the small custom fields of one feature in one event. Only active rows are
     * returned, ordered by sort_order, so the list built from it keeps display order.
     */
    private static final String GET_LABEL_INFO_S =
            "SELECT field_name,small_field_id,fk_field_type_id,show_label,show_value FROM event_small_aux "
            + "where status = 'A' " + " AND fk_feature_id = ? " + " AND fk_event_id = ? " + " ORDER BY sort_order";
    /**
     * The query ends in "IN" with no list. Callers append a parenthesised id list such as "(3,7)",
     * as built by getSmallLable, before running it, and bind only the record id.
     */
    private static final String GET_VALUE_INFO_S = "SELECT value ,fk_small_field_id FROM event_small_aux_data "
            + "where status = 'A'  " + " AND fk_record_id = ? " + "AND fk_small_field_id IN  ";
    /**
     * Large-field counterpart of GET_LABEL_INFO_S. It has no field type column, so CustomFieldVO
     * objects built from it carry no field type.
     */
    private static final String GET_LABEL_INFO_L = "SELECT field_name,large_field_id ,show_label,show_value FROM event_large_aux "
            + "where status = 'A' " + " AND fk_feature_id = ? " + " AND fk_event_id = ? " + "ORDER BY sort_order";
    /**
     * Like GET_VALUE_INFO_S, this ends at "IN", and the caller appends the id list from
     * getLargeLabelInfo.
     */
    private static final String GET_VALUE_INFO_L =
            "SELECT value,fk_large_field_id FROM event_large_aux_data " + "where status = 'A'  "
                    + " AND fk_record_id = ? " + "AND  fk_large_field_id IN  ";
    /**
     * Used by updateFavorites when a record is unfavorited. It removes the row for that feature,
     * record and event.
     */
    private static final String DELETE_FAVORITE =
            "DELETE FROM event_favorites WHERE fk_feature_id = ? AND fk_row_id = ? AND fk_event_id = ?";
    /**
     * Local favorite insert without a modified value. INSERT OR REPLACE means a row that clashes
     * with an existing unique key replaces it instead of raising a constraint error.
     */
    private static final String INSERT_FAVORTIE_RECORD =
            "INSERT OR REPLACE INTO event_favorites (fk_feature_id,fk_row_id,status, fk_event_id) values(?,?,?, ?) ";
    /**
     * Overwrites the stored sync date of one table and event with the fixed literal in the query.
     * Being an UPDATE, it writes nothing when no row exists yet for that pair.
     */
    private static final String RESET_LAST_SYNC_DATE =
            "UPDATE last_sync_info SET last_sync_date='0000-00-00 00:00:00"
                    + "' WHERE table_name=? AND fk_event_id = ?";
    private static final String INSERT_APP_USER_DATA =
            "INSERT OR REPLACE INTO app_user (connection_id, record_id, feature_id, modified, status, fk_event_id) VALUES (?,?,?,?,?,?)";
    /**
     * Keyed by table name and event. INSERT OR REPLACE lets updateLastModified call it both for
     * the first record and for later refreshes.
     */
    public static final String INSERT_LAST_SYNC_DATE =
            "INSERT OR REPLACE INTO last_sync_info (table_name, last_sync_date, fk_event_id) VALUES (?,?,?)";
    private static final String INSERT_ERROR_CODE =
            "INSERT OR REPLACE INTO event_error_messages (event_error_message_id,error_code,error_msg,fk_language_id,modified,status) VALUES (?,?,?,?,?,?)";
    public static final String GET_ROW_ID_FROM_PROFILE_ID =
            "SELECT row_id FROM acnt_profiles WHERE profile_id = ? AND status = 'A' AND fk_event_id = ? ";
    public static final String GET_FEATURE_ID_FROM_PROFILE_ID =
            "SELECT fk_feature_id FROM acnt_profiles WHERE profile_id = ? AND  status = 'A' AND fk_event_id = ? ";
    private static final String GET_LAST_MODIFIED =
            "SELECT last_sync_date FROM last_sync_info WHERE table_name=? AND fk_event_id=?";
    /**
     * Matches on error code and status only, not on fk_language_id. getErrorMessage takes
     * whichever row the cursor yields first.
     */
    private static final String GET_ERROR = "SELECT error_msg FROM event_error_messages WHERE error_code = ? "
            + "AND status = 'A' ";
    /**
     * Server-synced favorites, which carry their own modified value and event id, unlike
     * INSERT_FAVORTIE_RECORD.
     */
    private static final String INSERT_FAVORITES =
            "INSERT OR REPLACE INTO event_favorites (fk_feature_id,fk_row_id,modified,status, fk_event_id) " + "values(?,?,?,?,?)";
    private static final String INSERT_RATING_DATA =
            "INsert OR REPLACE INTO event_rating (row_id, fk_small_field_id, is_rated,"
            + " my_rating, has_avg_rating, avg_rate,modified,status) VALUES (?,?,?,?,?,?,?,?)";
    /**
     * Changes existing rating rows only. If no row exists for the row id and field, the offline
     * rating is not stored.
     */
    private static final String INSERT_OFFLINE_RATING_DATA = "UPDATE event_rating SET is_rated = ? , my_rating = ? "
            + "WHERE row_id = ? AND fk_small_field_id = ? ";

    /**
     * Counts status 'A' and 'H' entries, so a hidden menu entry still makes hasFeature return
     * true.
     */
    private static final String HAS_FEATURE = "SELECT COUNT(menu_id) FROM event_home_page WHERE fk_feature_id=? "
            + "AND (status = 'A' OR status = 'H') AND fk_event_id=?";

    /**
     * The subquery picks the small fields of type 23 or 17 for the feature, with no event filter,
     * and the outer query returns their values for one record.
     */
    private static final String GET_CUSTOM_SHARING_TAG = "SELECT value FROM event_small_aux_data WHERE "
            + "fk_small_field_id IN(SELECT small_field_id FROM event_small_aux WHERE fk_field_type_id IN (23,17) "
            + "AND fk_feature_id=?) AND fk_record_id=?";
    private static final String HAS_SHARING = "SELECT has_sharing FROM event_home_page WHERE fk_feature_id = ? AND fk_event_id = ? ";

    /**
     * The table name is concatenated into the SQL, so it must be a fixed table name known to the
     * app, never free text. On an empty table MAX returns one row holding NULL, which leads to the
     * default below.
     */
    public static String getMaxChangeDate(String tableName) {
        Cursor cursor = null;
        String maxChangeDate = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery("SELECT MAX(modified) FROM " + tableName, null);
            if (cursor.moveToFirst()) {
                maxChangeDate = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        // Both a SQL NULL (getString returns null) and a failed query end here and yield
        // Constants.EMPTY_DATE_STR.
        if (TextUtils.isEmpty(maxChangeDate)) {
            maxChangeDate = Constants.EMPTY_DATE_STR;
        }
        return maxChangeDate;
    }

    /**
     * Same result as getMaxChangeDate, but limited to one event when the table has an fk_event_id
     * column.
     */
    public static String getMaxChangeDateByEvent(String tableName, String eventId) {
        Cursor cursor = null;
        String maxChangeDate = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            try {
                // The statement is prepared inside rawQuery, so an unknown column makes this call
                // throw, which is why the inner try wraps only this line.
                cursor = database.rawQuery("SELECT MAX(modified) FROM " + tableName + " WHERE fk_event_id=?", new String[] {eventId});
            } catch (Exception e) {
                // Table without an event column: fall back to the whole table
                cursor = database.rawQuery("SELECT MAX(modified) FROM " + tableName, null);
            }

            if (cursor.moveToFirst()) {
                maxChangeDate = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        if (TextUtils.isEmpty(maxChangeDate)) {
            maxChangeDate = Constants.EMPTY_DATE_STR;
        }
        return maxChangeDate;
    }

    public static void updateLastModified(String tableName) {
        updateLastModified(tableName, EventEdgeApplication.EVENT_ID);
    }

    /**
     * Run this after a server batch has been written. The stored sync date is the newest modified
     * value now on the device for the event. For example, rows modified at 10:00 and 11:00 store
     * 11:00. Calling it before the insert would record the older maximum.
     */
    public static void updateLastModified(String tableName, String eventId) {
        SQLiteStatement statement = null;
        try {
            String maxChangeDate = getMaxChangeDateByEvent(tableName, eventId);
            statement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_LAST_SYNC_DATE);
            statement.bindString(1, tableName);
            statement.bindString(2, maxChangeDate);
            statement.bindString(3, eventId);
            statement.execute();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }
    }

    /**
     * Unlike updateLastModified, this does not read the table. It replaces the stored date with
     * the literal in RESET_LAST_SYNC_DATE.
     */
    public static void resetLastModified(String tableName, String eventId) {
        SQLiteStatement statement = null;
        try {
            statement = DatabaseUtil.getDatabaseInstance().compileStatement(RESET_LAST_SYNC_DATE);
            statement.bindString(1, tableName);
            statement.bindString(2, eventId);
            statement.execute();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }
    }

    public static String getModified(String tableName) {
        return getModified(tableName, EventEdgeApplication.EVENT_ID);
    }

    /**
     * Returns the recorded sync date, not the table's own maximum. The value is set by
     * updateLastModified or resetLastModified.
     */
    public static String getModified(String tableName, String eventId) {
        Cursor cursor = null;
        String maxChangeDate = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_LAST_MODIFIED, new String[] {tableName, eventId});

            if (cursor.moveToFirst()) {
                maxChangeDate = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        // An empty value, a SQL NULL or the text "null" in any case all count as "never synced"
        // and become Constants.EMPTY_DATE_STR.
        if (TextUtils.isEmpty(maxChangeDate) || maxChangeDate.equalsIgnoreCase("null")) {
            maxChangeDate = Constants.EMPTY_DATE_STR;
        }
        return maxChangeDate;
    }

    /**
     * Deleting first and then calling updateLastModified leaves the event's favorites sync date at
     * whatever getMaxChangeDateByEvent gives for the now-empty rows, which is
     * Constants.EMPTY_DATE_STR.
     */
    public static void clearEventFavorites(String eventId) {
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            database.delete("event_favorites", " fk_event_id = ? ", new String[] {eventId});
            updateLastModified("event_favorites", eventId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same delete-then-record pattern as clearEventFavorites, applied to survey responses.
     */
    public static void clearSurveyData(String eventId) {
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            database.delete("event_survey_responses", "fk_event_id=?", new String[] {eventId});
            updateLastModified("event_survey_responses", eventId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every sync record of the event, so getModified returns the default for every table
     * until new rows are recorded.
     */
    private static void clearLastSync(String eventId) {
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            database.delete("last_sync_info", "fk_event_id=?", new String[] {eventId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null: a missing module or a null listing title both give "". Reads the current
     * event's module.
     */
    public static String getModuleNameByFeature(int featureId) {
        ModuleVO moduleVO = DashBoardDAO.getModuleVO(featureId, EventEdgeApplication.EVENT_ID);
        String moduleName = null;
        if (moduleVO != null) {
            moduleName = moduleVO.getListing_menu_title();
        }
        return (moduleName == null ? "" : moduleName);
    }

    /**
     * Falls back to defaultText when the module is missing or its empty text is null or empty. The
     * result is null only if defaultText is null.
     */
    public static String getModuleEmptyText(int featureId, String defaultText) {
        ModuleVO moduleVO = DashBoardDAO.getModuleVO(featureId, EventEdgeApplication.EVENT_ID);
        String emptyText = null;
        if (moduleVO != null) {
            emptyText = moduleVO.getEmptyText();
            if (TextUtils.isEmpty(emptyText)) {
                emptyText = defaultText;
            }
        } else {
            emptyText = defaultText;
        }
        return emptyText;
    }

    /**
     * Returns false without touching the database when no event is selected. COUNT always yields
     * exactly one row, so the loop body runs once and returns. Only DbException is caught here.
     */
    public static boolean hasFeature(int featureId) {
        if (EventEdgeApplication.EVENT_ID == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(HAS_FEATURE, new String[] {String.valueOf(featureId), EventEdgeApplication.EVENT_ID});

            while (cursor.moveToNext()) {
                return cursor.getInt(0) > 0;
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return false;
    }

    /**
     * Example: featureId 8 matches menu ids 8 and 8001 through 9000. featureId must stay below
     * about 2.1 million for featureId * 1000 + 1000 to fit in an int.
     */
    public static boolean hasFeatureOrExtra(int featureId, String eventId, boolean hidden) {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            // Extra modules of a feature use ids from featureId * 1000 + 1 to featureId * 1000 + 1000
            int minFeatureRangeId = featureId * 1000 + 1;
            int maxFeatureRangeId = featureId * 1000 + 1000;
            // With hidden false the clause reads "(status = 'A' OR 0)". The "OR 0" never matches,
            // so only active rows count, and both branches close the parenthesis opened before
            // status.
            cursor = database.query("event_home_page", new String[] {"COUNT(menu_id)"},	"fk_event_id=? AND "
                    + "(fk_feature_id=? OR fk_feature_id BETWEEN ? AND ?) AND (status = 'A'" + (hidden ? " OR status = 'H')" : " OR 0)"),
                    new String[] {eventId, String.valueOf(featureId), String.valueOf(minFeatureRangeId), String.valueOf(maxFeatureRangeId)}, null, null, null);

            while (cursor.moveToNext()) {
                return cursor.getInt(0) > 0;
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return false;
    }

    /**
     * Current event only, with hidden menu entries excluded.
     */
    public static boolean hasFeatureOrExtra(int featureId) {
        return hasFeatureOrExtra(featureId, EventEdgeApplication.EVENT_ID, false);
    }

    /**
     * One compiled statement is reused for all records. All six parameters are rebound on each
     * pass, so nothing carries over from the previous record. Missing keys bind as "" through
     * optString, except fk_language_id, which defaults to "1".
     */
    public static void insertErrorCode(JSONArray errors) {
        SQLiteStatement statement = null;
        try {
            statement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_ERROR_CODE);
            for (int i = 0; i < errors.length(); i++) {
                JSONObject record = errors.optJSONObject(i);
                statement.bindString(1, record.optString("event_error_message_id"));
                statement.bindString(2, record.optString("error_code"));
                statement.bindString(3, record.optString("error_msg"));
                statement.bindString(4, record.optString("fk_language_id", "1"));
                statement.bindString(5, record.optString("modified"));
                statement.bindString(6, record.optString("status"));
                statement.execute();
            }

        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }
    }

    /**
     * defaultMsg is overwritten only when a row exists. A row whose error_msg is NULL makes the
     * method return null.
     */
    public static String getErrorMessage(String errorCode, String defaultMsg) {
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_ERROR, new String[] {errorCode});
            if (cursor.moveToFirst()) {
                defaultMsg = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return defaultMsg;
    }

    /**
     * A single-event app or the Pre login type wipes everything through logoutFromEventList.
     * Otherwise only this event's language, push tag, notification and user data are cleared. The
     * event is then either deselected (login-required events) or kept with PROFILE_ID cleared.
     */
    public static void logout(Activity activity, String eventId, Constants.EventLoginType eventLoginType) {
        if (EventEdgeApplication.singleEvent || EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
            logoutFromEventList(activity);
        }
        else {
            LanguagesDAO.resetCurrentLanguageCode();
            OneSignalUtil.deleteTag(eventId);
            try {
                // Failures while cancelling the event's notification are ignored, so the user data
                // below is deleted anyway.
                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(IntentReceiver.getNotificationId(eventId));
            }
            catch (Exception e) {}
            deleteUserData(activity, eventId, eventLoginType);
            if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre || eventLoginType == Constants.EventLoginType.LoginRequired) {
                EventEdgeApplication.setCurrentEvent(null);
            }
            else {
                EventEdgeApplication.PROFILE_ID = null;
            }
        }
    }

    /**
     * Each step clears one store of per-user data for the event. clearSurveyData and
     * clearEventFavorites run after clearLastSync and write back last_sync_info rows for their two
     * tables, each holding the value an emptied table yields.
     */
    public static void deleteUserData(Context context, String eventId, Constants.EventLoginType eventLoginType) {
        EventPreferenceUtil.clear(eventId, eventLoginType);
        clearLastSync(eventId);
        ProfileDAO.clearQRData();
        ScheduleDAO.clearMyScheduleData(context, eventId);
        clearSurveyData(eventId);
        ChatDAO.clearChatData(eventId);
        ChatDAO.markAllChatAsRead(eventId);
        clearConnections(eventId);
        clearAppuserData(eventId);
        GamificationDAO.clearCompletedTask(eventId);
        GamificationDAO.clearBonuses(eventId);
        clearEventFavorites(eventId);
        TravelDAO.clearTravelData(eventId);
        MsgBoardDAO.clearMessages(eventId);
    }


    /**
     * Both deletes share one try. If the first throws, notifications are left in place.
     */
    private static void clearConnections(String eventId) {
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            database.delete("acnt_my_connections", " fk_event_id = ? ", new String[] {eventId});
            database.delete("acnt_notifications", " fk_event_id = ? ", new String[] {eventId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * list holds the field metadata in sort order. ids holds the same field ids as "(a,b,...)",
     * ready to append to a value query. Both stay null when the feature has no active labels or
     * the query fails before the first row.
     */
    public static class CustomFields {
        public ArrayList<CustomFieldVO> list;
        public String ids;
    }

    /**
     * Full reset for the whole app. Notifications, language, push tags, calendar entries, the
     * database, both preference stores and the Twitter session are cleared, then the preferences
     * and the database are opened again empty. A null context does nothing.
     */
    public static void logoutFromEventList(Context context) {
        if (context == null) {
            return;
        }
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        catch (Exception e) {}
        LanguagesDAO.resetCurrentLanguageCode();
        OneSignalUtil.deleteAllTags();
        // Runs while the database still exists, since deleteDatabase comes next.
        ScheduleDAO.clearDeviceCalendarEvents(context, null);
        DatabaseUtil.deleteDatabase();
        // Each store is cleared, then saved so the empty state is persisted, then initialised
        // again with the context before later reads.
        SharedPreferenceUtil.clear();
        UserPreferenceUtil.clear();
        SharedPreferenceUtil.save();
        UserPreferenceUtil.save();
        SharedPreferenceUtil.init(context);
        EventEdgeApplication.setCurrentEvent(null);
        UserPreferenceUtil.init(context);

        TwitterAuthActivity.logoutTwitter(context);

        // The database is deleted just above, so this init takes the onCreate path and
        // DatabaseSchema builds a fresh schema. onUpgrade is empty, so a version change on an
        // existing database alters nothing.
        DatabaseUtil.init(context, context.getString(R.string.dbname), context.getResources().getInteger(R.integer.dbversion), new DatabaseConfig() {

        @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) throws Exception {
            }

            @Override
            public void onCreate(SQLiteDatabase database) throws Exception {
                new com.ralnevel.android.eventedge.DatabaseSchema(context).onCreate(database);
            }
        });
    }

    /**
     * Maps fk_small_field_id to value for one record. fieldIds is appended to the SQL text as is
     * and must be the ids string from getSmallLable. If a field has more than one active row for
     * the record, the last one read overwrites the earlier. A failing query leaves the map empty.
     */
    public static HashMap<String, String> getSmallValueInfo(String dataRowId, String fieldIds) {
        HashMap<String, String> customValuesMap = new HashMap<String, String>();
        Cursor cursor = null;
        try {

            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_VALUE_INFO_S + fieldIds, new String[] {dataRowId});
            if (cursor.moveToFirst()) {
                int valueIndex = cursor.getColumnIndex("value");
                // Rows are walked by count with moveToNext at the end of each pass. moveToFirst
                // above has already placed the cursor on row one.
                for (int i = 0; i < cursor.getCount(); i++) {
                    customValuesMap.put(cursor.getString(cursor.getColumnIndex("fk_small_field_id")), cursor
                        .getString(valueIndex));
                    cursor.moveToNext();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return customValuesMap;
    }

    /**
     * Reads the current event's active small labels. With no rows it returns right away (the
     * finally still closes the cursor), leaving list and ids null. Example: rows with
     * small_field_id 3 and 7 give ids "(3,7)" and two CustomFieldVO objects in sort order.
     */
    public static CustomFields getSmallLable(int featureId) {
        CustomFields data = new CustomFields();
        ArrayList<CustomFieldVO> list = null;
        Cursor cursor = null;
        StringBuffer ids = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_LABEL_INFO_S, new String[] {featureId + "", EventEdgeApplication.EVENT_ID});
            if (!cursor.moveToFirst()) {
                return data;
            }
            list = new ArrayList<CustomFieldVO>();
            CustomFieldVO customField = null;
            int fieldNameIndex = cursor.getColumnIndex("field_name");
            int fieldIdIndex = cursor.getColumnIndex("small_field_id");
            int fieldTypeIndex = cursor.getColumnIndex("fk_field_type_id");
            int fieldLabelIndex = cursor.getColumnIndex("show_label");
            int fieldValueIndex = cursor.getColumnIndex("show_value");
            ids = new StringBuffer();
            ids.append("(");
            for (int i = 0; i < cursor.getCount(); i++) {
                // A comma goes before every id except the first, so the list has no trailing
                // comma.
                if (i != 0) {
                    ids.append(",");
                }
                ids.append(cursor.getString(fieldIdIndex));
                customField = new CustomFieldVO();
                customField.setField_name(cursor.getString(fieldNameIndex));
                customField.setSmall_field_id(cursor.getString(fieldIdIndex));
                customField.setFk_field_type_id(cursor.getString(fieldTypeIndex));
                customField.setShow_label(cursor.getString(fieldLabelIndex));
                customField.setShow_value(cursor.getString(fieldValueIndex));
                list.add(customField);
                cursor.moveToNext();
            }
            ids.append(")");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        data.list = list;
        if (ids != null) {
            data.ids = ids.toString();
        }

        return data;
    }

    /**
     * Large-field twin of getSmallValueInfo. The key is fk_large_field_id, and fieldIds must come
     * from getLargeLabelInfo.
     */
    public static HashMap<String, String> getLargeValueInfo(String dataRowId, String fieldIds) {
        HashMap<String, String> customValuesMap = new HashMap<String, String>();
        Cursor cursor = null;
        try {

            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_VALUE_INFO_L + fieldIds, new String[] {dataRowId + ""});
            if (cursor.moveToFirst()) {
                int valueIndex = cursor.getColumnIndex("value");
                for (int i = 0; i < cursor.getCount(); i++) {
                    customValuesMap.put(cursor.getString(cursor.getColumnIndex("fk_large_field_id")), cursor
                        .getString(valueIndex));
                    cursor.moveToNext();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return customValuesMap;
    }

    /**
     * Same flow as getSmallLable but for large fields. No field type is read, so only the name,
     * id, show_label and show_value are set.
     */
    public static CustomFields getLargeLabelInfo(int featureId) {
        CustomFields data = new CustomFields();
        ArrayList<CustomFieldVO> list = null;
        Cursor cursor = null;
        StringBuffer ids = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_LABEL_INFO_L, new String[] {featureId + "", EventEdgeApplication.EVENT_ID});
            if (!cursor.moveToFirst()) {
                return data;
            }
            int fieldNameIndex = cursor.getColumnIndex("field_name");
            int fieldIdIndex = cursor.getColumnIndex("large_field_id");
            int fieldLabelIndex = cursor.getColumnIndex("show_label");
            int fieldValueIndex = cursor.getColumnIndex("show_value");
            list = new ArrayList<CustomFieldVO>();
            ids = new StringBuffer();
            ids.append("(");
            CustomFieldVO customField = null;
            for (int i = 0; i < cursor.getCount(); i++) {
                if (i != 0) {
                    ids.append(",");
                }
                ids.append(cursor.getString(fieldIdIndex));
                customField = new CustomFieldVO();
                customField.setField_name(cursor.getString(fieldNameIndex));
                customField.setLarge_field_id(cursor.getString(fieldIdIndex));
                customField.setShow_label(cursor.getString(fieldLabelIndex));
                customField.setShow_value(cursor.getString(fieldValueIndex));
                list.add(customField);
                cursor.moveToNext();
            }
            ids.append(")");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        data.list = list;
        if (ids != null) {
            data.ids = ids.toString();
        }
        return data;
    }

    /**
     * Each record has its own try, so one bad record is printed and skipped while the rest are
     * still written. Numeric fields go through optInt, which gives 0 when missing or non-numeric.
     * The event id comes from the parameter, not from the JSON.
     */
    public static void insertAppUsersData(JSONArray jsonArray, String eventId) {
        SQLiteStatement statement = null;
        try {
            statement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_APP_USER_DATA);
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    statement.bindLong(1, jsonObject.optInt("connection_id"));
                    statement.bindLong(2, jsonObject.optInt("record_id"));
                    statement.bindLong(3, jsonObject.optInt("feature_id"));
                    statement.bindString(4, jsonObject.optString("modified"));
                    statement.bindString(5, jsonObject.optString("status"));
                    statement.bindString(6, eventId);
                    statement.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }

    }

    private static void clearAppuserData(String eventId) {
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            database.delete("app_user", "fk_event_id=?", new String[] {eventId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when has_sharing is exactly 1. No row, or a failure, gives false. The loop returns
     * on its first pass.
     */
    public static boolean isHasSharing(int featureId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(HAS_SHARING, new String[] {String.valueOf(featureId), EventEdgeApplication.EVENT_ID});

            while (cursor.moveToFirst()) {
                return cursor.getInt(0) == 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return false;
    }

    /**
     * Joins every custom sharing value for the record, each preceded by a space, and then the post
     * term when feature 14 is present. Example: values "#a" and "#b" and term "#c" give " #a #b
     * #c", keeping the leading space. With featureId at most 0 only the term is used. The result
     * is "" when nothing is found.
     */
    public static String getSharingText(int featureId, String dataRowId) {
        String extraTextUrl = "";
        StringBuilder builder = null;
        if (featureId > 0) {
            Cursor cursor = null;
            try {
                SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
                cursor = database.rawQuery(GET_CUSTOM_SHARING_TAG, new String[] {String.valueOf(featureId), dataRowId});
                if (cursor.moveToFirst()) {
                    builder = new StringBuilder();
                    do {
                        builder.append(" ").append(cursor.getString(0));
                    }
                    while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseUtil.closeResource(null, cursor);
            }
        }

        if (hasFeature(14)) {
            extraTextUrl = SocialSettings.getString(Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID);
        }

        if (!TextUtils.isEmpty(extraTextUrl)) {
            if (builder == null) {
                builder = new StringBuilder();
            }
            builder.append(" ").append(extraTextUrl);
        }

        return builder != null ? builder.toString() : "";
    }

    public static boolean isSharingTypeCustom() {
        return SocialSettings.getBoolean("sharebox_type", EventEdgeApplication.EVENT_ID);
    }

    public static boolean isFeedAutoHideOnReport() {
        return EventSettings.getBoolean("auto_hide_reported_feed", EventEdgeApplication.EVENT_ID);
    }

    /**
     * Requires the named event setting to be on. "contact_swap" also needs the user's logged_in
     * preference and acnt_preconnected to be off. Any exception gives false.
     */
    public static boolean isSocialFeatureAvailale(String featureName) {
        try {
            if (EventSettings.getBoolean(featureName, EventEdgeApplication.EVENT_ID)) {
                if (featureName.equals("contact_swap")) {
                    if (!EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID)) {
                        return false;
                    }
                    if (EventSettings.getBoolean("acnt_preconnected", EventEdgeApplication.EVENT_ID)) {
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null array elements are skipped. Bindings are cleared after each execute. The event id is
     * taken from each record, not from the current event.
     */
    public static void saveFavorites(JSONArray jsonArray) {
        try {
            SQLiteStatement statement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_FAVORITES);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject record = jsonArray.optJSONObject(i);
                if (record != null) {
                    statement.bindString(1, record.optString("fk_feature_id"));
                    statement.bindString(2, record.optString("fk_row_id"));
                    statement.bindString(3, record.optString("modified"));
                    statement.bindString(4, record.optString("status"));
                    statement.bindString(5, record.optString("fk_event_id"));
                    statement.execute();
                    statement.clearBindings();
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, null);
        }
    }

    private static final String INSERT_ATTENDEE_GROUP =
            "INSERT OR REPLACE INTO my_attendee_groups(app_group_user_id,fk_group_id,fk_event_id,modified,status) values(?,?,?,?,?)";

    /**
     * Same reuse-and-clear pattern as saveFavorites. Each record supplies its own event id.
     */
    public static void saveAttendeeGroup(JSONArray jsonArray) {
        try {
            SQLiteStatement statement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_ATTENDEE_GROUP);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject record = jsonArray.optJSONObject(i);
                if (record != null) {
                    statement.bindString(1, record.optString("app_group_user_id"));
                    statement.bindString(2, record.optString("fk_group_id"));
                    statement.bindString(3, record.optString("fk_event_id"));
                    statement.bindString(4, record.optString("modified"));
                    statement.bindString(5, record.optString("status"));
                    statement.execute();
                    statement.clearBindings();
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, null);
        }
    }

    /**
     * Local toggle for the current event. Note the argument order: the SQL takes featureId before
     * rowId, the reverse of the parameters.
     */
    public static void updateFavorites(String rowId, String featureId, boolean isFavorite) {
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            if (isFavorite) {
                database.execSQL(INSERT_FAVORTIE_RECORD, new String[] {featureId, rowId, "A", EventEdgeApplication.EVENT_ID});
            } else {
                database.execSQL(DELETE_FAVORITE, new String[] {featureId, rowId, EventEdgeApplication.EVENT_ID});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored language is switched first. The per-language translation timestamp and log_id are
     * set to "0", and a global reload flag is saved. Then the cached data of several modules is
     * cleared for the event.
     */
    public static void clearDataForLanguageChange(String languageId, String eventId) {
        LanguagesDAO.resetCurrentLanguageCode();
        EventPreferenceUtil.savePreference("language_id", languageId, eventId);
        EventPreferenceUtil.savePreference("translation_till_ts_" + languageId, "0", eventId);
        EventPreferenceUtil.savePreference("log_id", "0", eventId);
        SharedPreferenceUtil.putValue("key_reload_for_lang_change", true);
        SharedPreferenceUtil.save();
        ProfileDAO.clearProfileFieldSettings(eventId);
        MsgBoardDAO.clearMessages(eventId);
        TravelDAO.clearTravelData(eventId);
        GamificationDAO.clearGamificationData("gmfn_bonus_redeem_log", eventId);
        GamificationDAO.clearGamificationData("gmfn_bonus_rule_redeem_log", eventId);
        MaterialsDAO.resetDownloadchangeDownloadStatus(eventId);
    }

    /**
     * A null or empty array does nothing. The JSON key "field_id" fills the fk_small_field_id
     * column. With reset true the modified column gets Constants.EMPTY_DATE_STR instead of the
     * server value.
     */
    public static void insertRatingData(JSONArray jsonArray, boolean reset) {
        try {
            if (jsonArray == null || jsonArray.length() <= 0) {
                return;
            }
            SQLiteStatement statement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_RATING_DATA);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject record = jsonArray.optJSONObject(i);
                if (record != null) {
                    statement.bindString(1, record.optString("row_id"));
                    statement.bindString(2, record.optString("field_id"));
                    statement.bindString(3, record.optString("is_rated"));
                    statement.bindString(4, record.optString("my_rating"));
                    statement.bindString(5, record.optString("has_avg_rating"));
                    statement.bindString(6, record.optString("avg_rate"));
                    statement.bindString(7, reset ? Constants.EMPTY_DATE_STR : record.optString("modified"));
                    statement.bindString(8, record.optString("status"));
                    statement.execute();
                    statement.clearBindings();
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public static void insertRatingOfflineData(String rowId, String fieldId, String myRating) {
        SQLiteStatement statement = null;
        try {
            statement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_OFFLINE_RATING_DATA);

            // is_rated is derived from the text: only "0.0" (case-insensitive) gives "0". Example:
            // "3.5" gives is_rated "1" and my_rating "3.5", while "0" or "0.00" also give "1".
            statement.bindString(1, myRating.equalsIgnoreCase("0.0") ? "0" : "1");
            statement.bindString(2, myRating);
            statement.bindString(3, rowId);
            statement.bindString(4, fieldId);
            statement.execute();
            statement.clearBindings();
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }
    }

    // Ids above 1000 belong to extra modules; dividing by 1000 gives the base feature id
    public static int getBaseFeatureId(int featureId) {
        // Examples: 8005 gives 8, 9000 gives 9, and 1000 is returned unchanged because the test is
        // strictly greater than 1000.
        return featureId > 1000 ? featureId / 1000 : featureId;
    }

    /**
     * Fragment to append to a query whose main table has an _id column. Its two placeholders take
     * the feature id and then the event id, bound at their position in the final query. LEFT JOIN
     * keeps records without custom data and yields one row per record and active field.
     */
    public static final String JOIN_SMALL_AUX =
            " LEFT JOIN event_small_aux AS esa ON esa.fk_feature_id=? AND esa.fk_event_id=? AND esa.status = 'A' "
            + "LEFT JOIN event_small_aux_data AS esad ON esad.fk_record_id = _id AND esad.fk_small_field_id = "
            + "esa.small_field_id AND esad.status= 'A' ";
    /**
     * Large-field version of JOIN_SMALL_AUX, with the same placeholder order and row
     * multiplication.
     */
    public static final String JOIN_LARGE_AUX =
            " LEFT JOIN event_large_aux AS ela ON ela.fk_feature_id=? AND ela.fk_event_id=? AND ela.status = 'A' "
            + "LEFT JOIN event_large_aux_data AS elad ON elad.fk_record_id = _id AND elad.fk_large_field_id = "
            + "ela.large_field_id AND elad.status= 'A' ";
    /**
     * LIKE with wildcards on both sides counts any active setting whose name contains
     * "enable_chat_for_" and whose value is 1.
     */
    public static final String IS_CHAT_AVAILABLE_FORN_ANY_MODULE =
            "SELECT COUNT(setting_id)  FROM event_settings where setting_name LIKE '%enable_chat_for_%' AND status = 'A' "
            + " and fk_event_id = ? " + "AND setting_value = 1 ";
    /**
     * Returns a profile only if its status is neither 'D' nor 'I'.
     */
    public static final String IS_AVAILABLE_FOR_CHAT =
            "SELECT profile_id FROM acnt_profiles WHERE row_id = ? AND fk_feature_id = ? "
            + "AND status != 'D' AND status != 'I' AND fk_event_id = ? ";

    /**
     * Three tests, in order: chat is enabled for the feature, the record has a profile, and that
     * profile is not the current user's own (compared case-insensitively). The && operators stop
     * at the first false. A null PROFILE_ID never equals the looked-up id, so such a profile
     * passes.
     */
    public static boolean isChatAvailable(String rowId, String featureId) {
        return EventSettings.getBoolean("enable_chat_for_" + featureId, EventEdgeApplication.EVENT_ID) && !TextUtils.isEmpty(getProfileIdForRowId(rowId, featureId))
                && !getProfileIdForRowId(rowId, featureId).equalsIgnoreCase(EventEdgeApplication.PROFILE_ID);
    }

    /**
     * Returns the first matching profile id, or null when no row exists or a DbException is
     * caught.
     */
    public static String getProfileIdForRowId(String rowId, String featureId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(IS_AVAILABLE_FOR_CHAT, new String[] {rowId, featureId, EventEdgeApplication.EVENT_ID});

            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getRowIdFromProfileId(String profileId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_ROW_ID_FROM_PROFILE_ID, new String[] {profileId, EventEdgeApplication.EVENT_ID});
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getFeatureIdFromProfileId(String profileId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_FEATURE_ID_FROM_PROFILE_ID, new String[] {profileId, EventEdgeApplication.EVENT_ID});
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tests feature 26 first, then 8, then 4 (the last two also require the feature to be active
     * in the current event), and the first match decides the activity. Returns null when the
     * profile is unknown or nothing matches. A non-numeric feature id or row id throws
     * NumberFormatException out of this method.
     */
    public static Intent getDetailActivityIntent(Context context, String profileId) {
        String featureIdStr = getFeatureIdFromProfileId(profileId);
        if (!TextUtils.isEmpty(featureIdStr)) {
            int featureId = Integer.parseInt(featureIdStr);
            if (DashBoardActivity.checkExtraModule(featureId, 26)) {
                return ProfileDetailActivity.getIntent(context, profileId);
            }
            if (hasFeatureOrExtra(8) && DashBoardActivity.checkExtraModule(featureId, 8)) {
                return ExhibitorDetailActivity.getIntent(context, Long.parseLong(getRowIdFromProfileId(profileId)), false);
            }
            if (hasFeatureOrExtra(4) && DashBoardActivity.checkExtraModule(featureId, 4)) {
                return SpeakerDetailActivity.getIntent(context, Long.parseLong(getRowIdFromProfileId(profileId)));
            }
        }
        return null;
    }

    /**
     * One COUNT row is expected. True when at least one chat setting is on for the current event.
     */
    public static boolean isChatAvailableForAnyFeature() {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(IS_CHAT_AVAILABLE_FORN_ANY_MODULE, new String[] {EventEdgeApplication.EVENT_ID});
            if (cursor.moveToFirst()) {
                return cursor.getInt(0) > 0;
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return false;
    }

    /**
     * Example: featureId 8 and rowId "42" give rootDir followed by "8_42". No separator is
     * inserted, so rootDir must end with one for the path to point inside it.
     */
    public static String getFilePath(int featureId, String rowId) {
        return EventEdgeApplication.rootDir + featureId + "_" + rowId;
    }
}
