/*
 * Shows a drop-down filter dialog with a single-choice sex group, three independent chat-way
 * toggles for text, voice and video, and OK and Cancel buttons. The sex choice is a 0-based index.
 * Each toggle's on/off state is an Integer tag of 1 or 0 stored on its own button view, written by
 * initSelectedTab when show runs and later read by the getSelectedWay methods. onClick refuses to
 * switch off the last remaining way and shows a toast instead. Showing and hiding run drop-down
 * animations, and the real dismissal waits for the end of the hide animation.
 */
package com.valtano.gc.materialdesign.widgets;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priteno.qingqing.R;
import com.valtano.gc.materialdesign.views.ButtonFlat;

public class DropDownMenu4Multi extends android.app.Dialog implements View.OnClickListener{
	public interface OnHideListener {
		public void onHide();
	}
	OnHideListener onHideListener;
	Activity activity;
	View view;
	/**
	 * 0-based index into sexBtns: 0 all, 1 male, 2 female.
	 */
	private int selectedSexIndex = 0 ;
	private LinearLayout[] sexBtns = new LinearLayout[3];
	/**
	 * Text, voice and video buttons, in that order; the view tag of each holds its on/off state.
	 */
	private LinearLayout[] typeBtns = new LinearLayout[3];
	ButtonFlat cancelBtn;
	ButtonFlat okBtn;
	View.OnClickListener onCancelListener;
	View.OnClickListener onOkListener;
	/**
	 * Starting toggle states, copied into the button tags by initSelectedTab and not updated after
	 * that.
	 */
	private boolean selectedTxt;
	private boolean selectedVoice;
	private boolean selectedVideo;
	
