/*
 * Serves an event app's schedule screens from a local SQLite database. It builds and runs queries
 * that list agenda sessions by day, category, location or running state, optionally limited to the
 * user's personal schedule. It also reads single-session details, speakers, sponsors, ratings and
 * notes. Time filters compare strings in the "yyyy-MM-dd HH:mm:ss" form, written in the event's
 * time zone by the shared formatter. Changes to t_my_schedule, t_notes, event_check_in and
 * event_agendas are mirrored to the device calendar through CalendarContract, or queued for the
 * server through QueueDAO. Most methods use EventEdgeApplication.EVENT_ID as the current event,
 * print any exception and return a default value.
 */
package com.ralnevel.android.eventedge.schedule;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.about.SponsorVO;
import com.ralnevel.android.eventedge.alarm.AlarmUtil;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class has no instance state. The only mutable shared state is the
 * time zone held by the two formatters below, which the time helpers reset as they run.
 */
public class ScheduleDAO {

    /**
     * getServerCurrentTime sets the zone on this formatter before each use. After a call, the
     * formatter keeps the zone of the last server_timezone it read.
     */
    private static SimpleDateFormat serverDateFormat;
    /**
     * The zone changes only when event_timezone is non-empty. If the setting is empty, the
     * formatter keeps whatever zone an earlier call set, starting from the device default.
     */
    private static SimpleDateFormat eventDateFormat;

