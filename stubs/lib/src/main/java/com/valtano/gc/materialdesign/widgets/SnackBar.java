// Stands in for the material-design library's snack bar: a message strip at the bottom of the activity.
package com.valtano.gc.materialdesign.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class SnackBar extends Dialog {

	private static final long SHOW_MILLIS = 3500;

	private final TextView text;
	private boolean indeterminate;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable hide = new Runnable() {
		@Override
		public void run() {
			if (isShowing()) {
				dismiss();
			}
		}
	};

	public SnackBar(Activity activity, String message) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
		text = new TextView(activity);
		text.setText(message);
		text.setTextColor(Color.WHITE);
		text.setBackgroundColor(Color.parseColor("#333333"));
		text.setPadding(pad, pad, pad, pad);
		setContentView(text);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}

	public void setBackgroundSnackBar(int color) {
		text.setBackgroundColor(color);
	}

	@Override
	public void show() {
		super.show();
		handler.removeCallbacks(hide);
		if (!indeterminate) {
			handler.postDelayed(hide, SHOW_MILLIS);
		}
	}

	@Override
	public void dismiss() {
		handler.removeCallbacks(hide);
		super.dismiss();
	}
}