	public DropDownMenu4Multi(Activity activity, int selectedSex, boolean selectedTxt, boolean selectedVoice, boolean selectedVideo, View.OnClickListener onOkListener, View.OnClickListener onCancelListener) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		this.activity = activity;
		this.onCancelListener = onCancelListener;
		this.onOkListener = onOkListener;
		// selectedSex must be 1 to 3; for example, 2 gives index 1, the male button.
		selectedSexIndex = selectedSex-1;
		this.selectedTxt = selectedTxt;
		this.selectedVoice = selectedVoice;
		this.selectedVideo = selectedVideo;
	}
	/**
	 * Leaves the sex index at 0, all toggle flags false and both listeners null.
	 */
	public DropDownMenu4Multi(Activity activity, String text) {
		super(activity, android.R.style.Theme_Translucent);
		this.activity = activity;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.drop_down_menu);
		LinearLayout allSexBtn = (LinearLayout) findViewById(R.id.all_sex_btn);
		LinearLayout maleSexBtn = (LinearLayout) findViewById(R.id.male_btn);
		LinearLayout femaleSexBtn = (LinearLayout) findViewById(R.id.female_sex_btn);
		sexBtns[0] = allSexBtn; sexBtns[1] = maleSexBtn; sexBtns[2] = femaleSexBtn;

		LinearLayout textBtn = (LinearLayout) findViewById(R.id.text_btn);
		LinearLayout voiceBtn = (LinearLayout) findViewById(R.id.voice_btn);
		LinearLayout videoBtn = (LinearLayout) findViewById(R.id.video_btn);
		typeBtns[0] = textBtn; typeBtns[1] = voiceBtn; typeBtns[2] = videoBtn;
		allSexBtn.setOnClickListener(this);maleSexBtn.setOnClickListener(this);femaleSexBtn.setOnClickListener(this);
		textBtn.setOnClickListener(this); voiceBtn.setOnClickListener(this); videoBtn.setOnClickListener(this);
		cancelBtn = (ButtonFlat) findViewById(R.id.cancelBtn);
		okBtn = (ButtonFlat) findViewById(R.id.okBtn);

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss only starts the hide animation, so the toggle tags are still in place
				// when the caller's listener reads the getters.
				dismiss();
				if (DropDownMenu4Multi.this.onCancelListener != null) {
					DropDownMenu4Multi.this.onCancelListener.onClick(v);
				}
			}
		});
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (DropDownMenu4Multi.this.onOkListener != null) {
					DropDownMenu4Multi.this.onOkListener.onClick(v);
				}
			}
		});
		view = findViewById(R.id.drop_down_menu);
	}

	// pass touches through to the activity
	public boolean onTouchEvent(MotionEvent event) {
		// Forwards touches the dialog does not handle to the activity beneath.
		return activity.dispatchTouchEvent(event);	  
	}

	/**
	 * Left empty so back does not close the dialog at once; onKeyDown starts the animated dismiss
	 * instead.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void show() {
		super.show();
		// Must follow super.show, which creates the views on the first show, and must run before
		// any getSelectedWay call, because the tags it sets are what those getters read.
		initSelectedTab();
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(activity,R.anim.dropdown_show_animation));
	}

	@Override
	public void dismiss() {
		// The platform dismiss is deferred to onAnimationEnd so the hide animation can finish
		// first.
		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.dropdown_hide_animation);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				DropDownMenu4Multi.super.dismiss();
			}
		});
		view.startAnimation(anim);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void setOnhideListener(OnHideListener onHideListener) {
		this.onHideListener = onHideListener;
	}
	/**
	 * Highlights the starting sex with a grey background and white text, then tags each chat way 1
	 * or 0 from the constructor flags. Ways that are off keep their layout styling and only get
	 * tag 0.
	 */
	private void initSelectedTab(){
		//sex buttons
		sexBtns[selectedSexIndex].setBackgroundColor(Color.parseColor("#797878"));
		((TextView)sexBtns[selectedSexIndex].findViewWithTag("text")).setTextColor(activity.getResources().getColor(R.color.white));
		//chat way buttons
		if(selectedTxt){
			typeBtns[0].setBackgroundColor(Color.parseColor("#797878"));
			((TextView)typeBtns[0].findViewWithTag("text")).setTextColor(activity.getResources().getColor(R.color.white));
			typeBtns[0].setTag(1);
		}else{
			typeBtns[0].setTag(0);
		}
		
		if(selectedVoice){
			typeBtns[1].setBackgroundColor(Color.parseColor("#797878"));
			((TextView)typeBtns[1].findViewWithTag("text")).setTextColor(activity.getResources().getColor(R.color.white));
			typeBtns[1].setTag(1);
		}else{
			typeBtns[1].setTag(0);
		}
	
		if(selectedVideo){
			typeBtns[2].setBackgroundColor(Color.parseColor("#797878"));
			((TextView)typeBtns[2].findViewWithTag("text")).setTextColor(activity.getResources().getColor(R.color.white));
			typeBtns[2].setTag(1);
		}else{
			typeBtns[2].setTag(0);
		}
	}
	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if(vId == R.id.all_sex_btn || vId == R.id.female_sex_btn || vId == R.id.male_btn){
			// Resets the old sex button to a transparent background and grey text, picks the new
			// index (any id other than all or male means female), and highlights it.
			sexBtns[selectedSexIndex].setBackgroundColor(activity.getResources().getColor(R.color.transparent));
			((TextView)sexBtns[selectedSexIndex].findViewWithTag("text")).setTextColor(Color.parseColor("#3e3939"));
			//set current sex
			selectedSexIndex = (vId == R.id.all_sex_btn) ? 0 : (vId == R.id.male_btn)? 1 : 2;
			sexBtns[selectedSexIndex].setBackgroundColor(Color.parseColor("#797878"));
			((TextView)sexBtns[selectedSexIndex].findViewWithTag("text")).setTextColor(activity.getResources().getColor(R.color.white));			
		}
		// singleChoose receives the indices of the other two ways. Example: text on, voice and
		// video off; tapping text finds both others off, so the toggle is refused and the toast is
		// shown. Tapping voice instead finds text on, so voice is toggled.
		if(vId == R.id.text_btn){
			if(!singleChoose(1,2)){
				toggleWayBtn(0);
			}else{
				Toast.makeText(activity, "必选选择一种聊天方式", Toast.LENGTH_SHORT).show();
			}
		}
		if(vId == R.id.voice_btn){
			if(!singleChoose(0,2)){
				toggleWayBtn(1);
			}else{
				Toast.makeText(activity, "必选选择一种聊天方式", Toast.LENGTH_SHORT).show();
			}
		}
		if(vId == R.id.video_btn){
			if(!singleChoose(1,0)){
				toggleWayBtn(2);
			}else{
				Toast.makeText(activity, "必选选择一种聊天方式", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * True when both given ways are tagged 0, which makes the clicked way the only one left that
	 * could be on. The tags must already have been set by initSelectedTab.
	 */
	private boolean singleChoose(int index1, int index2) {
		return (((Integer)(typeBtns[index1].getTag())) == 0) 
				&& (((Integer)(typeBtns[index2].getTag())) == 0);
	}
	/**
	 * Flips one way between on (grey background, white text, tag 1) and off (transparent
	 * background, grey text, tag 0).
	 */
	private void toggleWayBtn(int index){
		if(((Integer)(typeBtns[index].getTag()) == 0)){
			typeBtns[index].setBackgroundColor(Color.parseColor("#797878"));
			((TextView)typeBtns[index].findViewWithTag("text")).setTextColor(activity.getResources().getColor(R.color.white));
			typeBtns[index].setTag(1);
		}else{
			typeBtns[index].setBackgroundColor(activity.getResources().getColor(R.color.transparent));
			((TextView)typeBtns[index].findViewWithTag("text")).setTextColor(Color.parseColor("#3e3939"));
			typeBtns[index].setTag(0);
		}
	}
	
 	/**
	 * get sex selected;
	 */
	public int getSelectedSex(){
		return (selectedSexIndex+1);
	}
	/**
	 * get text way selected;
	 */
	public boolean getSelectedWayTxt(){
		// Reads the tag written by initSelectedTab or toggleWayBtn, so the getters need show to
		// have run first.
		return (Integer)(typeBtns[0].getTag()) == 1;
	}
	/**
	 * get voice way selected;
	 */
	public boolean getSelectedWayVoice(){
		return (Integer)(typeBtns[1].getTag()) == 1;
	}
	/**
	 * get video way selected;
	 */
	public boolean getSelectedWayVideo(){
		return (Integer)(typeBtns[2].getTag()) == 1;
	}
}
