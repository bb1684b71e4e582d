// Stand-in for android-styled-dialogs' ISimpleDialogListener (not served by any registry).
package com.avast.android.dialogs.iface;

public interface ISimpleDialogListener extends IPositiveButtonDialogListener {
	void onNegativeButtonClicked(int requestCode);

	void onNeutralButtonClicked(int requestCode);
}
