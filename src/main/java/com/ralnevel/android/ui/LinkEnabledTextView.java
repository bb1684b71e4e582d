/*
 * Turns @names, #tags and web addresses in the shown text into clickable spans. gatherLinksForText
 * scans the current text with each pattern in turn and wraps every match in an InternalURLSpan,
 * whose click passes the matched string to the listener; clearLinks strips those spans again.
 * Links are found only when gatherLinksForText is called, so it has to run again after each new
 * setText.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextView that makes the @names, #hashtags and web links of its text
 * clickable and reports the clicked one to its TextLinkClickListener.
 */
public class LinkEnabledTextView extends CustomTextView {

	private static final Pattern[] PATTERNS = {
			Pattern.compile("@[a-zA-Z0-9_]+"),
			Pattern.compile("#[a-zA-Z0-9_-]+"),
			Pattern.compile("([Hh][Tt][Tt][Pp][Ss]?://|[Ww][Ww][Ww]\\.)[^\\s,'\">\\])]*[^\\s.,'\">\\])]") };

	private TextLinkClickListener listener;

	public LinkEnabledTextView(Context context) {
		super(context);
	}

	public LinkEnabledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTextLinkClickListener(TextLinkClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Marks the links found in the current text as clickable.
	 */
	public void gatherLinksForText() {
		SpannableString text = new SpannableString(getText());
		for (Pattern pattern : PATTERNS) {
			Matcher m = pattern.matcher(text);
			while (m.find()) {
				text.setSpan(new InternalURLSpan(m.group()), m.start(), m.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		setText(text);
		setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Removes the links gathered before.
	 */
	public void clearLinks() {
		SpannableString text = new SpannableString(getText());
		for (InternalURLSpan span : text.getSpans(0, text.length(), InternalURLSpan.class)) {
			text.removeSpan(span);
		}
		setText(text);
	}

	private class InternalURLSpan extends ClickableSpan {
		private final String clickedString;

		InternalURLSpan(String clickedString) {
			this.clickedString = clickedString;
		}

		@Override
		public void onClick(View textView) {
			// The listener is read at click time, so one set after gathering still receives
			// clicks, and with none set a click does nothing.
			if (listener != null) {
				listener.onTextLinkClick(textView, clickedString);
			}
		}
	}
}
