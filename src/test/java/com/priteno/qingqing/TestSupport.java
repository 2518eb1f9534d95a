/*
 * Helpers shared by every Robolectric test here, driving the app against the server that
 * Server.start() returns. Waiting works by polling: waitFor advances the main looper's virtual
 * clock in 100 ms steps and sleeps 20 ms so HTTP worker threads can answer. It fails after
 * TIMEOUT_MS and reports the latest toast. Under Robolectric a started activity is only queued, so
 * nextStarted drains the queued intents and open builds the screen from one, and follow chains the
 * two. startApp calls freshProcess before launching, and the runner invokes settle reflectively
 * after each test.
 */
package com.priteno.qingqing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.priteno.core.framework.FrameManager;
import com.priteno.qingqing.pomeloClient.PomeloClientService;
import com.priteno.qingqing.pomeloClient.PomeloHelper;
import com.priteno.qingqing.pomeloClient.utils.PomeloUtils;
import com.valtano.xutils.HttpUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.server.Server;

/**
 * Drives the app as Android would under Robolectric: screens are started from the intents the app
 * sends, the main looper and its clock run while a test waits, and the replacement server is the
 * one instance of the test run.
 */
public final class TestSupport {
	/**
	 * Shared budget for waitFor and settle. Each polling round costs at least 20 ms of real time,
	 * so one wait makes at most about a thousand rounds.
	 */
	public static final long TIMEOUT_MS = 20000;

	private TestSupport() {
	}

	/**
	 * newUser calls this twice and expects both calls to reach the same server, holding the same
	 * users.
	 */
	public static Server server() {
		return Server.start();
	}

	/**
	 * Registers the user directly on the server without the app's sign-up screens. The returned
	 * phone is the account used for saveLogin or the login form.
	 */
	public static String newUser(String nickName, String password) {
		String phone = server().freshPhone();
		server().addUser(phone, password, nickName);
		return phone;
	}

	/**
	 * The id is what tests compare with the chat SDK's current user to prove a login went through.
	 */
	public static String uidOf(String phone) {
		return server().users().find(phone).id;
	}

	/**
	 * The condition is checked before each round, so a condition that is already true returns
	 * after a single idle and the clock does not move. Each round advances the looper 100 ms so
	 * delayed posts and timers fire, then sleeps so background replies can be posted.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// fail throws AssertionError, which ends the loop. The last toast is included
				// because the app reports most server errors through toasts.
				fail("timed out waiting for " + what + " (last toast: " + lastToast() + ")");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Runs whatever the satisfying event posted, so the caller sees the UI state that follows
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Intent nextStarted(final Class<? extends Activity> screen) {
		final Application app = RuntimeEnvironment.getApplication();
		// A one-element array lets the lambda hand the matching intent out, since a lambda cannot
		// assign a local variable.
		final Intent[] found = new Intent[1];
		waitFor(screen.getSimpleName(), () -> {
			Intent next;
			// Intents for other screens are consumed and dropped while scanning, so a later
			// nextStarted for one of them will not find it.
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
					found[0] = next;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/**
	 * setup() takes the activity through create, start, resume and visible, so its views exist
	 * when it is returned.
	 */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	public static <T extends Activity> T follow(Class<T> screen) {
		return open(screen, nextStarted(screen));
	}

	/**
	 * Writes the keys the app reads for a remembered account. commit stores them before the app is
	 * started.
	 */
	public static void saveLogin(String phone, String password) {
		RuntimeEnvironment.getApplication().getSharedPreferences("userinfo_share_prefrence", Context.MODE_PRIVATE).edit()
				.putString("userAccount_share", phone).putString("userPass_share", password).commit();
	}

	/**
	 * The launcher activity is built only to get the intent it starts next. follow fails after
	 * TIMEOUT_MS if that intent is not for firstScreen.
	 */
	public static <T extends Activity> T startApp(Class<T> firstScreen) {
		freshProcess();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(launchedClass(launch), launch).setup();
		return follow(firstScreen);
	}

	/** Robolectric keeps statics between tests: clears what a freshly started process would not have. */
	public static void freshProcess() {
		FrameManager.getInstance().setCurFunTag(null);
		try {
			// The private instance field is nulled so the PomeloUtils singleton from an earlier
			// test does not carry over.
			Field utils = PomeloUtils.class.getDeclaredField("instance");
			utils.setAccessible(true);
			utils.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// A helper left by an earlier test has its four listeners unregistered and its connection
		// closed before the static is cleared, so its callbacks cannot reach the new test's
		// screens.
		PomeloHelper helper = PomeloClientService.pomeloHelper;
		if (helper != null) {
			helper.unRegisterPomeloConnectListener();
			helper.unRegisterPomeloMatchListener();
			helper.unRegisterPomeloNotifyListener();
			helper.unRegisterPomeloChargeListner();
			helper.disconnect();
			PomeloClientService.pomeloHelper = null;
		}
	}

	/** Called by the runner after each test: replies still in flight reach the app within that test, not the next one. */
	public static void settle() throws Exception {
		// HttpUtils keeps its request pool in a private static EXECUTOR field. Reading it lets
		// this method see whether any request is still running or queued.
		Field field = HttpUtils.class.getDeclaredField("EXECUTOR");
		field.setAccessible(true);
		ThreadPoolExecutor requests = (ThreadPoolExecutor) field.get(null);
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		// Loops until the pool has no active thread and an empty queue, or until TIMEOUT_MS
		// passes. A timeout here ends the loop without failing. idle() runs the callbacks the
		// workers posted without moving the clock.
		while ((requests.getActiveCount() > 0 || !requests.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One last idle delivers what the request finishing in the final round posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> launchedClass(Intent launch) {
		try {
			// The launcher intent names its activity by class name. A missing class becomes an
			// AssertionError.
			return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static <T extends Activity> T startLoggedIn(String phone, String password, Class<T> screen) {
		saveLogin(phone, password);
		return startApp(screen);
	}

	public static void click(View view) {
		// performClick returns false when the view has no click listener, which fails the
		// assertion. The idle then runs what the click posted.
		assertTrue("not clickable: " + view, view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next request at path fails on a load-more, which says failure; the next load-more asks for that page again. */
	public static void failPageThenLoadAgain(ListView list, String path, String failure, BooleanSupplier nextPageShown) {
		// The server answers the next request to path with status 500. The first footer click is
		// what sends that request.
		server().failNext(path, 500);
		click(list.findViewById(R.id.xlistview_footer_content));
		waitFor("failed page", () -> failure.equals(lastToast()));
		// The second footer click must ask for the same page again. nextPageShown tells the test
		// when that page has arrived.
		click(list.findViewById(R.id.xlistview_footer_content));
		waitFor("the same page asked again", nextPageShown);
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Collects texts depth-first in child order. StartUpTest compares the result as the list's
	 * string form.
	 */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Only the view's own flag is checked here. Ancestors were already checked on the way
		// down, so returning skips the whole hidden subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
