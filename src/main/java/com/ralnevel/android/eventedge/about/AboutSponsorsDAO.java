/*
 * Reads sponsor and About-section data for the current event from the local database with raw SQL.
 * Each query is bound to EventEdgeApplication.EVENT_ID, and the sponsor query is also bound to a
 * feature id. The cursor is always closed in a finally block. The sponsor list feeds
 * AboutSponsorsActivity, the About list combines database rows with entries added in code, and the
 * top-bar loader refreshes the static BaseActivity.sponsorsList.
 */
package com.ralnevel.android.eventedge.about;

import android.content.Context;
import android.database.Cursor;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.coachmark.CoachMarkDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

public class AboutSponsorsDAO {
	/**
	 * Negative ids mark the About entries that getList adds in code rather than reads from
	 * event_about_sections.
	 */
	public static final int SECTION_SPONSOR = -1;
	public static final int SECTION_HELP = -2;
	public static final int SECTION_ABOUT_EE = -3;
	public static final int SECTION_ABOUT_COACHMARK = -4;
	/**
	 * Substituted in ORDER BY when a sponsor has no cat_sort_order, so uncategorized sponsors sort
	 * by this value.
	 */
	public static final String EMPTY_CATEGORY_SORT_ORDER = "999999";

	// Sponsors without a category are grouped under a placeholder name
	private static final String GET_GROUPBY_CATEGORY = " CASE WHEN length(ifnull(category_name,'')) > 0"
		    + " THEN category_name "
		    + "ELSE 'ZZZ9-$'"
		    + " END AS category_name ";
	/**
	 * The four placeholders are bound in order: feature id, feature id, event id, feature id. The
	 * LEFT JOINs keep sponsors that have no category, and the status test accepts a NULL status so
	 * those sponsors are not filtered out. Column 7 is the category name from the CASE expression,
	 * which is used as the header.
	 */
	public static String GET_SPONSORS = "SELECT sponsor_id, sponsor_name, sponsor_description, sponsor_logo,"
			+ " sponsor_phone, sponsor_email,"
			+ " sponsor_link,  "+ GET_GROUPBY_CATEGORY
			+ " FROM event_sponsors"
			+ "  LEFT JOIN event_other_category_connection"
			+ " ON row_id = sponsor_id AND event_other_category_connection.fk_feature_id = ?"
			+ "  LEFT JOIN event_other_categories"
			+ " ON fk_other_category_id = other_category_id AND event_other_categories.fk_feature_id = ?"
			+ "  WHERE event_sponsors.fk_event_id=? AND event_sponsors.fk_feature_id = ?"
			+ " AND sponsor_section=1 "
			+ " AND (event_other_categories.status ='A' OR event_other_categories.status IS NULL) "
			+ " AND event_sponsors.status = 'A' "
			+ " ORDER BY ifnull(cat_sort_order, '"
			+ EMPTY_CATEGORY_SORT_ORDER + "'), category_name COLLATE NOCASE,"
			+ " sponsor_order";

	public static String GET_SPONSORS_FOR_TOP = "SELECT sponsor_logo FROM event_sponsors"
			+ " WHERE fk_event_id=? AND top_bar=1 AND  status = 'A'"
			+ " ORDER BY sponsor_order";

	public static String GET_ABOUT_LIST = "SELECT about_section_id as _id,icon_image,about_title, description, fk_about_type_id"
			+ " FROM event_about_sections"
			+ " LEFT JOIN event_about_icons"
			+ " ON fk_about_icon_id = about_icon_id"
			+ " WHERE event_about_sections.fk_event_id=?"
			+ " AND event_about_sections.status = 'A' ORDER BY sort_order";

	public static String GET_ABOUT = "SELECT about_section_id as _id,icon_image,about_title, description, fk_about_type_id"
			+ " FROM event_about_sections"
			+ " LEFT JOIN event_about_icons"
			+ " ON fk_about_icon_id = about_icon_id"
			+ " WHERE event_about_sections.fk_event_id=?"
			+ " AND event_about_sections.status = 'A' AND about_section_id=? ";

	/**
	 * Returns null when the query yields no rows, and also when any exception occurs, because the
	 * catch block is empty. A failure partway through the rows therefore leaves the partial list
	 * in place.
	 */
	public static ArrayList<SponsorVO> getSponsorsList(int featureId) {
		Cursor cursor = null;
		ArrayList<SponsorVO> list = null;
		try {
			// The argument order must match the placeholder order in GET_SPONSORS.
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_SPONSORS,
					new String[] { String.valueOf(featureId),String.valueOf(featureId),
							EventEdgeApplication.EVENT_ID,
							String.valueOf(featureId) });
			if (cursor.moveToFirst()) {
				list = new ArrayList<SponsorVO>(cursor.getCount());
				cursor.moveToFirst();
				do {
					String sponsor_id = cursor.getString(0);
					String sponsor_name = cursor.getString(1);
					String sponsor_description = cursor.getString(2);
					String sponsor_logo = cursor.getString(3);
					String sponsor_phone = cursor.getString(4);
					String sponsor_email = cursor.getString(5);
					String sponsor_link = cursor.getString(6);
					String header = cursor.getString(7);
					SponsorVO obj = new SponsorVO(sponsor_id, sponsor_name,
							sponsor_description, sponsor_logo, sponsor_phone,
							sponsor_email, sponsor_link, featureId, header);
					list.add(obj);
				} while (cursor.moveToNext());
			}
		} catch (Exception exception) {
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return list;
	}

