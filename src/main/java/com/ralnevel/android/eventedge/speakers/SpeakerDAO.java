/*
 * Builds and runs SQLite queries for event speakers: the speaker list, one speaker's details, the
 * agendas a speaker appears in, and whether a speaker is presenting at the current event time.
 * One-shot lookups run through DatabaseUtil.getDatabaseInstance().rawQuery and close their cursor
 * in a finally block. List queries are handed to a SQLiteCursorLoader, which runs them later. Each
 * query binds EventEdgeApplication.EVENT_ID and ScheduleDAO.getEventCurrentTime() as parameters.
 * Errors are caught and printed, so callers get an empty list, false or null instead of an
 * exception.
 */
package com.ralnevel.android.eventedge.speakers;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

/**
 * Stateless holder of SQL fragments and static query methods; nothing is cached between calls.
 */
public class SpeakerDAO {


    /**
     * Correlated scalar subquery that picks the colour of an agenda's active categories. Its one
     * placeholder is the event id. When an agenda has several categories, SQLite returns the first
     * row, here the category that sorts first by name.
     */
    public static final String GET_AGENDA_CATEGORY_COLOR = " (SELECT category_color_code " +
            "FROM event_agenda_categories eac, event_categories ec " +
            "WHERE ec.category_id = eac.fk_category_id " +
            "AND eac.fk_agenda_id = agenda_id " +
            "AND ec.fk_event_id = ? " +
            "AND ec.status = 'A' " +
            "AND eac.status = 'A' " +
            "ORDER BY category_name COLLATE NOCASE" +
            ") AS category_color_code ";

    /**
     * Placeholders in order: event id (inside the colour subquery), current time for is_happening,
     * then the person id. getSchedulesForSpeaker binds them in exactly that order. Private agendas
     * are kept only when a matching active app_user row with a connection_id joins. GROUP BY
     * agenda_id collapses the duplicate rows the category and location joins produce.
     */
    private static final String GET_AGENDA_LIST_BYSEAPKER = "SELECT DISTINCT agenda_id as _id," +
            "location_name,agenda_title,start_time, "
            +  GET_AGENDA_CATEGORY_COLOR + ","
            + " end_time, " +
            "CASE WHEN ? BETWEEN start_time AND end_time THEN 1 ELSE 0 END AS is_happening,  " +
            "myschedule_id IS NOT NULL AS on_schedule," +
            " featured" +
            " FROM event_agendas,event_agenda_people " +
            " " +

            " LEFT JOIN event_agenda_locations ON agenda_id = event_agenda_locations.fk_agenda_id " +
            "LEFT JOIN event_locations ON (location_id = event_agenda_locations.fk_location_id AND" +
            " event_locations.status = 'A' ) " +
            "LEFT JOIN event_agenda_categories ON agenda_id = event_agenda_categories.fk_agenda_id" +
            " LEFT JOIN event_categories ON (category_id =" +
            " event_agenda_categories.fk_category_id AND " +
            "event_categories.status = 'A' ) " +
            " LEFT JOIN t_my_schedule AS MS ON agenda_id = MS" +
            ".fk_agenda_id" +
                        " LEFT JOIN app_user ON app_user.record_id =" +
                    " event_agendas.agenda_id" +
                    " AND app_user.status  = 'A' " +
                    " AND feature_id = 1" +
                " " +
                " WHERE agenda_id = event_agenda_people.fk_agenda_id and" +
                " event_agenda_people.fk_person_id = ? AND event_agendas.status = 'A'  " +
                " AND event_agenda_people.status = 'A'  " +
                " AND (app_user.connection_id IS NOT NULL OR is_private = 0)" +
                " GROUP BY agenda_id ORDER BY start_time, " +
            "agenda_title COLLATE NOCASE ";
    /**
     * Column names used to build ORDER BY clauses, plus the Bundle keys read by
     * getSpeakersListCursor.
     */
    public static class Speakers {
        public static final String last_name = "last_name";
        public static final String first_name = "first_name";
        public static final String KEY_SEARCH = "searchtext";
        public static final String KEY_SORTTFLAG = "sortFlag";
    }

