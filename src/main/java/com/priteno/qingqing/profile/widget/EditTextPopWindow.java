/*
 * Full-screen, focusable popup holding a text field and a finish button, whose click goes to the
 * caller's listener; the caller then reads the typed text through getContent(). Releasing a touch
 * above the edit panel closes the popup.
 */
package com.priteno.qingqing.profile.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.priteno.qingqing.R;

public class EditTextPopWindow extends PopupWindow {
	 private View mMenuView;
	 private EditText content;
	 private Button finishBtn;
	 
	/**
	 * The listener passed in is wired only to the finish button; dismissing after it is clicked is
	 * left to that listener.
	 */
	public EditTextPopWindow(Context context,View.OnClickListener itemsOnClick){
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout's root layout params are not applied; the
        // window's own MATCH_PARENT width and height set the size.
        mMenuView = inflater.inflate(R.layout.edit_text_pop_layout, null);
        content =(EditText) mMenuView.findViewById(R.id.pop_edit);
        finishBtn = (Button) mMenuView.findViewById(R.id.edit_finish_btn);
        //完成按钮
        finishBtn.setOnClickListener(itemsOnClick);
        this.setContentView(mMenuView);
        // 设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.PopupAnimation);
        
        // 实例化一个半透明的ColorDrawable
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        // Runs after setBackgroundDrawable so it acts on the translucent color drawable just set,
        // lowering its alpha to 50 out of 255.
        getBackground().setAlpha(50);
        
        // mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// The panel's top is relative to its parent, and the touch y is relative to
				// mMenuView. If the panel starts at 800 px, a release at y = 300 dismisses, and a
				// release at 900 does not.
				int height = mMenuView.findViewById(R.id.pop_edit_layout).getTop();
                int y=(int) event.getY();
                if(event.getAction()==MotionEvent.ACTION_UP){
                    if(y<height){
                        dismiss();
                    }
                }
				// Every touch on the root view is consumed, including the down and move events
				// that never dismiss.
				return true;
			}
		});
	}
	
	public String getContent(){
		// Returns the live text of the field, an empty string if nothing was typed.
		return content.getText().toString();
	}
}
