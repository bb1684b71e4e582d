package com.ralnevel.android.ui;

import android.view.View;

/**
 * Told which link of a LinkEnabledTextView was clicked.
 */
public interface TextLinkClickListener {

	/**
	 * textView holds the link; clickedString is the link that was clicked.
	 */
	void onTextLinkClick(View textView, String clickedString);
}
