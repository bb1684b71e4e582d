/*
 * Reads exhibitor data for the current event from the app's SQLite database. It loads a single
 * exhibitor with its categories and map locations, builds a sortable, searchable list query that
 * is handed to a cursor loader, and checks whether any map is shown for exhibitors. Queries are
 * assembled from the static SQL fragments below, and each positional ? is filled from a bind list
 * whose order must match the order the placeholders take in the final text. Each method catches
 * its own exceptions, prints them, and falls back to null, false or whatever was loaded so far.
 */
package com.ralnevel.android.eventedge.exhibitor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.LableValue;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

public class ExhibitorDAO {

    /**
     * List query for name sorting. The # is replaced by the grouping column, and groupby becomes
     * its first trimmed letter in upper case, so " acme" gives "A". category_name is a correlated
     * subquery that picks the alphabetically first active category. Its ? (feature id) comes
     * before the event-id ? inside GET_LOCATION_NAME, which is why callers bind feature first and
     * then event.
     */
    private static final String GET_EXHIBITORS_NAME = "SELECT DISTINCT exhibitor_id AS _id, exhibitor_name, exhibitor_logo, exhibitor_location,  "
            + "(SELECT category_name from event_other_categories ec, event_other_category_connection ecc where ec.fk_feature_id = ? and ec.other_category_id = ecc.fk_other_category_id and ecc.row_id = exhibitor_id  AND ec.status = 'A' AND ecc.status = 'A' ORDER BY category_name LIMIT 1) AS category_name , upper(substr(TRIM(#),1,1)) AS groupby , featured, favorite_id IS NOT NULL AS favorited," + ExhibitorDAO.GET_LOCATION_NAME + " AS location_map "+
            " FROM event_exhibitors";

    /**
     * List query for category sorting. category_name comes from the joins in GET_EXHIBITORS3, so
     * there is one row per linked category, and groupby is that category name in upper case. The
     * only placeholder here is the event id inside GET_LOCATION_NAME.
     */
    private static final String GET_EXHIBITORS_CATEGORY = "SELECT DISTINCT exhibitor_id AS _id, exhibitor_name, exhibitor_logo, exhibitor_location, category_name,  upper(#) AS groupby , " +
            "featured, favorite_id IS NOT NULL AS favorited,category_color_code,"+ExhibitorDAO.GET_LOCATION_NAME+" AS location_map "+
            " FROM event_exhibitors ";

    /**
     * The third column is an empty literal, so the column indexes 0 to 14 line up with the
     * ExhibitorVO constructor arguments. favorited is 0 when the left join finds no active
     * favorite. The single ? is the exhibitor id, matched through the _id alias.
     */
    private static final String GET_EXHIBITOR_VO = "SELECT exhibitor_id AS _id, exhibitor_name, '', exhibitor_location, exhibitor_phone, exhibitor_email, exhibitor_website, exhibitor_text, "
            + "exhibitor_logo, facebook_url,twitter_tag,linkedin_url, event_exhibitors.featured, favorite_id IS NOT NULL AS favorited, event_exhibitors.fk_feature_id "
            + "FROM event_exhibitors "
            + " LEFT JOIN event_favorites AS EF ON exhibitor_id = EF.fk_row_id AND EF.status = 'A' AND EF.fk_feature_id = event_exhibitors.fk_feature_id "
            + " WHERE _id = ? AND event_exhibitors.status = 'A' ";

    /**
     * Placeholders in order: category feature id, connection feature id, exhibitor id, event id.
     * getExhibitorVO passes the exhibitor's own feature id for both feature slots.
     */
    private static final String GET_EXHIBITOR_CATEGORIES = "SELECT other_category_id, category_name "
                                                           + " FROM event_other_categories eoc, event_other_category_connection eocc "
                                                           + "WHERE eoc.other_category_id = eocc.fk_other_category_id AND eocc.fk_feature_id = ? AND eoc.fk_feature_id = ? "
                                                           + "AND eoc.status = 'A' AND eocc.status = 'A' AND eocc.row_id = ? AND eoc.fk_event_id = ?"
                                                           + " ORDER BY category_name";

