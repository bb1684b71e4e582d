/*
 * Holds one sponsor: an identifier, a display label and text, an image reference, contact phone,
 * email and website, the feature id it belongs to, and a header. Values come in through the
 * nine-argument constructor or the setters and are read back unchanged; nothing is checked.
 */
package com.ralnevel.android.eventedge.about;

public class SponsorVO {
	private String sponsorID;
	private String label;
	private String sponsorText;
	private String sponsorImage;
	private String sponsorPhone;
	private String sponsorEmail;
	private String sponsorWebsite;
	/**
	 * The only primitive field, so it reads 0 rather than null when never set.
	 */
	private int featureId;
	private String header;

	/**
	 * Leaves every string null and featureId 0 until the setters fill them.
	 */
	public SponsorVO() {
	}

	public SponsorVO(String sponsorID, String label, String sponsorText,
			String sponsorImage, String sponsorPhone, String sponsorEmail,
			String sponsorWebsite, int featureId, String header) {
		this.sponsorID = sponsorID;
		this.label = label;
		this.sponsorText = sponsorText;
		this.sponsorImage = sponsorImage;
		this.sponsorPhone = sponsorPhone;
		this.sponsorEmail = sponsorEmail;
		this.sponsorWebsite = sponsorWebsite;
		this.featureId = featureId;
		this.header = header;
	}

	public String getSponsorID() {
		return sponsorID;
	}

	public void setSponsorID(String sponsorID) {
		this.sponsorID = sponsorID;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * sponsorText has no setter, so it can only be given through the constructor; the same holds
	 * for header.
	 */
	public String getSponsorText() {
		return sponsorText;
	}

	public String getSponsorImage() {
		return sponsorImage;
	}

	public void setSponsorImage(String sponsorImage) {
		this.sponsorImage = sponsorImage;
	}

	public String getSponsorPhone() {
		return sponsorPhone;
	}

	public void setSponsorPhone(String sponsorPhone) {
		this.sponsorPhone = sponsorPhone;
	}

	public String getSponsorEmail() {
		return sponsorEmail;
	}

	public void setSponsorEmail(String sponsorEmail) {
		this.sponsorEmail = sponsorEmail;
	}

	public String getSponsorWebsite() {
		return sponsorWebsite;
	}

	public void setSponsorWebsite(String sponsorWebsite) {
		this.sponsorWebsite = sponsorWebsite;
	}

	public int getFeatureId() {
		return featureId;
	}

	public void setFeatureId(int featureId) {
		this.featureId = featureId;
	}

	public String getHeader() {
		return header;
	}
}
