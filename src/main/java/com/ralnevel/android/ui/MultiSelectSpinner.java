/*
 * Shows a spinner whose only visible entry is a comma-joined summary of the items checked in a
 * multi-choice dialog. setItems supplies the items and clears every check. The setSelection
 * overloads and the dialog then set entries in the parallel boolean array. The Done button or
 * setSelection(String[]) rebuilds the summary into a one-entry proxy adapter. An optional
 * LabelValue array, index-aligned with the items, supplies the values used by
 * setSelection(String[]) and getSelectedIds.
 */
package com.ralnevel.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.ralnevel.android.eventedge.mic2015.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MultiSelectSpinner extends AppCompatSpinner implements
		DialogInterface.OnMultiChoiceClickListener {
	private LabelValue[] list;
	String[] _items = null;
	boolean[] _selection = null;
	/**
	 * Snapshot of the checks taken when the dialog opens, so cancelling can undo changes made
	 * while it was open.
	 */
	private boolean[] oldSelection;
	private String fieldTitle;

	/**
	 * Holds at most one string, the summary or the default text, and setSelection(0) makes the
	 * spinner show it.
	 */
	ArrayAdapter<String> _proxyAdapter;

	public MultiSelectSpinner(Context context) {
		super(context);
		_proxyAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item);
		super.setAdapter(_proxyAdapter);
	}

	public MultiSelectSpinner(Context arg0, AttributeSet arg1) {
		super(arg0, arg1);
		_proxyAdapter = new ArrayAdapter<String>(arg0,
				android.R.layout.simple_spinner_item);
		super.setAdapter(_proxyAdapter);
	}

	/**
	 * The dialog calls this on each tap and it writes straight into _selection, so changes apply
	 * before Done is pressed.
	 */
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (_selection != null && which < _selection.length) {
			_selection[which] = isChecked;
		} else {
			throw new IllegalArgumentException(
					"Argument 'which' is out of bounds.");
		}
	}

	@Override
	public boolean performClick() {
		if (_selection != null) {
			oldSelection = Arrays.copyOf(_selection, _selection.length);
		}
		// No negative button is set. Back or an outside tap cancels the dialog, and onCancel then
		// restores the snapshot.
		new AlertDialog.Builder(getContext())
				.setTitle(fieldTitle)
				.setMultiChoiceItems(_items, _selection, this)
				.setPositiveButton(getContext().getString(R.string.alert_btn_done),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								_proxyAdapter.clear();
								_proxyAdapter.add(buildSelectedItemString());
								setSelection(0);
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (oldSelection != null) {
							_selection = Arrays.copyOf(oldSelection,
									oldSelection.length);
						}
					}
				}).show();
		return true;
	}

	/**
	 * Blocked so callers cannot replace the proxy adapter that the summary depends on.
	 */
	public void setAdapter(SpinnerAdapter adapter) {
		throw new RuntimeException(
				"setAdapter is not supported by MultiSelectSpinner.");
	}

	public void setItems(String[] items) {
		_items = items;
		_selection = new boolean[_items.length];
		Arrays.fill(_selection, false);
	}

	public void setItems(List<String> items) {
		_items = items.toArray(new String[items.size()]);
		_selection = new boolean[_items.length];
		Arrays.fill(_selection, false);
	}

	public void setSelection(String[] selection) {
		if (list != null) {
			if (_items != null && _selection != null) {
				// Each value is trimmed and matched against list values, not item labels. j runs
				// up to _items.length, so list must be at least as long as _items. Checks are only
				// set, never cleared, and the summary is rebuilt even when list is null.
				for (String sel : selection) {
					for (int j = 0; j < _items.length; ++j) {
						if (list[j].getValue().equals(sel.trim())) {
							_selection[j] = true;
							break;
						}
					}
				}
			}

		}
		_proxyAdapter.clear();
		_proxyAdapter.add(buildSelectedItemString());
		setSelection(0);
	}

	/**
	 * Unlike the String[] overload, this matches item labels and does not refresh the displayed
	 * summary.
	 */
	public void setSelection(List<String> selection) {
		if (_items != null && _selection != null) {
			for (String sel : selection) {
				for (int j = 0; j < _items.length; ++j) {
					if (_items[j].equals(sel)) {
						_selection[j] = true;
						// no
						// break
						// because
						// some
						// keys
						// may
						// appear
						// multiple
						// times
					}
				}
			}
		}
	}

	/**
	 * Any index outside 0 to length-1 throws, and the indexes handled before it stay set.
	 */
	public void setSelection(int[] selectedIndicies) {
		if (_selection != null) {
			for (int index : selectedIndicies) {
				if (index >= 0 && index < _selection.length) {
					_selection[index] = true;
				} else {
					throw new IllegalArgumentException("Index " + index
							+ " is out of bounds.");
				}
			}
		}
	}

	public List<String> getSelectedStrings() {
		List<String> selection = new LinkedList<String>();
		// Needs setItems first, since _items and _selection are read here without a null check.
		for (int i = 0; i < _items.length; ++i) {
			if (_selection[i]) {
				selection.add(_items[i]);
			}
		}
		return selection;
	}

	public List<Integer> getSelectedIndicies() {
		List<Integer> selection = new LinkedList<Integer>();
		for (int i = 0; i < _items.length; ++i) {
			if (_selection[i]) {
				selection.add(i);
			}
		}
		return selection;
	}

	private String buildSelectedItemString() {
		StringBuilder sb = new StringBuilder();
		boolean foundOne = false;

		if (_items != null && _selection != null) {
			for (int i = 0; i < _items.length; ++i) {
				if (_selection[i]) {
					if (foundOne) {
						sb.append(", ");
					}
					foundOne = true;
					sb.append(_items[i]);
				}
			}
		}
		return sb.toString();
	}

	public void setFieldTitle(String fieldTitle) {
		this.fieldTitle = fieldTitle;
	}

	public LabelValue[] getList() {
		return list;
	}

	public void setList(LabelValue[] list) {
		this.list = list;
	}

	/**
	 * Joins list values at checked positions with ", ". For values "a", "b", "c" and checks true,
	 * false, true this gives "a, c".
	 */
	public String getSelectedIds() {
		StringBuilder sb = new StringBuilder();
		boolean foundOne = false;

		if (list != null && _selection != null) {
			for (int i = 0; i < list.length; ++i) {
				if (_selection[i]) {
					if (foundOne) {
						sb.append(", ");
					}
					foundOne = true;
					sb.append(list[i].getValue());
				}
			}
		}
		return sb.toString();
	}

	private String defaultString;

	/**
	 * Shows placeholder text until Done or setSelection(String[]) replaces it with a summary.
	 */
	public void setDefaultString(String mString) {
		defaultString = mString;
		_proxyAdapter.clear();
		_proxyAdapter.add(defaultString);
		setSelection(0);
	}

	/**
	 * Pairs a display label with the value used for matching and for ids.
	 */
	public static class LabelValue {
		private String label;
		private String value;

		public LabelValue(String label, String value) {
			this.label = label;
			this.value = value;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
}
