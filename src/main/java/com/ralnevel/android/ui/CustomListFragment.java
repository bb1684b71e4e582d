package com.ralnevel.android.ui;

import android.graphics.drawable.Drawable;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.widget.TextView;

/**
 * ListFragment whose empty view shows an image above its text.
 */
public class CustomListFragment extends ListFragment {

	public void setEmptyText(String text, Drawable drawable) {
		setEmptyText(text);
		TextView emptyView = (TextView) getListView().getEmptyView();
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
	}
}
