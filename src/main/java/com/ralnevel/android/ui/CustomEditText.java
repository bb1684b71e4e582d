package com.ralnevel.android.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * EditText drawn in the font named by its customFont attribute.
 */
public class CustomEditText extends AppCompatEditText {

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		CustomTextView.applyFont(this, attrs);
	}
}
