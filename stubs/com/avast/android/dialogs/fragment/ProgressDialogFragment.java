// Stand-in for android-styled-dialogs' ProgressDialogFragment (not served by any registry): a dialog with a
// title, a spinning progress bar and a message.
package com.avast.android.dialogs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avast.android.dialogs.core.BaseDialogBuilder;
import com.avast.android.dialogs.core.BaseDialogFragment;

public class ProgressDialogFragment extends BaseDialogFragment {

	protected static final String ARG_TITLE = "title";
	protected static final String ARG_MESSAGE = "message";

	public static ProgressDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
		return new ProgressDialogBuilder(context, fragmentManager);
	}

	@Override
	protected Builder build(Builder builder) {
		Bundle args = getArguments();
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(new ProgressBar(getActivity()));
		TextView message = new TextView(getActivity());
		message.setText(args.getCharSequence(ARG_MESSAGE));
		message.setPadding(message.getPaddingLeft() + 24, 0, 0, 0);
		layout.addView(message);
		return builder.setTitle(args.getCharSequence(ARG_TITLE)).setView(layout);
	}

	public static class ProgressDialogBuilder extends BaseDialogBuilder<ProgressDialogBuilder> {

		private CharSequence mTitle;
		private CharSequence mMessage;

		protected ProgressDialogBuilder(Context context, FragmentManager fragmentManager) {
			super(context, fragmentManager, ProgressDialogFragment.class);
		}

		@Override
		protected ProgressDialogBuilder self() {
			return this;
		}

		public ProgressDialogBuilder setTitle(int titleResourceId) {
			return setTitle(mContext.getText(titleResourceId));
		}

		public ProgressDialogBuilder setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		public ProgressDialogBuilder setMessage(int messageResourceId) {
			mMessage = mContext.getText(messageResourceId);
			return this;
		}

		@Override
		protected Bundle prepareArguments() {
			Bundle args = new Bundle();
			args.putCharSequence(ARG_TITLE, mTitle);
			args.putCharSequence(ARG_MESSAGE, mMessage);
			return args;
		}
	}
}
