/*
 * Keeps the local event_master table and some per-event preferences in step with the remote
 * accounts service, and answers the event list and per-event lookups from them. getEvents
 * assembles a filtered, sorted SQL query from a Bundle and hands it to a cursor loader.
 * fetchAndSaveEvents pulls the event list, stores it through insertEvents, and then sets
 * has_access either for every event or only for the ids the server lists.
 * fetchAndSaveLoginSettings saves per-event texts and images as preferences, which getEventLogo,
 * getEventLoginText and getEventLoginPinText check before the table. Most methods print errors and
 * return null, false or the last response code instead of throwing.
 */
package com.ralnevel.android.eventedge.events;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDateUtil;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class EventDAO {

    /**
     * Tokens in WHERE_WITH_SEARCH_EVENT that getEvents swaps for "?" before the query runs, so the
     * search text is bound as an argument and never spliced into the SQL.
     */
    private static final String EVENT_SEARCH = "#@EVENT_SEARCH@#";
    private static final String EVENT_CODE_SEARCH = "#@EVENT_CODE@#";

    /**
     * Counts only rows with status 'A', so inactive events are reported as missing.
     */
    static final String IS_EVENT_EXIST = "SELECT COUNT(event_id) FROM event_master WHERE event_id=? AND status='A'";
    /**
     * The column order sets the bind indexes 1 to 20 used in insertEvents, so the two must be
     * changed together. OR REPLACE lets a later sync overwrite a row that clashes on a unique key
     * instead of failing.
     */
    private static final String INSERT_EVENT = "INSERT OR REPLACE into event_master (event_id,event_name,start_date,end_date,location,event_logo,analytics_key,modified,status,login_type,icon, snow_shoe, searchable_for_profile,is_public,login_text,pin_text,supported_langs,show_on_eventlist,searchable,event_code) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String RESET_EVET_HAS_ACCESS = "UPDATE event_master SET has_access = 0";
    private static final String SET_EVET_HAS_ACCESS = "UPDATE event_master SET has_access = 1";
    /**
     * updateHasAccessOfEvents appends the parenthesised "?" list to this prefix.
     */
    private static final String UPDATE_EVENT_HAS_ACCESS = "UPDATE event_master SET has_access = 1 WHERE event_id IN ";
    private static final String GET_EVENT_FEATURE = "SELECT * FROM event_master WHERE event_id = ?";
    private static final String GET_EVENT_NAME = "SELECT event_name FROM event_master WHERE event_id=?";
    private static final String GET_EVENT_ICON = "SELECT icon FROM event_master WHERE event_id=?";
    private static final String GET_EVENT_LOGO = "SELECT event_logo FROM event_master WHERE event_id=?";
    private static final String GET_SUPPORTED_LANGUAGE = "SELECT supported_langs FROM event_master WHERE event_id=?";
    private static final String GET_ANALYTIC_KEY = "SELECT analytics_key FROM event_master WHERE event_id=?";
    private static final String GET_EVENT_LOGIN_TYPE = "SELECT login_type FROM event_master WHERE event_id=?";
    private static final String GET_EMAIL_ADDRESS = "SELECT pref_value FROM event_preferences WHERE pref_name = ? LIMIT 1";
    /**
     * Past means the event's last day is before today, so an event ending today still counts as
     * upcoming under the filter below.
     */
    private static final String WHERE_EVENT_PAST = " AND date(end_date) < ? ";
    private static final String WHERE_EVENT_UPCOMING = " AND date(end_date) >= ? ";
    private static final String WHERE_WITHOUT_SEARCH_EVENT = " AND show_on_eventlist = 1 ";
    /**
     * The first branch lets a hidden event (show_on_eventlist = 0) match only on its exact event
     * code, ignoring case. Other hidden events with searchable = 0 are then dropped. Any remaining
     * event matches when its name, location or code contains the search text. The code token comes
     * first, so its exact-match argument must be bound before the three "%text%" patterns.
     */
    private static final String WHERE_WITH_SEARCH_EVENT = " AND CASE "
            + " WHEN (show_on_eventlist = 0 AND (searchable = 0 OR searchable = 1) AND event_code = " + EVENT_CODE_SEARCH
            + " COLLATE NOCASE) THEN 1 "
            + "WHEN (show_on_eventlist = 0 AND searchable = 0) THEN 0 "
            + "WHEN (show_on_eventlist = 0 OR show_on_eventlist = 1) AND (event_name LIKE "
            + EVENT_SEARCH + " OR location LIKE " + EVENT_SEARCH + " OR event_code LIKE "+ EVENT_SEARCH +" COLLATE NOCASE) THEN 1 "
            + "ELSE 0 END";



    private static final String GET_EVENT_LOGIN_TEXT = "SELECT login_text FROM event_master WHERE event_id=?";
    private static final String GET_EVENT_LOGIN_PIN_TEXT = "SELECT pin_text FROM event_master WHERE event_id=?";
    /**
     * running_now is 0 when the event ended before today, 1 when today falls between its start and
     * end dates, and 2 otherwise, which is an event that has not started. Both "?" are today's
     * date. Only active events that are public, or private with has_access = 1, are listed.
     */
    private static final String GET_EVENT_LIST = "SELECT event_id AS _id, event_name, icon, location,start_date,end_date, CASE WHEN date(end_date) < ? "
            + "THEN 0 WHEN ? BETWEEN date(start_date) AND date(end_date) THEN 1 ELSE 2 END "
            + "AS running_now, login_type  FROM event_master WHERE status = 'A' AND (is_public = 1 OR (is_public = 0 AND has_access = 1)) ";

    /**
     * Arguments are added in the same order as their placeholders appear in the growing SQL: today
     * twice for running_now, then four search values if search text is present, then today for the
     * past/upcoming filter. That gives 3 arguments without a search and 7 with one.
     */
    static SQLiteCursorLoader getEvents(Context context, Bundle bundle) {
        EventListFragment.EventTime eventTime = (EventListFragment.EventTime) bundle
                .getSerializable(EventListFragment.ARG_EVENT_TIME);

        String search = "";
        int sort = 0;
        ArrayList<String> list = new ArrayList<>();
        if (bundle != null) {
            if (bundle.containsKey("extra_search")) {
                search = bundle.getString("extra_search").trim();
            }

            if (bundle.containsKey("extra_sort")) {
                sort = bundle.getInt("extra_sort");
            }
        }

        StringBuilder queryBuilder = new StringBuilder(GET_EVENT_LIST);

        String today = null;
        try {
            // With no current event id, today is the device date; otherwise the event's own
            // current date from ScheduleDAO is used. On a ParseException today stays null and is
            // still added to the argument list.
            today = TextUtils.isEmpty(EventEdgeApplication.EVENT_ID) ? ScheduleDateUtil
                    .getSimpleDate(new Date()) : ScheduleDateUtil.getSimpleDate(ScheduleDAO.getEventCurrentDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        list.add(today);
        list.add(today);

        if (!TextUtils.isEmpty(search)) {
            // The search text is bound as arguments, in the order the placeholders appear
            queryBuilder.append(WHERE_WITH_SEARCH_EVENT.replaceAll(EVENT_CODE_SEARCH, "?").replaceAll(EVENT_SEARCH, "?"));
            // Bound to the exact-code comparison, while the next three wrap the text as "%text%"
            // for the LIKE contains-matches.
            list.add(search);
            list.add("%" + search + "%");
            list.add("%" + search + "%");
            list.add("%" + search + "%");
        } else {
            // Without search text, only events flagged for the list are shown, so hidden events
            // never appear.
            queryBuilder.append(WHERE_WITHOUT_SEARCH_EVENT);
        }

        // Any value other than Upcoming, null included, takes the past filter.
        if (eventTime == EventListFragment.EventTime.Upcoming) {
            queryBuilder.append(WHERE_EVENT_UPCOMING);
            list.add(today);
        } else {
            queryBuilder.append(WHERE_EVENT_PAST);
            list.add(today);
        }

        // The filter strings end with a space, so ORDER BY joins cleanly. An unknown sort value
        // adds no ORDER BY and leaves the row order to SQLite.
        switch (sort) {
            case EventListActivity.BY_DATE:
                if (eventTime == EventListFragment.EventTime.Upcoming) {
                    queryBuilder.append("ORDER BY start_date");
                } else {
                    queryBuilder.append("ORDER BY start_date DESC");
                }
                break;
            case EventListActivity.BY_TITLE:
                queryBuilder.append("ORDER BY event_name");
                break;
            case EventListActivity.BY_PLACE:
                queryBuilder.append("ORDER BY location");
                break;
        }

        // The array length must equal the number of "?" in the query, or the loader's query will
        // fail.
        String[] selectionArgs = list.toArray(new String[list.size()]);

        return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), queryBuilder.toString(), selectionArgs);
    }

    /**
     * Compiles the insert once and reuses it for each element. Each execute uses the bindings just
     * set, which overwrite those of the previous row. Missing keys bind as empty strings because
     * optString defaults to "".
     */
    public static void insertEvents(JSONArray eventArray) {
        SQLiteDatabase sqLiteDatabase;
        try {
            sqLiteDatabase = DatabaseUtil.getDatabaseInstance();

            // The database instance is fetched before this check, so an empty or null array still
            // opens it but writes nothing, and the last-modified stamp is not updated.
            if (eventArray == null || eventArray.length() <= 0) {
                return;
            }

            SQLiteStatement insertStatement = sqLiteDatabase.compileStatement(INSERT_EVENT);
            JSONObject event;
            for (int i = 0; i < eventArray.length(); i++) {
                event = eventArray.optJSONObject(i);

                insertStatement.bindString(1, event.optString("event_id"));
                insertStatement.bindString(2, event.optString("event_name"));
                insertStatement.bindString(3, event.optString("start_date"));
                insertStatement.bindString(4, event.optString("end_date"));
                insertStatement.bindString(5, event.optString("location"));
                insertStatement.bindString(6, event.optString("event_logo"));
                insertStatement.bindString(7, event.optString("analytics_key"));
                insertStatement.bindString(8, event.optString("modified"));
                insertStatement.bindString(9, event.optString("status"));
                insertStatement.bindString(10, event.optString("login_type"));
                insertStatement.bindString(11, event.optString("icon"));
                insertStatement.bindString(12, event.optString("snow_shoe"));
                insertStatement.bindString(13, event.optString("searchable_for_profile"));
                insertStatement.bindString(14, event.optString("is_public"));
                insertStatement.bindString(15, event.optString("login_text"));
                insertStatement.bindString(16, event.optString("pin_text"));
                // Square brackets are stripped from the JSON array text, so a value of [1,2] is
                // stored as "1,2". getSupportedLanguage returns this comma-separated form.
                insertStatement.bindString(17, event.optString("supported_langs").replaceAll("\\[", "").replaceAll("\\]", ""));
                insertStatement.bindString(18, event.optString("show_on_eventlist"));
                insertStatement.bindString(19, event.optString("searchable"));
                insertStatement.bindString(20, event.optString("event_code"));

                insertStatement.execute();

            }

            // Stamped with the key "-1" only after every row has been executed. A DbException
            // skips it.
            CommonsDAO.updateLastModified("event_master", "-1");
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, null);
        }
    }


    /**
     * Clears has_access on every row, then sets it for the listed ids only. Example: " 12, ,34"
     * trims to ids 12 and 34, skips the blank entry, and runs "... IN (?,?)". An empty or
     * all-blank list leaves every event without access.
     */
    private static void updateHasAccessOfEvents(String accessEventIds) {
        SQLiteDatabase sqLiteDatabase;
        try {
            sqLiteDatabase = DatabaseUtil.getDatabaseInstance();
            sqLiteDatabase.execSQL(RESET_EVET_HAS_ACCESS);
            if (!TextUtils.isEmpty(accessEventIds)) {
                ArrayList<String> ids = new ArrayList<>();
                StringBuilder placeholders = new StringBuilder();
                for (String id : accessEventIds.split(",")) {
                    String trimmed = id.trim();
                    if (trimmed.isEmpty()) {
                        continue;
                    }
                    if (placeholders.length() > 0) {
                        placeholders.append(",");
                    }
                    placeholders.append("?");
                    ids.add(trimmed);
                }
                if (!ids.isEmpty()) {
                    // Each id gets its own "?" and is bound in the same position, so the ids never
                    // enter the SQL text.
                    sqLiteDatabase.execSQL(UPDATE_EVENT_HAS_ACCESS + "(" + placeholders + ")", ids.toArray());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives every row has_access = 1, so private events pass the access check in GET_EVENT_LIST.
     */
    private static void updateHasAccessOfAllEvents() {
        SQLiteDatabase sqLiteDatabase;
        try {
            sqLiteDatabase = DatabaseUtil.getDatabaseInstance();
            sqLiteDatabase.execSQL(SET_EVET_HAS_ACCESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isEventExist(String eventId) {
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase;
        try {
            sqLiteDatabase = DatabaseUtil.getDatabaseInstance();
            cursor = sqLiteDatabase.rawQuery(IS_EVENT_EXIST, new String[]{eventId});
            // True only when the count query returns a row whose count is above zero. Any error
            // falls through to false.
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return false;
    }

    public static String getEventName(Context context, String eventId) {
        String eventName = getEventName(eventId);
        // An unknown or blank event name falls back to the application name resource.
        return TextUtils.isEmpty(eventName) ? context.getString(R.string.application_name)
                : eventName;
    }

    public static String getEventName(String eventId) {
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase;
        try {
            sqLiteDatabase = DatabaseUtil.getDatabaseInstance();
            cursor = sqLiteDatabase.rawQuery(GET_EVENT_NAME, new String[]{eventId});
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

    public static String getEventLogo(String eventId) {
        if (TextUtils.isEmpty(eventId)) {
            return null;
        }

        String eventLogo;
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase;
        try {
            // The per-event logo saved by fetchAndSaveLoginSettings is used first, and the
            // event_master column only when that preference is empty.
            eventLogo = EventPreferenceUtil.getString("event_logo", eventId);
            if (TextUtils.isEmpty(eventLogo)) {
                sqLiteDatabase = DatabaseUtil.getDatabaseInstance();
                cursor = sqLiteDatabase.rawQuery(GET_EVENT_LOGO, new String[]{eventId});
                if (cursor.moveToFirst()) {
                    eventLogo = cursor.getString(0);
                }
            }

            return eventLogo;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return null;
    }

    public static String getEventIcon(String eventId) {
        if (TextUtils.isEmpty(eventId)) {
            return null;
        }

        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase;
        try {
            sqLiteDatabase = DatabaseUtil.getDatabaseInstance();
            cursor = sqLiteDatabase.rawQuery(GET_EVENT_ICON, new String[]{eventId});
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return null;
    }

    public static String getSupportedLanguage(String eventId) {
        if (TextUtils.isEmpty(eventId)) {
            return null;
        }

        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase;
        try {
            sqLiteDatabase = DatabaseUtil.getDatabaseInstance();
            cursor = sqLiteDatabase.rawQuery(GET_SUPPORTED_LANGUAGE, new String[]{eventId});
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return null;
    }

    public static String getAnalyticsKey(String eventId) {
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase;
        try {
            sqLiteDatabase = DatabaseUtil.getDatabaseInstance();

            cursor = sqLiteDatabase.rawQuery(GET_ANALYTIC_KEY, new String[]{eventId});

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

    public static Constants.EventLoginType getEventLoginType(String eventId) {
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase;
        try {
            sqLiteDatabase = DatabaseUtil.getDatabaseInstance();

            cursor = sqLiteDatabase.rawQuery(GET_EVENT_LOGIN_TYPE, new String[]{eventId});

            if (cursor.moveToFirst()) {
                // The stored number is used as an index into the enum's declaration order. An
                // index outside that range throws, is caught, and yields null.
                return Constants.EventLoginType.values()[cursor.getInt(0)];
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return null;
    }

    static String getEmailAddress() {
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase;
        try {
            sqLiteDatabase = DatabaseUtil.getDatabaseInstance();
            // Reads the first preference row named "user_email" from event_preferences; null when
            // there is none.
            cursor = sqLiteDatabase.rawQuery(GET_EMAIL_ADDRESS, new String[]{"user_email"});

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

    /**
     * featureName must be an event_master column. The row is that of the current
     * EventEdgeApplication.EVENT_ID, not a passed id. The result is true only when the column
     * holds exactly 1; no row or any error gives false.
     */
    public static boolean isFeatureAvailable(String featureName) {
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase;
        try {
            sqLiteDatabase = DatabaseUtil.getDatabaseInstance();

            cursor = sqLiteDatabase.rawQuery(GET_EVENT_FEATURE, new String[]{EventEdgeApplication.EVENT_ID});

            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex(featureName)) == 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return false;
    }

    public static String getEventLoginText(String eventId) {
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase;
        try {
            // As in getEventLogo, the preference saved for this event id takes priority over the
            // table column.
            String eventLoginText = EventPreferenceUtil.getString("login_text", eventId);
            if(TextUtils.isEmpty(eventLoginText)) {
                sqLiteDatabase = DatabaseUtil.getDatabaseInstance();
                cursor = sqLiteDatabase.rawQuery(GET_EVENT_LOGIN_TEXT, new String[]{eventId});
                if (cursor.moveToFirst()) {
                    eventLoginText = cursor.getString(0);
                }
            }
            return eventLoginText;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return null;
    }

    public static String getEventLoginPinText(String eventId) {
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase;
        try {
            // Same lookup order as getEventLoginText, preference first and then the table's
            // pin_text.
            String eventLoginPinText = EventPreferenceUtil.getString("pin_text", eventId);
            if(TextUtils.isEmpty(eventLoginPinText)) {
                sqLiteDatabase = DatabaseUtil.getDatabaseInstance();
                cursor = sqLiteDatabase.rawQuery(GET_EVENT_LOGIN_PIN_TEXT, new String[]{eventId});
                if (cursor.moveToFirst()) {
                    eventLoginPinText = cursor.getString(0);
                }
            }

            return eventLoginPinText;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return null;
    }

    /**
     * Returns the response's "code", or 0 if the call throws JSONRPCException. Events are inserted
     * before access flags are set, so new rows receive the correct has_access. A code other than
     * 200 changes nothing locally.
     */
    public static int fetchAndSaveEvents(String appLoginType) {
        int responseCode = 0;
        try {
            JSONObject jsonObject = AccountsAPI.getEvents(appLoginType);

            responseCode = jsonObject.optInt("code");
            if(responseCode == 200) {
                if(jsonObject.length() > 0) {
                    JSONArray eventArray = jsonObject.optJSONArray("event_master");
                    if(eventArray != null && eventArray.length() > 0) {
                        insertEvents(eventArray);
                    }

                    // The branch follows EventEdgeApplication.appLoginType, not the appLoginType
                    // argument. Post gives access to every event; any other type saves the
                    // app-wide texts and logo and, when the ids are present, restricts access to
                    // them.
                    if(EventEdgeApplication.appLoginType == Constants.AppLoginType.Post) {
                        updateHasAccessOfAllEvents();
                    } else {
                        // These values are stored under "-1" rather than an event id, unlike the
                        // per-event values saved by fetchAndSaveLoginSettings.
                        EventPreferenceUtil.savePreference("login_text", jsonObject.optString("login_text"), "-1");
                        EventPreferenceUtil.savePreference("pin_text", jsonObject.optString("pin_text"), "-1");
                        EventPreferenceUtil.savePreference("app_logo", jsonObject.optString("app_logo"), "-1");

                        // When the field is absent, existing has_access values are left as they
                        // were.
                        if(jsonObject.has("access_event_ids")) {
                            updateHasAccessOfEvents(jsonObject.optString("access_event_ids"));
                        }
                    }

                    // Server error messages are stored through CommonsDAO only when the array is
                    // present and non-empty.
                    JSONArray errorArray = jsonObject.optJSONArray("event_error_messages");
                    if(errorArray != null && errorArray.length() > 0) {
                        CommonsDAO.insertErrorCode(errorArray);
                    }
                }
            }
        } catch (JSONRPCException e) {
            e.printStackTrace();
        }

        return responseCode;
    }

    /**
     * Stores the per-event texts, logo and colour that the getters above prefer over event_master.
     * Any failure, including a non-200 code, leaves earlier preferences untouched, and the
     * exception is printed, not thrown.
     */
    public static void fetchAndSaveLoginSettings(String eventId, String languageId) {
        JSONObject jsonObject = AccountsAPI.getEERequestJSONObject(eventId);
        try {
            // Pre maps to APP_LOGIN_PRE and every other value, null included, to APP_LOGIN_POST.
            jsonObject.put("login_type", EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre ? Constants.Api.SignUp.APP_LOGIN_PRE : Constants.Api.SignUp.APP_LOGIN_POST)
                    .put("event_id", eventId)
                    .put("lang_id", languageId);

            JSONObject responseObject = AccountsAPI.getResponseFromWebservice("getLoginSettings", jsonObject);
            if(responseObject.optInt("code") == 200) {
                if(responseObject.length() > 0) {
                    EventPreferenceUtil.savePreference("login_text", responseObject.optString("login_text"), eventId);
                    EventPreferenceUtil.savePreference("pin_text", responseObject.optString("pin_text"), eventId);
                    EventPreferenceUtil.savePreference("event_logo", responseObject.optString("event_logo"), eventId);
                    EventPreferenceUtil.savePreference("event_color", responseObject.optString("event_color"), eventId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
