/*
 * Callback that reports a profile sync state code with a message.
 */
package com.ralnevel.android.eventedge.social;

public interface SyncProfileListener {
	public void stateChange(int  state,  String msg);
}
