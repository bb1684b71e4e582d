/*
 * Reads video records from the local SQLite database, either as a cursor loader for list screens
 * or as value objects for single videos, parts and module views. Each query is assembled from
 * string constants, with ids bound as arguments and EventEdgeApplication.EVENT_ID limiting most
 * queries to one event. All methods are static and reach the database through DatabaseUtil. Those
 * that open a cursor close it in a finally block. Errors are printed and turned into a null, empty
 * or false result instead of being thrown.
 */
package com.ralnevel.android.eventedge.videos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.util.ArrayList;

public class VideosDAO {
	/**
	 * The connected-video query is split in two so the module id can be concatenated into the join
	 * condition between the halves. row_id and the event id are then bound as the two arguments.
	 */
	private static String GET_VIDEO_FOR_CONNECTED_1 = "select video_id AS _id,video_title, video_screen, created from event_video_masters LEFT JOIN event_video_connection on event_video_connection.fk_feature_id = ";
	private static String GET_VIDEO_FOR_CONNECTED_2 = " AND video_id = event_video_connection.fk_video_id  where row_id = ? AND event_video_masters.status<> 'I' AND event_video_masters.fk_event_id=? ORDER BY video_title";

	/**
	 * This uses the same split join as the connected-video query but counts rows, binds only
	 * row_id and has no event filter.
	 */
	private static String GET_VIDEO_COUNT_FOR_CONNECTED_1 = "select COUNT(video_id) FROM event_video_masters LEFT JOIN event_video_connection on event_video_connection.fk_feature_id = ";
	private static String GET_VIDEO_COUNT_FOR_CONNECTED_2 = " AND video_id = event_video_connection.fk_video_id  where row_id = ? AND event_video_masters.status<> 'I'";

	
	/**
	 * This is the first half of the list query. getVideoList appends one group_by expression after
	 * the trailing comma, then GET_VIDEO_LIST2 with its WHERE clause.
	 */
	private static final String GET_VIDEO_LIST1 = "SELECT video_id as _id,video_screen, video_title,video_description,  event_video_masters.created,";

	/**
	 * This binds three arguments in order: the feature id for the category join, the event id,
	 * then the feature id again for the video filter.
	 */
	private static final String GET_VIDEO_LIST2 = " FROM event_video_masters LEFT JOIN event_other_category_connection ON event_other_category_connection.fk_feature_id = ?  AND row_id = video_id LEFT JOIN event_other_categories ON (fk_other_category_id = other_category_id AND event_other_categories.status = 'A') AND event_other_categories.status = 'A' WHERE event_video_masters.fk_event_id=? AND event_video_masters.fk_feature_id = ? AND event_video_masters.status<> 'I' AND show_in_section = 'Y' ";
	
	
	/**
	 * It ends with ORDER BY, so the caller must append the sort column. It binds the event id,
	 * then the feature id.
	 */
	private static final String GET_FEATURED_VIDEO_LIST = "SELECT video_id as _id, video_screen, video_title, video_description,  event_video_masters.created, featured  FROM event_video_masters  WHERE event_video_masters.fk_event_id=? AND event_video_masters.fk_feature_id = ? AND event_video_masters.status<> 'I' AND featured='Y' AND show_in_section = 'Y' ORDER BY ";
	
	private static final String GET_VIDEO_VO = "SELECT video_id,video_title,video_screen, video_description, event_video_masters.created, featured FROM event_video_masters  WHERE video_id = ? ";
	private static final String GET_VIDEO_PARTS = "SELECT part_name, part_url FROM event_video_parts WHERE fk_video_id = ? ";
	private static final String GET_TITLE_GROUP_BY = " video_title AS group_by ";
	/**
	 * Its own ? takes the feature id, which is why category sorting binds one extra argument ahead
	 * of the others. Videos with no active category connection get the EMPTY_CATEGORY literal as
	 * group_by.
	 */
	private static final String GET_CATEGORY_GROUP_BY = " CASE WHEN (SELECT COUNT(*) FROM   event_other_categories a, event_other_category_connection AS b WHERE a.fk_feature_id = ?  AND video_id = b.row_id AND a.other_category_id = b.fk_other_category_id AND a.status IS NOT 'I') > 0  THEN category_name ELSE 'ZZ!@' END AS group_by ";
	private static final String GET_CREATED_GROUP_BY = " event_video_masters.created AS group_by ";
	private static final String FOR_SEARCH = " AND video_title LIKE ? ";

	/**
	 * This is appended after the optional search clause, so its leading AND still extends the
	 * WHERE. Unlike the other two sort fragments, it has no GROUP BY _id.
	 */
	private static final String SORT_BY_CATEGORY = " AND group_by IS NOT NULL ORDER BY group_by, video_title";
	private static final String SORT_BY_CREATED = " GROUP BY _id ORDER BY event_video_masters.created desc, video_title";
	private static final String SORT_BY_TITLE = " GROUP BY _id ORDER BY video_title ";
	
