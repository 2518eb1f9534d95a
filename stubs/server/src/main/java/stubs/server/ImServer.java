// Stands in for the Easemob IM server: login, relay, long-poll receive and per-user history over HTTP under /im.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiPredicate;

public class ImServer {

	private static final long MAX_WAIT = 30000;

	private final String host;
	private final int port;
	private final BiPredicate<String, String> checkPassword;
	private final Object lock = new Object();
	private final Map<String, String> tokenUsers = new HashMap<String, String>();
	private final Map<String, String> currentTokens = new HashMap<String, String>();
	private final Map<String, List<Entry>> histories = new HashMap<String, List<Entry>>();
	private final Map<String, Long> delivered = new HashMap<String, Long>();
	private final Map<String, List<JSONObject>> inboxes = new HashMap<String, List<JSONObject>>();
	private final Map<String, String> nicks = new HashMap<String, String>();
	private long seq;
	private boolean running;
	private HttpServer server;
	private ExecutorService executor;

	private static class Entry {
		final long seq;
		final JSONObject message;
		final boolean deliver;
		final boolean keep;

		Entry(long seq, JSONObject message, boolean deliver, boolean keep) {
			this.seq = seq;
			this.message = message;
			this.deliver = deliver;
			this.keep = keep;
		}
	}

