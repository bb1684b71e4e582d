/*
 * Holds the display and entry settings of one field as plain public fields. Each field has a
 * matching getter and setter that read or write it directly, with no checks or conversion. Until
 * set, the ints are 0, the booleans false and the Strings null.
 */
package com.ralnevel.android.eventedge.social;

public class FieldSettingVO {


	public int fieldId;

	public int fieldRefId;

	public String fieldLabel;

	public boolean required;

	/**
	 * Kept as a String rather than a boolean, and no values are checked here, so whatever text the
	 * caller stores is returned unchanged.
	 */
	public String showOnDevice;

	public boolean allowAddMore;

	/**
	 * A plain int with no link to allowAddMore in this class; nothing here stops a zero or
	 * negative value.
	 */
	public int minAdd;

	public int sortOrder;

	public boolean showLabel;

	public boolean showValue;
	public String fieldTypeId;
	public boolean onlyForAdmin;

	public int getFieldId() {
		return fieldId;
	}

	public void setFieldId(int fieldId) {
		this.fieldId = fieldId;
	}

	public int getFieldRefId() {
		return fieldRefId;
	}

	public void setFieldRefId(int fieldRefId) {
		this.fieldRefId = fieldRefId;
	}

	public String getFieldLabel() {
		return fieldLabel;
	}

	public void setFieldLabel(String fieldLabel) {
		this.fieldLabel = fieldLabel;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getShowOnDevice() {
		return showOnDevice;
	}

	public void setShowOnDevice(String showOnDevice) {
		this.showOnDevice = showOnDevice;
	}

	public boolean isAllowAddMore() {
		return allowAddMore;
	}

	public void setAllowAddMore(boolean allowAddMore) {
		this.allowAddMore = allowAddMore;
	}

	public int getMinAdd() {
		return minAdd;
	}

	public void setMinAdd(int minAdd) {
		this.minAdd = minAdd;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean isShowLabel() {
		return showLabel;
	}

	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}

	public boolean isShowValue() {
		return showValue;
	}

	public void setShowValue(boolean showValue) {
		this.showValue = showValue;
	}

	public String getFieldTypeId() {
		return fieldTypeId;
	}

	public void setFieldTypeId(String fieldTypeId) {
		this.fieldTypeId = fieldTypeId;
	}

	public boolean isOnlyForAdmin() {
		return onlyForAdmin;
	}

	public void setOnlyForAdmin(boolean onlyForAdmin) {
		this.onlyForAdmin = onlyForAdmin;
	}

}
