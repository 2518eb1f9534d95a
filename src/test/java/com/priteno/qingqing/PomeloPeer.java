/*
 * A daemon reader thread sorts each incoming line either into replies, keyed by the id a request
 * sent, or into pushes. request writes one line and waits for that id, while awaitPush and push
 * search the pushes. Both collections are concurrent because the reader writes them while the test
 * thread reads them.
 */
package com.priteno.qingqing;

import static com.priteno.qingqing.TestSupport.server;
import static com.priteno.qingqing.TestSupport.uidOf;
import static com.priteno.qingqing.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.priteno.qingqing.app.OcApplicationContext;
import com.priteno.qingqing.pomeloClient.PomeloClientService;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A second user on the Pomelo server, speaking its wire format over a raw socket (one JSON object
 * per line), entered with that user's cookie.
 */
public final class PomeloPeer implements Closeable {
	public final String uid;
	private final Socket socket;
	private final Writer out;
	/**
	 * Copy-on-write, so awaitPush can iterate and remove while the reader appends, without
	 * ConcurrentModificationException.
	 */
	public final List<JSONObject> pushes = new CopyOnWriteArrayList<JSONObject>();
	private final Map<Integer, JSONObject> replies = new ConcurrentHashMap<Integer, JSONObject>();
	/**
	 * Changed only inside the synchronized request, so ids run 1, 2, 3 without repeats.
	 */
	private int nextId = 1;

	public PomeloPeer(String phone) throws IOException {
		uid = uidOf(phone);
		socket = new Socket(server().setting("socketUrl"), Integer.parseInt(server().setting("socketPort")));
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(this::read, "pomelo-peer");
		reader.setDaemon(true);
		// Started before the enter request, or its reply would never be read.
		reader.start();
		JSONObject reply = request("connector.entryHandler.enter",
				body("username", uid, "cookie", "userId=" + uid + ";userAccount=" + phone));
		// optInt gives 0 when code is missing, so a reply without a code also fails.
		if (reply.optInt("code") != 200) {
			throw new IOException("enter refused: " + reply);
		}
	}

	/**
	 * Takes pairs of key and value, e.g. body("a", 1) gives {"a":1}; every key must be a String,
	 * and an odd count throws ArrayIndexOutOfBoundsException.
	 */
	public static JSONObject body(Object... keyValues) {
		JSONObject body = new JSONObject();
		try {
			for (int i = 0; i < keyValues.length; i += 2) {
				body.put((String) keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
		return body;
	}

	private void read() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			// Runs until the socket ends; an IOException, such as one from close, or a malformed
			// line stops reading silently, and after that no replies arrive.
			while ((line = in.readLine()) != null) {
				JSONObject msg = new JSONObject(line);
				if (msg.has("id")) {
					// A reply without a body object throws JSONException, which also ends the
					// reader.
					replies.put(msg.getInt("id"), msg.getJSONObject("body"));
				} else {
					pushes.add(msg);
				}
			}
		} catch (IOException | JSONException e) {
		}
	}

	public synchronized JSONObject request(String route, JSONObject body) {
		final int id = nextId++;
		try {
			out.write(body("id", id, "route", route, "body", body).toString());
			out.write('\n');
			out.flush();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		waitFor("reply to " + route, () -> replies.containsKey(id));
		// Removing the reply keeps the map from growing and hands back its body.
		return replies.remove(id);
	}

	public JSONObject transmit(String action, String target, JSONObject attributes) {
		// Sends saveFlag false; a null attributes drops that key, since org.json put removes a key
		// given null.
		return request("chat.cmdMsgHandler.transmitMsg", body("action", action, "target", target, "attributes", attributes, "saveFlag", false));
	}

	/** Waits for the next push of that route (and, for onTransmitMsg, that action) and returns its body. */
	public JSONObject awaitPush(final String route, final String action) {
		final JSONObject[] found = new JSONObject[1];
		waitFor("push " + route + " " + action, () -> {
			for (JSONObject p : pushes) {
				JSONObject b = p.optJSONObject("body");
				// && binds tighter than ||, so a null action matches any body, even a missing one.
				if (route.equals(p.optString("route")) && (action == null || b != null && action.equals(b.optString("action")))) {
					// The matched push is removed, so the next call finds a later one; push below
					// leaves pushes in place.
					pushes.remove(p);
					found[0] = b;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The body of the first push of that route still kept, or null. */
	public JSONObject push(String route) {
		for (JSONObject p : pushes) {
			if (route.equals(p.optString("route"))) {
				return p.optJSONObject("body");
			}
		}
		return null;
	}

	public boolean hasPush(String route) {
		return push(route) != null;
	}

	/** Runs the Pomelo service that MainActivity started, as Android would, and waits until it is connected. */
	public static void runPomeloService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			// Other started services are taken off the queue but not run.
			if (PomeloClientService.class.getName().equals(started.getComponent().getClassName())) {
				// Calls create and then startCommand with flags 0 and start id 1, as the system
				// would deliver it.
				Robolectric.buildService(PomeloClientService.class, started).create().startCommand(0, 1);
			}
		}
		waitFor("pomelo connected", () -> OcApplicationContext.getPomeloHelper().getClient() != null
				&& OcApplicationContext.getPomeloHelper().isConnected());
	}

	@Override
	public void close() throws IOException {
		// Closing the socket also ends the reader thread's readLine.
		socket.close();
	}
}
