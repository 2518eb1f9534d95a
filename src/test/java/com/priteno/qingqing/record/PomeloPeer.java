package com.priteno.qingqing.record;

import static org.junit.Assert.assertNotNull;

import com.priteno.qingqing.TestSupport;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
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

import stubs.server.User;

/**
 * A second user on the real-time server, on its own connection: sends requests and keeps the
 * pushes it receives.
 */
final class PomeloPeer implements AutoCloseable {
	private final Socket socket;
	private final Writer out;
	private final Map<Integer, JSONObject> replies = new ConcurrentHashMap<Integer, JSONObject>();
	final List<JSONObject> pushes = new CopyOnWriteArrayList<JSONObject>();
	private int nextId = 1;

	PomeloPeer(String phone) throws Exception {
		User u = TestSupport.server().users().find(phone);
		socket = new Socket(TestSupport.server().setting("socketUrl"), Integer.parseInt(TestSupport.server().setting("socketPort")));
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(this::read, "pomelo-peer");
		reader.setDaemon(true);
		reader.start();
		request("connector.entryHandler.enter",
				new JSONObject().put("username", u.id).put("cookie", "userId=" + u.id + "; userAccount=" + u.account));
	}

	JSONObject request(String route, JSONObject body) throws Exception {
		int id;
		synchronized (this) {
			id = nextId++;
			out.write(new JSONObject().put("id", id).put("route", route).put("body", body).toString() + "\n");
			out.flush();
		}
		long end = System.currentTimeMillis() + TestSupport.TIMEOUT_MS;
		while (!replies.containsKey(id) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		JSONObject reply = replies.remove(id);
		assertNotNull("no reply to " + route, reply);
		return reply;
	}

	JSONObject push(String route) {
		for (JSONObject p : pushes) {
			if (route.equals(p.optString("route"))) {
				return p.optJSONObject("body");
			}
		}
		return null;
	}

	private void read() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				JSONObject msg = new JSONObject(line);
				if (msg.has("id")) {
					replies.put(msg.getInt("id"), msg.optJSONObject("body"));
				} else {
					pushes.add(msg);
				}
			}
		} catch (IOException | JSONException e) {
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
