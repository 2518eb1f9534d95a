package com.priteno.core.ui.widget.smilePicker.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.priteno.core.ui.widget.smilePicker.setting.SettingHelper;

/**
 * Soft keyboard and screen measures for the smiley picker. The last keyboard height seen is kept
 * under the same setting key as SettingUtility's default soft keyboard height.
 */
public class SmileyPickerUtility {

	private static final String KEYBOARD_HEIGHT = "default_softkeyboard_height";
	private static final int DEFAULT_KEYBOARD_HEIGHT = 400;
	private static final int MIN_KEYBOARD_DP = 100;

	private SmileyPickerUtility() {
	}

	public static boolean isKeyBoardShow(Activity activity) {
		return getKeyboardHeight(activity) > 0;
	}

	public static void showKeyBoard(EditText editText) {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0);
	}

	public static void hideSoftInput(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Height of the soft keyboard now on screen, or 0 when it is hidden. A height seen is stored
	 * as the default for later.
	 */
	public static int getKeyboardHeight(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Rect visible = new Rect();
		decor.getWindowVisibleDisplayFrame(visible);
		int height = decor.getRootView().getHeight() - visible.bottom;
		float density = activity.getResources().getDisplayMetrics().density;
		if (height <= MIN_KEYBOARD_DP * density) {
			return 0;
		}
		if (height != getDefaultKeyboardHeight(activity)) {
			SettingHelper.setEditor(activity, KEYBOARD_HEIGHT, height);
		}
		return height;
	}

	public static int getDefaultKeyboardHeight(Context context) {
		return SettingHelper.getSharedPreferences(context, KEYBOARD_HEIGHT, DEFAULT_KEYBOARD_HEIGHT);
	}

	public static int getScreenHeight(Activity activity) {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getStatusBarHeight(Activity activity) {
		Rect visible = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
		return visible.top;
	}

	/**
	 * Height left to the activity's content above a keyboard or picker of the usual keyboard
	 * height.
	 */
	public static int getAppContentHeight(Activity activity) {
		int keyboard = getKeyboardHeight(activity);
		if (keyboard == 0) {
			keyboard = getDefaultKeyboardHeight(activity);
		}
		return getScreenHeight(activity) - getStatusBarHeight(activity) - keyboard;
	}
}
