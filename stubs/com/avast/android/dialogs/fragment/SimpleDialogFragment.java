// Stand-in for android-styled-dialogs' SimpleDialogFragment (not served by any registry): a dialog with a title,
// a message and positive/negative buttons whose clicks go to the target fragment's or activity's listeners.
package com.avast.android.dialogs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.avast.android.dialogs.core.BaseDialogBuilder;
import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.avast.android.dialogs.iface.ISimpleDialogListener;

import java.util.List;

public class SimpleDialogFragment extends BaseDialogFragment {

	protected static final String ARG_TITLE = "title";
	protected static final String ARG_MESSAGE = "message";
	protected static final String ARG_POSITIVE_BUTTON = "positive_button";
	protected static final String ARG_NEGATIVE_BUTTON = "negative_button";

	public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
		return new SimpleDialogBuilder(context, fragmentManager, SimpleDialogFragment.class);
	}

	@Override
	protected Builder build(Builder builder) {
		Bundle args = getArguments();
		builder.setTitle(args.getCharSequence(ARG_TITLE));
		builder.setMessage(args.getCharSequence(ARG_MESSAGE));
		CharSequence positive = args.getCharSequence(ARG_POSITIVE_BUTTON);
		if (positive != null) {
			builder.setPositiveButton(positive, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					for (IPositiveButtonDialogListener listener : getPositiveButtonDialogListeners()) {
						listener.onPositiveButtonClicked(mRequestCode);
					}
					dismiss();
				}
			});
		}
		CharSequence negative = args.getCharSequence(ARG_NEGATIVE_BUTTON);
		if (negative != null) {
			builder.setNegativeButton(negative, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Only listeners that implement ISimpleDialogListener hear the negative click
					// in this stub, while the library asks for INegativeButtonDialogListener, so a
					// listener with just that interface is told there but not here.
					for (ISimpleDialogListener listener : getDialogListeners(ISimpleDialogListener.class)) {
						listener.onNegativeButtonClicked(mRequestCode);
					}
					dismiss();
				}
			});
		}
		return builder;
	}

	protected List<IPositiveButtonDialogListener> getPositiveButtonDialogListeners() {
		return getDialogListeners(IPositiveButtonDialogListener.class);
	}

	public static class SimpleDialogBuilder extends BaseDialogBuilder<SimpleDialogBuilder> {

		private CharSequence mTitle;
		private CharSequence mMessage;
		private CharSequence mPositiveButtonText;
		private CharSequence mNegativeButtonText;

		protected SimpleDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends SimpleDialogFragment> clazz) {
			super(context, fragmentManager, clazz);
		}

		@Override
		protected SimpleDialogBuilder self() {
			return this;
		}

		public SimpleDialogBuilder setTitle(int titleResourceId) {
			return setTitle(mContext.getText(titleResourceId));
		}

		public SimpleDialogBuilder setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		public SimpleDialogBuilder setMessage(int messageResourceId) {
			return setMessage(mContext.getText(messageResourceId));
		}

		public SimpleDialogBuilder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}

		public SimpleDialogBuilder setPositiveButtonText(int textResourceId) {
			mPositiveButtonText = mContext.getText(textResourceId);
			return this;
		}

		public SimpleDialogBuilder setNegativeButtonText(int textResourceId) {
			mNegativeButtonText = mContext.getText(textResourceId);
			return this;
		}

		@Override
		protected Bundle prepareArguments() {
			Bundle args = new Bundle();
			args.putCharSequence(ARG_TITLE, mTitle);
			args.putCharSequence(ARG_MESSAGE, mMessage);
			args.putCharSequence(ARG_POSITIVE_BUTTON, mPositiveButtonText);
			args.putCharSequence(ARG_NEGATIVE_BUTTON, mNegativeButtonText);
			return args;
		}
	}
}
