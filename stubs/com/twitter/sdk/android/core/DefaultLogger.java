// Stand-in for Twitter Kit's DefaultLogger (Twitter Kit is not served by any registry): logcat lines from
// logLevel up.
package com.twitter.sdk.android.core;

import android.util.Log;

public class DefaultLogger {

	private final int logLevel;

	public DefaultLogger(int logLevel) {
		this.logLevel = logLevel;
	}

	void log(int priority, String tag, String msg) {
		if (priority >= logLevel) {
			Log.println(priority, tag, msg);
		}
	}
}
