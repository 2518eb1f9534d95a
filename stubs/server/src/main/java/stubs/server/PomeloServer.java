// Stands in for the Pomelo gate, connector and chat servers: one JSON object per line over TCP.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

public class PomeloServer {
	public interface PomeloHandler {
		JSONObject handle(String uid, JSONObject body);
	}

	public interface TransmitListener {
		void relayed(JSONObject item, boolean targetOnline);
	}

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final String host;
	private final int port;
	private final Function<String, String> uidForCookie;
	private final Map<String, PomeloHandler> handlers = new ConcurrentHashMap<String, PomeloHandler>();
	private final Map<String, Set<Conn>> online = new ConcurrentHashMap<String, Set<Conn>>();
	private final Map<String, List<JSONObject>> kept = new ConcurrentHashMap<String, List<JSONObject>>();
	private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
	private final List<Consumer<String>> enterListeners = new CopyOnWriteArrayList<Consumer<String>>();
	private final List<TransmitListener> transmitListeners = new CopyOnWriteArrayList<TransmitListener>();
	private final Object lock = new Object();
	private ServerSocket serverSocket;

	public PomeloServer(String host, int port, Function<String, String> uidForCookie) {
		this.host = host;
		this.port = port;
		this.uidForCookie = uidForCookie;
		handle("chat.cmdMsgHandler.transmitMsg", this::transmitMsg);
	}

	public void start() {
		try {
			serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		final ServerSocket ss = serverSocket;
		Thread t = new Thread(() -> {
			while (!ss.isClosed()) {
				try {
					Conn c = new Conn(ss.accept());
					conns.add(c);
					Thread ct = new Thread(c, "pomelo-conn");
					ct.setDaemon(true);
					ct.start();
				} catch (IOException e) {
				}
			}
		}, "pomelo-accept");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
		}
		for (Conn c : conns) {
			c.close();
		}
	}

	public void handle(String route, PomeloHandler h) {
		handlers.put(route, h);
	}

	public boolean isOnline(String uid) {
		Set<Conn> set = uid == null ? null : online.get(uid);
		return set != null && !set.isEmpty();
	}

	public void push(String uid, String route, JSONObject body) {
		Set<Conn> set = uid == null ? null : online.get(uid);
		if (set == null) {
			return;
		}
		JSONObject msg = new JSONObject();
		msg.put("route", route);
		msg.put("body", body);
		for (Conn c : set) {
			c.send(msg);
		}
	}

	public void addEnterListener(Consumer<String> listener) {
		enterListeners.add(listener);
	}

	public void addTransmitListener(TransmitListener listener) {
		transmitListeners.add(listener);
	}

	private JSONObject transmitMsg(String from, JSONObject body) {
		String target = body.getString("target");
		JSONObject res = new JSONObject();
		if (target == null || target.isEmpty()) {
			res.put("error", "no target");
			return res;
		}
		String time = LocalDateTime.now().format(TIME);
		Object attributes = body.get("attributes");
		Boolean saveFlag = body.getBoolean("saveFlag");
		boolean targetOnline;
		JSONObject item = keptItem(from, target, body.getString("action"), attributes, time);
		synchronized (lock) {
			targetOnline = isOnline(target);
			if (targetOnline || saveFlag == null || saveFlag) {
				for (TransmitListener l : transmitListeners) {
					l.relayed(item, targetOnline);
				}
			}
			if (!targetOnline && (saveFlag == null || saveFlag)) {
				kept.computeIfAbsent(target, k -> new ArrayList<JSONObject>()).add(item);
			}
		}
		if (targetOnline) {
			JSONObject push = new JSONObject();
			push.put("action", body.getString("action"));
			push.put("from", from);
			push.put("attributes", attributes);
			push.put("time", time);
			push(target, "onTransmitMsg", push);
		}
		res.put("targetOnline", targetOnline);
		return res;
	}

	private static JSONObject keptItem(String from, String target, String action, Object attributes, String time) {
		JSONObject attrs = attributes instanceof JSONObject ? (JSONObject) attributes : null;
		JSONObject item = new JSONObject();
		item.put("id", UUID.randomUUID().toString());
		item.put("addTime", time);
		item.put("updateTime", time);
		item.put("msgAttr", attributes == null ? "" : attrs != null ? attrs.toJSONString() : attributes.toString());
		item.put("msgContent", action == null ? "" : action);
		item.put("source", from);
		item.put("sourceNick", attrs != null && attrs.getString("userNickName") != null ? attrs.getString("userNickName") : "");
		item.put("sourceAvatar", attrs != null && attrs.getString("userAvatar") != null ? attrs.getString("userAvatar") : "");
		item.put("target", target);
		item.put("targetNick", "");
		item.put("targetAvatar", "");
		item.put("userId", from);
		return item;
	}

