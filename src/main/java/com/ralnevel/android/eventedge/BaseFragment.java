package com.ralnevel.android.eventedge;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ralnevel.android.eventedge.mic2015.R;

public class BaseFragment extends Fragment {

	protected Handler handler = new Handler();

	/**
	 * (Re)loads the fragment's content; subclasses that list data override it.
	 */
	public void load(boolean forceReload, Bundle args) {
	}

	/**
	 * Hides the soft keyboard of the window that holds the given token.
	 */
	public void hideKeyBoard(IBinder windowToken) {
		if (windowToken != null && getActivity() != null) {
			((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(windowToken, 0);
		}
	}

	protected static void showMessage(final Context context,
			final String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	protected static void showMessage(final Context context,
			final int messageId) {
		Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
	}

	protected static void showAlert(final Context context,
			final String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(R.string.alert_btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
		builder.create().show();
	}
}
