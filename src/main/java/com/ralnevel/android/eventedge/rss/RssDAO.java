/*
 * Reads RSS feed configuration for the current event from the local SQLite table event_rss_feeds.
 * getRssMainList lists the event's active feeds, and getTags returns the element names that a feed
 * uses for its item fields. Both run a raw query on DatabaseUtil's shared database and close the
 * cursor in finally. Both print and swallow any exception, so an error looks the same as no data:
 * the method returns null.
 */
package com.ralnevel.android.eventedge.rss;

import android.database.Cursor;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

public class RssDAO {

	/**
	 * Only rows with status 'A' are included, sorted by sort_order and, within equal sort_order,
	 * by feed name ignoring case.
	 */
	private static final String GET_RSS_MAIN_LIST = "SELECT rss_id, rss_link, feed_name, rss_image FROM event_rss_feeds"
			+ " WHERE fk_event_id = ? AND status = 'A' ORDER BY sort_order, feed_name COLLATE NOCASE";

	// element names of the feed's item fields
	private static final String GET_TAGS = "SELECT title_tag, description_tag, description_type, link_tag, date_tag, image_tag"
			+ " FROM event_rss_feeds WHERE rss_id = ?";

	/**
	 * Returns null, not an empty list, when the event has no active feeds or the query fails, so
	 * callers must check for null.
	 */
	public static ArrayList<RssMainVO> getRssMainList() {
		ArrayList<RssMainVO> list = null;
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_RSS_MAIN_LIST,
					new String[] { EventEdgeApplication.EVENT_ID });
			if (cursor.moveToFirst()) {
				// The list is sized from the row count up front.
				list = new ArrayList<RssMainVO>(cursor.getCount());
				do {
					RssMainVO vo = new RssMainVO();
					vo.setRss_id(cursor.getString(0));
					vo.setRss_link(cursor.getString(1));
					vo.setFeed_name(cursor.getString(2));
					vo.setRss_image(cursor.getString(3));
					list.add(vo);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return list;
	}

	/**
	 * The returned VO holds column values, not item content: for example getTitle() yields the
	 * feed's title_tag and getWeb_link() its link_tag. Returns null for an unknown rssId.
	 */
	public static RssDetailVO getTags(String rssId) {
		RssDetailVO tags = null;
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_TAGS, new String[] { rssId });
			if (cursor.moveToFirst()) {
				tags = new RssDetailVO();
				tags.setTitle(cursor.getString(0));
				tags.setDescription(cursor.getString(1));
				tags.setDescription_type(cursor.getString(2));
				tags.setWeb_link(cursor.getString(3));
				tags.setAdded_date(cursor.getString(4));
				tags.setImg(cursor.getString(5));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return tags;
	}
}
