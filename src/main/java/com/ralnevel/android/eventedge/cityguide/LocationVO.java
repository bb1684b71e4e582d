/*
 * Holds one place, either a Yelp result or a locally stored location, and is Serializable so it
 * can be passed between activities in an Intent. Some values are derived on read: getPhone adds a
 * "tel:" prefix, getDistance computes miles from the shared current location on every call, and
 * getCategories flattens the category list. setRatings keeps the star drawable in step with the
 * rating.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.location.Location;

import com.ralnevel.android.eventedge.mic2015.R;

import java.io.Serializable;
import java.util.ArrayList;

class LocationVO implements Serializable {
	private int ratingDrawableId;

	public int getRatingDrawableId() {
		return ratingDrawableId;
	}

	public void setRatingDrawableId(int ratingDrawableId) {
		this.ratingDrawableId = ratingDrawableId;
	}

	private static final long serialVersionUID = 1L;
	/**
	 * -1 means the count is unknown; the list hides any count of 0 or less.
	 */
	private int reviewCount = -1;
	
	String getTagline() {
		return tagline;
	}

	void setTagline(String tagline) {
		this.tagline = tagline;
	}

	String getCitystate() {
		return citystate;
	}

	void setCitystate(String citystate) {
		this.citystate = citystate;
	}

	boolean isInYelp() {
		return isInYelp;
	}

	void setInYelp(boolean isInYelp) {
		this.isInYelp = isInYelp;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * The "tel:" prefix makes the value usable as a dial URI.
	 */
	public String getPhone() {
		return "tel:" + phone;
	}


	public void setPhone(String phone) {
		this.phone = phone;
	}

	String getPageURL() {
		return pageURL;
	}

	void setPageURL(String pageURL) {
		this.pageURL = pageURL;
	}

	String getSnippetText() {
		return snippetText;
	}

	void setSnippetText(String snippetText) {
		this.snippetText = snippetText;
	}

	String getPhotoURL() {
		return photoURL;
	}

	void setPhotoURL(String photoURL) {
		this.photoURL = photoURL;
	}

	String getLargeRatingsURL() {
		return largeRatingsURL;
	}

	void setLargeRatingsURL(String largeRatingsURL) {
		this.largeRatingsURL = largeRatingsURL;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	double getRatings() {
		return ratings;
	}

	void setRatings(double ratings) {
		this.ratings = ratings;
		// Keeps ratingDrawableId consistent with the rating, so both values are set through this
		// one setter.
		setRatingDrawableId(getRatingDrawable(ratings));
	}

	/**
	 * Builds a new Location on each call and measures from CityGuideActivity.currentLocation, not
	 * from the stored coordinates' source. For example, 1000 m × 0.000621371… gives about 0.621
	 * miles. It returns -1 when no current location is known.
	 */
	double getDistance() {
		Location dest = new Location(name);
		dest.setLatitude(latitude);
		dest.setLongitude(longitude);
		if (CityGuideActivity.currentLocation != null) {
			double result = CityGuideActivity.currentLocation.distanceTo(dest);
			return result * 0.000621371192237334; // convert meters into miles
		}
		return -1;

	}

	String getCategories() {
		if (categories == null)
			return null;
		// List.toString gives "[a, b]", and removing the brackets leaves "a, b".
		return categories.toString().replace("[", "").replace("]", "");
	}

	void setCategories(ArrayList<String> categories) {
		this.categories = categories;
	}

	int getReviewCount() {
		return reviewCount;
	}

	void setReviewCount(int reviewCount) {
		this.reviewCount = reviewCount;
	}

	private String name;
	private String address;
	private String phone;
	private String pageURL;
	private String snippetText;
	private String photoURL;
	private String largeRatingsURL;
	private double latitude;
	private double longitude;
	private double ratings;
	private String tagline;
	private String citystate;
	private ArrayList<String> categories;

	private boolean isInYelp;

	/**
	 * Only exact whole and half values from 1 to 5 match a star drawable. Other values, such as
	 * 3.7, values above 5, and anything at or below 0, get zero stars.
	 */
	private int getRatingDrawable(double ratings) {
		if (ratings <= 0)
			return R.drawable.stars_regular_0;
		else if (ratings == 1)
			return R.drawable.stars_regular_1;
		else if (ratings == 1.5)
			return R.drawable.stars_regular_1_half;
		else if (ratings == 2)
			return R.drawable.stars_regular_2;
		else if (ratings == 2.5)
			return R.drawable.stars_regular_2_half;
		else if (ratings == 3)
			return R.drawable.stars_regular_3;
		else if (ratings == 3.5)
			return R.drawable.stars_regular_3_half;
		else if (ratings == 4)
			return R.drawable.stars_regular_4;
		else if (ratings == 4.5)
			return R.drawable.stars_regular_4_half;
		else if (ratings == 5)
			return R.drawable.stars_regular_5;
		else
			return R.drawable.stars_regular_0;
	}
}
