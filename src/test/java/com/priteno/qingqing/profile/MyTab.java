/*
 * Keeps one MainActivity controller in a static field that every method shares. open tears down
 * any earlier activity, starts from a fresh process with a saved login, and runs the splash screen
 * with the launcher intent. It then builds MainActivity from the intent the splash started and
 * taps the fourth bottom-menu item. main and resume need a prior open; close can be called at any
 * time.
 */
package com.priteno.qingqing.profile;

import static com.priteno.qingqing.TestSupport.click;
import static com.priteno.qingqing.TestSupport.freshProcess;
import static com.priteno.qingqing.TestSupport.nextStarted;
import static com.priteno.qingqing.TestSupport.saveLogin;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.priteno.qingqing.R;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.activity.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

final class MyTab {
	private static ActivityController<MainActivity> app;

	private MyTab() {
	}

	static View open(String phone) {
		close();
		freshProcess();
		saveLogin(phone, "123456");
		Application context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Robolectric.buildActivity(SplashActivity.class, launch).setup();
		app = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
		MainActivity main = app.get();
		click(((LinearLayout) main.findViewById(R.id.main_bottom_menu)).getChildAt(3));
		return main.getActiveFragment().getView();
	}

	static MainActivity main() {
		return app.get();
	}

	static void resume() {
		app.pause().resume();
	}

	static void close() {
		if (app != null) {
			app.pause().stop().destroy();
			// Clearing the field makes a repeated close do nothing.
			app = null;
		}
	}
}
