/*
 * Writes the user's travel fields from a JSON array into table travel_aux_fields_data, and removes
 * all of an event's rows on request. Each array element either deletes its row by data_id or is
 * upserted with the given profile and event ids.
 */
package com.ralnevel.android.eventedge.travel;

import android.database.sqlite.SQLiteDatabase;

import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * My travel information (table travel_aux_fields_data), synced by SyncUpdates.
 */
public class TravelDAO {

	/**
	 * INSERT OR REPLACE overwrites an existing row when one of the table's unique constraints
	 * matches, so resending an item updates it instead of failing.
	 */
	private static final String INSERT_TRAVEL = "INSERT OR REPLACE INTO travel_aux_fields_data (data_id, fk_field_id, "
			+ "fk_profile_id, value, sort_order, modified, status, fk_event_id) VALUES (?,?,?,?,?,?,?,?)";

	public static void saveMyTravelInfo(JSONArray travelData, String profileId, String eventId) {
		try {
			SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			for (int i = 0; i < travelData.length(); i++) {
				JSONObject obj = travelData.optJSONObject(i);
				// Items with status "D" are deleted by data_id and skipped, so they are never
				// re-inserted.
				if ("D".equals(obj.optString("status"))) {
					database.delete("travel_aux_fields_data", "data_id = ?", new String[]{obj.optString("data_id")});
					continue;
				}
				// A missing status is stored as "A", and a missing sort_order as 0.
				database.execSQL(INSERT_TRAVEL, new Object[]{obj.optString("data_id"), obj.optString("fk_field_id"),
						profileId, obj.optString("value"), obj.optInt("sort_order"), obj.optString("modified"),
						obj.optString("status", "A"), eventId});
			}
		} catch (Exception e) {
			// A failure, including a null element from a non-object entry, ends the loop here;
			// rows written before it stay, since no transaction wraps them.
			e.printStackTrace();
		}
	}

	public static void clearTravelData(String eventId) {
		try {
			DatabaseUtil.getDatabaseInstance().delete("travel_aux_fields_data", "fk_event_id = ?", new String[]{eventId});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
