package com.priteno.qingqing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start command: launches the app from its launcher intent against the replacement server and
 * prints each screen it reaches with its visible texts. With -DstartAs=<nickname> a user of that
 * name is registered first and the app starts with its saved login.
 */
@RunWith(ServerTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.server();
		String nick = System.getProperty("startAs");
		if (nick != null && !nick.isEmpty()) {
			String phone = TestSupport.newUser(nick, "123456");
			TestSupport.saveLogin(phone, "123456");
			System.out.println("user " + nick + ": phone " + phone + ", password 123456");
		}
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (intent != null) {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			intent = null;
			long end = System.currentTimeMillis() + 10000;
			while (intent == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
				intent = shadowOf(app).getNextStartedActivity();
			}
			System.out.println("screen " + screen.getSimpleName() + ": "
					+ TestSupport.visibleTexts(activity.getWindow().getDecorView()));
		}
	}
}
