package com.ralnevel.android.eventedge.maps;

import android.content.Context;
import android.database.Cursor;

import com.ralnevel.android.ui.MultipleSelectionDialog;

import java.util.Arrays;
import java.util.List;

/**
 * Multi-select dialog over the rows of a cursor, one label column
 */
public class MultiChoiceDialog extends MultipleSelectionDialog {

	public MultiChoiceDialog(Context context, Cursor cursor, String labelColumn, String idColumn, String selectedIds) {
		super(context, cursor, new String[] { labelColumn }, idColumn, selectedIds);
	}

	// check exactly the rows whose id is in the comma separated ids
	public void setSelectedCategories(String selectedIds) {
		if (selected == null)
			return;
		List<String> checked = Arrays.asList(selectedIds == null ? new String[0] : selectedIds.split(","));
		for (int i = 0; i < ids.length; i++)
			selected[i] = checked.contains(ids[i]);
	}

	public int getSelectedCount() {
		int count = 0;
		if (selected != null) {
			for (boolean isSelected : selected) {
				if (isSelected)
					count++;
			}
		}
		return count;
	}
}