    /**
     * Head of the speaker-list SELECT. Its one placeholder is the current time. isSpeackingNow is
     * 1 when the person has at least one active, visible agenda whose start_time to end_time range
     * contains that time. The text ends with a comma, so a group_by column expression must be
     * appended next.
     */
    private static final String GET_SPEAKERS_FIELD = "SELECT person_id AS _id, first_name, last_name, " +
            "first_name || ' ' || last_name AS name, " +
            "person_image, job_title, " +
            "company_name, (SELECT COUNT(agenda_id) FROM event_agendas" +
            " LEFT JOIN event_agenda_people ON person_id = fk_person_id " +

            " LEFT JOIN app_user ON app_user.record_id =" +
                    " event_agendas.agenda_id" +
                    " AND app_user.status  = 'A' " +
                    " AND feature_id = 1" +
                " " +
                " WHERE event_agendas.status ='A' AND agenda_id = fk_agenda_id AND ? BETWEEN start_time AND end_time  " +
                "AND (app_user.connection_id IS NOT NULL OR is_private = 0)" +
                ") > 0 AS isSpeackingNow,  ";

    /**
     * Continues the select list after group_by and opens the WHERE clause. It has two
     * placeholders, both bound to the feature id: the first for the favorites join, the second for
     * event_people.
     */
    private static final String GET_SPEAKERS_FIELD_2 = ",event_people.featured, " +
            "favorite_id IS NOT NULL AS favorited " +
            "FROM event_people " +
            "LEFT JOIN event_agenda_people ON person_id = fk_person_id  " +
            " LEFT JOIN event_favorites ON person_id = fk_row_id AND event_favorites.status = 'A'" +
            " AND event_favorites.fk_feature_id =  ? " +
            " WHERE event_people.fk_feature_id = ? and event_people.status = 'A' ";

    /**
     * Appended last. It adds the event-id placeholder, which is therefore always the final bind
     * argument, then GROUP BY person_id, and leaves ORDER BY open for the sort columns.
     */
    private static final String ORDER_BY = " AND event_people.fk_event_id = ? group by person_id " +
            "ORDER BY ";

    /**
     * Placeholders: event id, then current time. There is no DISTINCT, so a person with two
     * running agendas is returned once per agenda.
     */
    private static final String GET_SPEAKERS_SPEAKING_NOW = "SELECT person_id FROM event_people " +
            "LEFT JOIN event_agenda_people ON person_id = fk_person_id " +
            "LEFT JOIN event_agendas ON agenda_id = fk_agenda_id AND event_agendas.status = 'A'  " +
                    "LEFT JOIN app_user ON app_user.record_id =" +
                    " event_agendas.agenda_id" +
                    " AND app_user.status  = 'A' " +
                    " AND feature_id = 1" +
                " "+

            "WHERE event_people.fk_event_id = ? AND event_agenda_people.status = 'A'  AND ? BETWEEN " +
                    "start_time AND end_time  " +
                    "AND (app_user.connection_id IS NOT NULL OR is_private = 0)";

    /**
     * Same query narrowed by a third placeholder, the person id; callers only test whether any row
     * comes back.
     */
    private static final String GET_SPEAKERS_SPEAKING_NOW_NEW = "SELECT person_id FROM event_people " +
            "LEFT JOIN event_agenda_people ON person_id = fk_person_id " +
            "LEFT JOIN event_agendas ON agenda_id = fk_agenda_id AND event_agendas.status = 'A'  " +
                    "LEFT JOIN app_user ON app_user.record_id =" +
                    " event_agendas.agenda_id" +
                    " AND app_user.status  = 'A' " +
                    " AND feature_id = 1" +
                " " +

