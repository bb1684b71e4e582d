package com.ralnevel.android.eventedge.cityguide;

/**
 * An area guide category: type "Y" = a Yelp category (value = Yelp alias), else the event's own places
 */
public class CategoryVO {
	private int id;
	private String categoryName;
	private String categoryValue;
	private String categoryType;
	private String categoryIconName;

	CategoryVO(int id, String categoryName, String categoryValue, String categoryType, String categoryIconName) {
		this.id = id;
		this.categoryName = categoryName;
		this.categoryValue = categoryValue;
		this.categoryType = categoryType;
		this.categoryIconName = categoryIconName;
	}

	public int getId() {
		return id;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getCategoryValue() {
		return categoryValue;
	}

	public String getCategoryType() {
		return categoryType;
	}

	public String getCategoryIconName() {
		return categoryIconName;
	}
}
