/*
 * Inflates an empty view into the list's own parent and registers it with the ListView, which
 * shows it in place of the list whenever the adapter is empty. setEmptyText fills that view's text
 * and image.
 */
package com.ralnevel.android.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.mic2015.R;

/**
 * ListFragment whose empty view (layout list_empty_view: blacnkView, img_blank, txt_err) shows an image above its text.
 */
public class CustomListFragment extends ListFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ListView list = getListView();
		ViewGroup container = (ViewGroup) list.getParent();
		// The container is passed for layout params only; addView then appends the view once at
		// the end of the parent.
		View empty = LayoutInflater.from(view.getContext()).inflate(R.layout.list_empty_view, container, false);
		container.addView(empty);
		list.setEmptyView(empty);
	}

	public void setEmptyText(String text, Drawable drawable) {
		// This works only after onViewCreated has installed the empty view that it reads.
		View empty = getListView().getEmptyView();
		((TextView) empty.findViewById(R.id.txt_err)).setText(text);
		((ImageView) empty.findViewById(R.id.img_blank)).setImageDrawable(drawable);
	}
}
