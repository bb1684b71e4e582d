/*
 * Holds one entry of the About list. The four-argument constructor is used for entries added in
 * code, which carry a drawable resource id in icon_image. The no-argument constructor plus setters
 * is used for database rows, whose icon comes from the image_url string and whose icon_image stays
 * 0.
 */
package com.ralnevel.android.eventedge.about;

public class AboutVO {
	private int about_section_id;
	private String about_title;
	private int icon_image;
	private String image_url;
	private String description;
	private int about_type_id;

	public AboutVO(int about_section_id, String about_title,
			int icon_image, String image_url) {
		this.about_section_id = about_section_id;
		this.about_title = about_title;
		this.icon_image = icon_image;
		this.image_url = image_url;
	}

	public AboutVO() {
	}

	public int getAbout_type_id() {
		return about_type_id;
	}

	public void setAbout_type_id(int about_type_id) {
		this.about_type_id = about_type_id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public int getAbout_section_id() {
		return about_section_id;
	}

	public void setAbout_section_id(int about_section_id) {
		this.about_section_id = about_section_id;
	}

	public String getAbout_title() {
		return about_title;
	}

	public void setAbout_title(String about_title) {
		this.about_title = about_title;
	}

	public int getIcon_image() {
		return icon_image;
	}

	public void setIcon_image(int icon_image) {
		this.icon_image = icon_image;
	}

}
