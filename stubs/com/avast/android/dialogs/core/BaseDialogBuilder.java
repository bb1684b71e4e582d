// Stand-in for android-styled-dialogs' BaseDialogBuilder (not served by any registry): collects a dialog's
// arguments and shows it.
package com.avast.android.dialogs.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public abstract class BaseDialogBuilder<T extends BaseDialogBuilder<T>> {

	public static final String ARG_REQUEST_CODE = "request_code";
	public static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_oto";

	protected final Context mContext;
	private final FragmentManager mFragmentManager;
	private final Class<? extends BaseDialogFragment> mClass;
	private String mTag = "simple_dialog";
	private int mRequestCode;
	private boolean mCancelable = true;
	private boolean mCancelableOnTouchOutside = true;

	public BaseDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends BaseDialogFragment> clazz) {
		mContext = context.getApplicationContext();
		mFragmentManager = fragmentManager;
		mClass = clazz;
	}

	protected abstract T self();

	protected abstract Bundle prepareArguments();

	public T setCancelable(boolean cancelable) {
		mCancelable = cancelable;
		return self();
	}

	public T setCancelableOnTouchOutside(boolean cancelable) {
		mCancelableOnTouchOutside = cancelable;
		if (cancelable) {
			mCancelable = true;
		}
		return self();
	}

	public T setTag(String tag) {
		mTag = tag;
		return self();
	}

	public T setRequestCode(int requestCode) {
		mRequestCode = requestCode;
		return self();
	}

	public BaseDialogFragment show() {
		Bundle args = prepareArguments();
		args.putInt(ARG_REQUEST_CODE, mRequestCode);
		args.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, mCancelableOnTouchOutside);
		BaseDialogFragment fragment = (BaseDialogFragment) Fragment.instantiate(mContext, mClass.getName(), args);
		fragment.setCancelable(mCancelable);
		fragment.show(mFragmentManager, mTag);
		return fragment;
	}
}
