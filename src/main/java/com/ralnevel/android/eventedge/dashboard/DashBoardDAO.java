/*
 * Reads the current event's dashboard data from the local SQLite database: single modules, the
 * ordered icon list, and the bottom-bar entries whose time window is open. It can also flip hidden
 * modules to active. Module rows from both module queries go through toModuleVO, which relies on
 * the four columns of MODULE_COLUMNS staying in that order. Every read logs and swallows errors
 * and closes its cursor, returning null or an empty list on failure.
 */
package com.ralnevel.android.eventedge.dashboard;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

public class DashBoardDAO {

	private static final String MODULE_COLUMNS = "SELECT fk_feature_id, listing_menu_title, empty_text, icon FROM event_home_page ";
	/**
	 * Unlike the dashboard query, this one also matches hidden ('H') modules, so a module can be
	 * looked up before it is unhidden.
	 */
	private static final String GET_MODULE = MODULE_COLUMNS
			+ "WHERE fk_feature_id = ? AND fk_event_id = ? AND (status = 'A' OR status = 'H')";
	// private modules only for users the server gave access to (app_user row with record_id -1)
	private static final String GET_DASHBOARD_ICONS = MODULE_COLUMNS + "hp WHERE hp.fk_event_id = ? AND hp.status = 'A' "
			+ "AND (hp.is_private = 0 OR hp.is_private IS NULL OR EXISTS (SELECT 1 FROM app_user WHERE app_user.record_id = -1 "
			+ "AND app_user.status = 'A' AND app_user.feature_id = hp.fk_feature_id AND app_user.fk_event_id = hp.fk_event_id)) "
			+ "ORDER BY hp.sort_order";
	/**
	 * A null or empty start_time or end_time leaves that side of the window open. Otherwise a row
	 * is kept only while start_time <= now <= end_time by SQL comparison with the server time.
	 */
	private static final String GET_BOTTOM_BAR = "SELECT adbar_id, fk_feature_id, row_id, main_type, link, start_time, end_time, img, row_type "
			+ "FROM event_adbar WHERE fk_event_id = ? AND status = 'A' "
			+ "AND (IFNULL(start_time, '') = '' OR start_time <= ?) AND (IFNULL(end_time, '') = '' OR end_time >= ?) ORDER BY sort_order";
	/**
	 * Touches only hidden rows, matching the module itself and the block of ids computed from it.
	 */
	private static final String UNHIDE_MODULE = "UPDATE event_home_page SET status = 'A' WHERE fk_event_id = ? AND status = 'H' "
			+ "AND (fk_feature_id = ? OR fk_feature_id BETWEEN ? AND ?)";

	/**
	 * Returns the first matching row, or null if there is none or the query fails. The event id
	 * comes from the caller here, not from EventEdgeApplication.
	 */
	public static ModuleVO getModuleVO(int featureId, String eventId) {
		Cursor cursor = null;
		try {
			SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			cursor = database.rawQuery(GET_MODULE, new String[]{String.valueOf(featureId), eventId});
			if (cursor.moveToFirst()) {
				return toModuleVO(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return null;
	}

	public static ArrayList<ModuleVO> getDashboardIcons() {
		ArrayList<ModuleVO> list = new ArrayList<ModuleVO>();
		Cursor cursor = null;
		try {
			SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			cursor = database.rawQuery(GET_DASHBOARD_ICONS, new String[]{EventEdgeApplication.EVENT_ID});
			while (cursor.moveToNext()) {
				list.add(toModuleVO(cursor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return list;
	}

	public static ArrayList<BottomBarVO> getBottomBarInfo() {
		ArrayList<BottomBarVO> list = new ArrayList<BottomBarVO>();
		Cursor cursor = null;
		try {
			// The same server time binds both window bounds.
			String now = ScheduleDAO.getServerCurrentTime();
			SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			cursor = database.rawQuery(GET_BOTTOM_BAR, new String[]{EventEdgeApplication.EVENT_ID, now, now});
			while (cursor.moveToNext()) {
				BottomBarVO vo = new BottomBarVO();
				vo.adbar_id = cursor.getInt(0);
				vo.feature_id = cursor.getInt(1);
				// The row_id column is stored in raw_id.
				vo.raw_id = cursor.getInt(2);
				vo.main_type = cursor.getInt(3);
				vo.link = cursor.getString(4);
				vo.start_time = cursor.getString(5);
				vo.end_time = cursor.getString(6);
				vo.img = cursor.getString(7);
				vo.row_type = cursor.getString(8);
				list.add(vo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return list;
	}

	/**
	 * Makes a hidden module (and its extra modules) active, e.g. the lead-capture scanner after unlocking.
	 */
	public static void updateModuleStatus(String featureId) {
		try {
			// A non-numeric featureId throws here and is only logged, so nothing is updated.
			// Example: "7" unhides feature 7 and ids 7*1000+1 = 7001 through 7*1000+1000 = 8000.
			int id = Integer.parseInt(featureId);
			DatabaseUtil.getDatabaseInstance().execSQL(UNHIDE_MODULE, new Object[]{EventEdgeApplication.EVENT_ID,
					id, id * 1000 + 1, id * 1000 + 1000});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Indexes 0 to 3 follow the select list of MODULE_COLUMNS, so changing that list means
	 * changing these reads.
	 */
	private static ModuleVO toModuleVO(Cursor cursor) {
		ModuleVO vo = new ModuleVO();
		vo.setFk_feature_id(cursor.getInt(0));
		vo.setListing_menu_title(cursor.getString(1));
		vo.setEmptyText(cursor.getString(2));
		vo.setIcon(cursor.getString(3));
		return vo;
	}
}
