/*
 * Holds one dashboard module as built by DashBoardDAO: feature id, menu title, empty-state text
 * and icon name. Every field starts unset and is filled through the setters after construction.
 */
package com.ralnevel.android.eventedge.dashboard;

/**
 * One module row of table event_home_page.
 */
public class ModuleVO {

	private int fk_feature_id;
	private String listing_menu_title;
	/**
	 * Exposed as getEmptyText/setEmptyText rather than under the column-style name.
	 */
	private String empty_text;
	private String icon;

	public int getFk_feature_id() {
		return fk_feature_id;
	}

	public void setFk_feature_id(int fk_feature_id) {
		this.fk_feature_id = fk_feature_id;
	}

	public String getListing_menu_title() {
		return listing_menu_title;
	}

	public void setListing_menu_title(String listing_menu_title) {
		this.listing_menu_title = listing_menu_title;
	}

	public String getEmptyText() {
		return empty_text;
	}

	public void setEmptyText(String empty_text) {
		this.empty_text = empty_text;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
