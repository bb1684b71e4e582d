package com.ralnevel.android.ui;

public interface OnPageChangeListener {
	/**
	 * This method will be invoked when the current page is changed
	 * 
	 * @param newPage
	 *            the page position of the current page
	 */
	void onPageChange(int newPage);
}
