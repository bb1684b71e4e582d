package com.ralnevel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.ralnevel.android.eventedge.util.FontManager;

/**
 * Button drawn in the font it is given (customFont attribute or setTypeface(String)).
 */
public class CustomButton extends Button {

	public CustomButton(Context context) {
		super(context);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		CustomTextView.applyFont(this, attrs);
	}

	public void setTypeface(String fontName) {
		setTypeface(FontManager.getInstance().getFont(fontName));
	}
}
