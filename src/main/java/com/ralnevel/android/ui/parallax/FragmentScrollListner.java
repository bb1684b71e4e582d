package com.ralnevel.android.ui.parallax;

import android.widget.AbsListView;

/**
 * The activity that moves the parallax header as a page's content scrolls.
 */
public interface FragmentScrollListner {

	void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
}
