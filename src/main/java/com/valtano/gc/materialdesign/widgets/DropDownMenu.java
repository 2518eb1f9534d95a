/*
 * Shows a drop-down filter dialog with a single-choice group of three sex options, a single-choice
 * group of five birth-year ranges, and OK and Cancel buttons that close the dialog and then call
 * the caller's listeners. Each choice is kept as a 0-based index into its button array; the
 * constructor converts the caller's 1-based values to these indices and the getters convert them
 * back. onCreate fills the arrays, show highlights the starting choices once the views exist, and
 * onClick moves the highlight as the user taps. Showing and hiding run drop-down animations, and
 * the real dismissal waits for the end of the hide animation.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priteno.qingqing.R;

public class DropDownMenu extends android.app.Dialog implements View.OnClickListener{
	public interface OnHideListener {
		public void onHide();
	}
	OnHideListener onHideListener;
	Activity activity;
	View view;
	/**
	 * 0-based index into sexBtns and imageline: 0 all, 1 male, 2 female, matching the order set in
	 * onCreate.
	 */
	private int selectedSexIndex = 0 ;
	/**
	 * 0-based index into typeBtns, 0 to 4 in the order all, before 80, after 80, after 90, after
	 * 00.
	 */
	private int selectedAgeTypeIndex = 0 ;
	private LinearLayout[] sexBtns = new LinearLayout[3];
	private LinearLayout[] typeBtns = new LinearLayout[5];
	private ImageView[] imageline = new ImageView[3];
	Button cancelBtn;
	Button okBtn;
	View.OnClickListener onCancelListener;
	View.OnClickListener onOkListener;
	
	public DropDownMenu(Activity activity, int selectedAge, int selectedSex, View.OnClickListener onOkListener, View.OnClickListener onCancelListener) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		this.activity = activity;
		this.onCancelListener = onCancelListener;
		this.onOkListener = onOkListener;
		// The caller passes 1-based values, so selectedSex must be 1 to 3 and selectedAge 1 to 5;
		// for example, selectedSex 3 gives index 2, the female button. Values outside these ranges
		// raise an index error when show highlights the selection.
		selectedSexIndex = selectedSex-1;
		selectedAgeTypeIndex = selectedAge-1;
	}
	/**
	 * Leaves both indices at 0 and both listeners null, so OK and Cancel only close the dialog.
	 */
	public DropDownMenu(Activity activity, String text) {
		super(activity, android.R.style.Theme_Translucent);
		this.activity = activity;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.drop_down_menu_condition);
		LinearLayout allSexBtn = (LinearLayout) findViewById(R.id.all_sex_btn);
		LinearLayout maleSexBtn = (LinearLayout) findViewById(R.id.male_btn);
		LinearLayout femaleSexBtn = (LinearLayout) findViewById(R.id.female_sex_btn);
		sexBtns[0] = allSexBtn; sexBtns[1] = maleSexBtn; sexBtns[2] = femaleSexBtn;
		ImageView allline = (ImageView) findViewById(R.id.all_line);
		ImageView maleline = (ImageView) findViewById(R.id.male_line);
		ImageView femaleline = (ImageView) findViewById(R.id.female_line);
		imageline[0] = allline; imageline[1] = maleline; imageline[2] = femaleline;
		LinearLayout allYearBtn = (LinearLayout) findViewById(R.id.year_range_all);
		LinearLayout before80YearBtn = (LinearLayout) findViewById(R.id.year_range_before_80);
		LinearLayout after80YearBtn = (LinearLayout) findViewById(R.id.year_range_after_80);
		LinearLayout after90YearBtn = (LinearLayout) findViewById(R.id.year_range_after_90);
		LinearLayout after00YearBtn = (LinearLayout) findViewById(R.id.year_range_after_00);
		typeBtns[0] = allYearBtn;typeBtns[1] = before80YearBtn;typeBtns[2] = after80YearBtn;typeBtns[3] = after90YearBtn;typeBtns[4] = after00YearBtn;
		
		allSexBtn.setOnClickListener(this);maleSexBtn.setOnClickListener(this);femaleSexBtn.setOnClickListener(this);allline.setOnClickListener(this);maleline.setOnClickListener(this);femaleline.setOnClickListener(this);
		allYearBtn.setOnClickListener(this); before80YearBtn.setOnClickListener(this); after80YearBtn.setOnClickListener(this); after90YearBtn.setOnClickListener(this); after00YearBtn.setOnClickListener(this);		
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		okBtn = (Button) findViewById(R.id.okBtn);

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss only starts the hide animation, so the caller's listener runs right
				// after, and getSelectedSex and getSelectedType called from it return the choices
				// made in this dialog.
				dismiss();
				if (DropDownMenu.this.onCancelListener != null) {
					DropDownMenu.this.onCancelListener.onClick(v);
				}
			}
		});
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (DropDownMenu.this.onOkListener != null) {
					DropDownMenu.this.onOkListener.onClick(v);
				}
			}
		});
		// The animated container; show and dismiss both work on it, so they depend on this
		// assignment.
		view = findViewById(R.id.drop_down_menu);
	}

	// pass touches through to the activity
	public boolean onTouchEvent(MotionEvent event) {
		// Forwards touches the dialog does not handle to the activity beneath, so the screen
		// behind the menu stays usable while it is open.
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
		// Dialog.show runs onCreate on the first show, so initSelectedTab has to come after it,
		// once the button arrays are filled.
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
				DropDownMenu.super.dismiss();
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
	 * Marks the starting choices: the selected sex and year buttons get the highlight text colour,
	 * and the underline of the selected sex is shown. Each button needs a child tagged "text", and
	 * each line image must be, or contain, a view tagged "line".
	 */
	private void initSelectedTab(){
		((TextView)sexBtns[selectedSexIndex].findViewWithTag("text")).setTextColor(activity.getResources().getColor(R.color.color_ff6666));
		imageline[selectedSexIndex].findViewWithTag("line").setVisibility(View.VISIBLE);
		
		((TextView)typeBtns[selectedAgeTypeIndex].findViewWithTag("text")).setTextColor(activity.getResources().getColor(R.color.color_ff6666));
	}
	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if(vId == R.id.all_sex_btn || vId == R.id.female_sex_btn || vId == R.id.male_btn){
			// Clears the previous sex choice (transparent background, grey text, hidden underline)
			// before moving the index, so only one sex stays marked.
			sexBtns[selectedSexIndex].setBackgroundColor(activity.getResources().getColor(R.color.transparent));
			((TextView)sexBtns[selectedSexIndex].findViewWithTag("text")).setTextColor(Color.parseColor("#3e3939"));
			
			imageline[selectedSexIndex].findViewWithTag("line").setVisibility(View.INVISIBLE);
			
			// Any id that is neither all nor male falls to 2; the enclosing check limits that case
			// to the female button.
			selectedSexIndex = (vId == R.id.all_sex_btn) ? 0 : (vId == R.id.male_btn)? 1 : 2;
			((TextView)sexBtns[selectedSexIndex].findViewWithTag("text")).setTextColor(activity.getResources().getColor(R.color.color_ff6666));			
			imageline[selectedSexIndex].findViewWithTag("line").setVisibility(View.VISIBLE);
		}
		if(vId == R.id.year_range_all || vId == R.id.year_range_before_80 
				|| vId == R.id.year_range_after_80 || vId == R.id.year_range_after_90
				|| vId == R.id.year_range_after_00){
			// Same reset-then-mark pattern for the year range, which has no underline.
			typeBtns[selectedAgeTypeIndex].setBackgroundColor(activity.getResources().getColor(R.color.transparent));
			((TextView)typeBtns[selectedAgeTypeIndex].findViewWithTag("text")).setTextColor(Color.parseColor("#3e3939"));
			if(vId == R.id.year_range_all){
				selectedAgeTypeIndex = 0;
			}
			if(vId == R.id.year_range_before_80){
				selectedAgeTypeIndex = 1;
			}
			if(vId == R.id.year_range_after_80){
				selectedAgeTypeIndex = 2;
			}
			if(vId == R.id.year_range_after_90){
				selectedAgeTypeIndex = 3;
			}
			if(vId == R.id.year_range_after_00){
				selectedAgeTypeIndex = 4;
			}
			((TextView)typeBtns[selectedAgeTypeIndex].findViewWithTag("text")).setTextColor(activity.getResources().getColor(R.color.color_ff6666));
		}
	}
	public int getSelectedSex(){
		// Converts back to the caller's 1-based numbering; for example, index 2 (female) returns
		// 3.
		return (selectedSexIndex+1);
	}
	public int getSelectedType(){
		return selectedAgeTypeIndex+1;
	}
}
