/*
 * Builds a multi-choice dialog from the rows of a cursor and reports which row ids are checked.
 * The constructor reads every row into parallel label, id and checked arrays. It marks rows whose
 * id appears in a comma-separated preselection, closes the cursor and wires the dialog to update
 * the checked array. show adds the buttons and displays the dialog, and the getters read the
 * checked array afterwards.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;

import com.ralnevel.android.eventedge.mic2015.R;

public class MultipleSelectionDialog {

	private AlertDialog.Builder builder;
	private Context context;
	private String[] labels = null;
	protected String[] ids = null;
	protected boolean[] selected = null;

	public MultipleSelectionDialog(Context context, Cursor cursor,
			String[] dispalyColumns, String idColumn, String preSelectIds) {
		this.context = context;

		// Ids are compared exactly as split, with no trimming, so "1, 2" matches id "1" but not id
		// "2".
		String[] split = preSelectIds == null ? "".split(",") : preSelectIds
				.split(",");
		int position = -1;
		builder = new AlertDialog.Builder(context);
		try {
			if (cursor.moveToFirst()) {
				int idColumnIndex = cursor.getColumnIndex(idColumn);
				int size = cursor.getCount();
				labels = new String[size];
				ids = new String[size];
				selected = new boolean[size];
				do {
					position++;
					StringBuffer label = new StringBuffer();
					for (int i = 0; i < dispalyColumns.length; i++) {
						String value = cursor.getString(cursor
								.getColumnIndex(dispalyColumns[i]));
						// Null, empty or literal "null" values are skipped, but each column still
						// adds a newline, so columns "Ann" and null give "Ann\n\n".
						if (!(value == null || value.length() <= 0 || value
								.equals("null"))) {
							label.append(value);
						}

						label.append("\n");
					}

					labels[position] = label.toString();
					ids[position] = cursor.getString(idColumnIndex);
					for (int i = 0; i < split.length; i++) {
						if (ids[position].equals(split[i])) {
							selected[position] = true;
							break;
						}
					}
				} while (cursor.moveToNext());
			}
			// The cursor is closed here, so the caller must not use it after constructing the
			// dialog. If the cursor has no rows, the arrays stay null and getSelectionString and
			// getSelectionLabels return "".
			cursor.close();
			builder.setMultiChoiceItems(labels, selected,
					new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							if (selected == null) {
								return;
							}
							selected[which] = isChecked;

						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTitle(String mTitle) {
		builder.setTitle(mTitle);
	}

	/**
	 * Uses the cancel string with no listener, so that button only dismisses the dialog.
	 */
	public void show(String positiveLabel, DialogInterface.OnClickListener posClickListener) {
		show(positiveLabel, posClickListener,
				context.getString(R.string.alert_btn_cancel), null);
	}

	public void show(String positiveLabel, DialogInterface.OnClickListener posClickListener,
			String negativeLabel, DialogInterface.OnClickListener negClickListener) {
		builder.setPositiveButton(positiveLabel, posClickListener);
		builder.setNegativeButton(negativeLabel, negClickListener);
		builder.show();
	}

	public String getSelectionString() {
		if (selected == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				builder.append(ids[i]);
				builder.append(",");
			}
		}
		// Drops the trailing comma, so checked ids "3" and "7" give "3,7".
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.toString();
	}

	public String[] getSelectionArray() {
		String selectionString = getSelectionString();
		return selectionString.split(",");
	}

	public String getSelectionLabels() {
		if (selected == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				builder.append(labels[i]);
				builder.append(", ");
			}
		}
		// Removes the trailing ", ". Labels keep their newlines, so the result looks like "Ann\n,
		// Bob\n".
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.toString();
	}

}
