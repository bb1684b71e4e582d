/*
 * Base list fragment that gives lists a white background and transparent cache hint once the
 * activity exists, sets empty views from a title and drawable, and shows short toasts.
 */
package com.ralnevel.android.eventedge;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import com.ralnevel.android.ui.CustomListFragment;

public class BaseCustomListFragment extends CustomListFragment {

	/**
	 * The list view exists only after the activity is created, so styling is done here after
	 * super.
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setBackgroundColor(Color.WHITE);
	}

	/**
	 * The title comes from a string resource and the drawable from a resource id.
	 */
	protected void setEmptyViewToListFragment(final int titleId,
                                              final int drawableId) {
		// Module Empty view.
		setEmptyText(getString(titleId), getResources().getDrawable(drawableId));
	}

	protected void setEmptyViewToListFragment(final String title,
                                              final int drawableId) {
		// Module Empty view.
		setEmptyText(title, getResources().getDrawable(drawableId));
	}

	protected static void showMessage(final Context context,
			final String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	protected static void showMessage(final Context context,
			final int messageId) {
		Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
	}
}