    /**
     * Placeholders in order: event id, pin feature id, exhibitor id. The columns are pin id, pin
     * title, map title, map id, pin feature, show flag and map feature. The inner join on
     * event_maps needs empc.fk_map_id to match, so pins without a map connection drop out despite
     * the LEFT JOIN.
     */
    private static final String GET_EXHIBITOR_LOCATIONS = "SELECT fk_map_pin_id, emp.title, em.title, fk_map_id, emp.fk_feature_id, em.show_in_exhibitor, em.fk_feature_id "
            + "FROM event_map_pins emp LEFT JOIN event_map_pin_connections empc ON emp.map_pin_id = empc.fk_map_pin_id "
            + "JOIN event_maps em ON em.map_id = empc.fk_map_id AND em.status = 'A' JOIN event_home_page hp ON em.fk_feature_id= hp.fk_feature_id AND hp.status='A' AND hp.fk_event_id=? WHERE emp.fk_feature_id = ? AND emp.row_id = ? "
            + "AND emp.status = 'A' ORDER BY emp.title ";

    /**
     * Correlated subquery that refers to event_exhibitors.exhibitor_id, so it only works inside a
     * query over event_exhibitors. It yields "map title - pin title" for the alphabetically first
     * pin, or NULL when there is none. It carries one ? for the event id.
     */
    public static final String GET_LOCATION_NAME = "(SELECT em.title ||' - '||emp.title FROM event_map_pins emp "
            +" LEFT JOIN event_map_pin_connections empc ON emp.map_pin_id = empc.fk_map_pin_id "
            +" JOIN event_maps em ON em.map_id = empc.fk_map_id AND em.status = 'A' "
            +" JOIN event_home_page hp ON em.fk_feature_id= hp.fk_feature_id AND hp.status='A' AND hp.fk_event_id=? "
            +" WHERE emp.row_id = event_exhibitors.exhibitor_id AND emp.status = 'A' "
            +"AND emp.fk_feature_id="+8
            +" ORDER BY emp.title LIMIT 1) ";



    /**
     * Appended after the WHERE fragment. Used only for the Featured tab.
     */
    private static final String GET_FEATURED_EXHIBITOR = " AND featured = 'Y' ";

    /**
     * Filters on the favorited alias from the select list. Used only for the Favorited tab.
     */
    private static final String GET_FAVORTIED_EXHIBITOR = " AND favorited = 1 ";

    /**
     * Binds feature id first and event id second, the reverse of FOR_NAME. LENGTH(groupby) > 0
     * drops rows whose group key is empty or NULL, such as exhibitors with no category in category
     * mode.
     */
    private static final String FOR_CATEGORIES = " WHERE event_exhibitors.fk_feature_id= ? AND event_exhibitors.fk_event_id = ? AND event_exhibitors.status='A' AND LENGTH(groupby) > 0 ";

    /**
     * Binds event id first and feature id second, and getExhibitorListNew adds them in that order.
     */
    private static final String FOR_NAME = " WHERE event_exhibitors.fk_event_id = ? AND event_exhibitors.fk_feature_id= ? AND event_exhibitors.status='A' AND LENGTH(groupby) > 0  ";

    /**
     * Collapses the duplicate rows that the category and aux joins create in name mode into one
     * row per exhibitor.
     */
    private static final String FOR_NAME_GROUP_BY = " GROUP BY exhibitor_id ";

    /**
     * Two placeholders: the feature id for category connections, then the feature id for
     * favorites.
     */
    private static final String GET_EXHIBITORS3 = "  LEFT JOIN event_other_category_connection ON event_other_category_connection.fk_feature_id = ?  AND row_id = exhibitor_id "
                                                  + " LEFT JOIN event_other_categories ON (fk_other_category_id = other_category_id AND event_other_categories.status = 'A') "
                                                  + "LEFT JOIN event_favorites ON exhibitor_id = fk_row_id AND event_favorites.status = 'A' AND event_favorites.fk_feature_id =  ?  ";

