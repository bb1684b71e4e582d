package com.ralnevel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.ralnevel.android.eventedge.util.FontManager;

/**
 * RadioButton drawn in the font it is given (customFont attribute or setTypeface(String)).
 */
public class CustomRadioButton extends RadioButton {

	public CustomRadioButton(Context context) {
		super(context);
	}

	public CustomRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		CustomTextView.applyFont(this, attrs);
	}

	public void setTypeface(String fontName) {
		setTypeface(FontManager.getInstance().getFont(fontName));
	}
}
