/*
 * Holds the detail row of one map pin, filled by MapDAO.getMapPinDetail in the column order of its
 * query. Values are set once in the package-private constructor and only read afterwards.
 */
package com.ralnevel.android.eventedge.maps;

/**
 * A map pin: the record (featureId, rowId) it stands for, -1 as featureId for a plain place
 */
public class MapPinDetailVO {
	private String title;
	private String description;
	private int featureId;
	private int rowId;
	private String icon;
	private String outlineColor;

	MapPinDetailVO(String title, String description, int featureId, int rowId, String icon, String outlineColor) {
		this.title = title;
		this.description = description;
		this.featureId = featureId;
		this.rowId = rowId;
		this.icon = icon;
		this.outlineColor = outlineColor;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public int getFeatureId() {
		return featureId;
	}

	public int getRowId() {
		return rowId;
	}

	public String getIcon() {
		return icon;
	}

	public String getOutlineColor() {
		return outlineColor;
	}
}