    static {
        // Both patterns use zero-padded fields from year down to second. A plain string comparison
        // in SQLite therefore orders these values the same way as time, and the BETWEEN, "<" and
        // ">" conditions below rely on that.
        eventDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

    /**
     * Adds the app_user row of feature 1 for each agenda, if one exists. WHERE_STATUS_EVENT_USER
     * then keeps a private session only when that row has a connection_id.
     */
    public static final String JOIN_AGENDA_APP_USER = " LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id " +
            "AND app_user.status  = 'A'  AND feature_id = 1 ";
    public static final String JOIN_AGENDA_LOCATION = " LEFT JOIN event_agenda_locations ON agenda_id = event_agenda_locations.fk_agenda_id";
    public static final String JOIN_LOCATION = " LEFT JOIN event_locations ON (location_id = event_agenda_locations.fk_location_id AND event_locations.status = 'A' )";
    public static final String JOIN_AGENDA_CATEGORIES = " LEFT JOIN event_agenda_categories ON agenda_id = event_agenda_categories.fk_agenda_id";
    public static final String JOIN_CATEGORIES = " LEFT JOIN event_categories ON (category_id = event_agenda_categories.fk_category_id AND event_categories.status = 'A' ) ";
    /**
     * The alias MS makes myschedule_id available to the list queries, which turn it into the
     * on_schedule flag. A session with no t_my_schedule row gets a null myschedule_id and
     * on_schedule 0.
     */
    public static final String JOIN_MYSC = " LEFT JOIN t_my_schedule AS MS ON agenda_id = MS.fk_agenda_id";

    /**
     * This count has no event filter. It counts t_my_schedule rows of every event, as long as the
     * joined agenda row exists.
     */
    private static final String GET_MYSC_COUNT = "SELECT count(myschedule_id) " +
            "FROM t_my_schedule JOIN event_agendas ON fk_agenda_id = agenda_id";

    /**
     * The fragment opens with AND, so some earlier clause must already have started the WHERE. Its
     * single placeholder takes the event id, and it comes last in text order in every list query
     * built here.
     */
    private static final String WHERE_STATUS_EVENT_USER = " AND event_agendas.status = 'A' AND event_agendas.fk_event_id = ? AND (app_user.connection_id IS NOT NULL OR is_private = 0) ";
    /**
     * WHERE_ON_MY_SCHEDULE extends an existing WHERE. WHERE_ALL_ON_MY_SCHEDULE opens one, for the
     * "ALL" page where no other filter came first. Both test the on_schedule alias computed in the
     * select list.
     */
    private static final String WHERE_ON_MY_SCHEDULE = " AND on_schedule = 1 ";
    private static final String WHERE_ALL_ON_MY_SCHEDULE = " WHERE on_schedule = 1 ";
    private static final String GROUP_BY = " GROUP BY agenda_id ";
    /**
     * The four placeholders all receive the same "%text%" pattern. They match it against the
     * title, the location name and the two custom-field value tables joined as esad and elad.
     */
    private static final String WHERE_AGENDA_SEARCH = " WHERE (agenda_title LIKE ? OR location_name LIKE ? OR esad.value LIKE ? OR elad.value LIKE ?) ";
    private static final String WHERE_BY_DATE = " WHERE date(start_time)= ? ";
    private static final String WHERE_BY_LOCATION = " WHERE location_id= ? ";
    /**
     * The category id comes in through the placeholder. The second fragment ties the joined
     * event_agenda_categories row back to the listed agenda.
     */
    private static final String WHERE_BY_TRACK_OR_CATEGORY1 = " WHERE fk_category_id = ? ";
    private static final String WHERE_BY_TRACK_OR_CATEGORY2 = " AND agenda_id=event_agenda_categories.fk_agenda_id ";
    /**
     * Bound arguments arrive as strings, so "1" is cast to INTEGER. It can then equal the 0/1
     * result of the BETWEEN expression that produces is_happening.
     */
    private static final String WHERE_BY_HAPPENING_NOW = " WHERE is_happening = CAST(? AS INTEGER) ";
    /**
     * The placeholder receives the current event time. Sessions whose end_time is earlier than
     * that time are listed as already over.
     */
    private static final String WHERE_BY_PREVIOUS = " WHERE end_time < ? ";
    /**
     * The placeholder receives the current event time. Only sessions that start later than that
     * time are listed.
     */
    private static final String WHERE_BY_UPCOMING = " WHERE ? < start_time ";

    /**
     * This string is the groupby value given to sessions with no active category or location.
     * Those sessions therefore sort and group under this fixed key, not under a real name.
     */
    private static final String EMPTY_CATEGORY = "ZZ!@";
    /**
     * A list entry with this id is inserted first in personal-schedule lists. getSortingList
     * treats the sorting value "ALL" as "no day, location or category filter".
     */
    private static final String FIRST_PAGE_AS_ALL_ID = "ALL";
    private static final String FIRST_PAGE_AS_ALL_TAG_VALUE = "All";
    /**
     * Groups the rows by calendar day. For example, a start_time of "… 09:30:00" yields just its
     * "yyyy-MM-dd" part as groupby.
     */
    private static final String GET_TIME_GROUP_BY = " ,strftime('%Y-%m-%d', start_time) as groupby ";
    private static final String GET_AGENDA_CATEGORY_COLOR = " (SELECT category_color_code FROM event_agenda_categories eac, event_categories ec WHERE ec.category_id = eac.fk_category_id AND eac.fk_agenda_id = agenda_id AND ec.fk_event_id = ? AND ec.status = 'A' AND eac.status = 'A' # ORDER BY category_name COLLATE NOCASE) AS category_color_code ";
    /**
     * Yields the joined category_name when the agenda has at least one linked category whose
     * status is not 'I'. Otherwise it yields the EMPTY_CATEGORY key. A null status passes the IS
     * NOT 'I' test.
     */
    private static final String GET_CATEGORY_GROUP_BY = " ,CASE WHEN " +
            "(SELECT COUNT(*) FROM   event_categories a, event_agenda_categories AS b " +
            "WHERE agenda_id = b.fk_agenda_id AND a.category_id = b.fk_category_id " +
            "AND a.status IS NOT 'I') > 0  THEN category_name " +
            "ELSE '" + EMPTY_CATEGORY + "' END AS groupby ";
    /**
     * Works the same way as the category variant, but over event_locations. Sessions with no
     * active linked location fall under the EMPTY_CATEGORY key.
     */
    private static final String GET_LOCATION_GROUP_BY = " ,CASE WHEN " +
            "(SELECT COUNT(*) FROM   event_locations a, event_agenda_locations AS b " +
            "WHERE agenda_id = b.fk_agenda_id AND a.location_id = b.fk_location_id " +
            "AND a.status IS NOT 'I') > 0  THEN location_name " +
            "ELSE '" + EMPTY_CATEGORY + "' END AS groupby ";
    /**
     * Both placeholders take the current time. The result is 0 for a session that has ended, 1 for
     * one running now and 2 for one still to come. For example, at 10:30:00 a session from
     * 10:00:00 to 11:00:00 gets groupby 1.
     */
    private static final String GET_HAPPENING_GROUP_BY = " ,CASE WHEN end_time < ? THEN 0 WHEN ? BETWEEN start_time AND end_time THEN 1 ELSE 2 END as groupby ";
    /**
     * Every list query puts a groupby column in its select list, so this ordering always resolves.
     * Rows are ordered first by group, then by start_time, then by title.
     */
    private static final String ORDER_BY = " ORDER BY groupby, start_time, agenda_title";
    /**
     * Grouping by both the category key and the agenda lets one session that belongs to two
     * categories appear once under each.
     */
    private static final String GROUP_BY_CATEGORY = " GROUP BY  groupby, agenda_id ";

    /**
     * This query has two placeholders. The first, inside the color subquery, takes the event id.
     * The second, in is_happening, takes the current time. The "#" marker must be replaced, either
     * by a category filter that adds one more placeholder between them, or by nothing. The scalar
     * subquery returns its first row, which is the color of the agenda's alphabetically first
     * active category.
     */
    private static String GET_AGENDA_LIST_NEW1 = "SELECT agenda_id as _id," +
            "location_name,agenda_title,start_time, "
            + " (SELECT category_color_code FROM event_agenda_categories eac, "
            + "event_categories ec WHERE ec.category_id = eac.fk_category_id "
            + "AND eac.fk_agenda_id = agenda_id AND ec.fk_event_id = ? "
            + "AND ec.status = 'A' AND eac.status = 'A' # "
            + "ORDER BY category_name COLLATE NOCASE) AS category_color_code "
            + "," +
            "end_time, (? BETWEEN start_time AND end_time) AS is_happening, " +
            "myschedule_id IS NOT NULL AS on_schedule,featured ";

    /**
     * This is the shared FROM part. The location joins supply location_name, the MS join supplies
     * on_schedule, and the app_user join supplies the private-session check.
     */
    private static final String GET_AGENDA_LIST_NEW2 =
            " FROM event_agendas "
                    + JOIN_AGENDA_LOCATION
                    + JOIN_LOCATION + JOIN_MYSC
                    + JOIN_AGENDA_APP_USER;

    /**
     * The IN subquery is left open here. Callers append the optional GET_MYSC_DIST_TRACKS join and
     * then GET_DIST_TRACKS_WHERE, which closes it. The three placeholders take the event id, the
     * feature id and the event id.
     */
    private static final String GET_DIST_TRACKS = "SELECT category_id,category_name,category_color_code from event_categories WHERE category_id IN " +
            "(SELECT fk_category_id FROM event_agenda_categories " +
            "LEFT JOIN event_agendas ON  event_agenda_categories.fk_agenda_id = event_agendas.agenda_id " +
            "AND event_agendas.status = 'A' AND event_agendas.fk_event_id = ? " +
            " LEFT JOIN app_user ON app_user.record_id = event_agendas.agenda_id AND " +
            " app_user.feature_id = ? AND app_user.status = 'A' AND app_user.fk_event_id = ? ";

    /**
     * The ")" after the condition closes the IN subquery opened in GET_DIST_TRACKS. The outer
     * categories are then sorted by name without regard to case.
     */
    private static final String GET_DIST_TRACKS_WHERE = " WHERE (app_user.connection_id IS NOT NULL OR is_private = 0)) ORDER BY category_name COLLATE NOCASE";
    /**
     * When appended, this adds a fourth placeholder (the event id). It keeps only the categories
     * of agendas that are in the personal schedule.
     */
    private static final String GET_MYSC_DIST_TRACKS = " JOIN t_my_schedule ON t_my_schedule.fk_agenda_id = event_agendas.agenda_id AND t_my_schedule.fk_event_id = ? ";

    /**
     * This is built in the same open-subquery way as GET_DIST_TRACKS, and uses the same three
     * leading placeholders.
     */
    private static final String GET_DIST_LOCS = "SELECT DISTINCT location_id, location_name FROM event_locations WHERE location_id IN " +
            "(SELECT fk_location_id  FROM event_agenda_locations " +
            "LEFT JOIN event_agendas ON  event_agenda_locations.fk_agenda_id = event_agendas.agenda_id AND " +
            "event_agendas.status = 'A' AND event_agendas.fk_event_id = ? " +
            "LEFT JOIN app_user ON app_user.record_id = event_agendas.agenda_id AND " +
            " app_user.feature_id = ? AND app_user.status = 'A' AND app_user.fk_event_id = ? ";

    /**
     * This closes the subquery and also requires the agenda-location link to be active. The
     * locations are then ordered by name without regard to case.
     */
    private static final String GET_DIST_LOCS_WHERE = " WHERE (app_user.connection_id IS NOT NULL OR is_private = 0) AND event_agenda_locations.status = 'A') ORDER BY location_name COLLATE NOCASE";
    private static final String GET_MYSC_DIST_LOCS = " JOIN t_my_schedule ON t_my_schedule.fk_agenda_id = event_agendas.agenda_id AND t_my_schedule.fk_event_id = ? ";

    /**
     * Returns each day that has at least one active, visible session of the event. The day is
     * produced by strftime as a "yyyy-MM-dd" string.
     */
    private static final String GET_DIST_DATES = "SELECT DISTINCT strftime('%Y-%m-%d', start_time) FROM event_agendas  " +
            " LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND " +
            "app_user.status  = 'A'  AND feature_id = 1 WHERE event_agendas.status = 'A' " +
            " AND  event_agendas.fk_event_id = ? AND(app_user.connection_id IS NOT NULL OR is_private = 0) order by start_time";
    /**
     * Unlike GET_DIST_DATES, this has no private-session check. Only the inner join to
     * t_my_schedule limits the days.
     */
    private static final String GET_MYSC_DIST_DATES = "select distinct strftime('%Y-%m-%d', start_time) from event_agendas JOIN t_my_schedule ON " +
            "agenda_id = fk_agenda_id WHERE event_agendas.status = 'A' " +
            "  AND  event_agendas.fk_event_id = ? order by start_time";

    /**
     * Returns at most one session that is running at the bound time. There are two placeholders:
     * the current time first, then the event id.
     */
    private static final String GET_HAPPN_NOW = "SELECT agenda_id as _id,agenda_title,start_time,end_time FROM event_agendas"
            + " LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND " +
            "app_user.status  = 'A'  AND feature_id = 1 "
            + " WHERE ? BETWEEN start_time AND end_time AND event_agendas.status = 'A' "
            + "  AND  event_agendas.fk_event_id = ?  AND (is_private = 0  " +
            "OR connection_id IS NOT NULL) LIMIT 1";
    /**
     * DISTINCT keeps an agenda from being counted twice when the join to app_user yields more than
     * one row for it.
     */
    private static final String GET_HAPPN_NOW_COUNT = "SELECT COUNT(DISTINCT agenda_id) FROM event_agendas"
            + " LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND " +
            "app_user.status  = 'A'  AND feature_id = 1 "
            + " WHERE ? BETWEEN start_time AND end_time AND event_agendas.status = 'A' "
            + "  AND  event_agendas.fk_event_id = ? AND (is_private = 0 OR connection_id IS NOT NULL)";

    /**
     * Lists the active sponsors of one agenda in sponsor_order. The column order (logo, link, id,
     * name) matches the indexes that getSponsors reads.
     */
    private static final String GET_SPONSOR_FOR_SCHEDULE = "SELECT sponsor_logo, sponsor_link, sponsor_id,sponsor_name " +
            " FROM event_sponsors LEFT JOIN event_agenda_sponsors ON fk_sponsor_id = sponsor_id WHERE " +
            "fk_agenda_id = ? AND event_sponsors.status='A' ORDER BY sponsor_order";

    private static final String GET_SPONSER_DETAIL = "SELECT sponsor_id, sponsor_name, sponsor_link,sponsor_phone,sponsor_email,fk_feature_id FROM event_sponsors WHERE sponsor_id = ?";

    /**
     * The six placeholders are bound in text order: start, start, end, start, end, and then the
     * event id.
     */
    private static final String IS_TIME_CLASHES = "SELECT fk_agenda_id FROM t_my_schedule " +
            "LEFT JOIN event_agendas on t_my_schedule.fk_agenda_id = agenda_id " +
            "WHERE date(start_time) == date( ? ) AND " +
            "( ? <= start_time AND ? >= start_time) || " +
            "( ? between start_time AND end_time) || " +
            "( ? between start_time AND end_time) AND t_my_schedule.fk_event_id = ?";
    private static final String GET_CAT_COLORS = "SELECT category_id,category_color_code FROM event_categories";
    private static final String GET_SCNAME = "SELECT agenda_title FROM event_agendas WHERE agenda_id = ? AND status = 'A'  ";
    private static final String GET_SCHEDULE_DETAIL = "SELECT agenda_title, start_time, end_time FROM event_agendas WHERE agenda_id = ? AND status = 'A'  ";
    private static final String GET_AVG_RATING = "SELECT avg_rate FROM event_rating WHERE row_id = ? AND fk_small_field_id = ? AND has_avg_rating = 1 AND status = 'A'";
    private static final String GET_MY_RATING = "SELECT my_rating FROM event_rating WHERE row_id = ? AND fk_small_field_id = ? AND is_rated = 1 AND status = 'A'";
    /**
     * Both queries read the calendar row ids stored with personal-schedule entries. The second
     * also returns the agenda id, so an entry can be rebuilt for that session.
     */
    private static final String GET_CALENDAR_ENTRIES1 = "SELECT calendar_event_id FROM t_my_schedule WHERE fk_event_id=?";
    private static final String GET_CALENDAR_ENTRIES = "SELECT calendar_event_id,fk_agenda_id FROM t_my_schedule WHERE fk_event_id=?";
    private static final String GET_CALENDER_EVENT_ID = "SELECT calendar_event_id FROM t_my_schedule WHERE fk_agenda_id = ? ";
    private static final String UPDATE_CALENDAR_EVENT_ID = "UPDATE t_my_schedule SET calendar_event_id=? WHERE fk_agenda_id=?";

    /**
     * Has a row only when the agenda is in the personal schedule and its reminder flag is set to
     * 1.
     */
    private static final String IS_IN_MYSCHEDULE_AND_SHOW_REMINDER = "SELECT myschedule_id  FROM t_my_schedule WHERE fk_agenda_id = ?  AND shouldRemind = 1";
    private static final String IS_IN_MYSCHEDULE = "SELECT myschedule_id  FROM t_my_schedule WHERE fk_agenda_id = ? ";
    /**
     * Has a row only when the personal-schedule entry for the agenda was stored with added_by 'B'.
     */
    private static final String IS_ADDED_FROM_BACKEND = "SELECT added_by FROM t_my_schedule WHERE fk_agenda_id = ? AND added_by = 'B'";
    /**
     * Builds a display name from first and last name joined by one space. Only speakers whose
     * person row and agenda link are both active are included.
     */
    private static final String GET_SESSION_SPEAKERS = "SELECT person_id, first_name || ' ' || last_name FROM event_people " +
            "JOIN event_agenda_people ON fk_person_id = person_id AND event_agenda_people.status = 'A' " +
            "WHERE fk_agenda_id = ? AND event_people.status = 'A' ORDER BY first_name COLLATE NOCASE";
    //Reminder
    private static final String CAN_SHOW_REMINDER = "SELECT CASE WHEN ? < start_time THEN 1 ELSE 0 END AS canShow from event_agendas where agenda_id =? AND status = 'A' ";
    /**
     * Has a row only when the agenda is active, is in the personal schedule with shouldRemind 1,
     * and is either public or has a connected app_user row.
     */
    private static final String SHOULD_SHOW_REMINDER = "SELECT agenda_id, ea.status, my.myschedule_id, app.connection_id from event_agendas ea LEFT JOIN t_my_schedule my on ea.agenda_id = my.fk_agenda_id" +
            " LEFT JOIN app_user app ON app.record_id = agenda_id  AND app.feature_id = 1 AND app.status = 'A' " +
            " where ea.status = 'A' AND myschedule_id is not null and my.shouldRemind = 1 " +
            " and  (is_private = 0 OR app.connection_id  not null) and ea.agenda_id = ?";

    //Other Notes
    private static final String INSERTNOTES = "insert or replace into t_notes (note,fk_session_id, fk_event_id) values(?, ?, ?)";
    /**
     * Looks up a note by session id alone, without the event id that INSERTNOTES also stores.
     */
    private static final String GETNOTES = "SELECT note from t_notes where fk_session_id =? ";
    /**
     * Returns one row per saved note of the event: the session id first, then the note text.
     */
    private static final String GETALLTNOTES = "SELECT fk_session_id, note from t_notes WHERE fk_event_id = ?";
    /**
     * The LEFT JOIN still returns the agenda_title when the session has no note. In that case the
     * note column is null.
     */
    private static final String GET_NOTES_FOR_SESSION = "SELECT agenda_title,note FROM event_agendas LEFT JOIN t_notes ON event_agendas.agenda_id=t_notes.fk_session_id WHERE event_agendas.agenda_id=?";
    private static final String IS_ALREADY_NOTE_ADDED = "SELECT fk_session_id FROM t_notes WHERE fk_session_id = ? AND fk_event_id = ?";

    //MySchedule
    private static final String INSERT_MYSCHEDULE = "INSERT OR REPLACE INTO t_my_schedule (fk_agenda_id,modified, fk_event_id,fk_app_group_id, added_by,shouldRemind, calendar_event_id) VALUES (?,?,?,?,?,?,?)";
    /**
     * DELETE_MYSCHEDULE also matches the app group and is used during sync. REMOVE_MYSCHEDULE
     * matches only agenda and event and is used for local removal.
     */
    private static final String DELETE_MYSCHEDULE = "DELETE FROM t_my_schedule WHERE fk_agenda_id = (?) AND fk_event_id = ? AND fk_app_group_id=?";
    private static final String REMOVE_MYSCHEDULE = "DELETE FROM t_my_schedule WHERE fk_agenda_id = (?) AND fk_event_id = ?";
    /**
     * Here calendar_event_id is the second value and modified the third. addMySchedule binds
     * modified as null.
     */
    private static final String ADD_TO_MYSCHEDULE = "INSERT OR REPLACE INTO t_my_schedule (fk_agenda_id,calendar_event_id,modified, fk_event_id, shouldRemind) VALUES (?,?,?,?,?)";
    /**
     * Lists the reminder-enabled, visible sessions of an event, one row per agenda, in start
     * order. It gives alarm scheduling each session's id, title and start time.
     */
    private static final String GET_MYAGENDA_LIST_FOR_REMINDER_BYTIME_FOR_ALL = "SELECT agenda_id as _id,agenda_title,start_time,event_agendas.fk_event_id " +
            "FROM event_agendas JOIN t_my_schedule AS MS ON agenda_id = MS.fk_agenda_id AND MS.shouldRemind='1' " +
            " LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  " +
            "AND feature_id = 1  WHERE event_agendas.status='A' " +
            "AND event_agendas.fk_event_id=? AND (app_user.connection_id IS NOT NULL OR is_private = 0) " +
            "GROUP BY agenda_id ORDER BY start_time";

    //Schedule Detail
    private static final String CHECK_IN_TO_AGENDA = "UPDATE event_agendas SET checked_in = 1 WHERE agenda_id = ?";

    /*MyCheck_In start*/
    private static final String INSERT_TO_MYCHECK_IN = "INSERT OR REPLACE into event_check_in (agenda_checkIn_id,checkIn_type,modified) VALUES (?,?,?)";
    /**
     * Removes the check-in row of one agenda. insertCheckIn uses it for server records with status
     * "D".
     */
    private static final String DELETE_MYCHECK_IN = "DELETE FROM event_check_in WHERE agenda_checkIn_id = ?";

    /**
     * Returns 1 when the bound time lies between start_time and end_time of the given active
     * agenda, and 0 otherwise. It returns no row when the agenda is missing or inactive.
     */
    private static final String IS_HAPPENING = "SELECT CASE WHEN ? BETWEEN start_time AND end_time THEN 1 ELSE 0 END AS is_happening from event_agendas where agenda_id =? AND status = 'A' ";
    /**
     * Picks the single map with the lowest sort_order that has a pin for this row and feature. The
     * five columns fill the array in getInteractiveMapId in this same order.
     */
    private static final String GET_INTERACTIVE_MAP_FOR_SCHEDULE = "SELECT emp.map_pin_id, em.map_id, emp.fk_feature_id, em.show_in_exhibitor, em.fk_feature_id " +
            "FROM event_maps em " +
            "JOIN event_map_pin_connections empc ON empc.fk_map_id = em.map_id " +
            "JOIN event_map_pins emp ON emp.map_pin_id = empc.fk_map_pin_id " +
            "WHERE emp.row_id = ? AND emp.fk_feature_id = ? AND em.status = 'A' AND em.show_in_exhibitor = 0 " +
            "ORDER BY em.sort_order LIMIT 1";
    /**
     * Returns one row per category linked to the session. A session without a location passes
     * through the "status IS NULL" case. getSession reads scalar fields from the first row and
     * categories from all rows.
     */
    private static final String GET_AGENDA_VO = "SELECT agenda_id, agenda_title, start_time, end_time, strftime('%Y-%m-%d', start_time) AS date,checked_in,category_name, location_name, event_agendas.status,category_id, location_id,featured "
            + "FROM event_agendas"
            + JOIN_AGENDA_LOCATION
            + JOIN_LOCATION
            + JOIN_AGENDA_CATEGORIES
            + JOIN_CATEGORIES
            + " WHERE agenda_id= ? AND event_agendas.status = 'A' "
            + " AND (event_agenda_locations.status='A' or event_agenda_locations.status IS NULL)"
            + "  ORDER BY category_name";
    /**
     * The GROUP BY leaves one row per visible agenda at the location. The number of rows is
     * therefore the count that getAgendaCountByLocId returns.
     */
    private static final String GET_AGENDA_COUNT_BY_LOC_ID = "SELECT agenda_id FROM event_agendas LEFT JOIN event_agenda_locations ON agenda_id = event_agenda_locations.fk_agenda_id LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1  WHERE fk_location_id= ?  AND event_agendas.status = 'A' AND event_agendas.fk_event_id = ? AND (app_user.connection_id IS NOT NULL OR is_private = 0)  GROUP BY agenda_id ";


    /**
     * Formats the present instant in the event's time zone, using the shared formatter. For
     * example, when the device is at 12:00:00 UTC and the event zone is one hour ahead, the time
     * part comes out as "13:00:00". TimeZone.getTimeZone returns GMT for an ID it does not
     * recognize.
     */
    public static String getEventCurrentTime(String fkEventId) {
        Calendar cal = Calendar.getInstance();
        String timeZone = EventSettings.getString("event_timezone", fkEventId);
        if (!TextUtils.isEmpty(timeZone)) {
            TimeZone tz = TimeZone.getTimeZone(timeZone);
            cal.setTimeZone(tz);
            eventDateFormat.setTimeZone(tz);
        }
        // The Calendar's own zone does not change the Date it returns. Only the formatter's zone
        // decides the text that comes out.
        cal.setTime(new Date());
        return eventDateFormat.format(cal.getTime());
    }

    public static String getEventCurrentTime() {
        return getEventCurrentTime(EventEdgeApplication.EVENT_ID);
    }

    /**
     * Parses the event-zone time string back into a Date, using DateUtil.getDBDate. A
     * ParseException from that parser is passed on to the caller.
     */
    public static Date getEventCurrentDate() throws ParseException {
        return getEventCurrentDate(EventEdgeApplication.EVENT_ID);
    }

    private static Date getEventCurrentDate(String eventId) throws ParseException {
        return DateUtil.getDBDate(getEventCurrentTime(eventId));
    }

    /**
     * Always sets the zone from the current event's server_timezone setting before formatting, so
     * a later call cannot be affected by an earlier one. An unrecognized ID falls back to GMT.
     */
    public static String getServerCurrentTime() {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone(EventSettings.getString("server_timezone", EventEdgeApplication.EVENT_ID));
        serverDateFormat.setTimeZone(tz);
        return serverDateFormat.format(cal.getTime());
    }


    /**
     * Builds the SQL for one page of the schedule list and wraps it in a SQLiteCursorLoader. The
     * string arrays passed to the loader must list the values in the order their placeholders
     * appear in the text. Returns null if any step throws.
     */
    static SQLiteCursorLoader getSortingList(Context context, Bundle params) {
        String sorting = "";
        // sort modes: 0 days, 1 tracks, 2 locations, 3 happening now
        int sortmode = ScheduleActivity.BY_TIME;
        boolean isInMysc = false;
        try {
            if (params != null) {
                if (params.containsKey("sorting"))
                    sorting = params.getString("sorting");
                if (params.containsKey("sortmode"))
                    sortmode = params.getInt("sortmode");
                if (params.containsKey("isInMtSc"))
                    isInMysc = params.getBoolean("isInMtSc");
            }
            String timeNow = getEventCurrentTime();
            String query = GET_AGENDA_LIST_NEW1;
            // The category filter goes inside the color subquery only for a real category page, so
            // that the color comes from that category. On the "ALL" page the marker is removed,
            // and the query keeps its two leading placeholders.
            if (sortmode == ScheduleActivity.BY_CATEGORY && !sorting.equals(FIRST_PAGE_AS_ALL_ID)) {
                query = query.replace("#", " AND ec.category_id = ? ");
            } else {
                query = query.replace("#", "");
            }
            StringBuilder stringBuilder = new StringBuilder(query);
            stringBuilder.append(GET_TIME_GROUP_BY);
            stringBuilder.append(GET_AGENDA_LIST_NEW2);

            // Only category mode joins the category tables. That join is what supplies
            // fk_category_id for the later WHERE.
            if (sortmode == ScheduleActivity.BY_CATEGORY) {
                stringBuilder.append(JOIN_AGENDA_CATEGORIES);
                stringBuilder.append(JOIN_CATEGORIES);
            }
            // The "ALL" page of the personal schedule is tested before sortmode, so it applies in
            // every mode. It lists all scheduled sessions with three values: the event id (for
            // color), the time (for is_happening) and the event id (for status).
            if (isInMysc && sorting.equals(FIRST_PAGE_AS_ALL_ID)) {
                stringBuilder.append(WHERE_ALL_ON_MY_SCHEDULE);
                stringBuilder.append(WHERE_STATUS_EVENT_USER);
                stringBuilder.append(GROUP_BY);
                stringBuilder.append(ORDER_BY);
                query = stringBuilder.toString();
                return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), query, new String[]{EventEdgeApplication.EVENT_ID, timeNow, EventEdgeApplication.EVENT_ID});
            } else if (sortmode == ScheduleActivity.BY_TIME) {
                // In day mode, the sorting value is a "yyyy-MM-dd" day compared with
                // date(start_time). It takes the third of the four values, between the time and
                // the closing event id.
                stringBuilder.append(WHERE_BY_DATE);
                if (isInMysc) {
                    stringBuilder.append(WHERE_ON_MY_SCHEDULE);
                }
                stringBuilder.append(WHERE_STATUS_EVENT_USER);
                stringBuilder.append(GROUP_BY);
                stringBuilder.append(ORDER_BY);
                query = stringBuilder.toString();
                return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), query, new String[]{EventEdgeApplication.EVENT_ID, timeNow, sorting, EventEdgeApplication.EVENT_ID});
            } else if (sortmode == ScheduleActivity.BY_LOC) {
                // In location mode, the sorting value is a location_id, bound as the third value
                // just like the day in day mode.
                stringBuilder.append(WHERE_BY_LOCATION);
                if (isInMysc) {
                    stringBuilder.append(WHERE_ON_MY_SCHEDULE);
                }
                stringBuilder.append(WHERE_STATUS_EVENT_USER);
                stringBuilder.append(GROUP_BY);
                stringBuilder.append(ORDER_BY);
                query = stringBuilder.toString();
                return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), query, new String[]{EventEdgeApplication.EVENT_ID, timeNow, sorting, EventEdgeApplication.EVENT_ID});
            } else if (sortmode == ScheduleActivity.BY_HAPPENING_NOW) {
                // The sorting value selects the page: "0" lists finished sessions, "1" running
                // ones, and anything else upcoming ones. It is then replaced by what the chosen
                // filter binds. For example, "0" turns into the current time for the "end_time <
                // ?" test.
                if (sorting.equals("0")) {
                    sorting = timeNow;
                    stringBuilder.append(WHERE_BY_PREVIOUS);
                } else if (sorting.equals("1")) {
                    sorting = "1";
                    stringBuilder.append(WHERE_BY_HAPPENING_NOW);
                } else {
                    sorting = timeNow;
                    stringBuilder.append(WHERE_BY_UPCOMING);
                }
                if (isInMysc) {
                    stringBuilder.append(WHERE_ON_MY_SCHEDULE);
                }
                stringBuilder.append(WHERE_STATUS_EVENT_USER);
                stringBuilder.append(GROUP_BY);
                stringBuilder.append(ORDER_BY);
                query = stringBuilder.toString();
                return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), query, new String[]{EventEdgeApplication.EVENT_ID, timeNow, sorting, EventEdgeApplication.EVENT_ID});
            } else {
                // This branch is category mode, and the only mode that fills the marker inside the
                // color subquery. On a real category page, the five values are: event id, category
                // id (for the color), time, category id (for the WHERE) and event id.
                stringBuilder.append(WHERE_BY_TRACK_OR_CATEGORY1);
                stringBuilder.append(WHERE_BY_TRACK_OR_CATEGORY2);
                if (isInMysc) {
                    stringBuilder.append(WHERE_ON_MY_SCHEDULE);
                }
                stringBuilder.append(WHERE_STATUS_EVENT_USER);
                stringBuilder.append(GROUP_BY);
                stringBuilder.append(ORDER_BY);
                query = stringBuilder.toString();
                return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), query, new String[]{EventEdgeApplication.EVENT_ID, sorting, timeNow, sorting, EventEdgeApplication.EVENT_ID});
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;
    }

    /**
     * The caller owns the returned cursor and must close it. The result is null if the query
     * throws.
     */
    public static Cursor getMyScheduleListForAlarm() {
        Cursor mCursor = null;
        try {
            mCursor = DatabaseUtil.getDatabaseInstance().rawQuery(
                    GET_MYAGENDA_LIST_FOR_REMINDER_BYTIME_FOR_ALL,
                    new String[]{EventEdgeApplication.EVENT_ID});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mCursor;
    }

    /**
     * Builds a search query whose argument list grows in step with each fragment appended, so the
     * two stay in the same order. With no searchText, the pattern "%%" matches any non-null value.
     * The grouping column follows the sort mode, and the method returns null if any step throws.
     */
    static SQLiteCursorLoader getSearchingList(Context context, Bundle params) {
        String query;

        String timeNow;
        timeNow = getEventCurrentTime();
        String searchString = "%" + "%";
        String sorting = null;
        int sortmode = ScheduleActivity.BY_TIME;
        boolean isInMysc = false;
        try {
            if (params != null) {
                if (params.containsKey("searchText"))
                    searchString = "%" + params.getString("searchText") + "%";
                if (params.containsKey("sorting"))
                    sorting = params.getString("sorting");
                if (params.containsKey("isInMtSc"))
                    isInMysc = params.getBoolean("isInMtSc");
                if (params.containsKey("sortmode"))
                    sortmode = params.getInt("sortmode");
            }
            ArrayList<String> args = new ArrayList<String>();
            args.add(EventEdgeApplication.EVENT_ID);
            String query_list = GET_AGENDA_LIST_NEW1;
            // Unlike getSortingList, search always inserts the category filter in category mode.
            // Its argument is added right after the leading event id, which matches its place
            // inside the color subquery.
            if (sortmode == ScheduleActivity.BY_CATEGORY) {
                query_list = query_list.replace("#", " AND ec.category_id = ? ");
                args.add(sorting);
            } else
                query_list = query_list.replace("#", "");
            StringBuilder stringBuilder = new StringBuilder(query_list);
            // This value fills the is_happening placeholder of the base select list. In happening
            // mode, the two values added below belong to the CASE in GET_HAPPENING_GROUP_BY, which
            // comes after it.
            args.add(timeNow);
            if (sortmode == ScheduleActivity.BY_TIME)
                stringBuilder.append(GET_TIME_GROUP_BY);
            else if (sortmode == ScheduleActivity.BY_LOC) {

                stringBuilder.append(GET_LOCATION_GROUP_BY);
            } else if (sortmode == ScheduleActivity.BY_HAPPENING_NOW) {
                stringBuilder.append(GET_HAPPENING_GROUP_BY);
                args.add(timeNow);
                args.add(timeNow);
            } else {
                stringBuilder.append(GET_CATEGORY_GROUP_BY);
            }
            stringBuilder.append(GET_AGENDA_LIST_NEW2);

            if (sortmode == ScheduleActivity.BY_CATEGORY) {
                stringBuilder.append(JOIN_AGENDA_CATEGORIES);
                stringBuilder.append(JOIN_CATEGORIES);
            }
            // custom field values, searched along with title and location
            stringBuilder.append(" LEFT JOIN event_small_aux AS esa ON esa.fk_feature_id=? AND esa.fk_event_id=? AND esa.status = 'A' LEFT JOIN event_small_aux_data AS esad ON esad.fk_record_id = _id AND esad.fk_small_field_id = esa.small_field_id AND esad.status= 'A' ");
            stringBuilder.append(" LEFT JOIN event_large_aux AS ela ON ela.fk_feature_id=? AND ela.fk_event_id=? AND ela.status = 'A' LEFT JOIN event_large_aux_data AS elad ON elad.fk_record_id = _id AND elad.fk_large_field_id = ela.large_field_id AND elad.status= 'A' ");
            // These bind the two joins above in order: feature id 1 and the event id for esa, then
            // the same pair for ela.
            args.add(String.valueOf(1));
            args.add(EventEdgeApplication.EVENT_ID);
            args.add(String.valueOf(1));
            args.add(EventEdgeApplication.EVENT_ID);
            stringBuilder.append(WHERE_AGENDA_SEARCH);
            args.add(searchString);
            args.add(searchString);
            args.add(searchString);
            args.add(searchString);
            // The personal-schedule condition has no placeholder, so it adds nothing to args. Only
            // the status fragment that follows adds the final event id.
            if (isInMysc)
                stringBuilder.append(WHERE_ON_MY_SCHEDULE);
            stringBuilder.append(WHERE_STATUS_EVENT_USER);
            args.add(EventEdgeApplication.EVENT_ID);
            // In category mode, grouping by category and agenda makes a session appear under each
            // matching category, the same as in the normal category list.
            if (sortmode == ScheduleActivity.BY_CATEGORY)
                stringBuilder.append(GROUP_BY_CATEGORY);
            else
                stringBuilder.append(GROUP_BY);
            stringBuilder.append(ORDER_BY);
            query = stringBuilder.toString();
            String[] array = args.toArray(new String[args.size()]);
            return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), query, array);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null when no visible session of the event is running now. When one is, only its
     * title is set on the result.
     */
    public static SessionVO getHappeningAgenda() {
        Cursor mCursor = null;
        SessionVO session = null;
        try {
            mCursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_HAPPN_NOW, new String[]{String.valueOf(getEventCurrentTime()), EventEdgeApplication.EVENT_ID});
            if (mCursor.moveToFirst()) {
                session = new SessionVO();
                session.setTitle(mCursor.getString(mCursor.getColumnIndex("agenda_title")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, mCursor);
        }
        return session;
    }

    /**
     * Counts distinct visible sessions of the current event that are running at the present event
     * time. The result is 0 when none are running or when the query fails.
     */
    public static int getHappeningAgendaCount() {
        Cursor mCursor = null;
        int count = 0;
        try {
            mCursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_HAPPN_NOW_COUNT, new String[]{String.valueOf(getEventCurrentTime()), EventEdgeApplication.EVENT_ID});
            if (mCursor.moveToFirst()) {
                count = mCursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, mCursor);
        }
        return count;
    }

    /**
     * Appends the event's days to the given list and does not clear it first. In personal-schedule
     * mode it starts with the "ALL" entry. Each entry maps "id" to the raw "yyyy-MM-dd" day and
     * "value" to the display text.
     */
    static List<HashMap<String, String>> getDateList(boolean isMysch, List<HashMap<String, String>> dateList) {
        Cursor mCursor = null;
        try {
            if (isMysch)
                mCursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_MYSC_DIST_DATES, new String[]{EventEdgeApplication.EVENT_ID});
            else
                mCursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_DIST_DATES, new String[]{EventEdgeApplication.EVENT_ID});


            if (isMysch)
                setFirstPageWithTitleAsAll(dateList);
            if (mCursor.moveToFirst()) {
                HashMap<String, String> map_dates;

                String formattedDate = null;

                SimpleDateFormat dateFormatter = DateUtil.getDbDateParser();
                do {
                    map_dates = new HashMap<String, String>();
                    map_dates.put("id", mCursor.getString(0));
                    try {
                        // The day string alone does not match the full date-time parser, so a
                        // fixed time part is added before parsing. If parsing fails, the entry is
                        // still added with a null value.
                        Date date = dateFormatter.parse(mCursor.getString(0) + " 23:58:58");
                        formattedDate = DateUtil.getDisplayDate(date);
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                        formattedDate = null;
                    }
                    map_dates.put("value", formattedDate);
                    dateList.add(map_dates);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, mCursor);
        }
        return dateList;
    }

    /**
     * Adds the entry whose id is "ALL" and whose value is "All". getSortingList recognizes this id
     * as the unfiltered personal-schedule page.
     */
    private static void setFirstPageWithTitleAsAll(List<HashMap<String, String>> list) {
        HashMap<String, String> map_tracks = new HashMap<String, String>();
        map_tracks.put("id", FIRST_PAGE_AS_ALL_ID);
        map_tracks.put("value", FIRST_PAGE_AS_ALL_TAG_VALUE);
        list.add(map_tracks);
    }

    /**
     * In personal-schedule mode, the GET_MYSC_DIST_LOCS join adds a fourth placeholder, which is
     * bound to the event id. Rows with a null id or an empty name are skipped. The given list is
     * appended to, not cleared.
     */
    static List<HashMap<String, String>> getLocationList(boolean isMysch, List<HashMap<String, String>> dateList) {
        Cursor mCursor = null;
        try {
            String query;
            String[] args;
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            StringBuilder sb = new StringBuilder(GET_DIST_LOCS);
            if (isMysch) {
                sb.append(GET_MYSC_DIST_LOCS);
                args = new String[]{
                        EventEdgeApplication.EVENT_ID,
                        String.valueOf(1),
                        EventEdgeApplication.EVENT_ID,
                        EventEdgeApplication.EVENT_ID
                };
            } else {
                args = new String[]{
                        EventEdgeApplication.EVENT_ID,
                        String.valueOf(1),
                        EventEdgeApplication.EVENT_ID
                };
            }
            query = sb.append(GET_DIST_LOCS_WHERE).toString();

            mCursor = db.rawQuery(query, args);
            if (isMysch)
                setFirstPageWithTitleAsAll(dateList);
            if (mCursor.moveToFirst()) {
                do {
                    String locId = mCursor.getString(0);
                    String locName = mCursor.getString(1);
                    if (locId != null && locName != null && locName.length() > 0) {
                        HashMap<String, String> map_locations = new HashMap<String, String>();
                        map_locations.put("id", locId);
                        map_locations.put("value", locName);
                        dateList.add(map_locations);
                    }
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, mCursor);
        }
        return dateList;
    }

    /**
     * Unlike the day and location lists, this one clears the given list first, so calling it again
     * rebuilds the list instead of adding duplicates. Each entry maps "id" to category_id and
     * "value" to category_name.
     */
    static List<HashMap<String, String>> getTrackList(boolean isMysch, List<HashMap<String, String>> list) {
        Cursor mCursor = null;
        try {
            String query;
            String[] args;
            list.clear();
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            StringBuilder sb = new StringBuilder(GET_DIST_TRACKS);
            if (isMysch) {
                sb.append(GET_MYSC_DIST_TRACKS);
                args = new String[]{
                        EventEdgeApplication.EVENT_ID,
                        String.valueOf(1),
                        EventEdgeApplication.EVENT_ID,
                        EventEdgeApplication.EVENT_ID
                };
            } else {
                args = new String[]{
                        EventEdgeApplication.EVENT_ID,
                        String.valueOf(1),
                        EventEdgeApplication.EVENT_ID
                };
            }
            query = sb.append(GET_DIST_TRACKS_WHERE).toString();

            mCursor = db.rawQuery(query, args);

            if (isMysch)
                setFirstPageWithTitleAsAll(list);

            if (mCursor.moveToFirst()) {
                do {
                    HashMap<String, String> map_tracks = new HashMap<String, String>();
                    map_tracks.put("id", mCursor.getString(0));
                    map_tracks.put("value", mCursor.getString(1));
                    list.add(map_tracks);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, mCursor);
        }
        return list;
    }

    /**
     * Returns the session's speakers in first-name order, as pairs of full name and person id. The
     * list is empty when there are none or when the query fails.
     */
    static List<LableValue> getSessionSpeakers(String agendaId) {
        Cursor cursor = null;
        List<LableValue> speakers = new ArrayList<LableValue>();
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_SESSION_SPEAKERS, new String[]{agendaId});
            while (cursor.moveToNext()) {
                speakers.add(new LableValue(cursor.getString(1), cursor.getString(0)));
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return speakers;
    }

    /**
     * The result is true when a matching row exists at all. A database failure gives false.
     */
    static boolean isAddedFromBackend(String agendaId) {
        Cursor cursor = null;
        boolean added = false;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(IS_ADDED_FROM_BACKEND, new String[]{agendaId});
            if (cursor.getCount() > 0)
                added = true;
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return added;
    }

    static boolean isInMySchedule(String agendaId) {
        Cursor cursor = null;
        boolean added = false;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(IS_IN_MYSCHEDULE, new String[]{agendaId});
            if (cursor.getCount() > 0)
                added = true;
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return added;
    }

    /**
     * The result is true only when SHOULD_SHOW_REMINDER returns a row, meaning the session is
     * active, visible, scheduled and has reminders on.
     */
    static boolean shouldShowReminder(String agendaId) {
        Cursor mCursor = null;
        boolean success = false;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            mCursor = db.rawQuery(SHOULD_SHOW_REMINDER, new String[]{agendaId});
            if (mCursor.moveToFirst()) {
                success = true;
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, mCursor);
        }
        return success;
    }

    /**
     * insertMySchedules uses this to keep the existing local reminder flag when a synced entry is
     * refreshed.
     */
    private static boolean isInMyScheduleAndShowReminder(String agendaId) {
        Cursor cursor = null;
        boolean added = false;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(IS_IN_MYSCHEDULE_AND_SHOW_REMINDER, new String[]{agendaId});
            if (cursor.getCount() > 0)
                added = true;
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return added;
    }

    /**
     * Deletes only the local personal-schedule row for the current event. It does not touch
     * calendar entries, alarms or the server queue.
     */
    static void removeMySchedule(String agendaId) {
        SQLiteStatement myScheduleStatement = null;
        try {
            myScheduleStatement = DatabaseUtil.getDatabaseInstance().compileStatement(REMOVE_MYSCHEDULE);
            myScheduleStatement.bindString(1, agendaId);
            myScheduleStatement.bindString(2, EventEdgeApplication.EVENT_ID);
            myScheduleStatement.execute();
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(myScheduleStatement, null);
        }
    }

    /**
     * Stores pushId in the calendar_event_id column, or an empty string when pushId is empty. The
     * modified column is left null. The reminder flag is stored in the form CommonUtil.toString
     * produces. AlarmUtil.checkNow runs after the insert, so it reads the new row.
     */
    static void addMySchedule(Context context, String agendaId, String pushId, boolean shouldRemind) {
        SQLiteStatement stmt = null;
        String eventEntryId = "";
        try {
            stmt = DatabaseUtil.getDatabaseInstance().compileStatement(ADD_TO_MYSCHEDULE);
            stmt.bindString(1, agendaId);
            if (!TextUtils.isEmpty(pushId)) eventEntryId = pushId;
            stmt.bindString(2, eventEntryId);
            stmt.bindNull(3);
            stmt.bindString(4, EventEdgeApplication.EVENT_ID);
            stmt.bindString(5, CommonUtil.toString(shouldRemind));
            stmt.execute();
            AlarmUtil.checkNow(context);
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(stmt, null);
        }
    }

    /**
     * Queues the session change for the server instead of sending it now. The request object gains
     * {"sessions": [agendaId]}, and eventType is passed through as the queued operation name.
     */
    static void postMySchedule(Context context, String agendaId, String eventType) {
        JSONObject jsonObject = AccountsAPI.getEERequestJSONObject();
        try {
            JSONArray jsonData = new JSONArray();
            jsonData.put(agendaId);
            jsonObject.put("sessions", jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        QueueDAO.addToQueue(context, jsonObject, "t_my_schedule", eventType);
    }

    /**
     * Sends the same {"sessions": [agendaId]} body at once to the given URL and returns the
     * response from AccountsAPI.
     */
    static JSONObject postMyScheduleLive(String agendaId, String url) {
        JSONObject jsonObject = AccountsAPI.getEERequestJSONObject();
        try {
            JSONArray jsonData = new JSONArray();
            jsonData.put(agendaId);
            jsonObject.put("sessions", jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice(url, jsonObject);
    }

    /**
     * Queues an "addCheckIn" record for table event_agendas, with body {"sessions": [agendaId]}.
     */
    private static void postCheckIn(Context context, String agendaId) {

        JSONObject jsonObject = AccountsAPI.getEERequestJSONObject();
        try {
            JSONArray jsonData = new JSONArray();
            jsonData.put(agendaId);
            jsonObject.put("sessions", jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        QueueDAO.addToQueue(context, jsonObject, "event_agendas", "addCheckIn");
    }

    /**
     * Returns true when IS_TIME_CLASHES finds any personal-schedule row. A database failure gives
     * false.
     */
    static boolean isTimeClashes(String startTime, String endTime) {
        Cursor cursor = null;
        boolean clashes = false;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(IS_TIME_CLASHES, new String[]{startTime, startTime, endTime,startTime,endTime, EventEdgeApplication.EVENT_ID});
            if (cursor.getCount() > 0)
                clashes = true;
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return clashes;
    }

    /**
     * Returns an empty string when the session has no note. Only the first matching row is read.
     */
    static String getNotes(String fk_session_id) {
        String note = "";
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GETNOTES, new String[]{fk_session_id});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                note = cursor.getString(cursor.getColumnIndex("note"));
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return note;
    }

    /**
     * The note row carries the session id and the current event id. With INSERT OR REPLACE,
     * whether an existing row is replaced depends on the table's unique constraints.
     */
    static void saveNotes(String newNote, String sessionId) {
        SQLiteDatabase db;
        try {
            db = DatabaseUtil.getDatabaseInstance();
            SQLiteStatement stmt = db.compileStatement(INSERTNOTES);
            stmt.bindString(1, newNote);
            stmt.bindString(2, sessionId);
            stmt.bindString(3, EventEdgeApplication.EVENT_ID);
            stmt.execute();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored start and end strings, at index 0 and 1, without reformatting them.
     */
    static String[] getScheduleTime(String sessionId) {
        String time[] = new String[2];
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_SCHEDULE_DETAIL, new String[]{sessionId + ""});
            cursor.moveToFirst();
            time[0] = cursor.getString(cursor.getColumnIndex("start_time"));
            time[1] = cursor.getString(cursor.getColumnIndex("end_time"));
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return time;
    }

    /**
     * Maps each category id to a color int. A missing or unparsable code becomes the fallback gray
     * "#999999".
     */
    static HashMap<String, Integer> getCatColors() {
        HashMap<String, Integer> catIdVsColor = new HashMap<String, Integer>();
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_CAT_COLORS, null);
            if (cursor.moveToFirst()) {
                do {
                    int catColor = GraphicsUtil.parseColor(cursor.getString(1), "#999999");
                    catIdVsColor.put(cursor.getString(0), catColor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return catIdVsColor;
    }

    /**
     * Returns 0 when the query throws. Otherwise it is the count produced by GET_MYSC_COUNT.
     */
    static int getMyScheduleCount() {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_MYSC_COUNT, null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return count;
    }

    /**
     * Returns the title at index 0 and the formatted time range at index 1. The result is null
     * only if the query throws before the array is created.
     */
    private static String[] getScheduleBasicInfoForNote(Context context, String fk_session_id) {
        String time[] = null;
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_SCHEDULE_DETAIL, new String[]{fk_session_id + ""});
            time = new String[2];
            cursor.moveToFirst();
            time[0] = cursor.getString(cursor.getColumnIndex("agenda_title"));
            time[1] = getDisplayTime(context, cursor.getString(cursor.getColumnIndex("start_time")),
                    cursor.getString(cursor.getColumnIndex("end_time")));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return time;
    }

    /**
     * Parses both stored times in the event's time zone, formats start time, end time and start
     * date, and fills the schedule_detail_full_datetime resource with them in that order. A parse
     * failure gives an empty string.
     */
    public static String getDisplayTime(Context context, String startTimeStr, String endTimeStr) {
        try {
            Date startTime = DateUtil.parseDBDateInEventTime(startTimeStr);
            Date endTime = DateUtil.parseDBDateInEventTime(endTimeStr);
            String time = DateUtil.getTimeDateLowercase(startTime);
            String date = DateUtil.getDisplayDateInEventTimeZone(startTimeStr);
            String endSTime = DateUtil.getTimeDateLowercase(endTime);
            return context.getString(R.string.schedule_detail_full_datetime, time, endSTime, date);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        return "";
    }


    /**
     * Returns an empty string if the session is missing or inactive and reading the row throws.
     */
    public static String getSessionName(String agendaId) {
        Cursor cursor = null;
        String name = "";
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_SCNAME, new String[]{agendaId + ""});
            cursor.moveToFirst();
            name = cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return name;
    }

    /**
     * The first row supplies the id, title, times, check-in flag, featured flag, display date,
     * location and first category. Each later row adds only its category, because GET_AGENDA_VO
     * returns one row per linked category. If anything throws, the method returns whatever had
     * been built up to that point, which is null when no row was found.
     */
    static SessionVO getSession(Context context, String sessionId) {
        Cursor cursor = null;
        SessionVO session = null;
        ArrayList<LableValue> categories;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_AGENDA_VO, new String[]{sessionId});
            if (cursor.moveToFirst()) {
                session = new SessionVO();
                categories = new ArrayList<LableValue>(2);
                session.setId(cursor.getLong(cursor.getColumnIndex("agenda_id")));
                session.setTitle(cursor.getString(cursor.getColumnIndex("agenda_title")));
                String timeStr = cursor.getString(cursor.getColumnIndex("start_time"));
                session.setStartTime(ScheduleDateUtil.getDBDate(timeStr).getTime());
                session.setStartTimeStr(timeStr);
                timeStr = cursor.getString(cursor.getColumnIndex("end_time"));
                session.setEndTimeStr(timeStr);
                session.setEndTime(ScheduleDateUtil.getDBDate(timeStr).getTime());
                if (cursor.getInt(cursor.getColumnIndex("checked_in")) == 0)
                    session.setCheckedIn(false);
                else
                    session.setCheckedIn(true);
                // A featured value of "Y", in any letter case, marks the session as featured.
                // Every other value leaves it unfeatured.
                if (cursor.getString(cursor.getColumnIndex("featured")).equalsIgnoreCase("Y"))
                    session.setFeature(true);
                else
                    session.setFeature(false);
                String date = getDisplayTime(context, cursor.getString(cursor.getColumnIndex("start_time")),
                        cursor.getString(cursor.getColumnIndex("end_time")));
                session.setDate(date);
                int colId = cursor
                        .getColumnIndex("category_id");
                int colTitle = cursor
                        .getColumnIndex("category_name");

                String type = cursor.getString(colId);
                String tag = cursor.getString(colTitle);

                if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(tag)) {
                    categories.add(new LableValue(tag, type));
                }
                int locColId = cursor.getColumnIndex("location_id");
                int locColTitle = cursor
                        .getColumnIndex("location_name");

                type = cursor.getString(locColId);
                tag = cursor.getString(locColTitle);

                if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(tag))
                    session.setLocation(new LableValue(tag, type));

                // further rows of the same session only carry additional categories
                if (cursor.moveToNext()) {
                    do {
                        String type1 = cursor.getString(colId);
                        String tag1 = cursor.getString(colTitle);
                        if (!TextUtils.isEmpty(type1) && !TextUtils.isEmpty(tag1)) {
                            categories.add(new LableValue(tag1, type1));
                        }
                    } while (cursor.moveToNext());

                }
                session.setCategories(categories);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return session;
    }

    /**
     * Returns -1 when the agenda has no personal-schedule row. Callers go on to use the id only
     * when it is greater than zero.
     */
    static int getCalendarEventID(String sessionSactualId) {
        Cursor cursor = null;
        int id = -1;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_CALENDER_EVENT_ID, new String[]{sessionSactualId + ""});
            if (cursor.moveToFirst())
                id = cursor.getInt(cursor.getColumnIndex("calendar_event_id"));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return id;
    }

    /**
     * Returns the calendar id saved under "selected_calendar_id", or 1 when none has been saved.
     */
    static int listSelectedCalendars(Context context) {
        return SharedPreferenceUtil.getInt("selected_calendar_id", 1);
    }

    /**
     * Inserts an event into the chosen device calendar and returns the new event row id, taken
     * from the last path segment of the returned URI. It returns null when WRITE_CALENDAR is not
     * granted. Start and end are the stored times converted to epoch milliseconds. The event time
     * zone is the device default.
     */
    static String makeNewCalendarEntry(Context context, int calID, String session_id) {
        String eventID = null;

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {

            ContentResolver cr = context.getContentResolver();

            ContentValues values = new ContentValues();
            SessionVO session = getSession(context, session_id);
            values.put(CalendarContract.Events.CALENDAR_ID, calID);
            values.put(CalendarContract.Events.TITLE, session.getTitle());
            values.put(CalendarContract.Events.DESCRIPTION, session.getDescription());


            if (session.getLocation() != null)
                values.put(CalendarContract.Events.EVENT_LOCATION, session.getLocation().getLable());

            try {
                // If a time fails to parse, that exception is caught here. The insert then goes
                // ahead without DTSTART and DTEND.
                values.put(CalendarContract.Events.DTSTART, ScheduleDateUtil.getDBDate(session.getStartTimeStr()).getTime());

                values.put(CalendarContract.Events.DTEND, ScheduleDateUtil.getDBDate(session.getEndTimeStr()).getTime());

            } catch (Exception e) {
                e.printStackTrace();
            }
            values.put(CalendarContract.Events.ALL_DAY, 0);   // 0 for false, 1 for true

            values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED); // 0 - tentative, 1- confirmed

            values.put(CalendarContract.Events.HAS_ALARM, 0);


            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            Uri resultUri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            eventID = resultUri.getLastPathSegment();
        }
        return eventID;
    }

    /**
     * Marks the session as checked in locally first, and queues the server post only after the
     * update succeeds. If the update throws DbException, nothing is queued.
     */
    static void checkIn(Context context, String agendaId) {
        SQLiteStatement statement = null;
        try {
            statement = DatabaseUtil.getDatabaseInstance().compileStatement(CHECK_IN_TO_AGENDA);
            statement.bindString(1, agendaId);
            statement.execute();
            postCheckIn(context, agendaId);

        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }
    }

    /**
     * Does nothing without WRITE_CALENDAR permission. Otherwise it deletes the calendar event row
     * with the given id.
     */
    static void deleteCalendarEntry(Context context, int rowID) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            Uri deleteUri;
            deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, rowID);
            context.getContentResolver().delete(deleteUri, null, null);
        }
    }

    /**
     * Moves the current event time forward by AlarmUtil.getTimeDifference and asks whether the
     * session still starts later than that. For example, with the time at 10:00:00 and a
     * difference of 900000 ms, the test time is 10:15:00, so a session starting at 10:10:00 gives
     * false. Any exception also gives false.
     */
    static boolean canShowReminderOption(String agenda_id) {

        boolean canShow = false;
        Cursor mCursor = null;
        try {

            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            Date dbDate = DateUtil.getDBDate(getEventCurrentTime());
            Calendar cal = Calendar.getInstance();
            cal.setTime(dbDate);
            long timeDiff = AlarmUtil.getTimeDifference();
            long newtime = cal.getTimeInMillis();
            cal.setTimeInMillis(newtime + timeDiff);
            mCursor = db.rawQuery(CAN_SHOW_REMINDER, new String[]{DateUtil.getDbDateParser().format(cal.getTime()), agenda_id});

            if (mCursor.moveToFirst()) {
                if (mCursor.getInt(0) == 1) {
                    canShow = true;
                } else
                    canShow = false;
            }

        } catch (Exception e) {
            canShow = false;
        } finally {
            DatabaseUtil.closeResource(null, mCursor);
        }
        return canShow;
    }

    /**
     * Compares the current event time with the session's start and end, using IS_HAPPENING. A
     * missing session or any exception gives false.
     */
    static boolean isHappeningNow(String sessionid) {

        boolean is_happening = false;
        Cursor mCursor = null;
        try {

            mCursor = DatabaseUtil.getDatabaseInstance().rawQuery(IS_HAPPENING, new String[]{getEventCurrentTime(), sessionid});
            if (mCursor.moveToFirst()) {
                if (mCursor.getInt(0) == 1) {
                    is_happening = true;
                } else
                    is_happening = false;
            }

        } catch (Exception e) {
            is_happening = false;
        } finally {
            DatabaseUtil.closeResource(null, mCursor);
        }
        return is_happening;
    }

    /**
     * Builds share text for one note: title, a newline, time range, a newline, then two blank-line
     * characters, then the note. Nothing is returned but an empty string when the session has no
     * note.
     */
    static String getFormatedNote(Context context, String fk_session_id) {
        StringBuilder str = new StringBuilder();


        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GETNOTES, new String[]{fk_session_id + ""});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                String timeLocNote[] = getScheduleBasicInfoForNote(context, fk_session_id);
                for (String s : timeLocNote) {
                    str.append(s);
                    str.append("\n");
                }

                str.append("\n\n");
                str.append(cursor.getString(cursor.getColumnIndex("note")));
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return str.toString();
    }

    /**
     * Repeats the single-note layout for each note of the current event, and adds a "---" line
     * with blank lines around it after each one. The result is empty when there are no notes.
     */
    static String getAllFormatedNote(Context context) {
        StringBuilder str = new StringBuilder();
        Cursor cursor = null;

        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GETALLTNOTES, new String[]{EventEdgeApplication.EVENT_ID});
            int noteCount = cursor.getCount();
            if (noteCount > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < noteCount; i++) {
                    String timeLocNote[] = getScheduleBasicInfoForNote(context, cursor.getString(0));
                    for (String s : timeLocNote) {
                        str.append(s);
                        str.append("\n");
                    }
                    str.append("\n\n");
                    str.append(cursor.getString(1));
                    str.append("\n\n");
                    str.append("---");
                    str.append("\n\n");
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return str.toString();
    }

    /**
     * Reads columns by position, matching the select list of GET_SPONSOR_FOR_SCHEDULE: logo, link,
     * id, name. The list is empty when the agenda has no active sponsors.
     */
    static List<SponsorVO> getSponsors(String agenda_id) {
        Cursor cursor = null;
        List<SponsorVO> list = new ArrayList<SponsorVO>();
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_SPONSOR_FOR_SCHEDULE, new String[]{agenda_id + ""});
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    SponsorVO vo = new SponsorVO();
                    vo.setSponsorImage(cursor.getString(0));
                    vo.setSponsorWebsite(cursor.getString(1));
                    vo.setSponsorID(cursor.getString(2));
                    vo.setLabel(cursor.getString(3));
                    list.add(vo);
                    cursor.moveToNext();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return list;
    }

    /**
     * Always returns a SponsorVO. When no row matches, its fields are left as the constructor set
     * them.
     */
    static SponsorVO getSponsorDetail(String sponsor_id) {
        SponsorVO sponsor = new SponsorVO();
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_SPONSER_DETAIL, new String[]{sponsor_id});
            if (cursor.moveToFirst()) {
                sponsor.setSponsorID(sponsor_id);
                sponsor.setFeatureId(cursor.getInt(cursor.getColumnIndex("fk_feature_id")));
                sponsor.setSponsorPhone(cursor.getString(cursor.getColumnIndex("sponsor_phone")));
                sponsor.setSponsorWebsite(cursor.getString(cursor.getColumnIndex("sponsor_link")));
                sponsor.setSponsorEmail(cursor.getString(cursor.getColumnIndex("sponsor_email")));
                sponsor.setLabel(cursor.getString(cursor.getColumnIndex("sponsor_name")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return sponsor;
    }

    /**
     * When the event's reminder setting is non-zero, returns the alarm lead time in whole minutes;
     * for example, 900000 ms gives "15". Otherwise, or on an exception, it returns "5".
     */
    static String getReminderInterval() {
        try {
            if (EventPreferenceUtil.getInt("mySchedule_reminder", EventEdgeApplication.EVENT_ID, 0) != 0) {
                long interval = AlarmUtil.getTimeDifference();
                long intervalInMinutes = interval / 60 / 1000;
                return String.valueOf(intervalInMinutes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "5";
    }

    /**
     * Rebuilds a PendingIntent with the same action, package and request code as the alarm's,
     * because AlarmManager.cancel matches on those values. requestCode must parse as an int;
     * otherwise Integer.parseInt throws NumberFormatException.
     */
    static void removeAlertNotification(Context context, String requestCode) {
        AlarmManager alarmManager;
        Intent intent;
        PendingIntent pendingIntent;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        intent = new Intent("com.receivers");
        intent.setPackage(context.getPackageName());
        pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(requestCode), intent, 0);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * The arguments are bound in the order of the query: the session id for row_id first, then the
     * small-field id. The result is -1 when there is no active average-rating row.
     */
    static float getAvgRating(String sessionSmallFielsId, String sessionSactualId) {
        Cursor cursor = null;
        float rating = -1.0F;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_AVG_RATING, new String[]{sessionSactualId, (sessionSmallFielsId)});
            if (cursor.moveToFirst()) {
                rating = cursor.getFloat(0);
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return rating;
    }

    /**
     * Follows the same binding order as getAvgRating, but reads the user's own rating from a row
     * where is_rated is 1. The result is -1 when the user has not rated.
     */
    static float getMyRating(String sessionSmallFielsId, String sessionSactualId) {
        Cursor cursor = null;
        float rating = -1.0F;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_MY_RATING, new String[]{sessionSactualId, (sessionSmallFielsId)});

            if (cursor.moveToFirst()) {
                rating = cursor.getFloat(0);
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return rating;
    }


    /**
     * Copies the first row, agenda_title and note, into ContentValues. The note is null when the
     * session has no note, and the result is null when the session row is missing.
     */
    static ContentValues getNoteForSession(String sessionId) {
        ContentValues values = null;
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_NOTES_FOR_SESSION, new String[]{String.valueOf(sessionId)});
            if (cursor.moveToFirst()) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return values;
    }

    /**
     * Calendar entries are removed first, because their ids are read from the t_my_schedule rows
     * that the next step deletes. After that, the table's last-modified marker for the event is
     * reset through CommonsDAO.
     */
    public static void clearMyScheduleData(Context context, String fk_event_id) {
        clearDeviceCalendarEvents(context, fk_event_id);
        try {
            DatabaseUtil.getDatabaseInstance().delete("t_my_schedule",
                    "fk_event_id=?", new String[]{fk_event_id});
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonsDAO.resetLastModified("t_my_schedule", fk_event_id);
    }

    /**
     * Does nothing without WRITE_CALENDAR permission. An empty event id clears the calendar
     * entries of every personal-schedule row. Ids of 0 or less are skipped. A failure on one entry
     * is caught, so the loop continues with the rest.
     */
    public static void clearDeviceCalendarEvents(Context context, String fk_event_id) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED)
            return;
        long calID;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            if (!TextUtils.isEmpty(fk_event_id))
                cursor = db.rawQuery(GET_CALENDAR_ENTRIES1, new String[]{fk_event_id});
            else
                cursor = db.rawQuery("SELECT calendar_event_id FROM t_my_schedule", null);

            if (cursor.moveToFirst()) {
                do {
                    //Get the values
                    try {
                        calID = cursor.getLong(0);
                        if (calID > 0) {
                            Uri deleteUri;
                            deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calID);
                            context.getContentResolver().delete(deleteUri, null, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                while (cursor.moveToNext());
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    /**
     * Recreates each linked calendar entry, deleting the old event and inserting a new one into
     * the selected calendar, then stores the new id on the row. Rows with no id greater than zero
     * are left alone. A failure on one row does not stop the others.
     */
    public static void updateDeviceCalendarEvents(Context context, String fk_event_id) {
        if (TextUtils.isEmpty(fk_event_id)) return;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED)
            return;
        long calID;
        String session_id;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_CALENDAR_ENTRIES, new String[]{fk_event_id});
            if (cursor.moveToFirst()) {
                String eventID;
                int selectedCalendar = listSelectedCalendars(context);
                do {
                    //Get the values
                    try {
                        calID = cursor.getLong(0);
                        session_id = cursor.getString(1);
                        if (calID > 0) {
                            Uri deleteUri = null;
                            deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calID);
                            context.getContentResolver().delete(deleteUri, null, null);
                            if (selectedCalendar > 0) {
                                eventID = makeNewCalendarEntry(context, selectedCalendar, String.valueOf(session_id));
                                db.execSQL(UPDATE_CALENDAR_EVENT_ID, new String[]{eventID, session_id});
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                while (cursor.moveToNext());
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    /**
     * Applies server personal-schedule records one at a time. Status "D" removes the linked
     * calendar event and deletes the row for that agenda, event and app group. Any other status
     * replaces the row. Both statements are compiled once and reused, so bindings are cleared for
     * every record.
     */
    public static void insertMySchedules(Context context, JSONArray jSchedules) {

        SQLiteStatement insertStmt = null;
        SQLiteStatement deleteStmt = null;
        try {
            String status;
            boolean showReminder = false;
            String agenda_id;
            JSONObject jSchedule;
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            insertStmt = db.compileStatement(INSERT_MYSCHEDULE);
            deleteStmt = db.compileStatement(DELETE_MYSCHEDULE);
                int selectedCalendar = listSelectedCalendars(context);
                String eventID;
                int reminderSetting = EventPreferenceUtil.getInt("mySchedule_reminder",
                        EventEdgeApplication.EVENT_ID, 0);
                for (int i = 0; i < jSchedules.length(); i++) {
                    jSchedule = jSchedules.optJSONObject(i);
                    status = jSchedule.optString("status");
                    agenda_id = jSchedule.optString("fk_agenda_id", "0");
                    if (status.equalsIgnoreCase("D")) {

                        try {
                            if (getCalendarEventID(agenda_id) > 0) {
                                deleteCalendarEntry(context, getCalendarEventID(agenda_id));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        deleteStmt.clearBindings();
                        deleteStmt.bindString(1, agenda_id);
                        deleteStmt.bindString(2, jSchedule.optString("fk_event_id"));
                        deleteStmt.bindString(3, jSchedule.optString("fk_app_group_id"));
                        deleteStmt.execute();

                    } else {
                        // When add_by is absent, it is treated as "D". For "D", the existing local
                        // reminder flag is kept. Any other value turns reminders on exactly when
                        // the event's reminder setting is non-zero.
                        String added_by = jSchedule.optString("add_by", "D");
                        eventID = null;
                        if (added_by.equals("D"))
                            showReminder = isInMyScheduleAndShowReminder(agenda_id);
                        else
                            showReminder = (reminderSetting == 0) ? false : true;
                        // A calendar entry is recreated only when one already exists for the
                        // agenda. Otherwise eventID stays empty, and the stored row has no
                        // calendar link.
                        try {
                            if (getCalendarEventID(agenda_id) > 0) {
                                deleteCalendarEntry(context, getCalendarEventID(agenda_id));
                                if (selectedCalendar > 0) {
                                    eventID = makeNewCalendarEntry(context, selectedCalendar, agenda_id);

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        insertStmt.bindString(1, agenda_id);
                        insertStmt.bindString(2, jSchedule.optString("modified"));
                        insertStmt.bindString(3, jSchedule.optString("fk_event_id"));
                        insertStmt.bindString(4, jSchedule.optString("fk_app_group_id", "-1"));
                        insertStmt.bindString(5, added_by);
                        insertStmt.bindString(6, CommonUtil.toString(showReminder));
                        if (TextUtils.isEmpty(eventID)) eventID = "";
                        insertStmt.bindString(7, eventID);
                        insertStmt.execute();
                        insertStmt.clearBindings();
                    }
                }

        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(insertStmt, null);
            DatabaseUtil.closeResource(deleteStmt, null);
        }
    }

    /**
     * Mirrors the server's check-in records into event_check_in. Status "D" deletes by agenda id,
     * and every other status inserts or replaces the row with its check-in type and modified
     * value.
     */
    public static void insertCheckIn(JSONArray jCheckIn) {

        SQLiteStatement insertStmt = null;
        SQLiteStatement deleteStmt = null;


        try {
            String status;
            JSONObject jAgenda;
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            insertStmt = db.compileStatement(INSERT_TO_MYCHECK_IN);
            deleteStmt = db.compileStatement(DELETE_MYCHECK_IN);

            for (int i = 0; i < jCheckIn.length(); i++) {
                jAgenda = jCheckIn.optJSONObject(i);
                status = jAgenda.optString("status");

                if (status.equalsIgnoreCase("D")) {
                    deleteStmt.clearBindings();
                    deleteStmt.bindString(1, jAgenda.optString("fk_agenda_id"));
                    deleteStmt.execute();

                } else {
                    insertStmt.clearBindings();
                    insertStmt.bindString(1, jAgenda.optString("fk_agenda_id"));
                    insertStmt.bindString(2, jAgenda.optString("check_in_type"));
                    insertStmt.bindString(3, jAgenda.optString("modified"));
                    insertStmt.execute();
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(insertStmt, null);
            DatabaseUtil.closeResource(deleteStmt, null);
        }
    }

    /**
     * Logs "AddNote" to both analytics services only when the session has no note yet for the
     * event, so it has to run before the note is saved. The result is always false.
     */
    static boolean trackNoteAddedEvent(String sessionId, String fk_event_id) {
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(IS_ALREADY_NOTE_ADDED, new String[]{sessionId, fk_event_id});
            if (!cursor.moveToFirst()) {
                AnalyticsUtil.logEvent("AddNote");
                FlurryAgent.logEvent("AddNote");
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return false;
    }

    /**
     * Returns the number of rows, which after the GROUP BY equals the number of visible sessions
     * at the location. It returns 0 when there are none or on an exception.
     */
    public static int getAgendaCountByLocId(int locId) {
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_AGENDA_COUNT_BY_LOC_ID
                    , new String[]{String.valueOf(locId),
                            EventEdgeApplication.EVENT_ID});
            if (cursor.moveToFirst()) return cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return 0;
    }

    /**
     * Returns five ints in query order: pin id, map id, pin feature id, show_in_exhibitor and map
     * feature id. The result is null when no active map has a pin for the session.
     */
    static int[] getInteractiveMapId(String sessionSactualId) {
        Cursor cursor = null;
        int[] array = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_INTERACTIVE_MAP_FOR_SCHEDULE
                    , new String[]{sessionSactualId, String.valueOf(1)});
            if (cursor.moveToFirst()) {
                array = new int[5];
                array[0] = cursor.getInt(0);
                array[1] = cursor.getInt(1);
                array[2] = cursor.getInt(2);
                array[3] = cursor.getInt(3);
                array[4] = cursor.getInt(4);
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return array;
    }
}
