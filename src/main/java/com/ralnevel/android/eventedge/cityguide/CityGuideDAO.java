/*
 * Reads the area guide data for the current event. It fetches categories, optionally filtered by
 * type, and places chosen by a list of category ids, a single category or a name search. It also
 * reads the event's location settings. Each query binds EventEdgeApplication.EVENT_ID, keeps only
 * active rows and closes its cursor in finally. On error it prints the exception and returns
 * whatever it collected, which may be an empty list or map. isForceLocation and getCurrentLocation
 * re-read the settings on every call.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CityGuideDAO {

	private static final String GET_CATEGORIES = "SELECT category_id, category_name, category_value, category_type, icon_image"
			+ " FROM event_areaguide_categories WHERE fk_event_id = ? AND status = 'A'";
	private static final String YELP_ONLY = " AND category_type = 'Y'";
	private static final String CUSTOM_ONLY = " AND category_type <> 'Y'";
	/**
	 * Appended after any type filter, so the clauses stay in the order WHERE, AND, ORDER BY.
	 */
	private static final String CATEGORY_ORDER = " ORDER BY sort_order, category_name COLLATE NOCASE";

	/**
	 * The category name comes from a LEFT JOIN, so places without a matching category are still
	 * returned, with a null name.
	 */
	private static final String GET_PLACES = "SELECT place_name, address, city_state, phone, latitude, longitude, image,"
			+ " tagline, description, website, category_name FROM event_areaguide_places"
			+ " LEFT JOIN event_areaguide_categories ON fk_category_id = category_id"
			+ " WHERE event_areaguide_places.fk_event_id = ? AND event_areaguide_places.status = 'A'";

	// event settings of the area guide: the event's position, map zoom, whether to use it instead of the device's, Yelp key
	private static final String GET_LOCATION_INFO = "SELECT setting_name, setting_value FROM event_settings"
			+ " WHERE fk_event_id = ? AND status = 'A'"
			+ " AND setting_name IN ('event_latitude', 'event_longitude', 'ZOOM_LEVEL', 'force_location', 'yelp_api_key')";

	static ArrayList<CategoryVO> getCategoryList(Constants.AREA_GUIDE_CATEGORY type) {
		ArrayList<CategoryVO> list = new ArrayList<CategoryVO>();
		String sql = GET_CATEGORIES;
		// Any other type, null included, leaves the query unfiltered and returns every active
		// category.
		if (type == Constants.AREA_GUIDE_CATEGORY.YELP_ONLY)
			sql += YELP_ONLY;
		else if (type == Constants.AREA_GUIDE_CATEGORY.CUSTOM_ONLY)
			sql += CUSTOM_ONLY;
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(sql + CATEGORY_ORDER,
					new String[] { EventEdgeApplication.EVENT_ID });
			while (cursor.moveToNext()) {
				list.add(new CategoryVO(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return list;
	}

	// places of the given comma separated category ids
	static ArrayList<LocationVO> getEventLocations(String categoryIds) {
		// Empty or null input returns an empty list without touching the database.
		if (TextUtils.isEmpty(categoryIds))
			return new ArrayList<LocationVO>();
		// Builds one placeholder per id. For example, "3,7" gives IN (?,?) with the arguments
		// [event id, "3", "7"]; the ids are bound as given, without trimming.
		String[] ids = categoryIds.split(",");
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < ids.length; i++)
			in.append(i == 0 ? "?" : ",?");
		ArrayList<String> args = new ArrayList<String>();
		args.add(EventEdgeApplication.EVENT_ID);
		args.addAll(Arrays.asList(ids));
		return getPlaces(GET_PLACES + " AND fk_category_id IN (" + in + ")", args.toArray(new String[args.size()]));
	}

	// places whose name matches searchTerm, or else those of category categoryId
	static ArrayList<LocationVO> getAllEventLocations(String searchTerm, String categoryId) {
		// A non-null searchTerm takes precedence over categoryId. An empty searchTerm becomes '%%'
		// and returns every active place.
		if (searchTerm != null)
			return getPlaces(GET_PLACES + " AND place_name LIKE ?",
					new String[] { EventEdgeApplication.EVENT_ID, "%" + searchTerm + "%" });
		return getPlaces(GET_PLACES + " AND fk_category_id = ?", new String[] { EventEdgeApplication.EVENT_ID, categoryId });
	}

	private static ArrayList<LocationVO> getPlaces(String sql, String[] args) {
		ArrayList<LocationVO> list = new ArrayList<LocationVO>();
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(sql, args);
			while (cursor.moveToNext()) {
				LocationVO vo = new LocationVO();
				// The column indices follow the select order of GET_PLACES.
				vo.setName(cursor.getString(0));
				vo.setAddress(cursor.getString(1));
				vo.setCitystate(cursor.getString(2));
				vo.setPhone(cursor.getString(3));
				vo.setLatitude(cursor.getDouble(4));
				vo.setLongitude(cursor.getDouble(5));
				vo.setPhotoURL(cursor.getString(6));
				vo.setTagline(cursor.getString(7));
				vo.setSnippetText(cursor.getString(8));
				vo.setPageURL(cursor.getString(9));
				// categories is set only when the place has a category name, and then as a
				// one-item list.
				if (cursor.getString(10) != null)
					vo.setCategories(new ArrayList<String>(Arrays.asList(cursor.getString(10))));
				// Every place loaded here gets inYelp set to false.
				vo.setInYelp(false);
				list.add(vo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return list;
	}

	static HashMap<String, String> getEventLocationInfo() {
		HashMap<String, String> info = new HashMap<String, String>();
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_LOCATION_INFO,
					new String[] { EventEdgeApplication.EVENT_ID });
			while (cursor.moveToNext()) {
				// If a setting name occurs twice, the value from the last row read wins.
				info.put(cursor.getString(0), cursor.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return info;
	}

	static boolean isForceLocation() {
		// Only the exact value "1" turns forcing on; a missing value or any other value means off.
		return "1".equals(getEventLocationInfo().get("force_location"));
	}

	// the event's position, used in place of the device's when the location is forced
	static Location getCurrentLocation() {
		HashMap<String, String> info = getEventLocationInfo();
		try {
			Location location = new Location("event");
			// A missing setting makes parseDouble throw a NullPointerException, and bad text makes
			// it throw a NumberFormatException. Either way null is returned instead of a partial
			// location.
			location.setLatitude(Double.parseDouble(info.get("event_latitude")));
			location.setLongitude(Double.parseDouble(info.get("event_longitude")));
			return location;
		} catch (Exception e) {
			return null;
		}
	}
}
