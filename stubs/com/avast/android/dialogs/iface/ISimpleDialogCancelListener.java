// Stand-in for android-styled-dialogs' ISimpleDialogCancelListener (not served by any registry).
package com.avast.android.dialogs.iface;

public interface ISimpleDialogCancelListener {
	void onCancelled(int requestCode);
}
