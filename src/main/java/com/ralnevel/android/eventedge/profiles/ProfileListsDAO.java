/*
 * Builds the SQL for attendee and contact list loaders over the local profile tables, and answers
 * single-row questions about connections and permissions. The two list methods read search text, a
 * sort flag and, for attendees, id filters from a Bundle. They then join string fragments in a
 * fixed order: select columns, a group_by expression, status columns, the FROM/JOIN/WHERE base,
 * optional filters and ORDER BY. Placeholder arguments are collected in the same order the
 * fragments are appended, so moving a fragment means moving its arguments too. The lookup methods
 * query the open database directly and close each cursor in finally.
 */
package com.ralnevel.android.eventedge.profiles;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileListsDAO {
	/**
	 * Appended only by the contact list, limiting rows to connections whose status is 'C'.
	 */
	private static final String GET_CONNECTED_ATTENDEE = " AND acnt_my_connections.status='C' ";

   /**
    * Base clause for the attendee list, with one ? for the event id. The LEFT JOIN keeps profiles
    * that have no connection row, leaving mstatus null. The WHERE also drops rows whose group_by
    * key is null.
    */
   private static final String GET_ATTENDEES_LINE_JOIN_ALL = " FROM acnt_profiles ap  LEFT " +
            "JOIN acnt_my_connections ON profile_id = fk_friend_id  " +
            " WHERE ap.fk_event_id=? AND group_by IS NOT NULL AND " +
            "searchable = 'Y' AND first_name || last_name != '' ";
   /**
    * Same base as above plus a second ? that leaves out one profile, so its arguments are the
    * event id and then the current profile id.
    */
   private static final String GET_ATTENDEES_LINE_JOIN_CONTACT = " FROM acnt_profiles ap  " +
            " LEFT JOIN acnt_my_connections ON profile_id = fk_friend_id  " +
            " WHERE ap.fk_event_id=? AND group_by IS NOT NULL AND searchable = 'Y' AND first_name || last_name != '' AND profile_id!= ?  ";

   /**
    * Ends with a comma, so one of the GET_GROUPBY fragments must follow directly to complete the
    * select list.
    */
   private static final String GET_ATTENDEES_LIST = "SELECT profile_id AS _id ," +
            "salutation,first_name,last_name,nick_name,picture,company,designation ,";
    /**
     * Six ? placeholders, filled by the same %text% argument six times. The last test matches text
     * spanning both names, e.g. '%ann sm%' against 'Ann Smith'.
     */
    private static final String GET_ATTENDEES_SEARCH = "AND (first_name LIKE ? OR last_name LIKE ? OR " +
            "company LIKE ? OR designation LIKE ? OR nick_name LIKE ? OR first_name ||' '|| last_name LIKE ?) ";
    /**
     * Group key is the uppercased first letter of the trimmed name, e.g. ' anna' gives 'A'.
     */
    private static final String GET_GROUPBY_FNAME = " upper(substr(TRIM(first_name),1,1)) AS group_by  ";
    private static final String GET_GROUPBY_LNAME = " upper(substr(TRIM(last_name),1,1)) AS group_by  ";
    /**
     * Profiles with no designation share the fixed key 'ZZZ9-$' instead of a null key, which the
     * base WHERE would drop.
     */
    private static final String GET_GROUPBY_TYPE = "CASE WHEN length(ifnull(designation,'')) > 0 THEN TRIM(designation) ELSE 'ZZZ9-$' END AS group_by ";
    private static final String GET_GROUPBY_COMPANY = " CASE WHEN length(ifnull(company,'')) > 0 THEN TRIM(company) ELSE 'ZZZ9-$' END AS group_by ";
    /**
     * Grouping on _id and group_by folds rows that the connection join repeats into one per
     * profile. The sort columns are appended after ORDER BY.
     */
    private static final String ORDER_BY = " group by _id,group_by ORDER BY ";
    private static final String GET_FIELD_STATUS = ",acnt_my_connections.status as mstatus, response_needed ";
	/**
	 * SELECT_ALL drops status 'D' and 'I' rows, and SELECT_ACTIVE_ONLY also drops 'R'; the
	 * show_profile_before_login setting picks between them.
	 */
	private static final String SELECT_ALL = "AND ap.status NOT IN ('D', 'I') ";
	private static final String SELECT_ACTIVE_ONLY = "AND ap.status NOT IN ('D', 'I', 'R') ";
	/**
	 * The single ? is replaced by one ? per id while building, e.g. two ids give 'NOT IN ( ?,? )'.
	 */
	private static final String EXCEPT_PROFILES = " AND profile_id NOT IN ( ? ) ";

    // get my connection details like status,response_needed
    private static final String GET_MY_CONECTION_STATUS = "SELECT status from acnt_my_connections where fk_friend_id= ?";
    private static final String GET_MY_CONECTION_RESPONSE_NEEDED = "SELECT response_needed from acnt_my_connections where fk_friend_id= ?";
    /**
     * Matches only rows with status 1 for the given from, for and permission ids; callers check
     * only whether a row exists.
     */
    private static final String GET_ATTENDEE_PERMISSION_STATUS = "SELECT acnt_profile_permission_id from acnt_profile_permissions where from_profile_id= ?  AND for_profile_id=? AND fk_permission_id = ? AND status = 1 ";


    /**
     * Values of the sortFlag bundle entry, used as switch cases in both list builders.
     */
    public static final int FIRST_NAME = 0;
    public static final int LAST_NAME = 1;
    protected static final int JOB_TITLE = 2;
    protected static final int COMPANY = 3;

    /**
     * Builds a loader for contacts at the current event, excluding the current profile. Returns
     * null if building throws, so callers must handle a missing loader.
     */
    static SQLiteCursorLoader getContactListCursor(Context context,
                                                   Bundle bundle) {
        String selection;
        String[] selectionArgs;
        StringBuilder builder = new StringBuilder();
        String orderBy = "";
        // by default groupBy will be 0
        int groupBy = 0;
        String searchText = null;

        try {
            if (bundle != null) {
                if (bundle.containsKey("searchtext")
                        && !TextUtils.isEmpty(bundle
                        .getString("searchtext"))) {
                    // Wrapping the text in % turns the LIKE tests into substring matches. Empty or
                    // absent text leaves searchText null, so no search clause is added.
                    searchText = "%" + bundle.getString("searchtext")
                            + "%";
                }
                if (bundle.containsKey("sortFlag")) {
                    groupBy = bundle.getInt("sortFlag");
                }
            }

            builder.append(GET_ATTENDEES_LIST);

            // Name cases sort by that name only, while the job title and company cases sort by the
            // group key first so each group stays together.
            switch (groupBy) {
                case LAST_NAME:
                    orderBy = "last_name COLLATE NOCASE";
                    builder.append(GET_GROUPBY_LNAME);
                    break;
                case FIRST_NAME:
                    orderBy = "first_name COLLATE NOCASE";
                    builder.append(GET_GROUPBY_FNAME);
                    break;

                case JOB_TITLE:
                    orderBy = "group_by COLLATE NOCASE,last_name COLLATE NOCASE";
                    builder.append(GET_GROUPBY_TYPE);
                    break;
                case COMPANY:
                    orderBy = "group_by COLLATE NOCASE,company COLLATE NOCASE,last_name COLLATE NOCASE";
                    builder.append(GET_GROUPBY_COMPANY);
                    break;
            }

            builder.append(GET_FIELD_STATUS);
            builder.append(ProfileListsDAO.GET_ATTENDEES_LINE_JOIN_CONTACT);
            // The connected-only filter is added when acnt_preconnected is unset or false; when it
            // is true, every searchable attendee is listed.
            if (TextUtils.isEmpty(EventSettings.getString("acnt_preconnected",
                    EventEdgeApplication.EVENT_ID)) || !EventSettings.getBoolean("acnt_preconnected", EventEdgeApplication.EVENT_ID)) {
                builder.append(GET_CONNECTED_ATTENDEE);
            }
            if (EventSettings.getBoolean("show_profile_before_login", EventEdgeApplication.EVENT_ID)) {
                builder.append(ProfileListsDAO.SELECT_ALL);
            } else {
                builder.append(ProfileListsDAO.SELECT_ACTIVE_ONLY);
            }

            if (!TextUtils.isEmpty(searchText)) {
                builder.append(GET_ATTENDEES_SEARCH);
                // Arguments must follow placeholder order: event id, current profile id, then the
                // six search terms.
                selection = builder.append(ORDER_BY + orderBy).toString();
                selectionArgs = new String[]{
                        EventEdgeApplication.EVENT_ID,
                        EventEdgeApplication.PROFILE_ID, searchText,
                        searchText, searchText, searchText, searchText,
                        searchText};

            } else {
                selection = builder.append(ORDER_BY + orderBy).toString();
                selectionArgs = new String[]{
                        EventEdgeApplication.EVENT_ID,
                        EventEdgeApplication.PROFILE_ID, };

            }

            return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(),
                    selection, selectionArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 'C' without a query when the acnt_preconnected setting is true. Otherwise returns
     * the status from the first matching connection row, or null when there is no row or the query
     * fails.
     */
    public static String getConnectionStatus(String profileId) {
        if (EventSettings.getBoolean("acnt_preconnected", EventEdgeApplication.EVENT_ID)) {
            return "C";
        }
        String conStatus = null;
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(
                    GET_MY_CONECTION_STATUS,
                    new String[]{profileId});
            if (cursor.moveToFirst()) {
                conStatus = cursor.getString(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return conStatus;
    }

    /**
     * True only when the first connection row for the profile has response_needed equal to 1; no
     * row or a failed query gives false.
     */
    static boolean getConnectionResponseNeeded(String profileId) {
        boolean responseNeeded = false;
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(
                    GET_MY_CONECTION_RESPONSE_NEEDED,
                    new String[]{profileId});
            if (cursor.moveToFirst()) {
                responseNeeded = (cursor.getInt(0) == 1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return responseNeeded;
    }

    /**
     * Returns true when an active permission row exists from the current profile to toProfileId
     * for permissionId. Returns false when there is none or the query throws.
     */
    public static boolean checkAttendeeBlocked(String toProfileId, String permissionId) {
        boolean isBlocked = false;
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(
                    GET_ATTENDEE_PERMISSION_STATUS,
                    new String[]{EventEdgeApplication.PROFILE_ID,
                            toProfileId,
                            permissionId});
            if (cursor.moveToFirst()) {
                isBlocked = true;
            } else {
                isBlocked = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return isBlocked;
    }

	/**
	 * Builds a loader for attendees of the current event, optionally filtered by search text,
	 * excluded ids and a set of included ids. Sorts by last name when no sortFlag is given, and
	 * returns null on failure.
	 */
	public static SQLiteCursorLoader getAttendeesListCursor(Context context, Bundle bundle) {
		StringBuilder builder = new StringBuilder();
		int sortFlag = 1;
		String orderBy = "";
		StringBuilder addedProfiles = new StringBuilder();
		String exceptProfiles = null;
		String searchText = null;
		try {
			if (bundle != null) {
				if (bundle.containsKey("searchtext")
						&& !TextUtils.isEmpty(bundle
								.getString("searchtext"))) {
					searchText = "%"
							+ bundle.getString("searchtext") + "%";
				}
				if (bundle.containsKey("sortFlag")) {
					sortFlag = bundle.getInt("sortFlag");
				}

				if (bundle.containsKey("except_profiles")) {
					exceptProfiles = bundle.getString("except_profiles");
				}

				if (bundle.containsKey("added_profiles")) {
					// Joins the ids with ', ', e.g. [3, 5] gives '3, 5'.
					ArrayList<Integer> addedList = bundle
							.getIntegerArrayList("added_profiles");
					if (addedList != null && addedList.size() > 0) {
						for (int i = 0; i < addedList.size(); i++) {
							addedProfiles.append(addedList.get(i));
							if (i != addedList.size() - 1) {
								addedProfiles.append(", ");
							}
						}
					}
				}

				// selected profiles
				if (bundle.containsKey("selected_profiles")) {
					ArrayList<Integer> addedList = bundle
							.getIntegerArrayList("selected_profiles");
					if (addedList != null && addedList.size() > 0) {
						// A separator is added only when added_profiles produced text, so [3, 5]
						// plus selected [7] becomes '3, 5,7'.
						if (addedProfiles.length() > 0) {
							addedProfiles.append(",");
						}
						for (int i = 0; i < addedList.size(); i++) {
							addedProfiles.append(addedList.get(i));
							if (i != addedList.size() - 1) {
								addedProfiles.append(", ");
							}
						}
					}
				}

			}

			builder.append(GET_ATTENDEES_LIST);
			switch (sortFlag) {

			case FIRST_NAME:
				orderBy = "first_name COLLATE NOCASE, last_name COLLATE NOCASE";
				builder.append(GET_GROUPBY_FNAME);
				break;
			case LAST_NAME:
				orderBy = "last_name COLLATE NOCASE, first_name COLLATE NOCASE";
				builder.append(GET_GROUPBY_LNAME);
				break;
			case JOB_TITLE:
				orderBy = "group_by COLLATE NOCASE, last_name COLLATE NOCASE, first_name COLLATE NOCASE";
				builder.append(GET_GROUPBY_TYPE);
				break;
			case COMPANY:
				orderBy = "group_by COLLATE NOCASE, company COLLATE NOCASE, last_name COLLATE NOCASE, first_name COLLATE NOCASE";
				builder.append(GET_GROUPBY_COMPANY);
				break;
			}

            // Arguments go into a list because their count varies with the excluded ids and the
            // search text.
            List<String> selectionArgsList = new ArrayList<String>();
            builder.append(GET_FIELD_STATUS);

			builder.append(GET_ATTENDEES_LINE_JOIN_ALL);

            selectionArgsList.add(EventEdgeApplication.EVENT_ID);

            if (!TextUtils.isEmpty(exceptProfiles)) {
                // Ids are split on commas and trimmed before binding, e.g. '4, 9' binds '4' and
                // '9'.
                String[] exceptIds = exceptProfiles.split(",");
                builder.append(EXCEPT_PROFILES.replace("?",
                        TextUtils.join(",", Collections.nCopies(exceptIds.length, "?"))));
                for (String exceptId : exceptIds) {
                    selectionArgsList.add(exceptId.trim());
                }
            }

			if (EventSettings.getBoolean("show_profile_before_login", EventEdgeApplication.EVENT_ID)) {
				builder.append(SELECT_ALL);
			} else {
				builder.append(SELECT_ACTIVE_ONLY);
			}

			if (!TextUtils.isEmpty(searchText)) {
				builder.append(GET_ATTENDEES_SEARCH);
                selectionArgsList.add(searchText);
                selectionArgsList.add(searchText);
                selectionArgsList.add(searchText);
                selectionArgsList.add(searchText);
                selectionArgsList.add(searchText);
                selectionArgsList.add(searchText);
			}

			// The included ids come from Integer lists and are written straight into the SQL text,
			// keeping only rows whose _id is listed.
			if (addedProfiles.length() > 0) {
				builder.append("AND _id IN (");
				builder.append(addedProfiles.toString());
				builder.append(") ");
			}
			// Added to every attendee query whatever the bundle holds.
			builder.append(" AND fk_feature_id = 26 ");
			builder.append(ORDER_BY + orderBy);
            // Copies the list into the array the loader takes. Its order is event id, excluded
            // ids, then search terms, matching the order the fragments were appended.
            String[] stringArray = new String[selectionArgsList.size()];
            for(int i=0;i<selectionArgsList.size();i++){
                stringArray[i] = selectionArgsList.get(i);
            }

            return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(),
                    builder.toString(), stringArray);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}
}
