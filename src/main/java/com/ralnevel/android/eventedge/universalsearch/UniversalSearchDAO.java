/*
 * Builds the universal-search loader: it reads the dashboard's enabled modules, picks one SQL
 * template for each module according to its base feature id, and pairs it with a positional
 * argument array. Queries and argument arrays are kept in two parallel lists, so index i of the
 * arguments always binds query i, and both lists are handed to SQLiteCursorLoader. The templates
 * alias their columns to shared names such as _id, header, moduleid, image and main_feature_id, so
 * rows from different features can be shown together.
 */
package com.ralnevel.android.eventedge.universalsearch;

import android.content.Context;
import android.os.Bundle;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardDAO;
import com.ralnevel.android.eventedge.dashboard.ModuleVO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

public class UniversalSearchDAO {

    /**
     * Eight placeholders, bound in text order: the home-page, small-aux, large-aux and WHERE event
     * ids, then four LIKE patterns. The description is the location name only when the location's
     * status is not 'I'; otherwise it is an empty string. Privacy is decided per agenda: the
     * app_user join matches on the agenda's own id, so a private agenda appears only when that
     * join finds a connection_id.
     */
    public static String AGENDA =
            "SELECT DISTINCT agenda_id AS _id, listing_menu_title AS header, "
                    + "1 AS moduleId, agenda_title, 'DUMMY' AS subtitle, CASE WHEN event_locations.status<>'I' THEN location_name else '' END AS description, "
                    + "null AS image, null AS is_connected , start_time, end_time,  1 AS main_feature_id "
                    + "FROM event_agendas "
                    + "LEFT JOIN event_agenda_locations ON agenda_id=fk_agenda_id "
                    + "LEFT JOIN event_locations ON fk_location_id=location_id "
                    + " JOIN event_home_page hp "
                    + "ON hp.fk_feature_id = moduleid "
                    + "AND hp.status = 'A' "
                    + "AND hp.fk_event_id=? "
                    + " LEFT JOIN event_small_aux AS esa "
                    + "ON esa.fk_feature_id = moduleid "
                    + "AND esa.fk_event_id=? "
                    + "AND esa.status = 'A' "
                    + "LEFT JOIN event_small_aux_data AS esad "
                    + "ON esad.fk_record_id = _id "
                    + "AND esad.fk_small_field_id = esa.small_field_id "
                    + "AND esad.status= 'A'  "
                    + "LEFT JOIN event_large_aux AS ela "
                    + "ON ela.fk_feature_id = moduleid "
                    + "AND ela.fk_event_id=? "
                    + "AND ela.status = 'A' "
                    + "LEFT JOIN event_large_aux_data AS elad "
                    + "ON elad.fk_record_id = _id "
                    + "AND elad.fk_large_field_id = ela.large_field_id "
                    + "AND elad.status= 'A'  "
                    + "LEFT JOIN app_user "
                    + "ON app_user.record_id =event_agendas.agenda_id "
                    + "AND app_user.status  = 'A'  "
                    +"AND feature_id = 1 "
                    + " WHERE  event_agendas.fk_event_id = ? AND "
                    + "(agenda_title LIKE ? OR location_name LIKE ? OR esad.value LIKE ? OR elad.value LIKE ?) AND event_agendas.status='A' "
                    + "AND (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0)  "
                    + "ORDER BY start_time, agenda_title COLLATE NOCASE";

    public static final String JOIN_AGENDA_APP_USER = " LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 ";

