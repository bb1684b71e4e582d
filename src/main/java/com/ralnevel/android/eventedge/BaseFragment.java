/*
 * Base for the app's fragments. It offers a no-op load hook that listing subclasses override,
 * keyboard hiding and one reusable progress dialog per fragment. Its static message helpers pass
 * straight through to BaseActivity, so fragments and activities show messages the same way.
 */
package com.ralnevel.android.eventedge;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;

public class BaseFragment extends Fragment {

	protected Handler handler = new Handler();
	private ProgressDialog pd;

	/**
	 * (Re)loads the fragment's content; subclasses that list data override it.
	 */
	public void load(boolean forceReload, Bundle args) {
	}

	/**
	 * Hides the soft keyboard of the window that holds the given token.
	 */
	public void hideKeyBoard(IBinder windowToken) {
		// Does nothing when the token is null or the fragment is detached, since getActivity() is
		// then null.
		if (windowToken != null && getActivity() != null) {
			((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(windowToken, 0);
		}
	}

	public void showProgressDialog(String message) {
		// The dialog is built on the first call and reused after that; later calls only swap the
		// message.
		if (pd == null) {
			pd = new ProgressDialog(getActivity());
		}
		pd.setMessage(message);
		pd.show();
	}

	public void stopProgressDialog() {
		// pd is kept after dismiss, so the next showProgressDialog shows the same dialog again.
		if (pd != null) {
			pd.dismiss();
		}
	}

	protected static void showMessage(final Context context,
			final String message) {
		BaseActivity.showMessage(context, message);
	}

	protected static void showMessage(final Context context,
			final int messageId) {
		BaseActivity.showMessage(context, messageId);
	}

	protected static void showAlert(final Context context,
			final String message) {
		BaseActivity.showAlert(context, message);
	}
}
