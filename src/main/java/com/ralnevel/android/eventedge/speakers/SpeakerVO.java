/*
 * Mutable holder for one speaker: a numeric id, first and last name, job title, company, image
 * name, favorite and featured flags, and a feature id. Accessors store and return values without
 * checks or conversion. Until a setter runs, the id is 0, the flags are false and the strings are
 * null.
 */
package com.ralnevel.android.eventedge.speakers;

public class SpeakerVO {
	/**
	 * A long, unlike featureId, which is kept as a string.
	 */
	private long id;
	private String firstname;
	private String lastname;
	private String jobtitle;
	private String companyname;
	private String imageName;
	private boolean favorited;
	private boolean featured;
	/**
	 * Stored as text; nothing here parses or checks it.
	 */
	private String featureId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getJobtitle() {
		return jobtitle;
	}

	public void setJobtitle(String jobtitle) {
		this.jobtitle = jobtitle;
	}

	public String getCompanyname() {
		return companyname;
	}

	public void setCompanyname(String companyname) {
		this.companyname = companyname;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public boolean isFavorited() {
		return favorited;
	}

	public void setFavorited(boolean favorited) {
		this.favorited = favorited;
	}

	public boolean isFeatured() {
		return featured;
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public String getFeatureId() {
		return featureId;
	}

	public void setFeatureId(String featureId) {
		this.featureId = featureId;
	}
}