    /**
     * Restricts results to modules that are active on the home page of the event bound to its
     * single placeholder, and exposes hp.is_private and hp.sort_order for filtering and ordering.
     */
    private static final String JOIN_EVENT_HOME_PAGE_2 = "JOIN event_home_page hp ON hp.fk_feature_id = moduleid AND hp.status = 'A' AND hp.fk_event_id=? ";
    /**
     * Each of these two joins adds one event-id placeholder. The aux value joins can yield several
     * rows per record, which is why the queries that use them select DISTINCT or group by _id.
     */
    private static final String JOIN_SMALL_AUX = " LEFT JOIN event_small_aux AS esa ON esa.fk_feature_id = moduleid AND esa.fk_event_id=? AND esa.status = 'A' LEFT JOIN event_small_aux_data AS esad ON esad.fk_record_id = _id AND esad.fk_small_field_id = esa.small_field_id AND esad.status= 'A' ";
    private static final String JOIN_LARGE_AUX = " LEFT JOIN event_large_aux AS ela ON ela.fk_feature_id = moduleid AND ela.fk_event_id=? AND ela.status = 'A' LEFT JOIN event_large_aux_data AS elad ON elad.fk_record_id = _id AND elad.fk_large_field_id = ela.large_field_id AND elad.status= 'A' ";
    /**
     * Matches only app_user rows whose record_id is -1 for the module's feature, so access is
     * granted per module rather than per record. Queries pair this join with "connection_id IS NOT
     * NULL OR hp.is_private = 0", which keeps rows from non-private modules or modules with a
     * matching connection.
     */
    private static final String JOIN_PRIVATE_MODULE = "LEFT JOIN app_user ON app_user.record_id = -1 AND app_user.status = 'A' AND feature_id = moduleid ";

    /**
     * Five placeholders: home-page event id, materials event id, two LIKE patterns (title and
     * category name), and the module's own feature id. Only materials flagged show_in_section =
     * 'Y' are returned.
     */
    private static final String DOCUMENT =
            "SELECT DISTINCT material_id as _id, listing_menu_title AS header, event_materials.fk_feature_id AS moduleid, title, "
                    + "'' AS subtitle, null AS description, "
                    + " null AS image, event_materials.modified AS created_date, 11 AS main_feature_id "
                    + "FROM event_materials "
                    + " LEFT JOIN event_other_category_connection "
                    + "ON row_id = material_id AND event_other_category_connection.status != 'I' LEFT JOIN event_other_categories "
                    + "ON other_category_id = fk_other_category_id "
                    + JOIN_EVENT_HOME_PAGE_2
                    + JOIN_PRIVATE_MODULE
                    + "WHERE event_materials.fk_event_id = ? AND "
                    + "(title LIKE ? OR event_other_categories.category_name LIKE ?) AND event_materials.status='A' "
                    + "AND (app_user.connection_id IS NOT NULL OR hp.is_private = 0) "
                    + "AND show_in_section = 'Y' "
                    +"AND moduleid = ?   "
                    + "ORDER BY hp.sort_order, title COLLATE NOCASE";

    /**
     * Same five-placeholder layout as the document query. The private-module join comes before the
     * home-page join here, which adds no placeholder, so the binding order is unchanged.
     */
    private static final String VIDEO =
            "SELECT DISTINCT video_id as _id, listing_menu_title AS header, event_video_masters.fk_feature_id AS moduleid, video_title "
            + " AS title, '' AS subtitle, 'DUMMY'  AS description, video_screen AS image, event_video_masters.created, 6 AS main_feature_id "
            + "FROM event_video_masters "
            + " LEFT JOIN event_other_category_connection "
            + "ON row_id = video_id AND event_other_category_connection.status != 'I' LEFT JOIN event_other_categories "
            + "ON other_category_id = fk_other_category_id "
            + JOIN_PRIVATE_MODULE
            + JOIN_EVENT_HOME_PAGE_2
            + "WHERE event_video_masters.fk_event_id = ? AND "
            + "(video_title LIKE ? OR event_other_categories.category_name LIKE ?) AND event_video_masters.status = 'A' "
            + "AND (app_user.connection_id IS NOT NULL OR hp.is_private = 0) "
            +"AND moduleid = ? "
            + "ORDER BY hp.sort_order, title COLLATE NOCASE";

