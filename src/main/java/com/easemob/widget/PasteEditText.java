/*
 * EditText subclass that adds no behaviour of its own. Its three constructors forward to EditText,
 * so it can be created in code or inflated from layouts with or without a style.
 */
package com.easemob.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Input field of the chat and comment screens.
 */
public class PasteEditText extends EditText {

	public PasteEditText(Context context) {
		super(context);
	}

	public PasteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PasteEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
