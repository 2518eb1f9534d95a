// Stands in for the NetEase pomelo Android client; talks one JSON object per line over TCP.
package com.valtano.netease.pomelo;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each request goes out as one JSON line holding id, route and body over a plain TCP socket, and
 * replies and pushes come back the same way, whereas the pomelo Android client talks socket.io, so
 * this stub only works with a server that speaks this line format.
 */
public class PomeloClient {
	private static final int CONNECT_ERROR = 1001;
	private static final int DIS_CONNECT = 1002;
	private static final int CONNECT_SUCCESS = 1003;

	private String host;
	private int port;
	private volatile Connection conn;
	private final AtomicInteger ids = new AtomicInteger();
	private final Map<String, List<DataListener>> listeners = new ConcurrentHashMap<String, List<DataListener>>();

	public PomeloClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void init(Handler stateHandler) {
		init(host, port, stateHandler);
	}

	public synchronized void init(String host, int port, Handler stateHandler) {
		this.host = host;
		this.port = port;
		if (conn != null) {
			conn.close(true);
		}
		conn = new Connection(host, port, stateHandler);
	}

	public void request(String route, JSONObject msg, DataCallBack cb) {
		Connection c = conn;
		if (c == null) {
			return;
		}
		int id = ids.incrementAndGet();
		JSONObject req = new JSONObject();
		try {
			req.put("id", id);
			req.put("route", route);
			req.put("body", msg == null ? new JSONObject() : msg);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		if (cb != null) {
			c.callbacks.put(id, cb);
		}
		c.send(req.toString());
	}

	public void on(String route, DataListener listener) {
		List<DataListener> list = listeners.get(route);
		if (list == null) {
			list = new CopyOnWriteArrayList<DataListener>();
			listeners.put(route, list);
		}
		list.add(listener);
	}

	public synchronized void disconnect() {
		if (conn != null) {
			conn.close(true);
			conn = null;
		}
	}

	public boolean isConnected() {
		Connection c = conn;
		return c != null && c.connected;
	}

	private void dispatch(Connection c, JSONObject msg) {
		if (msg.has("id")) {
			DataCallBack cb = c.callbacks.remove(msg.optInt("id"));
			if (cb != null) {
				JSONObject body = msg.optJSONObject("body");
				cb.responseData(body == null ? new JSONObject() : body);
			}
			return;
		}
		List<DataListener> list = listeners.get(msg.optString("route"));
		if (list != null) {
			for (DataListener l : list) {
				l.receiveData(new DataEvent(msg));
			}
		}
	}

	private class Connection implements Runnable {
		private final Handler handler;
		private final ExecutorService writer = Executors.newSingleThreadExecutor();
		private final Map<Integer, DataCallBack> callbacks = new ConcurrentHashMap<Integer, DataCallBack>();
		private Socket socket;
		private Writer out;
		private boolean closed;
		private volatile boolean connected;

		Connection(final String host, final int port, Handler handler) {
			this.handler = handler;
			writer.execute(new Runnable() {
				public void run() {
					open(host, port);
				}
			});
		}

		private void open(String host, int port) {
			try {
				Socket s = new Socket(host, port);
				synchronized (this) {
					socket = s;
					out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
					if (closed) {
						s.close();
						return;
					}
					connected = true;
					state(CONNECT_SUCCESS);
				}
			} catch (IOException e) {
				boolean closedByUser;
				synchronized (this) {
					closedByUser = closed;
				}
				close(false);
				if (!closedByUser) {
					state(CONNECT_ERROR);
				}
				return;
			}
			Thread reader = new Thread(this, "pomelo-reader");
			reader.setDaemon(true);
			reader.start();
		}

		void send(final String line) {
			try {
				writer.execute(new Runnable() {
					public void run() {
						Writer w;
						synchronized (Connection.this) {
							w = closed ? null : out;
						}
						if (w == null) {
							return;
						}
						try {
							w.write(line);
							w.write('\n');
							w.flush();
						} catch (IOException e) {
							close(true);
						}
					}
				});
			} catch (RejectedExecutionException e) {
			}
		}

		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					JSONObject msg;
					try {
						msg = new JSONObject(line);
					} catch (JSONException e) {
						continue;
					}
					synchronized (this) {
						if (closed) {
							break;
						}
					}
					dispatch(this, msg);
				}
			} catch (IOException e) {
			} finally {
				close(true);
			}
		}

		void close(boolean notify) {
			boolean wasConnected;
			Socket s;
			synchronized (this) {
				if (closed) {
					return;
				}
				closed = true;
				wasConnected = connected;
				connected = false;
				s = socket;
			}
			writer.shutdownNow();
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
			if (notify && wasConnected) {
				state(DIS_CONNECT);
			}
		}

		private void state(int what) {
			if (handler != null) {
				handler.sendEmptyMessage(what);
			}
		}
	}
}
