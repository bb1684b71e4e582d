/*
 * Reads maps, overlays, pins and pin categories from the local database through DatabaseUtil.
 * Methods that build lists or single values close their cursor in finally and return an empty
 * list, null or 0 on failure. getMapPinsWithCoordinates instead hands an open cursor to the
 * caller, and getAssignedCategories returns a loader that runs its query itself. Pin filtering and
 * the category queries both take the map's feature id and the map id, the Bundle variants reading
 * them from the keys "extra_feature_id" and "mapId".
 */
package com.ralnevel.android.eventedge.maps;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class MapDAO {

	/**
	 * Same column order as GET_MAPS, so readMaps can read both.
	 */
	private static final String GET_MAP = "SELECT map_id, title, map_type, image FROM event_maps WHERE map_id = ?";
	/**
	 * Ends with "AND ", so exactly one of BY_FEATURE or IN_EXHIBITOR must follow, then MAPS_ORDER.
	 */
	private static final String GET_MAPS = "SELECT map_id, title, map_type, image FROM event_maps"
			+ " WHERE fk_event_id = ? AND status = 'A' AND ";
	private static final String BY_FEATURE = "fk_feature_id = ?";
	private static final String IN_EXHIBITOR = "show_in_exhibitor = ?";
	private static final String MAPS_ORDER = " ORDER BY sort_order, title COLLATE NOCASE";

	private static final String GET_OVERLAY_MAPS = "SELECT overlay_id, image, sw_latitude, sw_longitude, ne_latitude, ne_longitude"
			+ " FROM event_map_overlays WHERE fk_event_id = ? AND fk_map_id = ? AND status = 'A'";

	private static final String GET_MAP_PIN_DETAIL = "SELECT title, description, fk_feature_id, row_id, icon, outline_color"
			+ " FROM event_map_pins WHERE map_pin_id = ?";

	// the area of a pin on a map: "lat,lng" on a Google map, pixel coordinates of its shape on an image
	private static final String GET_MAP_PINS = "SELECT map_pin_id, coordinates, shape, icon FROM event_map_pins"
			+ " JOIN event_map_pin_connections ON map_pin_id = fk_map_pin_id"
			+ " WHERE fk_map_id = ? AND event_map_pins.status = 'A'";
	/**
	 * Left open; getMapPinsWithCoordinates adds one placeholder per category and "))" to close
	 * both the IN list and the subquery.
	 */
	private static final String PIN_IN_CATEGORIES = " AND map_pin_id IN (SELECT row_id FROM event_other_category_connection"
			+ " WHERE fk_feature_id = ? AND status = 'A' AND fk_other_category_id IN (";

	// categories given to the pins of a map
	private static final String FROM_ASSIGNED_CATEGORIES = " FROM event_other_categories"
			+ " JOIN event_other_category_connection ON fk_other_category_id = other_category_id"
			+ " AND event_other_category_connection.fk_feature_id = ? AND event_other_category_connection.status = 'A'"
			+ " JOIN event_map_pin_connections ON fk_map_pin_id = row_id AND fk_map_id = ?"
			+ " WHERE event_other_categories.fk_feature_id = ? AND event_other_categories.status = 'A'";
	/**
	 * The id is aliased as _id, the column name Android's CursorAdapter requires.
	 */
	private static final String GET_ASSIGNED_CATEGORIES = "SELECT DISTINCT other_category_id AS _id, category_name"
			+ FROM_ASSIGNED_CATEGORIES + " ORDER BY cat_sort_order, category_name COLLATE NOCASE";
	/**
	 * Same joins as the list, so the three arguments go in the same order: feature id, map id,
	 * feature id.
	 */
	private static final String GET_ASSIGNED_CATEGORY_COUNT = "SELECT COUNT(DISTINCT other_category_id)"
			+ FROM_ASSIGNED_CATEGORIES;

	public static MapVO getMap(int mapId) {
		ArrayList<MapVO> maps = readMaps(GET_MAP, new String[] { String.valueOf(mapId) });
		// null when no map has that id.
		return maps.size() > 0 ? maps.get(0) : null;
	}

	// the maps of a map module, or with showInExhibitor = 1 those shown in the exhibitor module
	public static ArrayList<MapVO> getMaps(int featureId, int showInExhibitor) {
		// In the exhibitor case featureId plays no part.
		if (showInExhibitor == 1)
			return readMaps(GET_MAPS + IN_EXHIBITOR + MAPS_ORDER, new String[] { EventEdgeApplication.EVENT_ID, "1" });
		return readMaps(GET_MAPS + BY_FEATURE + MAPS_ORDER,
				new String[] { EventEdgeApplication.EVENT_ID, String.valueOf(featureId) });
	}

	private static ArrayList<MapVO> readMaps(String sql, String[] args) {
		ArrayList<MapVO> maps = new ArrayList<MapVO>();
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(sql, args);
			while (cursor.moveToNext()) {
				maps.add(new MapVO(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return maps;
	}

	public static ArrayList<OverlayMapVO> getOverlayMaps(String eventId, int mapId) {
		ArrayList<OverlayMapVO> overlays = new ArrayList<OverlayMapVO>();
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_OVERLAY_MAPS,
					new String[] { eventId, String.valueOf(mapId) });
			while (cursor.moveToNext()) {
				OverlayMapVO vo = new OverlayMapVO();
				vo.setOverlayId(cursor.getInt(0));
				vo.setImage(cursor.getString(1));
				LatLng southwest = new LatLng(cursor.getDouble(2), cursor.getDouble(3));
				LatLng northeast = new LatLng(cursor.getDouble(4), cursor.getDouble(5));
				// LatLngBounds throws when the southwest latitude is above the northeast one; the
				// catch then ends the loop and the overlays read so far are returned.
				vo.setNewarkBounds(new LatLngBounds(southwest, northeast));
				// Plain midpoint of the corners: (40.0, -74.2) and (40.2, -74.0) give (40.1,
				// -74.1).
				vo.setLatLngCenter(new LatLng((southwest.latitude + northeast.latitude) / 2,
						(southwest.longitude + northeast.longitude) / 2));
				overlays.add(vo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return overlays;
	}

	public static MapPinDetailVO getMapPinDetail(int mapPinId) {
		MapPinDetailVO vo = null;
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_MAP_PIN_DETAIL,
					new String[] { String.valueOf(mapPinId) });
			// null when the pin does not exist.
			if (cursor.moveToFirst()) {
				vo = new MapPinDetailVO(cursor.getString(0), cursor.getString(1), cursor.getInt(2),
						cursor.getInt(3), cursor.getString(4), cursor.getString(5));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return vo;
	}

	// pins of map "mapId", only those of the categories "catIds" (comma separated) when given
	public static Cursor getMapPinsWithCoordinates(Bundle bundle) {
		String catIds = bundle.getString("catIds");
		ArrayList<String> args = new ArrayList<String>();
		args.add(String.valueOf(bundle.getInt("mapId")));
		StringBuilder sql = new StringBuilder(GET_MAP_PINS);
		if (!TextUtils.isEmpty(catIds)) {
			// Ids must be separated by bare commas, since each part is bound as it stands.
			String[] ids = catIds.split(",");
			// The feature id is added before the category ids to match the placeholder order:
			// mapId 12, feature 30 and catIds "4,9" give args ["12","30","4","9"] and SQL ending
			// "IN (?,?))".
			args.add(String.valueOf(bundle.getInt("extra_feature_id")));
			args.addAll(Arrays.asList(ids));
			sql.append(PIN_IN_CATEGORIES);
			for (int i = 0; i < ids.length; i++)
				sql.append(i == 0 ? "?" : ",?");
			sql.append("))");
		}
		try {
			// The caller owns the cursor; InteractiveImageMap.loadMap closes it after reading.
			return DatabaseUtil.getDatabaseInstance().rawQuery(sql.toString(), args.toArray(new String[args.size()]));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Loader<Cursor> getAssignedCategories(Activity activity, Bundle bundle) {
		String featureId = String.valueOf(bundle.getInt("extra_feature_id"));
		return new SQLiteCursorLoader(activity, DatabaseUtil.getmOpenHelper(), GET_ASSIGNED_CATEGORIES,
				new String[] { featureId, String.valueOf(bundle.getInt("mapId")), featureId });
	}

	public static int getAssignedCategoryCount(int featureId, int mapId) {
		int count = 0;
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_ASSIGNED_CATEGORY_COUNT,
					new String[] { String.valueOf(featureId), String.valueOf(mapId), String.valueOf(featureId) });
			// 0 when the query fails or returns no row.
			if (cursor.moveToFirst())
				count = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return count;
	}
}
