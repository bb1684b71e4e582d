/*
 * Inflates a search box, a clear button and a sort button into this LinearLayout and routes their
 * events to one SearchViewListener. Each text change shows the clear button only while there is
 * text, and in incremental mode it sends the text and the sort position to onSearch. The
 * keyboard's search action or Enter hides the keyboard and calls onSearch even when incremental
 * mode is off. The sort popup is built on first tap and rebuilt after the sort array changes.
 * Picking an entry stores its position for later searches and calls onSort.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.mic2015.R;

/**
 * Search box with a clear button and a sort button. Typing searches at once
 * (incremental search) or when the keyboard's search key is pressed; the sort
 * button offers the sort array in a SortingPopup.
 */
public class CustomSearchView extends LinearLayout {

	public interface SearchViewListener {
		void onSearch(CharSequence text, int sortingPosition);

		void onSearchClear();

		void onSort(AdapterView<?> parent, View view, int position, long id);
	}

	private EditText searchBox;
	private View clearButton;
	private View sortingButton;
	private SearchViewListener listener;
	private String[] sortArray;
	/**
	 * The index in sortArray of the chosen sort; it is 0 until a popup pick or setSortingPosition,
	 * and every onSearch receives it.
	 */
	private int sortingPosition;
	/**
	 * On by default, so every change to the text reaches onSearch until
	 * setIncrementalSearch(false) is called.
	 */
	private boolean incrementalSearch = true;
	private boolean sortEnable = true;
	/**
	 * Built lazily by showSortingPopup and set back to null by setSortArray, so the next tap uses
	 * the new entries.
	 */
	private SortingPopup sortingPopup;

	public CustomSearchView(Context context) {
		super(context);
		init();
	}

	public CustomSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.custom_search_view, this);
		searchBox = (EditText) findViewById(R.id.et_search);
		clearButton = findViewById(R.id.custom_search_view_clear);
		sortingButton = findViewById(R.id.custom_search_view_sort);
		// The text watcher added below only reacts to later changes, so the button's starting
		// state is set here.
		clearButton.setVisibility(View.GONE);
		// sortArray is still null at this point, so the sort button starts hidden until
		// setSortArray supplies entries.
		updateSortingButton();

		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				// This also fires for setText and clearSearch, so in incremental mode clearSearch
				// sends onSearch with empty text before onSearchClear.
				if (incrementalSearch && listener != null) {
					listener.onSearch(s, sortingPosition);
				}
			}
		});
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// && binds tighter than ||, so this reads: search action, or an event that is
				// present and is Enter; event is null for plain IME actions.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(v.getWindowToken(), 0);
					if (listener != null) {
						listener.onSearch(searchBox.getText(), sortingPosition);
					}
					// Returning true consumes the action, so the editor does not handle it as
					// well.
					return true;
				}
				return false;
			}
		});
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSearch();
			}
		});
		sortingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSortingPopup();
			}
		});
	}

	private void showSortingPopup() {
		if (sortingPopup == null) {
			sortingPopup = new SortingPopup(getContext(), sortArray);
			// The item listener is attached only when a popup is built, so a rebuilt popup gets a
			// fresh one.
			sortingPopup.getSortingListview().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					sortingPopup.hidePopup();
					// The position is stored before onSort, so getSortingPosition called inside
					// onSort returns the new value.
					sortingPosition = position;
					if (listener != null) {
						listener.onSort(parent, view, position, id);
					}
				}
			});
		}
		sortingPopup.showPopup(sortingButton, sortingPosition);
	}

	private void updateSortingButton() {
		// The button is visible only when all three conditions hold; setSortArray(new String[0])
		// or setSortEnable(false) hides it.
		sortingButton.setVisibility(sortEnable && sortArray != null && sortArray.length > 0
				? View.VISIBLE : View.GONE);
	}

	public void setSearchListener(SearchViewListener listener) {
		this.listener = listener;
	}

	public void setSortArray(String[] sortArray) {
		this.sortArray = sortArray;
		// Dropping the popup makes the next tap build one from the new array; sortingPosition is
		// not reset.
		sortingPopup = null;
		updateSortingButton();
	}

	public void setSortArray(int arrayResId) {
		setSortArray(getResources().getStringArray(arrayResId));
	}

	public void setSortEnable(boolean enable) {
		sortEnable = enable;
		updateSortingButton();
	}

	public void setIncrementalSearch(boolean incremental) {
		incrementalSearch = incremental;
	}

	public int getSortingPosition() {
		return sortingPosition;
	}

	public void setSortingPosition(int position) {
		// Changes only the stored position; no search and no onSort are sent.
		sortingPosition = position;
	}

	public String getText() {
		return searchBox.getText().toString();
	}

	public void setText(String text) {
		// This goes through the text watcher, so in incremental mode onSearch receives the new
		// text.
		searchBox.setText(text);
	}

	public void setHint(String hint) {
		searchBox.setHint(hint);
	}

	/**
	 * Empties the search box and tells the listener the search was cleared.
	 */
	public void clearSearch() {
		// Empty text also makes the watcher hide the clear button.
		searchBox.setText("");
		if (listener != null) {
			listener.onSearchClear();
		}
	}

	public EditText getSearchBox() {
		return searchBox;
	}

	public View getSortingButton() {
		return sortingButton;
	}
}