            "WHERE event_people.fk_event_id = ? AND event_agenda_people.status = 'A'  AND ? BETWEEN " +
                    "start_time AND end_time  " +
                    "AND (app_user.connection_id IS NOT NULL OR is_private = 0) " +
                    "AND person_id = ?";

    /**
     * One placeholder, the person id. The favorites join matches on the person's own feature id
     * rather than on a bound value.
     */
    private static final String GET_SPEAKER_DETAILS = "SELECT first_name, person_image,last_name, " +
            "job_title, company_name, person_id AS _id, featured, " +
            "favorite_id IS NOT NULL AS favorited,event_people.fk_feature_id  " +
            "FROM event_people " +
            "LEFT JOIN event_favorites ON person_id = fk_row_id " +
            "AND event_favorites.fk_feature_id = event_people.fk_feature_id  " +
            "AND event_favorites.status = 'A'  " +
            "WHERE person_id = ? AND event_people.status = 'A'  ";


    /**
     * Filters on the favorited alias defined in the select list, which SQLite accepts in WHERE.
     */
    private static final String GET_ONLY_FAVORITED = " AND favorited = 1 ";

    private static final String GET_ONLY_FEATURED = " AND event_people.featured = 'Y' ";

    /**
     * Five placeholders, all bound to the same %text% pattern; the last one matches the combined
     * "first last" name.
     */
    private static final String GET_SEARCH = " AND (first_name LIKE ? OR last_name LIKE ? OR " +
            "company_name LIKE ? OR job_title LIKE ? OR first_name ||' '|| last_name LIKE ?) ";

    /**
     * One placeholder, the agenda id from event_agenda_people.
     */
    private static final String GET_BY_AGENDA = " AND fk_agenda_id = ? ";

    /**
     * The constant 0 puts every row into one group for speaking-now mode.
     */
    private static final String ADD_GROUP_SPEAKING_NOW = " 0 AS group_by  ";

    /**
     * Group key is the uppercased first character of the trimmed name, e.g. " ann" gives "A".
     */
    private static final String ADD_GROUP_FIRST_NAME = "upper(substr(TRIM(first_name),1,1)) AS " +
            "group_by ";

    private static final String ADD_GROUP_LAST_NAME = "upper(substr(TRIM(last_name),1,1)) AS " +
            "group_by ";

    /**
     * Returns the person ids of everyone presenting right now in the current event; the list is
     * empty when nobody is or when the query fails.
     */
    public static ArrayList<Integer> getSpeakersSpeakingNow() {
        ArrayList<Integer> speakerList = new ArrayList<Integer>();
        Cursor mCursor = null;
        try {
            mCursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_SPEAKERS_SPEAKING_NOW,
                    new String[]{EventEdgeApplication.EVENT_ID, ScheduleDAO.getEventCurrentTime()});
            // moveToFirst is false for an empty result, so the loop is skipped.
            if(mCursor.moveToFirst()){
                do{
                    speakerList.add(mCursor
                            .getInt(0));
                }while(mCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, mCursor);
        }

        return speakerList;
    }

    /**
     * True when the given person has at least one running, visible agenda in the current event.
     */
    public static boolean getSpeakersSpeakingNow(long id) {
        boolean speakingNow = false;
        Cursor mCursor = null;
        try {
            mCursor = DatabaseUtil.getDatabaseInstance().rawQuery
                    (GET_SPEAKERS_SPEAKING_NOW_NEW,
                    new String[]{EventEdgeApplication.EVENT_ID, ScheduleDAO.getEventCurrentTime(), String.valueOf(id)});
            if(mCursor.getCount() > 0)
                speakingNow = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, mCursor);
        }

