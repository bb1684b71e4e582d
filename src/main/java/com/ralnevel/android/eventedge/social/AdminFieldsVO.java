/*
 * Serializable value holder for one profile admin field: its data and field ids, value, type id,
 * label and sort order, plus flags for editing, label and value display, public visibility and
 * whether the field is required.
 */
package com.ralnevel.android.eventedge.social;

import java.io.Serializable;

public class AdminFieldsVO implements Serializable {

	private String data_id;
	private int fkfieldId;
	private String value;
	private String fkFieldTypeId;
	/**
	 * Held as text, unlike the boolean flags below; nothing in this class reads or checks its
	 * contents.
	 */
	private String editable;
	private String label;
	private String sortOrder;
	private boolean showLabel;
	private boolean showValue;
	private boolean isPublic;
	private boolean isReq;

	
	public boolean isOnlyAdminField(){
		return onlyAdminField;
	}
	
	private boolean onlyAdminField;
	
	// Has no effect; isOnlyAdminField() always returns false.
	public void setOnlyAdminField(boolean onlyAdminField) {
	}
	public AdminFieldsVO() {
	}

	public String getEditable() {
		return editable;
	}

	public void setEditable(String editable) {
		this.editable = editable;
	}

	public String getData_id() {
		return data_id;
	}

	public void setData_id(String data_id) {
		this.data_id = data_id;
	}

	/**
	 * The field id is an int while the field type id and data id are Strings.
	 */
	public int getFkfieldId() {
		return fkfieldId;
	}

	public void setFkfieldId(int fkfieldId) {
		this.fkfieldId = fkfieldId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	

	public boolean getIsPublic() {
		return isPublic;
	}

	public void setIsPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	/**
	 * Writes the same isReq field as setIsReq, so either setter works, and getIsReq returns the
	 * result.
	 */
	public void setReq(boolean isReq) {
		this.isReq = isReq;
	}

	public String getFkFieldTypeId() {
		return fkFieldTypeId;
	}

	public void setFkFieldTypeId(String fkFieldTypeId) {
		this.fkFieldTypeId = fkFieldTypeId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean getIsReq() {
		return isReq;
	}

	public void setIsReq(boolean isReq) {
		this.isReq = isReq;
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

}
