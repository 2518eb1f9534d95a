/*
 * Shows a label, read from the editText attribute, in an inflated layout that also holds a delete
 * icon. getText and setText go straight to the inner TextView.
 */
package com.priteno.core.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priteno.qingqing.R;

/**
 * Label with a delete icon. It reuses EditAttributes but reads only editText, the label text. No
 * click handling is set on the icon here.
 */
public class TextViewWithDleBtn extends RelativeLayout {

	private TextView label;
	private ImageView iv;

	public CharSequence getText() {
		return label.getText();
	}

	public void setText(CharSequence mText) {
		label.setText(mText);
	}

	public TextViewWithDleBtn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EditAttributes);
		// Attached to this, so allV is this layout, and the label and icon are looked up among its
		// children.
		View allV = LayoutInflater.from(context).inflate(
				R.layout.service_tag_lable, this, true);

		CharSequence textText = ta.getText(R.styleable.EditAttributes_editText);

		label = (TextView) allV.findViewById(R.id.my_tag_info_tv);
		iv = (ImageView) allV.findViewById(R.id.my_info_tag_del);

		label.setText(textText);
		// The attribute is copied into textText before the array is recycled, since a recycled
		// TypedArray must not be read.
		ta.recycle();

	}

	public TextViewWithDleBtn(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextViewWithDleBtn(Context context) {
		this(context, null);
	}

}
