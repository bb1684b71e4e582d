package com.ralnevel.android.ui.parallax;

/**
 * A pager page that scrolls its content to match the parallax header.
 */
public interface ScrollableHeaderFragment {

	/**
	 * Called so this page's content lines up with the header's current scroll and translation.
	 */
	void adjustScroll(int scrollHeight, int headerTranslation);
}
