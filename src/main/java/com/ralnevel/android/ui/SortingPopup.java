/*
 * Wraps a PopupWindow holding a single-choice ListView of strings, shown as a drop-down under an
 * anchor view. The caller hooks item clicks through getSortingListview and closes it with
 * hidePopup; showPopup resets the checked row each time it opens. setShowCategoryColor pairs each
 * row position with a category id, and the adapter paints that id's colour in the row's colour
 * mark when one is found.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralnevel.android.eventedge.mic2015.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Drop-down list of sort orders or categories; the caller listens to the
 * list's item clicks and hides the popup.
 */
public class SortingPopup {

	private final PopupWindow popupWindow;
	private final ListView sortingListview;
	/**
	 * Matched to the items by position; null until setShowCategoryColor is called.
	 */
	private ArrayList<String> categoryIds;
	private HashMap<String, Integer> categoryColors;

	public SortingPopup(Context context, String[] items) {
		// Copied into an ArrayList, so the adapter gets a growable list rather than the fixed-size
		// view over the caller's array.
		this(context, new ArrayList<String>(Arrays.asList(items)));
	}

	public SortingPopup(Context context, ArrayList<String> items) {
		// Inflated with no parent because the PopupWindow becomes its container.
		View view = LayoutInflater.from(context).inflate(R.layout.sorting_popup, null);
		sortingListview = (ListView) view.findViewById(R.id.sorting_popup_list);
		sortingListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		sortingListview.setAdapter(new ItemAdapter(context, items));
		// The last argument makes the popup focusable, so it receives touches and key presses
		// while shown.
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// PopupWindow dismisses on an outside touch only when it has a background; with
		// setOutsideTouchable this lets a tap outside close the popup.
		popupWindow.setBackgroundDrawable(new ColorDrawable());
		popupWindow.setOutsideTouchable(true);
	}

	public ListView getSortingListview() {
		return sortingListview;
	}

	public PopupWindow getPopupWindow() {
		return popupWindow;
	}

	public void setWidth(int width) {
		popupWindow.setWidth(width);
	}

	/**
	 * Shows a colour mark beside each item: the colour of its category id.
	 */
	public void setShowCategoryColor(ArrayList<String> ids, HashMap<String, Integer> colors) {
		// Both are kept by reference and read by the adapter on each getView, so the marks follow
		// these collections whenever rows are redrawn.
		categoryIds = ids;
		categoryColors = colors;
		((ItemAdapter) sortingListview.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Shows the popup below the anchor with the selected item checked (-1: none).
	 */
	public void showPopup(View anchor, int selectedPosition) {
		showPopup(anchor, 0, 0, selectedPosition);
	}

	public void showPopup(View anchor, int xOffset, int yOffset, int selectedPosition) {
		// Earlier choices are cleared first, so a negative position leaves no row checked.
		sortingListview.clearChoices();
		if (selectedPosition >= 0) {
			sortingListview.setItemChecked(selectedPosition, true);
		}
		popupWindow.showAsDropDown(anchor, xOffset, yOffset);
	}

	public void hidePopup() {
		popupWindow.dismiss();
	}

	private class ItemAdapter extends ArrayAdapter<String> {

		ItemAdapter(Context context, List<String> items) {
			super(context, R.layout.sorting_popup_item, R.id.sorting_popup_text, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			View mark = view.findViewById(R.id.sorting_popup_color);
			Integer color = null;
			// Rows past the end of the id list, or whose id has no colour, get no mark; e.g. ids
			// [a, b] with colours {a: red} give row 0 a red mark and hide it on rows 1 and 2.
			if (categoryColors != null && position < categoryIds.size()) {
				color = categoryColors.get(categoryIds.get(position));
			}
			if (color != null) {
				mark.setBackgroundColor(color);
				mark.setVisibility(View.VISIBLE);
			} else {
				// Hidden explicitly, because a recycled row view may still show the colour of an
				// earlier row.
				mark.setVisibility(View.GONE);
			}
			return view;
		}
	}
}
