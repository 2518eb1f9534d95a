/*
 * An EditText with a clear icon beside it, both inflated from one layout and set up from the
 * EditAttributes hint, text and input type. A text watcher, a focus listener and the icon's click
 * handler together show the icon only while the field has text, and hide it when focus is lost.
 * Tapping the icon empties the field. getText, setText, getHint and setHint pass straight through
 * to the inner EditText.
 */
package com.priteno.core.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priteno.qingqing.R;

@SuppressLint("NewApi")
public class EditTextWithClearBtn extends LinearLayout {

	private EditText et;
	private ImageView iv;
	private TextWatcher watcher;

	public CharSequence getText() {
		return et.getText();
	}

	public void setText(CharSequence mText) {
		et.setText(mText);
	}

	public CharSequence getHint() {
		return et.getHint();
	}

	public void setHint(CharSequence mHint) {
        et.setHint(mHint);
	}

	public EditTextWithClearBtn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EditAttributes);
		// Attached to this, so the returned view is this layout itself, and the child lookups
		// below search inside it.
		View allV = LayoutInflater.from(context).inflate(
				R.layout.edittext_with_clearbtn, this, true);
		
		CharSequence textHint = ta.getText(R.styleable.EditAttributes_editHint);
		CharSequence textText = ta.getText(R.styleable.EditAttributes_editText);
		CharSequence inputType = ta.getText(R.styleable.EditAttributes_editInputType);
		

		et = (EditText) allV.findViewById(R.id.edit_text);
		iv = (ImageView) allV.findViewById(R.id.clear_btn);
		
		this.setInputType(inputType);
		
		et.setHint(textHint);
		// The initial text is set before the watcher below is added, and the icon is then hidden
		// unconditionally. With an initial text such as "abc", the icon stays hidden until the
		// field gains focus or is edited.
		et.setText(textText);	
		
		et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int stringLength = s.toString().length(); 
				if (stringLength > 0) {
					iv.setVisibility(VISIBLE);
				} else {
					iv.setVisibility(GONE);
				}
				
				if(watcher != null){
					watcher.onTextChanged(s, start, before, count);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		OnFocusChangeListener mfocus = new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus always hides the icon. Gaining focus shows it only when the field
				// holds text, and otherwise leaves it as it was.
				if(!hasFocus){
					iv.setVisibility(GONE);
				}else if(et.getText().toString().length() > 0){
					iv.setVisibility(VISIBLE);
				}
			}
		};
		et.setOnFocusChangeListener(mfocus);
		
		iv.setVisibility(GONE);
		iv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(iv.getVisibility() == VISIBLE){
					et.setText("");
					iv.setVisibility(GONE);
				}
			}
		});
		
		// Recycled only after all three attributes have been read, since a recycled TypedArray
		// must not be read.
		ta.recycle();
		
	}
	
	/**
	 * 设置输入类型
	 */
	private void setInputType(CharSequence inputType){
		// Matches the raw attribute string. An absent attribute gives null, which matches none of
		// the cases and falls through to plain text. The number case adds a DigitsKeyListener with
		// sign off and decimal point on, which limits the characters that are accepted.
		if("phone".equals(inputType)){
			et.setInputType(InputType.TYPE_CLASS_PHONE);
		}else if("textPassword".equals(inputType)){
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}else if("number".equals(inputType)){
			et.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED);
			et.setKeyListener(new DigitsKeyListener(false, true));
		}else{
			et.setInputType(InputType.TYPE_CLASS_TEXT);
		}
	}
	
	public EditTextWithClearBtn(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EditTextWithClearBtn(Context context) {
		this(context, null);
	}
	
	
	/**
	 * A null watcher is ignored. Each watcher is added to the inner field and gets all its calls.
	 */
	public void addTextChangedListener(TextWatcher watcher){
		if(watcher != null){
			et.addTextChangedListener(watcher);
		}
		
	}
	

}