    /**
     * The :_status token is not a bind parameter; it is replaced with literal status codes before
     * the query runs. The first placeholder sits in the select list and becomes the moduleid
     * value, so the feature id is bound both first and last, with the two event ids and six LIKE
     * patterns in between.
     */
    private static final String ATTENDEES =
            "SELECT DISTINCT profile_id AS _id , listing_menu_title AS header, ? AS moduleid, first_name ||' '||last_name AS title,  designation AS subtitle, "
                    + "company AS description, picture AS image, 'DUMMY' AS is_connected, 26 AS main_feature_id "
                    + "FROM acnt_profiles ap "
                    + "JOIN event_home_page hp "
                    + "ON hp.fk_feature_id = moduleid "
                    + "AND hp.status = 'A' "
                    + "AND hp.fk_event_id=? "
                    +" LEFT JOIN acnt_my_connections ON profile_id = fk_friend_id  "
                    + "WHERE ap.fk_event_id= ? "
                    + "AND ap.status NOT IN (:_status) "
                    + "AND searchable = 'Y'  "
                    + "AND (title LIKE ? OR nick_name LIKE ? OR company LIKE ? OR designation LIKE ? OR salutation LIKE ? OR website LIKE ?) "
                    + "AND moduleid = ? "
                    + "ORDER BY last_name COLLATE NOCASE";

    /**
     * Ten placeholders: four event ids (home page, small aux, large aux, WHERE), five LIKE
     * patterns, then the module's feature id. Results are ordered by the module's home-page sort
     * order, then by last name.
     */
    public static final String SPEAKERS =
            "SELECT DISTINCT person_id AS _id, listing_menu_title AS header, event_people.fk_feature_id AS moduleid, first_name ||' '|| last_name AS title, job_title "
                    + "AS subtitle, company_name AS description, person_image AS image, 'DUMMY' AS is_connected, 4 AS main_feature_id "
                    + "FROM event_people "
                    + JOIN_PRIVATE_MODULE
                    + JOIN_EVENT_HOME_PAGE_2
                    + JOIN_SMALL_AUX
                    + JOIN_LARGE_AUX
                    + "WHERE event_people.fk_event_id = ? AND event_people.status = 'A'  "
                    + "AND (title LIKE ? OR esad.value LIKE ? OR elad.value LIKE ? OR job_title LIKE ? OR company_name LIKE ?)  "
                    + "AND (app_user.connection_id IS NOT NULL OR hp.is_private = 0) "
                    +"AND moduleid = ? "
                    + "ORDER BY hp.sort_order, last_name COLLATE NOCASE";

    /**
     * Five placeholders: home-page event id, section event id, two LIKE patterns on title and
     * description, and the module's feature id.
     */
    private static final String CMS =
            "SELECT DISTINCT section_id as _id, listing_menu_title AS header, cms_sections.fk_feature_id AS moduleid, section_title AS title, "
                    + "'' AS subtitle, null AS description, icon_image AS image, cms_sections.modified AS created_date, 24 AS main_feature_id "
                    + "FROM cms_sections "
                    + JOIN_EVENT_HOME_PAGE_2
                    + "LEFT JOIN event_about_icons ON about_icon_id = fk_section_icon_id WHERE cms_sections.fk_event_id=? AND "
                    + "(title LIKE ? OR description LIKE ?) AND cms_sections.status='A' "
                    +"AND moduleid = ? "
                    + "ORDER BY cms_sections.sort_order, title COLLATE NOCASE";

    /**
     * Four placeholders only. moduleid is the constant 18 and there is no moduleid filter, so the
     * query returns every matching about section for the event.
     */
    private static final String ABOUT_INFO =
            "SELECT DISTINCT about_section_id as _id, listing_menu_title AS header, 18 AS moduleid, about_title AS title, '' AS subtitle, null "
                    + "AS description, icon_image AS image, event_about_sections.modified AS created_date, 18 AS main_feature_id "
                    + "FROM event_about_sections "
                    + JOIN_EVENT_HOME_PAGE_2
                    + "LEFT JOIN event_about_icons ON about_icon_id = fk_about_icon_id WHERE event_about_sections.fk_event_id=? AND "
                    + "(title LIKE ? OR description LIKE ?) AND event_about_sections.status='A' "
                    + "ORDER BY event_about_sections.sort_order, title COLLATE NOCASE";

