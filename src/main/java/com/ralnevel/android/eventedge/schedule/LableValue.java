/*
 * Adds getLable to MultiSelectSpinner.LabelValue by forwarding to getLabel; the constructor passes
 * the label and value straight to the superclass.
 */
package com.ralnevel.android.eventedge.schedule;

import com.ralnevel.android.ui.MultiSelectSpinner;

// The schedule's spelling of MultiSelectSpinner.LabelValue
public class LableValue extends MultiSelectSpinner.LabelValue {

	public LableValue(String label, String value) {
		super(label, value);
	}

	public String getLable() {
		return getLabel();
	}
}
