// Stand-in for the LinkedIn mobile SDK's AuthListener (the SDK is not served by any registry).
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIAuthError;

public interface AuthListener {
	void onAuthSuccess();

	void onAuthError(LIAuthError error);
}
