package com.ralnevel.android.eventedge.messageboard;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import com.ralnevel.android.eventedge.util.CommonUtil;

/**
 * Plain stand-in for Facebook sign-in and posting (a sign-in service, not rebuilt here): never signed in;
 * log-in and posts report failure to the activity it is added to, which implements FacebookLoginCallback.
 */
public class FacebookSocialFragment extends Fragment {

	public interface FacebookLoginCallback {
		void onFacebookLogin(boolean success);

		void onFacebookPostComplete(boolean success);
	}

	public boolean isLoggedIn() {
		return false;
	}

	public boolean hasPublishPermission() {
		return false;
	}

	public void doLogin() {
		getCallback().onFacebookLogin(false);
	}

	public void doLogOut() {
		CommonUtil.saveIsFacebookLogin(false);
	}

	public void postStatusUpdate(String message) {
		getCallback().onFacebookPostComplete(false);
	}

	public void postPhoto(Bitmap bitmap, String caption) {
		getCallback().onFacebookPostComplete(false);
	}

	private FacebookLoginCallback getCallback() {
		return (FacebookLoginCallback) getActivity();
	}
}
