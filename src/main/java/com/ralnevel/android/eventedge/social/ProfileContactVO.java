/*
 * Serializable bean for one contact entry of a profile: its id, field type id, contact type,
 * value, public flag and sort order, exposed through getters and setters named after the
 * snake_case fields.
 */
package com.ralnevel.android.eventedge.social;

import java.io.Serializable;

public class ProfileContactVO implements Serializable {

    private String contact_id;
    private String fk_field_type_id;
    private String contact_type;
    private String value;
    /**
     * Kept as a String rather than a boolean, so callers compare its text value.
     */
    private String ispublic;
    /**
     * A primitive, so it is 0 until set.
     */
    private int sort_order;

    public String getContact_id() {
        return contact_id;
    }

    public void setContact_id(String contact_id) {
        this.contact_id = contact_id;
    }

    public String getFk_field_type_id() {
        return fk_field_type_id;
    }

    public void setFk_field_type_id(String fk_field_type_id) {
        this.fk_field_type_id = fk_field_type_id;
    }

    public String getContact_type() {
        return contact_type;
    }

    public void setContact_type(String contact_type) {
        this.contact_type = contact_type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getIspublic() {
        return ispublic;
    }

    public void setIspublic(String ispublic) {
        this.ispublic = ispublic;
    }

    public int getSort_order() {
        return sort_order;
    }

    public void setSort_order(int sort_order) {
        this.sort_order = sort_order;
    }
}