	/**
	 * This equals the literal the category group_by expression yields for videos with no active
	 * category, so a group_by value can be compared against it. EMPTY_CATEGORY_LABLE is the paired
	 * text.
	 */
	public final static String EMPTY_CATEGORY = "ZZ!@";
	
	public static final String EMPTY_CATEGORY_LABLE = "Other";
	
	/**
	 * These are the bundle keys that getVideoList reads.
	 */
	public static class Videos {
		public static final String KEY_SEARCH = "searchtext";
		public static final String KEY_SORTTFLAG = "sortFlag";
	}
	
	
	/**
	 * Builds the list query from the arguments bundle and wraps it in a loader; nothing is queried
	 * here. It returns null if building the query throws.
	 */
	public static SQLiteCursorLoader getVideoList(Context context, Bundle arguments) {
		StringBuilder query = new StringBuilder();
		query.append(GET_VIDEO_LIST1);

		//default category is title
		int sortFlag = 0;	
		String searchText = null;
		// The feature id defaults to 6 when the bundle has no extra_feature_id, and it is bound as
		// text.
		int moduleId = 6;

		SQLiteCursorLoader loader = null;
		try {
			if(arguments != null) {
				if (arguments.containsKey(Videos.KEY_SEARCH) && ! TextUtils.isEmpty(arguments.getString(Videos.KEY_SEARCH))) {
					// The text is wrapped in % wildcards so LIKE matches it anywhere in the title;
					// for example, "intro" becomes "%intro%". A missing or empty value leaves
					// searchText null and the search clause out.
					searchText = '%' + arguments.getString(Videos.KEY_SEARCH) + '%';
				}

				if(arguments.containsKey(Videos.KEY_SORTTFLAG)) {
					sortFlag = arguments.getInt(Videos.KEY_SORTTFLAG);
				}
				
				if(arguments.containsKey("extra_feature_id")){				
					moduleId = arguments.getInt("extra_feature_id");
				}
			}

			String[] placeHolders = null;
			// The group_by expression must be chosen before GET_VIDEO_LIST2 is appended, because
			// it sits in the select list.
			if (sortFlag == 2) {
				query.append(GET_CATEGORY_GROUP_BY);
			} else if (sortFlag == 1) {
				query.append(GET_CREATED_GROUP_BY);
			} else {
				query.append(GET_TITLE_GROUP_BY);
			}		
			query.append(GET_VIDEO_LIST2);

			// category grouping binds the feature id once more in its subquery
			if (!TextUtils.isEmpty(searchText)) {
				query.append(FOR_SEARCH);
				if (sortFlag == 2) {
					// The order follows the ? positions: subquery feature id, join feature id,
					// event id, filter feature id, then the search pattern, five in all. The
					// non-category branch drops the first.
					placeHolders = new String[] { 
							moduleId + "", moduleId + "",
							EventEdgeApplication.EVENT_ID,
							moduleId + "", searchText };
				} else {
					placeHolders = new String[] { moduleId + "",
							EventEdgeApplication.EVENT_ID, moduleId + "",
							searchText };
				}
			} else {

				if (sortFlag == 2) {
					placeHolders = new String[] { 
							moduleId + "", moduleId + "",
							EventEdgeApplication.EVENT_ID,
							moduleId + "" };
				} else {
					placeHolders = new String[] { moduleId + "",
							EventEdgeApplication.EVENT_ID, moduleId + "" };
				}
			} 
			
			// The sort clause goes last, after the search clause. Flag 0 sorts by title, 1 by
			// newest created first, 2 by category then title; any other value appends no sort
			// clause.
			if (sortFlag == 0) {
				query.append(SORT_BY_TITLE);
			} else if (sortFlag == 1) {
				query.append(SORT_BY_CREATED);
			} else if (sortFlag == 2) {
				query.append(SORT_BY_CATEGORY);
			}					
			// The loader runs the query later against the shared open helper, using the bound
			// placeholders.
			loader = new SQLiteCursorLoader(context, 
					DatabaseUtil.getmOpenHelper(), query.toString(), placeHolders);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loader;
	}
	
	/**
	 * Returns featured, section-visible, non-inactive videos of the current event for a feature,
	 * ordered by title. It yields an empty list when none match or the query fails.
	 */
	public static ArrayList<VideosVO> getFeaturedVideoList(int featureId){
		ArrayList<VideosVO> videoList = new ArrayList<VideosVO>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			StringBuilder sb = new StringBuilder();
			sb.append(GET_FEATURED_VIDEO_LIST).append("video_title");
			cursor = db.rawQuery(sb.toString(), new String[]{EventEdgeApplication.EVENT_ID, featureId+""});
			if (cursor.moveToFirst()) {
				int idx_id = cursor.getColumnIndex("_id");
				int idx_date = cursor.getColumnIndex("created");
				int idx_featured = cursor.getColumnIndex("featured");
				int idx_screen = cursor.getColumnIndex("video_screen");
				int idx_title = cursor.getColumnIndex("video_title");
				
				videoList = new ArrayList<VideosVO>();
				do {
					VideosVO vo = new VideosVO();
					vo.setId(cursor.getString(idx_id));
					vo.setDate(cursor.getString(idx_date));
					vo.setFeatured(cursor.getString(idx_featured));
					vo.setScreen(cursor.getString(idx_screen));
					vo.setTitle(cursor.getString(idx_title));
					videoList.add(vo);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only the cursor is passed here; db is not handed to closeResource.
			DatabaseUtil.closeResource(null, cursor);
		}
		return videoList;
	}
	
	
	/**
	 * Loads one video by id, or returns null when no row exists or a DbException occurs. A null id
	 * throws NullPointerException, which the DbException catch does not handle.
	 */
	public static VideosVO getVideoVO(Long id) {
		VideosVO vo = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_VIDEO_VO, new String[] { id.toString() });
			if (cursor.moveToFirst()) {
				vo = new VideosVO();
				vo.setId(cursor.getString(cursor.getColumnIndex("video_id")));
				vo.setScreen(cursor.getString(cursor.getColumnIndex("video_screen")));
				vo.setTitle(cursor.getString(cursor.getColumnIndex("video_title")));
				vo.setDate(cursor.getString(cursor.getColumnIndex("created")));
				vo.setDescription(cursor.getString(cursor.getColumnIndex("video_description")));
			}

		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return vo;
	}
	
	/**
	 * Returns the parts of a video, each a name and URL, or an empty list when there are none or a
	 * DbException occurs. The query has no ORDER BY, so the order is whatever SQLite returns.
	 */
	public static ArrayList<VideoPartVO> getParts(Long id) {
		ArrayList<VideoPartVO> list = new ArrayList<VideoPartVO>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_VIDEO_PARTS,
					new String[] { id.toString() });
			if (cursor.moveToFirst()) {
				
				int idx_partName = cursor.getColumnIndex("part_name");
				int idx_partVideo = cursor.getColumnIndex("part_url");
				
				do {
				VideoPartVO vo = new VideoPartVO();
				vo.setPartName(cursor.getString(idx_partName));
				vo.setVideoURL(cursor.getString(idx_partVideo));
				list.add(vo);
				} while (cursor.moveToNext());
			}

		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return list;
	}
	