	/**
	 * Builds the About list from the database rows first, then appends up to four code-defined
	 * entries in a fixed order: sponsors, help, about EventEdge and app guide. A query failure is
	 * printed, and the code-defined entries are still added.
	 */
	public static ArrayList<AboutVO> getList(Context context) {
		boolean showSponsorSection = context.getResources().getBoolean(
				R.bool.sponsor_in_about);
		Cursor cursor = null;
		ArrayList<AboutVO> list = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(
					GET_ABOUT_LIST,
					new String[] { EventEdgeApplication.EVENT_ID });
			if (cursor.moveToFirst()) {
				// The extra capacity covers the appended entries: 3 when the sponsor entry is
				// shown, otherwise 2.
				list = new ArrayList<AboutVO>(cursor.getCount()
						+ (showSponsorSection ? 3 : 2));
				cursor.moveToFirst();
				do {
					AboutVO obj = new AboutVO();
					obj.setAbout_section_id(cursor.getInt(0));
					obj.setImage_url(cursor.getString(1));
					obj.setAbout_title(cursor.getString(2));
					obj.setDescription(cursor.getString(3));
					obj.setAbout_type_id(cursor.getInt(4));
					list.add(obj);
				} while (cursor.moveToNext());
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		if (list == null)
			list = new ArrayList<AboutVO>(4);
		if (showSponsorSection)
			list.add(new AboutVO(SECTION_SPONSOR, CommonsDAO
					.getModuleNameByFeature(3),
					R.drawable.icon_sponsors_gray, null));
		if (EventSettings.getBoolean("showHelp",
				EventEdgeApplication.EVENT_ID))
			list.add(new AboutVO(SECTION_HELP, context
					.getString(R.string.about_help_title), R.drawable.help,
					null));
		if (EventSettings.getBoolean("showAboutEE",
				EventEdgeApplication.EVENT_ID))
			list.add(new AboutVO(SECTION_ABOUT_EE, context
					.getString(R.string.about_event_edge),
					R.drawable.generalinfo, null));
		if (CoachMarkDAO.hasCoachMarkImages())
			list.add(new AboutVO(SECTION_ABOUT_COACHMARK, context
					.getString(R.string.about_guide), R.drawable.appguideicon,
					null));
		return list;
	}

	/**
	 * Returns null when no active section with this id exists for the event, or when the query
	 * fails.
	 */
	public static AboutVO getAbout(String aboutID) {
		Cursor cursor = null;
		AboutVO obj = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_ABOUT,
					new String[] { EventEdgeApplication.EVENT_ID, aboutID });
			if (cursor.moveToFirst()) {
				obj = new AboutVO();
				obj.setAbout_section_id(cursor.getInt(0));
				obj.setImage_url(cursor.getString(1));
				obj.setAbout_title(cursor.getString(2));
				obj.setDescription(cursor.getString(3));
				obj.setAbout_type_id(cursor.getInt(4));
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return obj;
	}

	/**
	 * Updates the existing BaseActivity.sponsorsList in place when it exists, so code already
	 * holding that reference sees the new logos. A new list is created only when none exists. The
	 * static field is never left null.
	 */
	public static void loadSponsorsListForTopBar() {
		ArrayList<String> sponsorsListReference = BaseActivity.sponsorsList;
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(
					GET_SPONSORS_FOR_TOP,
					new String[] { EventEdgeApplication.EVENT_ID });
			if (cursor.moveToFirst()) {
				if (sponsorsListReference == null)
					sponsorsListReference = new ArrayList<String>(
							cursor.getCount());
				else
					sponsorsListReference.clear();
				cursor.moveToFirst();
				do {
					String sponsor_logo = cursor.getString(0);
					sponsorsListReference.add(sponsor_logo);
				} while (cursor.moveToNext());
			} else if (sponsorsListReference != null) {
				sponsorsListReference.clear();
			}
		}

		catch (Exception exception) {

		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		// This also covers a failed query when no list existed yet. If the query fails while a
		// list exists, that list is kept unchanged.
		if (sponsorsListReference == null)
			sponsorsListReference = new ArrayList<String>(1);
		BaseActivity.sponsorsList = sponsorsListReference;
	}

}
