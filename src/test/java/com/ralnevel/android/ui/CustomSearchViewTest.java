/*
 * Drives CustomSearchView inside a Robolectric activity and records each listener call as a
 * string, so a single list comparison checks both order and arguments. It sets text with
 * incremental search on and then off, submits from the keyboard, clears through the clear button,
 * and picks a sort entry from the popup opened by the sort button.
 */
package com.ralnevel.android.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomSearchViewTest {

	private final List<String> calls = new ArrayList<String>();

	@Test
	public void callsListenerOnSearchClearAndSort() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomSearchView searchView = new CustomSearchView(activity);
		activity.setContentView(searchView);
		searchView.setSortArray(new String[] { "Name", "Date" });
		searchView.setSearchListener(new CustomSearchView.SearchViewListener() {
			public void onSearch(CharSequence text, int sortingPosition) {
				calls.add("search " + text + " " + sortingPosition);
			}

			public void onSearchClear() {
				calls.add("clear");
			}

			public void onSort(AdapterView<?> parent, View view, int position, long id) {
				calls.add("sort " + position);
			}
		});

		// With incremental search still on, setting text alone reports a search, which gives
		// 'search bob 0' with the default sort position 0.
		searchView.setText("bob");
		searchView.setIncrementalSearch(false);
		// This text change and the keyboard search action below together add exactly one 'search
		// ann 0' entry.
		searchView.setText("ann");
		searchView.getSearchBox().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The clear button reports 'clear' and empties the text, as the empty string from getText
		// confirms.
		searchView.findViewById(com.ralnevel.android.eventedge.mic2015.R.id.custom_search_view_clear).performClick();
		searchView.getSortingButton().performClick();
		// The sort choices open in a popup window whose content is a ListView. Clicking row 1
		// ('Date') reports 'sort 1' and leaves 1 as the sorting position.
		ListView list = (ListView) Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
		list.performItemClick(list.getChildAt(1), 1, 1);

		assertEquals("[search bob 0, search ann 0, clear, sort 1]", calls.toString());
		assertEquals("", searchView.getText());
		assertEquals(1, searchView.getSortingPosition());
		// Disabling sorting hides the sort button with GONE, not INVISIBLE.
		searchView.setSortEnable(false);
		assertEquals(View.GONE, searchView.getSortingButton().getVisibility());
	}
}
