/*
 * Mutable holder for the six string fields of an RSS item: title, description, description type,
 * link, date and image. RssDAO.getTags also uses this class, filling each field with a tag name
 * rather than a value, so the meaning of the contents depends on which method created the object.
 */
package com.ralnevel.android.eventedge.rss;

/**
 * An RSS item; RssDAO.getTags fills one with the feed's element names for each field instead
 */
public class RssDetailVO {
	private String title;
	private String description;
	private String description_type;
	private String web_link;
	private String added_date;
	private String img;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription_type() {
		return description_type;
	}

	/**
	 * Unlike the other setters this one is package-private, so only code in the rss package, such
	 * as RssDAO, can set it.
	 */
	void setDescription_type(String description_type) {
		this.description_type = description_type;
	}

	public String getWeb_link() {
		return web_link;
	}

	public void setWeb_link(String web_link) {
		this.web_link = web_link;
	}

	public String getAdded_date() {
		return added_date;
	}

	public void setAdded_date(String added_date) {
		this.added_date = added_date;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}
}
