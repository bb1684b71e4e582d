// Stand-in for the LinkedIn mobile SDK's ApiListener (the SDK is not served by any registry).
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIApiError;

public interface ApiListener {
	void onApiSuccess(ApiResponse apiResponse);

	void onApiError(LIApiError error);
}