    /**
     * Seven placeholders, all bound to the same %search% pattern. esad and elad are the aux
     * aliases joined in getExhibitorListNew, so this fragment must come after those joins.
     */
    private static final String EXHIBITOR_SEARCH = " AND (exhibitor_name LIKE ? OR exhibitor_text LIKE ? OR category_name LIKE ? OR exhibitor_location LIKE ? OR location_map LIKE ? OR esad.value LIKE ? OR elad.value LIKE ?) ";

    private static final String EXHIBITOR_ORDER_BY_CATEGORY = " ORDER BY category_name COLLATE NOCASE, exhibitor_name COLLATE NOCASE ";

    private static final String EXHIBITOR_ORDER_BY_NAME = " ORDER BY exhibitor_name COLLATE NOCASE,category_name ASC ";

    /**
     * One placeholder, the event id. The caller treats any count above zero as true.
     */
    private static final String HAS_ANY_MAP_WITH_EXHIBITOR = "SELECT COUNT(map_id) FROM event_maps WHERE show_in_exhibitor = 1 AND status = 'A' AND fk_event_id = ?";

    /**
     * Runs three queries in turn on one cursor variable: the exhibitor row, then its categories,
     * then its map locations. The feature id read from the exhibitor row drives the later two
     * queries. Each cursor is closed before the variable is reused, so finally only has to release
     * the last one. Returns null when no active exhibitor matches the id.
     */
    public static ExhibitorVO getExhibitorVO(long exhibitorId) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        ExhibitorVO exhibitorvo = null;

        try {

            ArrayList<LableValue> categories = new ArrayList<LableValue>();
            db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_EXHIBITOR_VO, new String[] {String.valueOf(exhibitorId)});

            if (cursor.moveToFirst()) {

                // Arguments follow the SELECT column order. featured is true only for the exact
                // string "Y", and favorited is the 0/1 value passed through CommonUtil.toBoolean.
                exhibitorvo = new ExhibitorVO(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8),
                        cursor.getString(9), cursor.getString(10), cursor.getString(11), "Y".equals(cursor.getString(12)),
                        CommonUtil.toBoolean(cursor.getString(13)));

                exhibitorvo.setFeatureId(cursor.getInt(14));
                // Closed here because the variable is reassigned next and finally sees only the
                // latest cursor.
                cursor.close();
                // cursor for categories
                cursor = db.rawQuery(GET_EXHIBITOR_CATEGORIES, new String[] {exhibitorvo.getFeatureId() + "",
                        exhibitorvo.getFeatureId() + "", String.valueOf(exhibitorId), EventEdgeApplication.EVENT_ID});

                // On a fresh cursor moveToNext behaves like moveToFirst, so the do/while visits
                // every row.
                if (cursor.moveToNext()) {
                    do
                    {
                        String valueId = cursor.getString(0);
                        String name = cursor.getString(1);

                        // Rows with an empty id or name are skipped rather than added as blank
                        // labels.
                        if (!TextUtils.isEmpty(valueId) && !TextUtils.isEmpty(name)) {
                            LableValue categoryVO = new LableValue(name, valueId);
                            categories.add(categoryVO);
                        }
                    } while(cursor.moveToNext());
                }
                // Set even when empty, so the exhibitor always gets a category list once its row
                // is found.
                exhibitorvo.seCategories(categories);
                cursor.close();

                cursor = db.rawQuery(GET_EXHIBITOR_LOCATIONS, new String[] {EventEdgeApplication.EVENT_ID,exhibitorvo.getFeatureId() + "", String.valueOf(exhibitorId)});

