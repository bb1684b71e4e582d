package com.ralnevel.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.FontManager;

/**
 * TextView drawn in the font named by its customFont attribute.
 */
public class CustomTextView extends TextView {

	public CustomTextView(Context context) {
		super(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(this, attrs);
	}

	/**
	 * Sets the typeface named by the view's customFont attribute, if it has one.
	 */
	static void applyFont(TextView view, AttributeSet attrs) {
		TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.CustomFont);
		String fontName = a.getString(R.styleable.CustomFont_customFont);
		a.recycle();
		if (fontName != null) {
			view.setTypeface(FontManager.getInstance().getFont(fontName));
		}
	}
}