    /**
     * Twenty placeholders. The correlated subquery takes the first event id and builds
     * location_map as "map title - pin title" from the alphabetically first active pin for the
     * exhibitor. Four more event ids follow (small aux, large aux, home page, WHERE), then
     * fourteen LIKE patterns, one of which searches that computed location_map. The last
     * placeholder is the feature id. GROUP BY _id collapses the duplicate rows produced by the
     * category and aux joins.
     */
    private static final String EXHIBITOR =
            "SELECT DISTINCT exhibitor_id AS _id, listing_menu_title AS header,"
                    + "event_exhibitors.fk_feature_id AS moduleid, exhibitor_name AS title, "
                    + "NULL AS subtitle, NULL AS description , exhibitor_logo AS image, exhibitor_location,"
                    + "(SELECT em.title ||' - '||emp.title FROM event_map_pins emp "
                    + " LEFT JOIN event_map_pin_connections empc ON emp.map_pin_id = empc.fk_map_pin_id "
                    + " JOIN event_maps em ON em.map_id = empc.fk_map_id AND em.status = 'A' "
                    + " JOIN event_home_page hp ON em.fk_feature_id= hp.fk_feature_id AND hp.status='A' AND hp.fk_event_id=? "
                    + " WHERE emp.row_id = event_exhibitors.exhibitor_id AND emp.status = 'A' AND emp.fk_feature_id=8 ORDER BY emp.title "
                    + "LIMIT 1) "
                    + " AS location_map , 8 AS main_feature_id "
                    + " FROM  event_exhibitors "
                    + "LEFT JOIN event_other_category_connection "
                    + "ON row_id = exhibitor_id AND event_other_category_connection.status != 'I' "
                    + "LEFT JOIN event_other_categories ON other_category_id = fk_other_category_id"
                    + JOIN_SMALL_AUX
                    + JOIN_LARGE_AUX
                    + JOIN_PRIVATE_MODULE
                    + JOIN_EVENT_HOME_PAGE_2
                    + " WHERE event_exhibitors.fk_event_id = ? AND event_exhibitors.status = 'A' "
                    + "AND (event_other_categories.category_name LIKE ? OR exhibitor_name LIKE ? OR exhibitor_text LIKE ? OR description "
                    + "LIKE ? OR exhibitor_location LIKE ? OR esad.value LIKE ? OR elad.value LIKE ? OR location_map LIKE ? OR "
                    + "exhibitor_website LIKE ? OR exhibitor_phone LIKE ? OR exhibitor_email LIKE ? OR facebook_url LIKE ? OR "
                    + "twitter_tag LIKE ? OR linkedin_url LIKE ? ) "
                    + " AND (app_user.connection_id IS NOT NULL OR hp.is_private = 0) "
                    +"AND moduleid = ? "
                    + "GROUP BY _id ORDER BY hp.sort_order, exhibitor_name COLLATE NOCASE";