	private JSONObject enter(JSONObject body) {
		String username = body.getString("username");
		String cookie = body.getString("cookie");
		String uid = cookie == null ? null : uidForCookie.apply(cookie);
		JSONObject res = new JSONObject();
		if (uid == null || !uid.equals(username)) {
			res.put("error", "invalid session");
			return res;
		}
		res.put("code", 200);
		return res;
	}

	private void bind(Conn c, String uid) {
		List<JSONObject> list;
		synchronized (lock) {
			unbind(c);
			c.uid = uid;
			online.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet()).add(c);
			list = kept.remove(uid);
		}
		if (list != null && !list.isEmpty()) {
			JSONObject body = new JSONObject();
			body.put("msglist", new JSONArray(new ArrayList<Object>(list)));
			body.put("notifyMsgLength", list.size());
			JSONObject msg = new JSONObject();
			msg.put("route", "onUnReadTransmitMsg");
			msg.put("body", body);
			c.send(msg);
		}
		for (Consumer<String> l : enterListeners) {
			l.accept(uid);
		}
	}

	private void unbind(Conn c) {
		synchronized (lock) {
			String uid = c.uid;
			if (uid == null) {
				return;
			}
			c.uid = null;
			Set<Conn> set = online.get(uid);
			if (set != null) {
				set.remove(c);
				if (set.isEmpty()) {
					online.remove(uid);
				}
			}
		}
	}

	private JSONObject dispatch(Conn c, String route, JSONObject body) {
		JSONObject res;
		if ("gate.gateHandler.queryEntry".equals(route)) {
			res = new JSONObject();
			res.put("code", 200);
			res.put("host", host);
			// The gate reply names this same listener's port, so gate, connector and chat routes
			// are all answered on one socket, whereas in Pomelo the gate hands out the address of
			// a separate connector server.
			res.put("port", serverSocket.getLocalPort());
			return res;
		}
		if ("connector.entryHandler.enter".equals(route)) {
			return enter(body);
		}
		if ("connector.entryHandler.exit".equals(route)) {
			unbind(c);
			res = new JSONObject();
			res.put("code", 200);
			return res;
		}
		PomeloHandler h = handlers.get(route);
		res = new JSONObject();
		if (h == null) {
			res.put("error", "unknown route " + route);
		} else if (c.uid == null) {
			res.put("error", "not entered");
		} else {
			res = h.handle(c.uid, body);
		}
		return res == null ? new JSONObject() : res;
	}

	private class Conn implements Runnable {
		private final Socket socket;
		private final Writer out;
		private volatile String uid;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
		}

		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				// Each text line is taken as one whole request, with no handshake or heartbeat,
				// whereas Pomelo's own protocol opens with a handshake and frames every packet
				// with a type byte and a length header.
				while ((line = in.readLine()) != null) {
					JSONObject req;
					try {
						req = JSON.parseObject(line);
					} catch (RuntimeException e) {
						continue;
					}
					if (req == null) {
						continue;
					}
					String route = req.getString("route");
					JSONObject body = req.getJSONObject("body");
					JSONObject res;
					try {
						res = dispatch(this, route, body == null ? new JSONObject() : body);
					} catch (RuntimeException e) {
						e.printStackTrace();
						res = new JSONObject();
						res.put("error", String.valueOf(e));
					}
					if (req.containsKey("id")) {
						JSONObject reply = new JSONObject();
						reply.put("id", req.get("id"));
						reply.put("body", res);
						send(reply);
					}
					if ("connector.entryHandler.enter".equals(route) && res.getIntValue("code") == 200) {
						bind(this, body.getString("username"));
					} else if ("connector.entryHandler.exit".equals(route)) {
						break;
					}
				}
			} catch (IOException e) {
			} finally {
				close();
			}
		}

		void send(JSONObject msg) {
			String line = msg.toJSONString();
			synchronized (this) {
				try {
					out.write(line);
					out.write('\n');
					out.flush();
				} catch (IOException e) {
					close();
				}
			}
		}

		void close() {
			unbind(this);
			conns.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
