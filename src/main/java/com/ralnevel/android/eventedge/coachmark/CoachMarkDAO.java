/*
 * Reads the active coach-mark image names for the current event, ordered by sort_order, into a
 * list. On a query error the list comes back empty or partial rather than the error being thrown.
 */
package com.ralnevel.android.eventedge.coachmark;

import android.database.Cursor;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

/**
 * Coach-mark (app guide) images of the event, table event_coach_marks.
 */
public class CoachMarkDAO {

	private static final String GET_IMAGES = "SELECT image FROM event_coach_marks WHERE fk_event_id = ? AND status = 'A' "
			+ "ORDER BY sort_order";

	/**
	 * Runs the full query just to test for emptiness.
	 */
	public static boolean hasCoachMarkImages() {
		return !getCoachMarkImages().isEmpty();
	}

	static ArrayList<String> getCoachMarkImages() {
		ArrayList<String> images = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_IMAGES, new String[]{EventEdgeApplication.EVENT_ID});
			while (cursor.moveToNext()) {
				images.add(cursor.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the cursor even when the query threw.
			DatabaseUtil.closeResource(null, cursor);
		}
		return images;
	}
}
