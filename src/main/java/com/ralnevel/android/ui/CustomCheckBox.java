package com.ralnevel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.ralnevel.android.eventedge.util.FontManager;

/**
 * CheckBox drawn in the font it is given (customFont attribute or setTypeface(String)).
 */
public class CustomCheckBox extends CheckBox {

	public CustomCheckBox(Context context) {
		super(context);
	}

	public CustomCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		CustomTextView.applyFont(this, attrs);
	}

	public void setTypeface(String fontName) {
		setTypeface(FontManager.getInstance().getFont(fontName));
	}
}
