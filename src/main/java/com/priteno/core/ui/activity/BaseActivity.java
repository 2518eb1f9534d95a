/*
 * Base activity with lazily created HTTP and database helpers, plus toast, dialog and navigation
 * shortcuts. It registers itself with the app-wide chat helper on resume and removes itself on
 * stop. At most one dialog is tracked at a time, and showing a new dialog dismisses the old one.
 */
package com.priteno.core.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.priteno.core.utils.CookieUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.app.OcApplicationContext;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;

public class BaseActivity extends FragmentActivity {

	private HttpUtils httpUtils;
	private DbUtils dbUtils;
	private Dialog mDialog;

	protected HttpUtils getHttpUtils() {
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
			// The client is created once per activity and carries the cookies CookieUtil returns
			// for this context.
			httpUtils.configCookieStore(CookieUtil.getCookies(this));
		}
		return httpUtils;
	}

	protected DbUtils getDbUtils() {
		if (dbUtils == null) {
			dbUtils = DbUtils.create(this);
		}
		return dbUtils;
	}

	@Override
	protected void onResume() {
		super.onResume();
		OcApplicationContext.hxSDKHelper.pushActivity(this);
	}

	@Override
	protected void onStop() {
		OcApplicationContext.hxSDKHelper.popActivity(this);
		super.onStop();
	}

	public void showShortToast(final String text) {
		// Posted to the UI thread, so it can be called from background callbacks.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showShortToast(int resId) {
		showShortToast(getString(resId));
	}

	public void showProgressDialog(final String title, final String message,
			final DialogInterface.OnCancelListener cancelListener) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideAlertDialog();
				// Cancelable and indeterminate. It replaces whatever dialog is tracked, because
				// hideAlertDialog runs first.
				mDialog = ProgressDialog.show(BaseActivity.this, title, message, true, true, cancelListener);
			}
		});
	}

	/**
	 * Builds and shows the dialog directly, so it must be called on the UI thread, unlike the
	 * toast and progress helpers.
	 */
	public AlertDialog showAlertDialog(String title, String message, DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener, DialogInterface.OnCancelListener cancelListener) {
		hideAlertDialog();
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, positiveListener).setNegativeButton(R.string.cancel, negativeListener)
				.setOnCancelListener(cancelListener).show();
		mDialog = dialog;
		return dialog;
	}

	public void hideAlertDialog() {
		final Dialog dialog = mDialog;
		if (dialog != null) {
			// The field is cleared at once so a following show call can store its own dialog
			// before the dismissal runs on the UI thread.
			mDialog = null;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});
		}
	}

	public void handleNetworkError() {
		hideAlertDialog();
		showShortToast(R.string.network_error);
	}

	public void openActivity(Class<?> pClass) {
		startActivity(new Intent(this, pClass));
	}

	/**
	 * The animations apply right after startActivity. A null bundle adds no extras.
	 */
	public void openActivity(Class<?> pClass, Bundle pBundle, int enterAnim, int exitAnim) {
		Intent intent = new Intent(this, pClass);
		if (pBundle != null) {
			intent.putExtras(pBundle);
		}
		startActivity(intent);
		overridePendingTransition(enterAnim, exitAnim);
	}

	public void openActivity(Class<?> pClass, int enterAnim, int exitAnim) {
		openActivity(pClass, null, enterAnim, exitAnim);
	}

	public void openActivityForResult(Class<?> pClass, int requestCode) {
		startActivityForResult(new Intent(this, pClass), requestCode);
	}

	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
