/*
 * Holds one stored feed from RssDAO: its id and link, passed to the detail screen as rssID and
 * rssLink, plus the name and image name shown in the list.
 */
package com.ralnevel.android.eventedge.rss;

public class RssMainVO {
	private String rss_id;
	private String rss_link;
	private String feed_name;
	private String rss_image;

	public String getRss_id() {
		return rss_id;
	}

	public void setRss_id(String rss_id) {
		this.rss_id = rss_id;
	}

	public String getRss_link() {
		return rss_link;
	}

	public void setRss_link(String rss_link) {
		this.rss_link = rss_link;
	}

	public String getFeed_name() {
		return feed_name;
	}

	public void setFeed_name(String feed_name) {
		this.feed_name = feed_name;
	}

	public String getRss_image() {
		return rss_image;
	}

	public void setRss_image(String rss_image) {
		this.rss_image = rss_image;
	}
}