                // setLocations is called only when at least one location row exists.
                if (cursor.moveToFirst()) {
                    ArrayList<ExhibitorVO.Location> locations = new ArrayList<ExhibitorVO.Location>(cursor.getCount());
                    // The list is attached before it is filled, so the exhibitor holds the same
                    // instance the loop adds to.
                    exhibitorvo.setLocations(locations);
                    do {

                        ExhibitorVO.Location locationVO = new ExhibitorVO.Location(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                                cursor.getString(3));
                        locationVO.setFeatureId(cursor.getInt(4));
                        locationVO.setShowInExhibitor(cursor.getInt(5));
                        locationVO.setFeatureIdForInteractiveMap(cursor.getInt(6));
                        locations.add(locationVO);

                    } while(cursor.moveToNext());
                }

            }

            // Returning inside try still runs finally, so the current cursor is released.
            return exhibitorvo;

        } catch(Exception e) {
            e.printStackTrace();

        } finally {
            // Null is passed for the database, so only the cursor is handed over for closing.
            DatabaseUtil.closeResource(null, cursor);
        }

        // a partly loaded exhibitor is still returned after a failure
        return exhibitorvo;
    }


    /**
     * Reads sort_mode, extra_list_tab, search and extra_feature_id from the bundle. It only builds
     * the SQL and arguments and does not run the query. Returns null for a null bundle or when
     * building fails.
     */
    public static SQLiteCursorLoader getExhibitorListNew(Context context, Bundle paramBundle) {

        if (paramBundle != null) {
            try {

                // Feature id defaults to 8 unless the bundle holds extra_feature_id.
                String  feature = String.valueOf(8);
                int sort = paramBundle.getInt("sort_mode");
                Constants.ListTab tab = (Constants.ListTab) paramBundle.getSerializable("extra_list_tab");
                String search = paramBundle.getString("search");
                // Wrapped for substring LIKE matching, so "tech" becomes "%tech%".
                if(!TextUtils.isEmpty(search)) {
                    search = "%" + search + "%";
                }

                if (paramBundle != null && paramBundle.containsKey("extra_feature_id")) {
                    feature = String.valueOf(paramBundle.getInt("extra_feature_id"));
                }

                ArrayList<String> bindArgs = new ArrayList<String>();
                StringBuffer query = null;
                // Sort mode 1 groups by category, and any other value groups by name.
                // Category-mode bind order: event (location subquery), feature and feature
                // (GET_EXHIBITORS3), feature, event, feature and event (aux joins), feature and
                // event (FOR_CATEGORIES), then seven search values, for 9 or 16 arguments in all.
                if (sort == 1) {

                    query = new StringBuffer(GET_EXHIBITORS_CATEGORY.replace("#", "category_name"));
                    query.append(GET_EXHIBITORS3);

                    // Binding args for categories
                    bindArgs.add(EventEdgeApplication.EVENT_ID);// for Location
                    bindArgs.add(feature);// feature Id for categories
                    bindArgs.add(feature); // feature Id for favorite

                    //join clause with ExtraInfo
                    query.append(" LEFT JOIN event_small_aux AS esa ON esa.fk_feature_id=? AND esa.fk_event_id=? AND esa.status = 'A' LEFT JOIN event_small_aux_data AS esad ON esad.fk_record_id = _id AND esad.fk_small_field_id = esa.small_field_id AND esad.status= 'A' ");
                    query.append(" LEFT JOIN event_large_aux AS ela ON ela.fk_feature_id=? AND ela.fk_event_id=? AND ela.status = 'A' LEFT JOIN event_large_aux_data AS elad ON elad.fk_record_id = _id AND elad.fk_large_field_id = ela.large_field_id AND elad.status= 'A' ");
                    //binding of ExtraInfo
                    bindArgs.add(feature);// feature Id for small aux
                    bindArgs.add(EventEdgeApplication.EVENT_ID);// event Id
                    bindArgs.add(feature);// feature Id for large aux
                    bindArgs.add(EventEdgeApplication.EVENT_ID);// event Id


                    query.append(FOR_CATEGORIES);
                    bindArgs.add(feature);
                    bindArgs.add(EventEdgeApplication.EVENT_ID);

                    if (!TextUtils.isEmpty(search)) {
                        query.append(EXHIBITOR_SEARCH);
                        bindArgs.add(search);
                        bindArgs.add(search);
                        bindArgs.add(search);
                        bindArgs.add(search);
                        bindArgs.add(search);
                        bindArgs.add(search);
                        bindArgs.add(search);
                    }

                    // A null or other tab adds no filter.
                    if (tab == Constants.ListTab.Featured) {
                        query.append(GET_FEATURED_EXHIBITOR);
                    } else if (tab == Constants.ListTab.Favorited) {
                        query.append(GET_FAVORTIED_EXHIBITOR);
                    }
                }else {

                    // Name-mode bind order: feature (category subquery), event (location
                    // subquery), feature and feature, the four aux values, event and feature
                    // (FOR_NAME), then the search values, for 10 or 17 arguments.
                    query = new StringBuffer(GET_EXHIBITORS_NAME.replace("#", "exhibitor_name"));
                    query.append(GET_EXHIBITORS3);

                    // Binding args for categories
                    bindArgs.add(feature);// feature Id for category name
                    bindArgs.add(EventEdgeApplication.EVENT_ID);// for Location
                    bindArgs.add(feature);// feature Id for categories
                    bindArgs.add(feature); // feature Id for favorite

                    //join clause with ExtraInfo
                    query.append(" LEFT JOIN event_small_aux AS esa ON esa.fk_feature_id=? AND esa.fk_event_id=? AND esa.status = 'A' LEFT JOIN event_small_aux_data AS esad ON esad.fk_record_id = _id AND esad.fk_small_field_id = esa.small_field_id AND esad.status= 'A' ");
                    query.append(" LEFT JOIN event_large_aux AS ela ON ela.fk_feature_id=? AND ela.fk_event_id=? AND ela.status = 'A' LEFT JOIN event_large_aux_data AS elad ON elad.fk_record_id = _id AND elad.fk_large_field_id = ela.large_field_id AND elad.status= 'A' ");
                    //binding of ExtraInfo
                    bindArgs.add(feature);// feature Id for small aux
                    bindArgs.add(EventEdgeApplication.EVENT_ID);// event Id
                    bindArgs.add(feature);// feature Id for large aux
                    bindArgs.add(EventEdgeApplication.EVENT_ID);// event Id

                    query.append(FOR_NAME);
                    bindArgs.add(EventEdgeApplication.EVENT_ID);
                    bindArgs.add(feature);

                    if (!TextUtils.isEmpty(search)) {

                        query.append(EXHIBITOR_SEARCH);
                        bindArgs.add(search);
                        bindArgs.add(search);
                        bindArgs.add(search);
                        bindArgs.add(search);
                        bindArgs.add(search);
                        bindArgs.add(search);
                        bindArgs.add(search);
                    }

                    if (tab == Constants.ListTab.Featured) {
                        query.append(GET_FEATURED_EXHIBITOR);
                    } else if (tab == Constants.ListTab.Favorited) {
                        query.append(GET_FAVORTIED_EXHIBITOR);
                    }

                    // GROUP BY has to follow every WHERE condition, including the tab filter.
                    // Category mode has no GROUP BY, so an exhibitor in several categories appears
                    // once per category.
                    query.append(FOR_NAME_GROUP_BY);
                }


                // ORDER BY is appended last, after the WHERE and GROUP BY parts of either branch.
                if (sort == 1) {
                    query.append(EXHIBITOR_ORDER_BY_CATEGORY);
                } else {
                    query.append(EXHIBITOR_ORDER_BY_NAME);
                }

                // Converted to the array form the loader takes. Its length must equal the number
                // of ? in the query.
                String[] bindargs = bindArgs.toArray(new String[bindArgs.size()]);

                // The loader runs the query later through the shared open helper.
                return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), query.toString(), bindargs);

            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Delegates entirely to CommonsDAO.hasFeatureOrExtra with the fixed id 49.
     */
    public static boolean isExhibitorWithMap() {

        return CommonsDAO.hasFeatureOrExtra(49);
    }

    /**
     * Returns true only when at least one active map of the current event has show_in_exhibitor
     * set to 1.
     */
    public static boolean hasAnyMapExhibitor() {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(HAS_ANY_MAP_WITH_EXHIBITOR, new String[] {EventEdgeApplication.EVENT_ID});

            if (cursor.moveToFirst()) {

                return (cursor.getInt(0) > 0);
            }
        } catch(Exception e) {
            // A query failure is printed and then falls through to return false.
            e.printStackTrace();
        } finally {
            // Only the cursor is handed over for closing, not the database.
            DatabaseUtil.closeResource(null, cursor);
        }

        return false;

    }
}
