/*
 * Holds one video record as strings, filled field by field through setters; only id, title and
 * screen can be read back.
 */
package com.ralnevel.android.eventedge.videos;

public class VideosVO {
	/**
	 * The id is kept as text, and callers that need a number parse it, as VideoFragment does with
	 * Long.parseLong.
	 */
	private String id;
	private String title;
	private String description;
	private String screen;
	private String date;
	private String featured;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getScreen() {
		return screen;
	}

	public void setScreen(String screen) {
		this.screen = screen;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setFeatured(String featured) {
		this.featured = featured;
	}
}
