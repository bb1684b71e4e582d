// Stand-in for android-styled-dialogs' IPositiveButtonDialogListener (not served by any registry).
package com.avast.android.dialogs.iface;

public interface IPositiveButtonDialogListener {
	void onPositiveButtonClicked(int requestCode);
}