    /**
     * Returns null when the bundle is null, no modules are enabled, none of them maps to a
     * searchable feature, the search text is empty or missing, or any exception is thrown. Callers
     * must handle a null loader.
     */
    static SQLiteCursorLoader getSearchCursor(Context context, Bundle bundle) {
        ArrayList<String> queriesList = new ArrayList<String>();
        ArrayList<String[]> parameters = new ArrayList<String[]>();
        // "%%" has length 2, so if no searchText is supplied the length check below rejects the
        // search and no loader is created.
        String searchQuery = "%%";

        String eventID = EventEdgeApplication.EVENT_ID;

        if (null != bundle) {
            try {
                if (bundle.containsKey("searchText")) {
                    // Wraps the text for a contains-match in every LIKE clause, e.g. "ab" becomes
                    // "%ab%".
                    searchQuery = "%" + bundle.getString("searchText") + "%";
                }
                ArrayList<ModuleVO> enabledModules = DashBoardDAO.getDashboardIcons();
                // An empty or missing module list ends the search before any query is built.
                if ((null == enabledModules) || (0 >= enabledModules.size())) {
                    return null;
                }
                int size = enabledModules.size();
                // Each enabled module contributes one query, selected by its feature type id
                for (int index = 0; index < size; index++) {
                    ModuleVO vo = enabledModules.get(index);
                    // Agenda also requires CommonsDAO.hasFeatureOrExtra(1) to be true. Its
                    // arguments carry no feature id, because the agenda query has no moduleid
                    // filter.
                    if (CommonsDAO.getBaseFeatureId(vo.getFk_feature_id()) == 1 &&
                            CommonsDAO.hasFeatureOrExtra(1)){
                        queriesList.add(AGENDA);
                        // Order and count must match the placeholders in AGENDA. Adding or
                        // removing a ? in the template without changing this array misaligns every
                        // later binding.
                        parameters.add(new String[]{eventID, eventID, eventID, eventID,
                                searchQuery, searchQuery, searchQuery, searchQuery});
                    }
                    if (CommonsDAO.getBaseFeatureId(vo.getFk_feature_id()) == 4) {
                        queriesList.add(SPEAKERS);
                        parameters.add(new String[]{eventID, eventID, eventID, eventID,
                                searchQuery, searchQuery, searchQuery, searchQuery,
                                searchQuery, String.valueOf(vo.getFk_feature_id())});
                    }
                    if (CommonsDAO.getBaseFeatureId(vo.getFk_feature_id()) == 26) {
                        // With show_profile_before_login true, profiles whose status is 'D' or 'I'
                        // are excluded. Otherwise 'R' is excluded as well. replaceAll treats the
                        // token as a regex, which works because ":_status" has no special
                        // characters.
                        String sql = ATTENDEES.replaceAll(":_status", EventSettings.getBoolean("show_profile_before_login", eventID)
                                ? "'D', 'I'" : "'D', 'I', 'R'");
                        queriesList.add(sql);
                        // Begins with the feature id because the select-list placeholder comes
                        // first in the SQL text.
                        parameters.add(new String[]{String.valueOf(vo.getFk_feature_id()),
                                eventID, eventID, searchQuery, searchQuery,
                                searchQuery, searchQuery, searchQuery, searchQuery,
                                String.valueOf(vo.getFk_feature_id())});
                    }
                    if (CommonsDAO.getBaseFeatureId(vo.getFk_feature_id()) == 8) {
                        queriesList.add(EXHIBITOR);
                        // Five event ids, fourteen search patterns, then the feature id, in that
                        // order, matching EXHIBITOR's twenty placeholders.
                        parameters.add(new String[]{eventID, eventID, eventID, eventID,
                                eventID, searchQuery, searchQuery, searchQuery,
                                searchQuery, searchQuery, searchQuery, searchQuery,
                                searchQuery, searchQuery, searchQuery, searchQuery,
                                searchQuery, searchQuery, searchQuery, String.valueOf(vo.getFk_feature_id())});
                    }
                    if (CommonsDAO.getBaseFeatureId(vo.getFk_feature_id()) == 6) {
                        queriesList.add(VIDEO);
                        // The module's own feature id limits results to that module's videos, so
                        // two video modules each produce their own result group.
                        parameters.add(new String[]{eventID, eventID,
                                searchQuery, searchQuery,String.valueOf(vo.getFk_feature_id())});
                    }
                    if (CommonsDAO.getBaseFeatureId(vo.getFk_feature_id()) == 11) {
                        queriesList.add(DOCUMENT);
                        parameters.add(new String[]{eventID, eventID,
                                searchQuery, searchQuery,String.valueOf(vo.getFk_feature_id())});
                    }
                    if (CommonsDAO.getBaseFeatureId(vo.getFk_feature_id()) == 24) {
                        queriesList.add(CMS);
                        parameters.add(new String[]{EventEdgeApplication.EVENT_ID, EventEdgeApplication.EVENT_ID,
                                searchQuery, searchQuery, String.valueOf(vo.getFk_feature_id())});
                    }
                    if (CommonsDAO.getBaseFeatureId(vo.getFk_feature_id()) == 18) {
                        queriesList.add(ABOUT_INFO);
                        // No feature id here, matching ABOUT_INFO's four placeholders.
                        parameters.add(new String[]{EventEdgeApplication.EVENT_ID, EventEdgeApplication.EVENT_ID,
                                searchQuery, searchQuery});
                    }

                }

                // Requires at least one character of search text, e.g. "a" gives "%a%" (length 3),
                // and at least one built query. Otherwise null is returned.
                if (searchQuery.length() > 2 && queriesList.size() > 0) {
                    return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(),
                            queriesList, parameters);

                } else return null;

            } catch (Exception e) {
                // The error is only printed. Control then falls through to the final return null.
                e.printStackTrace();
            }

        }

        return null;
    }
}