	private static class Reply extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Reply(int code, String error) {
			super(error);
			this.code = code;
		}
	}

	public ImServer(String host, int port, BiPredicate<String, String> checkPassword) {
		this.host = host;
		this.port = port;
		this.checkPassword = checkPassword;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "im-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/im/", this::handle);
		synchronized (lock) {
			running = true;
		}
		server.start();
	}

	public void stop() {
		synchronized (lock) {
			running = false;
			lock.notifyAll();
		}
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
		}
	}

	public void send(String from, String to, JSONObject message) {
		JSONObject msg = (JSONObject) message.clone();
		msg.put("from", from);
		msg.put("to", to);
		synchronized (lock) {
			relay(complete(msg));
		}
	}

	public List<JSONObject> received(String user) {
		synchronized (lock) {
			List<JSONObject> inbox = inboxes.get(user);
			return inbox == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(inbox);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		JSONObject out;
		try {
			String path = ex.getRequestURI().getPath().substring("/im".length());
			String method = ex.getRequestMethod();
			if ("POST".equals(method) && "/login".equals(path)) {
				out = login(body(ex));
			} else if ("POST".equals(method) && "/logout".equals(path)) {
				out = logout(ex.getRequestHeaders().getFirst("X-Im-Token"));
			} else if ("POST".equals(method) && "/send".equals(path)) {
				out = sendFrom(auth(ex), body(ex));
			} else if ("POST".equals(method) && "/save".equals(path)) {
				out = save(auth(ex), body(ex));
			} else if ("GET".equals(method) && "/receive".equals(path)) {
				out = receive(ex.getRequestHeaders().getFirst("X-Im-Token"), query(ex));
			} else if ("GET".equals(method) && "/history".equals(path)) {
				out = history(auth(ex));
			} else if ("POST".equals(method) && "/delete".equals(path)) {
				out = delete(auth(ex), body(ex));
			} else if ("POST".equals(method) && "/nick".equals(path)) {
				out = nick(auth(ex), body(ex));
			} else {
				throw new Reply(404, "no such call: " + method + " " + path);
			}
		} catch (Reply r) {
			code = r.code;
			out = new JSONObject().fluentPut("error", r.getMessage());
		} catch (RuntimeException e) {
			code = 400;
			out = new JSONObject().fluentPut("error", e.toString());
		}
		byte[] bytes = out.toJSONString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private JSONObject login(JSONObject req) throws Reply {
		String user = req.getString("user");
		String password = req.getString("password");
		if (user == null || user.isEmpty() || password == null || !checkPassword.test(user, password)) {
			throw new Reply(403, "invalid user or password");
		}
		String token = UUID.randomUUID().toString();
		synchronized (lock) {
			tokenUsers.put(token, user);
			currentTokens.put(user, token);
			lock.notifyAll();
		}
		return new JSONObject().fluentPut("token", token);
	}

	private JSONObject logout(String token) {
		synchronized (lock) {
			String user = token == null ? null : tokenUsers.remove(token);
			if (user != null && token.equals(currentTokens.get(user))) {
				currentTokens.remove(user);
			}
			lock.notifyAll();
		}
		return new JSONObject();
	}

	private JSONObject sendFrom(String user, JSONObject req) throws Reply {
		JSONObject msg = message(req);
		msg.put("from", user);
		String to = msg.getString("to");
		if (to == null || to.isEmpty()) {
			throw new Reply(400, "message has no recipient");
		}
		synchronized (lock) {
			relay(complete(msg));
		}
		return new JSONObject().fluentPut("msgId", msg.getString("msgId")).fluentPut("time", msg.getLongValue("time"));
	}

	private JSONObject save(String user, JSONObject req) throws Reply {
		JSONObject msg = complete(message(req));
		if (!user.equals(msg.getString("from")) && !user.equals(msg.getString("to"))) {
			throw new Reply(400, "message is not the user's");
		}
		synchronized (lock) {
			entries(user).add(new Entry(++seq, msg, false, true));
		}
		return new JSONObject();
	}

	private JSONObject receive(String token, Map<String, String> query) throws Reply {
		long ack = query.containsKey("ack") ? Long.parseLong(query.get("ack")) : 0;
		long wait = Math.min(MAX_WAIT, query.containsKey("wait") ? Long.parseLong(query.get("wait")) : MAX_WAIT);
		long end = System.currentTimeMillis() + wait;
		synchronized (lock) {
			String user = check(token);
			Long before = delivered.get(user);
			long cursor = Math.max(before == null ? 0 : before, ack);
			delivered.put(user, cursor);
			List<Entry> list = entries(user);
			for (Iterator<Entry> it = list.iterator(); it.hasNext();) {
				Entry e = it.next();
				if (!e.keep && (!e.deliver || e.seq <= cursor)) {
					it.remove();
				}
			}
			JSONArray messages = pending(list, cursor);
			long now;
			while (messages.isEmpty() && running && (now = System.currentTimeMillis()) < end) {
				try {
					lock.wait(end - now);
				} catch (InterruptedException e) {
					break;
				}
				check(token);
				messages = pending(list, cursor);
			}
			return new JSONObject().fluentPut("messages", messages);
		}
	}

	private JSONObject history(String user) {
		JSONArray messages = new JSONArray();
		synchronized (lock) {
			for (Entry e : entries(user)) {
				if (e.keep) {
					messages.add(e.message);
				}
			}
		}
		return new JSONObject().fluentPut("messages", messages);
	}

	private JSONObject delete(String user, JSONObject req) {
		String peer = req.getString("peer");
		synchronized (lock) {
			Long cursor = delivered.get(user);
			for (Iterator<Entry> it = entries(user).iterator(); it.hasNext();) {
				Entry e = it.next();
				boolean waiting = e.deliver && (cursor == null || e.seq > cursor);
				if (e.keep && !waiting && peer != null && peer.equals(peer(user, e.message))) {
					it.remove();
				}
			}
		}
		return new JSONObject();
	}

	private JSONObject nick(String user, JSONObject req) {
		synchronized (lock) {
			nicks.put(user, req.getString("nick"));
		}
		return new JSONObject();
	}

	private void relay(JSONObject msg) {
		boolean keep = !"CMD".equals(msg.getString("type"));
		String from = msg.getString("from");
		String to = msg.getString("to");
		long s = ++seq;
		if (!from.equals(to)) {
			entries(from).add(new Entry(s, msg, false, keep));
		}
		entries(to).add(new Entry(s, msg, true, keep));
		List<JSONObject> inbox = inboxes.get(to);
		if (inbox == null) {
			inbox = new ArrayList<JSONObject>();
			inboxes.put(to, inbox);
		}
		inbox.add(msg);
		lock.notifyAll();
	}

	private static JSONArray pending(List<Entry> list, long cursor) {
		JSONArray messages = new JSONArray();
		for (Entry e : list) {
			if (e.deliver && e.seq > cursor) {
				messages.add(new JSONObject().fluentPut("seq", e.seq).fluentPut("message", e.message));
			}
		}
		return messages;
	}

	private static String peer(String user, JSONObject msg) {
		return user.equals(msg.getString("from")) ? msg.getString("to") : msg.getString("from");
	}

	private List<Entry> entries(String user) {
		List<Entry> list = histories.get(user);
		if (list == null) {
			list = new ArrayList<Entry>();
			histories.put(user, list);
		}
		return list;
	}

	private static JSONObject message(JSONObject req) throws Reply {
		JSONObject msg = req.getJSONObject("message");
		if (msg == null) {
			throw new Reply(400, "no message");
		}
		String type = msg.getString("type");
		if (!"TXT".equals(type) && !"CMD".equals(type) && !"FILE".equals(type)) {
			throw new Reply(400, "unknown message type " + type);
		}
		return msg;
	}

	private static JSONObject complete(JSONObject msg) {
		if (msg.getString("msgId") == null) {
			msg.put("msgId", UUID.randomUUID().toString());
		}
		if (msg.getLongValue("time") == 0) {
			msg.put("time", System.currentTimeMillis());
		}
		if (msg.getString("chatType") == null) {
			msg.put("chatType", "Chat");
		}
		if (msg.getJSONObject("body") == null) {
			msg.put("body", new JSONObject());
		}
		if (msg.getJSONObject("attributes") == null) {
			msg.put("attributes", new JSONObject());
		}
		return msg;
	}

	private String auth(HttpExchange ex) throws Reply {
		synchronized (lock) {
			return check(ex.getRequestHeaders().getFirst("X-Im-Token"));
		}
	}

	private String check(String token) throws Reply {
		String user = token == null ? null : tokenUsers.get(token);
		if (user == null) {
			throw new Reply(401, "not logged in");
		}
		if (!token.equals(currentTokens.get(user))) {
			throw new Reply(409, "logged in elsewhere");
		}
		return user;
	}

	private static JSONObject body(HttpExchange ex) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
		}
		String text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
		JSONObject json = text.isEmpty() ? null : JSON.parseObject(text);
		return json == null ? new JSONObject() : json;
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> map = new HashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			for (String pair : q.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return map;
	}
}
