// Stand-in for android-styled-dialogs' BaseDialogFragment (not served by any registry): a support
// DialogFragment whose content (title, message, custom view, buttons) a subclass puts together in build(Builder).
package com.avast.android.dialogs.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avast.android.dialogs.R;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDialogFragment extends DialogFragment {

	protected int mRequestCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getTargetFragment() != null) {
			mRequestCode = getTargetRequestCode();
		} else if (getArguments() != null) {
			mRequestCode = getArguments().getInt(BaseDialogBuilder.ARG_REQUEST_CODE, 0);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A plain Dialog with the activity's default theme, whereas the library's dialog is
		// created with its own styled theme.
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Bundle args = getArguments();
		if (args != null) {
			dialog.setCanceledOnTouchOutside(args.getBoolean(BaseDialogBuilder.ARG_CANCELABLE_ON_TOUCH_OUTSIDE, true));
		}
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return build(new Builder(getActivity())).create();
	}

	protected abstract Builder build(Builder initialBuilder);

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		for (ISimpleDialogCancelListener listener : getDialogListeners(ISimpleDialogCancelListener.class)) {
			listener.onCancelled(mRequestCode);
		}
	}

	/** The target fragment and the activity, those of them that implement listenerInterface. */
	@SuppressWarnings("unchecked")
	protected <T> List<T> getDialogListeners(Class<T> listenerInterface) {
		List<T> listeners = new ArrayList<>(2);
		Fragment target = getTargetFragment();
		if (target != null && listenerInterface.isInstance(target)) {
			listeners.add((T) target);
		}
		if (getActivity() != null && listenerInterface.isInstance(getActivity())) {
			listeners.add((T) getActivity());
		}
		return listeners;
	}

	public static class Builder {

		private final Context mContext;
		private CharSequence mTitle;
		private CharSequence mMessage;
		private View mView;
		private CharSequence mPositiveText;
		private View.OnClickListener mPositiveListener;
		private CharSequence mNegativeText;
		private View.OnClickListener mNegativeListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(int titleId) {
			return setTitle(mContext.getText(titleId));
		}

		public Builder setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}

		public Builder setView(View view) {
			mView = view;
			return this;
		}

		public Builder setPositiveButton(int textId, View.OnClickListener listener) {
			return setPositiveButton(mContext.getText(textId), listener);
		}

		public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		/** The dialog's content: title, message, custom view and the button bar, top to bottom. */
		public View create() {
			// The library builds this content by inflating its own dialog layout; this stub
			// assembles it in code with fixed padding and text sizes, and offers only positive and
			// negative buttons, with no neutral one.
			int pad = (int) (16 * mContext.getResources().getDisplayMetrics().density);
			LinearLayout content = new LinearLayout(mContext);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setPadding(pad, pad, pad, pad / 2);
			if (!TextUtils.isEmpty(mTitle)) {
				TextView title = new TextView(mContext);
				title.setText(mTitle);
				title.setTextSize(20);
				title.setTypeface(Typeface.DEFAULT_BOLD);
				title.setPadding(0, 0, 0, pad);
				content.addView(title);
			}
			if (!TextUtils.isEmpty(mMessage)) {
				TextView message = new TextView(mContext);
				message.setText(mMessage);
				message.setTextSize(16);
				content.addView(message);
			}
			if (mView != null) {
				content.addView(mView);
			}
			if (mPositiveText != null || mNegativeText != null) {
				LinearLayout buttons = new LinearLayout(mContext);
				buttons.setGravity(Gravity.END);
				addButton(buttons, R.id.sdl_button_negative, mNegativeText, mNegativeListener);
				addButton(buttons, R.id.sdl_button_positive, mPositiveText, mPositiveListener);
				content.addView(buttons);
			}
			return content;
		}

		private void addButton(LinearLayout buttons, int id, CharSequence text, View.OnClickListener listener) {
			if (text == null) {
				return;
			}
			Button button = new Button(mContext);
			button.setId(id);
			button.setText(text);
			button.setOnClickListener(listener);
			buttons.addView(button);
		}
	}
}
