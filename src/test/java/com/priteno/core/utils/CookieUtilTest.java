/*
 * Runs a local HTTP server and drives CookieUtil through a full cycle: a login response sets two
 * cookies, CookieUtil saves them along with an extra one, a fresh client sends them back to an
 * echo path, repeated resets are checked, and clearing empties the store. get turns the
 * asynchronous HttpUtils call into a blocking one by pumping the main looper.
 */
package com.priteno.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CookieUtilTest {

	private HttpServer server;
	private String baseUrl;
	private Context context;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, and baseUrl reads the real port after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/login", exchange -> {
			// Two separate Set-Cookie headers, one for each cookie.
			exchange.getResponseHeaders().add("Set-Cookie", "userId=42; Path=/");
			exchange.getResponseHeaders().add("Set-Cookie", "userAccount=alice; Path=/");
			reply(exchange, "welcome");
		});
		server.createContext("/echo", exchange -> {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			// Echoes the request's Cookie header, or sends an empty body when no cookie came.
			reply(exchange, cookie == null ? "" : cookie);
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The exact length is sent before the body, and closing the stream ends the exchange.
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String get(HttpUtils http, String url) throws InterruptedException {
		final AtomicReference<String> result = new AtomicReference<String>();
		http.send(HttpRequest.HttpMethod.GET, url, null, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				result.set(responseInfo.result);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				result.set("failure: " + msg);
			}
		});
		// Waits at most ten seconds, idling the main looper so callbacks posted to it run; on
		// timeout this returns null and the caller's assertion fails.
		long end = System.currentTimeMillis() + 10000;
		while (result.get() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return result.get();
	}

	@Test
	public void cookiesOfALoginAreSavedSentReplacedAndCleared() throws InterruptedException {
		assertFalse(CookieUtil.hasLogined(context));

		HttpUtils login = new HttpUtils();
		login.configCookieStore(CookieUtil.getCookies(context));
		assertEquals("welcome", get(login, baseUrl + "/login"));

		// Queued before saveCookies, so the saved set holds the extra cookie next to the two from
		// the login.
		CookieUtil.resetCookies(context, "extra", "1");
		CookieUtil.saveCookies(context, login);
		assertTrue(CookieUtil.hasLogined(context));
		assertEquals("42", CookieUtil.getCookieValue(context, "userId"));
		assertEquals("alice", CookieUtil.getCookieValue(context, "userAccount"));
		assertEquals("1", CookieUtil.getCookieValue(context, "extra"));
		assertNull(CookieUtil.getCookieValue(context, "missing"));
		// Pins the joined form: name=value pairs separated by semicolons with no spaces.
		assertEquals("extra=1;userAccount=alice;userId=42", CookieUtil.getCookieValues(context));

		HttpUtils later = new HttpUtils();
		later.configCookieStore(CookieUtil.getCookies(context));
		String sent = get(later, baseUrl + "/echo");
		assertTrue(sent, sent.contains("userId=42"));
		assertTrue(sent, sent.contains("userAccount=alice"));

		// Two resets of one name: after saving, only the later value, carol, is expected, listed
		// after the login's userAccount=alice, while the request still sends alice and not carol.
		CookieUtil.resetCookies(context, "userAccount", "bob");
		CookieUtil.resetCookies(context, "userAccount", "carol");
		CookieUtil.saveCookies(context, login);
		assertEquals("extra=1;userAccount=alice;userId=42;userAccount=carol", CookieUtil.getCookieValues(context));
		sent = get(new HttpUtils().configCookieStore(CookieUtil.getCookies(context)), baseUrl + "/echo");
		assertTrue(sent, sent.contains("userAccount=alice") && !sent.contains("carol"));

		// After clearing, the joined form is the empty string, not null.
		CookieUtil.clearCookies(context);
		assertFalse(CookieUtil.hasLogined(context));
		assertNull(CookieUtil.getCookieValue(context, "userId"));
		assertEquals("", CookieUtil.getCookieValues(context));
	}
}