	/**
	 * Get list of videos of the particular module 
	 * @param rowId - row the videos are connected to
	 * @param moduleID
	 */
	public static ArrayList<VideosVO> getVideoListForModule(long rowId, int moduleID) {
		ArrayList<VideosVO> videoList = null;

		Cursor cursor = null;

		// moduleID is an int, so concatenating it yields only digits; for example, module id 12
		// gives "...fk_feature_id = 12 AND video_id = ...".
		StringBuffer buffer = new StringBuffer(GET_VIDEO_FOR_CONNECTED_1);
		buffer.append(moduleID).append(GET_VIDEO_FOR_CONNECTED_2);

		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			// The arguments are bound in query order: row_id, then the event id.
			cursor = db.rawQuery(buffer.toString(), new String[] { String.valueOf(rowId),EventEdgeApplication.EVENT_ID });
			if (cursor.moveToFirst()) {
				// The method returns null rather than an empty list when no rows match or the
				// query fails, so callers must check for null. Only columns 0 (id) and 1 (title)
				// are read.
				videoList = new ArrayList<VideosVO>(cursor.getCount());
				VideosVO vo = null;
				cursor.moveToFirst();
				do {
					vo = new VideosVO();
					vo.setId(cursor.getString(0));
					vo.setTitle(cursor.getString(1));
					videoList.add(vo);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}

		return videoList;

	}
	
	/**
	 * True when at least one non-inactive video is connected to rowId under moduleID, in any
	 * event. It returns false when nothing matches or any exception occurs.
	 */
	public static boolean isVideoAvailableForModule(long rowId, int moduleID) {
		boolean isVideoAvailable = false;
		Cursor cursor = null;
		
		StringBuffer buffer = new StringBuffer(GET_VIDEO_COUNT_FOR_CONNECTED_1);
		buffer.append(moduleID).append(GET_VIDEO_COUNT_FOR_CONNECTED_2);

		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(buffer.toString(), new String[]{String.valueOf(rowId)});
			if (cursor.moveToFirst()) {
				// COUNT always yields one row, so moveToFirst succeeds whenever the query runs.
				int count = cursor.getInt(0);
				if(count > 0)
					isVideoAvailable = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		
		return isVideoAvailable;
	}
}
