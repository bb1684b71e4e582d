/*
 * Holds one custom field's definition and its value as plain strings. The show flags are compared
 * against "Y" (case ignored) by their callers, and the small or large field id is the key for
 * looking up the field's value in a map of values.
 */
package com.ralnevel.android.eventedge.schedule;

public class CustomFieldVO {
	
	private String field_name;
	private String small_field_id;
	private String large_field_id;
	/**
	 * Read together with show_value. Any value other than "Y" (case ignored) hides the label.
	 */
	private String show_label;
	private String show_value;
	private String fk_field_type_id;
	private String value;
	
	public String getShow_label() {
		return show_label;
	}
	public void setShow_label(String show_label) {
		this.show_label = show_label;
	}
	public String getShow_value() {
		return show_value;
	}
	public void setShow_value(String show_value) {
		this.show_value = show_value;
	}
	public String getField_name() {
		return field_name;
	}
	public void setField_name(String field_name) {
		this.field_name = field_name;
	}
	public String getSmall_field_id() {
		return small_field_id;
	}
	public void setSmall_field_id(String small_field_id) {
		this.small_field_id = small_field_id;
	}
	public String getLarge_field_id() {
		return large_field_id;
	}
	public void setLarge_field_id(String large_field_id) {
		this.large_field_id = large_field_id;
	}
	public String getFk_field_type_id() {
		return fk_field_type_id;
	}
	public void setFk_field_type_id(String fk_field_type_id) {
		this.fk_field_type_id = fk_field_type_id;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
}