        return speakingNow;
    }

    /**
     * Assembles the speaker-list SQL from the fragments and collects bind arguments in the same
     * order as the placeholders appear. Returns null if anything throws.
     */
    public static SQLiteCursorLoader getSpeakersListCursor(Context context, Bundle bundle) {
        // Sort modes: 0 = by first name, 1 = by last name, 2 = speaking now
        int sortBy = SpeakerActivity.SORT_MODE;
        String searchText = null;
        Constants.ListTab filter = null;
        String scheduleID = null;
        String featureid = null;

        StringBuffer sqlQuery = new StringBuffer();
        String groupBy = null;
        String[] whereArg = null;
        try {
            if (bundle != null) {
                // A non-empty search term is wrapped for LIKE, e.g. "ann" becomes "%ann%". An
                // empty string stays empty and is treated as no search below.
                if (bundle.containsKey(Speakers.KEY_SEARCH)) {
                    searchText = bundle.getString(Speakers.KEY_SEARCH);
                    if (!TextUtils.isEmpty(searchText))
                        searchText = "%" + bundle.getString(Speakers.KEY_SEARCH) + "%";
                }

                if (bundle.containsKey(Speakers.KEY_SORTTFLAG)) {
                    sortBy = bundle.getInt(Speakers.KEY_SORTTFLAG);
                }

                if (bundle.containsKey("scheduleid")) {
                    scheduleID = bundle.getString("scheduleid");
                }

                if (bundle.containsKey("extra_list_tab")) {
                    filter = (Constants.ListTab) bundle.getSerializable("extra_list_tab");
                }
                if (bundle.containsKey("extra_feature_id")) {

                    // The feature id arrives as an int and is bound as text.
                    featureid = String.valueOf(bundle.getInt("extra_feature_id"));
                }

            }

            // Sets the ORDER BY columns. Mode 2 uses last-name order here, but only the agenda
            // branch uses it; the other branch sorts by isSpeackingNow instead.
            switch (sortBy) {
                case 0:
                    groupBy = Speakers.first_name + " COLLATE NOCASE," + Speakers.last_name + " COLLATE NOCASE";
                    break;

                case 1:
                case 2:
                    groupBy = Speakers.last_name + " COLLATE NOCASE," + Speakers.first_name + " COLLATE NOCASE";
                    break;

                default:
                    groupBy = Speakers.last_name + " COLLATE NOCASE," + Speakers.first_name + " COLLATE NOCASE";
                    break;
            }
            // For modes 0 and 1, the group_by column must sit between the two select fragments,
            // because the first ends with a comma and the second begins with one.
            sqlQuery.append(GET_SPEAKERS_FIELD);
            if (sortBy != 2) {
                if (sortBy == 1) {
                    sqlQuery.append(ADD_GROUP_LAST_NAME);
                } else if (sortBy == 0) {
                    sqlQuery.append(ADD_GROUP_FIRST_NAME);
                }
                sqlQuery.append(GET_SPEAKERS_FIELD_2);

            } else {
            	sqlQuery.append(ADD_GROUP_SPEAKING_NOW).append(GET_SPEAKERS_FIELD_2);
            }

            // Any other tab value adds no filter.
            if (filter != null) {

                if (filter == Constants.ListTab.Featured) {
                    sqlQuery.append(GET_ONLY_FEATURED);
                } else if (filter == Constants.ListTab.Favorited) {
                    sqlQuery.append(GET_ONLY_FAVORITED);
                }
            }

            // Bind order with an agenda id: current time, feature id, feature id, agenda id, five
            // search patterns when searching, then event id. That is 5 arguments without search
            // and 10 with it.
            if (!TextUtils.isEmpty(scheduleID)) {
                sqlQuery.append(GET_BY_AGENDA);
                if (TextUtils.isEmpty(searchText)) {
                    whereArg = new String[]{ScheduleDAO.getEventCurrentTime(), featureid, featureid, scheduleID, EventEdgeApplication.EVENT_ID};
                } else {
                    sqlQuery.append(GET_SEARCH);
                    whereArg = new String[]{ScheduleDAO.getEventCurrentTime(), featureid, featureid, scheduleID, searchText, searchText,
                            searchText, searchText, searchText, EventEdgeApplication.EVENT_ID};
                }
                // ORDER_BY also closes the WHERE clause with the event filter, so it must follow
                // every WHERE fragment.
                sqlQuery.append(ORDER_BY).append(groupBy);

            } else {

                if (TextUtils.isEmpty(searchText)) {

                    // Without an agenda or search there are four placeholders: time, feature id,
                    // feature id, event id.
                    whereArg = new String[]{ScheduleDAO.getEventCurrentTime(), featureid, featureid, EventEdgeApplication.EVENT_ID};

                } else {
                    String currentTime = ScheduleDAO.getEventCurrentTime();
                    sqlQuery.append(GET_SEARCH);
                    // With search and no agenda there are nine placeholders: time, two feature
                    // ids, five patterns, event id.
                    whereArg = new String[]{currentTime, featureid, featureid, searchText, searchText, searchText, searchText, searchText, EventEdgeApplication.EVENT_ID};
                }
                if (sortBy == 2) {
                    // Speaking-now mode lists current presenters first, then orders by last name.
                    sqlQuery.append(ORDER_BY).append("  isSpeackingNow DESC ,").append(Speakers.last_name).append(" COLLATE NOCASE");
                } else {
                    sqlQuery.append(ORDER_BY).append(groupBy);
                }

            }

            // The loader runs the query later, on its own schedule, so whereArg must already match
            // the final SQL.
            return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), sqlQuery.toString(), whereArg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a loader for the agendas of the speaker in extra_speaker_id. Returns null when the
     * bundle is null, lacks that key, or construction throws.
     */
    public static SQLiteCursorLoader getSchedulesForSpeaker(Context context, Bundle bundle) {
        try {

            if (bundle != null) {
                if (bundle.containsKey("extra_speaker_id")) {
                    return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(),
                            GET_AGENDA_LIST_BYSEAPKER, new String[]{EventEdgeApplication.EVENT_ID,
                            ScheduleDAO.getEventCurrentTime(), String.valueOf(bundle.getLong("extra_speaker_id"))});
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads one speaker by person id into a SpeakerVO. Returns null when no active row matches or
     * the query fails.
     */
    public static SpeakerVO getSpeakerVO( long eventPeopleID) {

        Cursor mCursor = null;
        SpeakerVO speakerVO = null;

        try {

            // Only the first row is read; person_id is expected to identify a single row.
            mCursor = DatabaseUtil.getDatabaseInstance().rawQuery(
                    SpeakerDAO.GET_SPEAKER_DETAILS, new String[]{String.valueOf(eventPeopleID)});


            if (mCursor.moveToFirst()) {
                speakerVO = new SpeakerVO();
                speakerVO.setFirstname(mCursor.getString(mCursor
                        .getColumnIndex("first_name")));
                speakerVO.setLastname(mCursor.getString(mCursor
                        .getColumnIndex("last_name")));
                speakerVO.setJobtitle(mCursor.getString(mCursor
                        .getColumnIndex("job_title")));
                speakerVO.setCompanyname(mCursor.getString(mCursor
                        .getColumnIndex("company_name")));
                // The id column is read as an int and widened to long through string parsing.
                speakerVO.setId(Long
                        .parseLong(""
                                + mCursor
                                .getInt(mCursor
                                        .getColumnIndex("_id"))));
                speakerVO.setImageName(mCursor.getString(mCursor
                        .getColumnIndex("person_image")));
                speakerVO.setFavorited(CommonUtil.toBoolean(mCursor.getString(mCursor.getColumnIndex("favorited"))));
                // featured is stored as a flag, and only "Y" in either case counts as featured.
                speakerVO.setFeatured(mCursor.getString(mCursor.getColumnIndex("featured")).equalsIgnoreCase("Y"));
                speakerVO.setFeatureId(mCursor.getString(mCursor
                        .getColumnIndex("fk_feature_id")));

            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The null first argument leaves only the cursor to close.
            DatabaseUtil.closeResource(null, mCursor);
        }

        return speakerVO;
    }


}
