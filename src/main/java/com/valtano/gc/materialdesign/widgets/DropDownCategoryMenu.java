/*
 * Shows a small translucent pop-up near the top right of the screen that offers either a remove or
 * a report action for one feed item. onCreate positions the menu view and picks the visible action
 * by comparing the item's author with the current chat user. A tap posts the chosen action to the
 * caller's Handler and then closes the dialog. show and dismiss add drop-down animations, and the
 * dialog only really closes when the hide animation ends.
 */
package com.valtano.gc.materialdesign.widgets;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.easemob.chat.EMChatManager;
import com.priteno.qingqing.R;
import com.priteno.qingqing.moment.MomentListFragment;
import com.priteno.qingqing.moment.po.FreshNewsItem;

/**
 * Pop-up menu for one feed item. It reports the chosen action to the caller's Handler as a Message
 * whose obj is the item and whose what is MomentListFragment.REMOVE_INFO_TAG or REPORT_INFO_TAG.
 */
public class DropDownCategoryMenu extends android.app.Dialog {
	private FreshNewsItem item;
	View view;
	private Handler mHandler;
	Activity activity;
	private View removeBtn;
	private View reportBtn;
	private int x;
	private int y;
	public DropDownCategoryMenu(Activity activity, Handler handler, int x, int y, FreshNewsItem item) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		this.activity = activity;
		this.mHandler = handler;
		this.x = x;
		this.y = y;
		this.item = item;
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.drop_down_menu_category);
		view = findViewById(R.id.drop_down_menu);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the menu y pixels from the top and pins it to the parent's right edge, inset by
		// the normal icon size dimension; the content is sized by WRAP_CONTENT.
		params.setMargins(-5, y, (int)activity.getResources().getDimension(R.dimen.normal_icon_size), 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		view.setLayoutParams(params);

		reportBtn = findViewById(R.id.report_info_btn);
		removeBtn = findViewById(R.id.remove_info_btn);
		// Only the item's own author gets the remove action, and any other user sees only report.
		// The comparison needs getTalkExtPojo() and its user id to be non-null.
		if(!item.getTalkExtPojo().getUserId().equals(EMChatManager.getInstance().getCurrentUser())){
			removeBtn.setVisibility(View.GONE);
			reportBtn.setVisibility(View.VISIBLE);
		}else{
			removeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = new Message();
					msg.obj = item;
					msg.what = MomentListFragment.REMOVE_INFO_TAG;
					mHandler.sendMessage(msg);
					dismiss();
				}
			});						
			reportBtn.setVisibility(View.GONE);
		}
		// The report listener is attached in both branches, but for the author the button is GONE
		// and cannot be tapped.
		reportBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.obj = item;
				msg.what = MomentListFragment.REPORT_INFO_TAG;
				mHandler.sendMessage(msg);
				dismiss();
			}
		});		
		this.setCanceledOnTouchOutside(true);
	}

	// close if touched outside dialog
	public boolean onTouchEvent(MotionEvent event) {
		// Dismisses on a press outside the menu view's bounds, widened by 10 px on the left and
		// right, 5 px above and 20 px below; presses inside hit the empty branch. It returns true
		// for every event, so the dialog consumes every touch it receives.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (event.getX() >= -10 && event.getY() >= -10 && event.getX() > view.getX() - 10
					&& event.getY() >= view.getY() - 5
					&& event.getX() < view.getX() + view.getWidth() + 10
					&& event.getY() < view.getY() + view.getHeight() + 20) {
			} else {
				this.dismiss();
			}
		}
		return true;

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
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.dropdown_show_pop_animation));
	}

	@Override
	public void dismiss() {
		// Plays the hide animation and calls the platform dismiss only from onAnimationEnd, so the
		// dialog stays up until the animation finishes. view is assigned in onCreate, so this
		// needs the dialog to have been created.
		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.dropdown_hide_pop_animation);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				DropDownCategoryMenu.super.dismiss();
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

}
