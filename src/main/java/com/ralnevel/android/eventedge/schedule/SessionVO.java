/*
 * Mutable holder for one schedule session: its id, title, description, date, start and end times,
 * check-in and feature flags, location and categories. Times are kept twice, as longs and as
 * display strings, and the two forms are set independently. Location and categories use LableValue
 * label/value pairs. No setter checks or derives anything, so every field holds whatever the
 * caller stored, with Java defaults (0, false, null) until then.
 */
package com.ralnevel.android.eventedge.schedule;

import java.util.ArrayList;

public class SessionVO {
	private long id;
	private String title;
	private String description;
	private String date;
	/**
	 * startTime and endTime are not linked to startTimeStr and endTimeStr; changing one form
	 * leaves the other as it was.
	 */
	private long startTime;
	private long endTime;
	private String startTimeStr;
	private String endTimeStr;
	private boolean checkedIn;
	private boolean feature;
	/**
	 * A single label/value pair, unlike categories, which holds several.
	 */
	private LableValue location;
	/**
	 * The list reference is stored as given, so later changes by the caller show through
	 * getCategories.
	 */
	private ArrayList<LableValue> categories;

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getStartTimeStr() {
		return startTimeStr;
	}

	public void setStartTimeStr(String startTimeStr) {
		this.startTimeStr = startTimeStr;
	}

	public String getEndTimeStr() {
		return endTimeStr;
	}

	public void setEndTimeStr(String endTimeStr) {
		this.endTimeStr = endTimeStr;
	}

	public boolean isCheckedIn() {
		return checkedIn;
	}

	public void setCheckedIn(boolean checkedIn) {
		this.checkedIn = checkedIn;
	}

	public boolean isFeature() {
		return feature;
	}

	public void setFeature(boolean feature) {
		this.feature = feature;
	}

	public LableValue getLocation() {
		return location;
	}

	public void setLocation(LableValue location) {
		this.location = location;
	}

	public ArrayList<LableValue> getCategories() {
		return categories;
	}

	public void setCategories(ArrayList<LableValue> categories) {
		this.categories = categories;
	}
}
