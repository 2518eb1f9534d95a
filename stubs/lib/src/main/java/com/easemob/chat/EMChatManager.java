// Stands in for the Easemob SDK's chat manager: session, conversations and messages over the replacement server's /im HTTP API.
package com.easemob.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMError;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.exceptions.EaseMobException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class EMChatManager {

	private static final String TAG = "EMChatManager";
	private static final int POLL_WAIT = 20000;
	private static final EMChatManager instance = new EMChatManager();

	private final ExecutorService worker = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "im-worker");
		t.setDaemon(true);
		return t;
	});
	private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
	private final List<EMEventListener> eventListeners = new CopyOnWriteArrayList<EMEventListener>();
	private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
	private EMChatOptions options = new EMChatOptions();
	private Context context;
	private Handler mainHandler;
	private String baseUrl;
	private volatile Session session;

	private static class Session {
		final String user;
		final String password;
		volatile String token;
		volatile long ack;

		Session(String user, String password, String token) {
			this.user = user;
			this.password = password;
			this.token = token;
		}
	}

	private static class Reply {
		int code;
		JSONObject json;
	}

	public static EMChatManager getInstance() {
		return instance;
	}

	synchronized void init(Context ctx) {
		session = null;
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		mainHandler = new Handler(Looper.getMainLooper());
		int id = context.getResources().getIdentifier("imUrl", "string", context.getPackageName());
		if (id == 0) {
			throw new IllegalStateException("string resource imUrl is missing");
		}
		baseUrl = context.getString(id);
		conversations.clear();
		eventListeners.clear();
		connectionListeners.clear();
		options = new EMChatOptions();
		SharedPreferences prefs = prefs();
		String user = prefs.getString("user", null);
		String password = prefs.getString("password", null);
		if (user != null && password != null) {
			Session s = new Session(user, password, prefs.getString("token", null));
			session = s;
			startReceiving(s);
		}
	}

	public String getCurrentUser() {
		Session s = session;
		return s == null ? null : s.user;
	}

	public void login(final String user, final String password, final EMCallBack callback) {
		endSession();
		worker.execute(() -> {
			try {
				Reply r = post("/login", null, new JSONObject().fluentPut("user", user).fluentPut("password", password));
				if (r.code == 200) {
					Session s = new Session(user, password, r.json.getString("token"));
					synchronized (EMChatManager.this) {
						conversations.clear();
						session = s;
						saveSession(s);
					}
					startReceiving(s);
					success(callback);
				} else if (r.code == 403) {
					error(callback, EMError.INVALID_PASSWORD_USERNAME, r.json.getString("error"));
				} else {
					error(callback, EMError.GENERAL_ERROR, r.json.getString("error"));
				}
			} catch (IOException e) {
				error(callback, EMError.UNABLE_CONNECT_TO_SERVER, e.toString());
			}
		});
	}

	public void logout(final EMCallBack callback) {
		final Session s = session;
		endSession();
		worker.execute(() -> {
			if (s != null && s.token != null) {
				try {
					post("/logout", s.token, new JSONObject());
				} catch (IOException e) {
					Log.w(TAG, "logout: " + e);
				}
			}
			success(callback);
		});
	}

	/**
	 * Fills the map from the server's /history, blocking the caller until the reply comes or the
	 * await timeout ends, whereas the Easemob SDK loads from its local database. Entries already
	 * in the map are kept, and the history is added to them.
	 */
	public void loadAllConversations() {
		final Session s = session;
		if (s == null) {
			return;
		}
		try {
			Reply r = await(() -> authorized(s, "GET", "/history", null));
			if (r.code != 200) {
				Log.w(TAG, "history: HTTP " + r.code);
				return;
			}
			JSONArray list = r.json.getJSONArray("messages");
			for (int i = 0; i < list.size(); i++) {
				addToConversation(s, EMMessage.fromJson(list.getJSONObject(i), fileDir()));
			}
		} catch (EaseMobException e) {
			Log.w(TAG, "history: " + e.getMessage());
		}
	}

	public Hashtable<String, EMConversation> getAllConversations() {
		return conversations;
	}

	public void sendMessage(final EMMessage message, final EMCallBack callback) {
		final Session s = prepareSend(message);
		if (s == null) {
			error(callback, EMError.GENERAL_ERROR, "not logged in");
			return;
		}
		worker.execute(() -> {
			try {
				Reply r = authorized(s, "POST", "/send", new JSONObject().fluentPut("message", message.toJson()));
				if (r.code == 200) {
					success(callback);
				} else {
					error(callback, EMError.GENERAL_ERROR, r.json.getString("error"));
				}
			} catch (IOException e) {
				error(callback, EMError.UNABLE_CONNECT_TO_SERVER, e.toString());
			}
		});
	}

	public void sendMessage(final EMMessage message) throws EaseMobException {
		final Session s = prepareSend(message);
		if (s == null) {
			throw new EaseMobException("not logged in");
		}
		Reply r = await(() -> authorized(s, "POST", "/send", new JSONObject().fluentPut("message", message.toJson())));
		if (r.code != 200) {
			throw new EaseMobException("send failed: " + r.json.getString("error"));
		}
	}

	/**
	 * The unread flag is ignored here. The Easemob SDK, by contrast, counts the saved message as
	 * unread when the flag is true.
	 */
	public void saveMessage(final EMMessage message, boolean unread) {
		final Session s = session;
		if (s == null) {
			return;
		}
		addToConversation(s, message);
		worker.execute(() -> {
			try {
				authorized(s, "POST", "/save", new JSONObject().fluentPut("message", message.toJson()));
			} catch (IOException e) {
				Log.w(TAG, "save: " + e);
			}
		});
	}

	/**
	 * isGroup is ignored. With deleteMessages, the peer's history is deleted on the server in the
	 * background, not from a local database as in the Easemob SDK.
	 */
	public boolean deleteConversation(final String username, boolean isGroup, boolean deleteMessages) {
		boolean removed = conversations.remove(username) != null;
		final Session s = session;
		if (deleteMessages && s != null) {
			worker.execute(() -> {
				try {
					authorized(s, "POST", "/delete", new JSONObject().fluentPut("peer", username));
				} catch (IOException e) {
					Log.w(TAG, "delete: " + e);
				}
			});
		}
		return removed;
	}

	public void downloadFile(final String remoteUrl, final String localPath, final Map<String, String> headers, final EMCallBack callback) {
		worker.execute(() -> {
			File file = new File(localPath);
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(remoteUrl).openConnection();
				c.setConnectTimeout(5000);
				c.setReadTimeout(30000);
				if (headers != null) {
					for (Map.Entry<String, String> h : headers.entrySet()) {
						c.setRequestProperty(h.getKey(), h.getValue());
					}
				}
				if (c.getResponseCode() != 200) {
					error(callback, EMError.GENERAL_ERROR, "HTTP " + c.getResponseCode());
					c.disconnect();
					return;
				}
				long total = c.getContentLengthLong();
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buf = new byte[8192];
					long done = 0;
					int lastPercent = -1;
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
						done += n;
						int percent = total > 0 ? (int) (done * 100 / total) : 0;
						if (percent != lastPercent) {
							lastPercent = percent;
							progress(callback, percent);
						}
					}
				}
				c.disconnect();
				progress(callback, 100);
				success(callback);
			} catch (IOException e) {
				file.delete();
				error(callback, EMError.UNABLE_CONNECT_TO_SERVER, e.toString());
			}
		});
	}

	public EMChatOptions getChatOptions() {
		return options;
	}

	public String getIncomingCallBroadcastAction() {
		return context.getPackageName() + ".im.incomingcall";
	}

	public void registerEventListener(EMEventListener listener) {
		if (!eventListeners.contains(listener)) {
			eventListeners.add(listener);
		}
	}

	public void unregisterEventListener(EMEventListener listener) {
		eventListeners.remove(listener);
	}

	public void addConnectionListener(EMConnectionListener listener) {
		if (!connectionListeners.contains(listener)) {
			connectionListeners.add(listener);
		}
	}

	public boolean isSlientMessage(EMMessage message) {
		return message.getBooleanAttribute("silent", false);
	}

	public boolean updateCurrentUserNick(final String nick) {
		final Session s = session;
		if (s == null) {
			return false;
		}
		try {
			return await(() -> authorized(s, "POST", "/nick", new JSONObject().fluentPut("nick", nick))).code == 200;
		} catch (EaseMobException e) {
			Log.w(TAG, "nick: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Empty here, whereas the Easemob SDK ends the ongoing call.
	 */
	public void endCall() {
	}

	private Session prepareSend(EMMessage message) {
		Session s = session;
		if (s == null) {
			return null;
		}
		if (message.getFrom() == null) {
			message.setFrom(s.user);
		}
		addToConversation(s, message);
		return s;
	}

	private void addToConversation(Session s, EMMessage message) {
		if (message.getType() == EMMessage.Type.CMD) {
			return;
		}
		String peer = message.peer(s.user);
		if (peer == null) {
			return;
		}
		EMConversation conversation;
		synchronized (conversations) {
			conversation = conversations.get(peer);
			if (conversation == null) {
				conversation = new EMConversation(peer, message.getChatType() == EMMessage.ChatType.Chat
						? EMConversation.EMConversationType.Chat : EMConversation.EMConversationType.GroupChat);
				conversations.put(peer, conversation);
			}
		}
		conversation.addMessage(message);
	}

	private void startReceiving(final Session s) {
		Thread t = new Thread(() -> receive(s), "im-receive");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Long-polls /receive for as long as s is the current session, in place of the SDK's
	 * persistent connection. ack sends back the highest seq already handled. A non-200 reply
	 * retries after 1 second, and a failure after 2 seconds.
	 */
	private void receive(final Session s) {
		while (s == session) {
			try {
				Reply r = authorized(s, "GET", "/receive?ack=" + s.ack + "&wait=" + POLL_WAIT, null);
				if (r.code != 200) {
					pause(1000);
					continue;
				}
				JSONArray list = r.json.getJSONArray("messages");
				for (int i = 0; i < list.size(); i++) {
					JSONObject entry = list.getJSONObject(i);
					final EMMessage message = EMMessage.fromJson(entry.getJSONObject("message"), fileDir());
					mainHandler.post(() -> deliver(s, message));
					s.ack = Math.max(s.ack, entry.getLongValue("seq"));
				}
			} catch (IOException e) {
				pause(2000);
			} catch (RuntimeException e) {
				Log.e(TAG, "receive", e);
				pause(2000);
			}
		}
	}

	/**
	 * Event listeners run on the main thread here, as do the EMCallBack results from success,
	 * error and progress. The Easemob SDK calls both from its own threads.
	 */
	private void deliver(Session s, EMMessage message) {
		if (s != session) {
			return;
		}
		EMNotifierEvent.Event event;
		if (message.getType() == EMMessage.Type.CMD) {
			event = EMNotifierEvent.Event.EventNewCMDMessage;
		} else {
			addToConversation(s, message);
			event = EMNotifierEvent.Event.EventNewMessage;
		}
		EMNotifierEvent notifierEvent = new EMNotifierEvent(event, message);
		for (EMEventListener listener : eventListeners) {
			listener.onEvent(notifierEvent);
		}
	}

	private Reply authorized(Session s, String method, String path, JSONObject body) throws IOException {
		Reply r = s.token == null ? null : request(method, path, s.token, body);
		if (r == null || r.code == 401) {
			if (s != session) {
				return r != null ? r : unauthorized();
			}
			Reply login = post("/login", null, new JSONObject().fluentPut("user", s.user).fluentPut("password", s.password));
			if (login.code == 403) {
				lost(s, EMError.USER_REMOVED);
				return login;
			}
			if (login.code != 200) {
				return login;
			}
			s.token = login.json.getString("token");
			synchronized (this) {
				if (s == session) {
					saveSession(s);
				}
			}
			r = request(method, path, s.token, body);
		}
		if (r.code == 409) {
			lost(s, EMError.CONNECTION_CONFLICT);
		}
		return r;
	}

	private static Reply unauthorized() {
		Reply r = new Reply();
		r.code = 401;
		r.json = new JSONObject();
		return r;
	}

	private void lost(Session s, final int error) {
		synchronized (this) {
			if (s != session) {
				return;
			}
			session = null;
			conversations.clear();
			prefs().edit().clear().apply();
		}
		mainHandler.post(() -> {
			for (EMConnectionListener listener : connectionListeners) {
				listener.onDisconnected(error);
			}
		});
	}

	private synchronized void endSession() {
		session = null;
		conversations.clear();
		if (context != null) {
			prefs().edit().clear().apply();
		}
	}

	private void saveSession(Session s) {
		prefs().edit().putString("user", s.user).putString("password", s.password).putString("token", s.token).apply();
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("im_session", Context.MODE_PRIVATE);
	}

	private File fileDir() {
		return new File(context.getFilesDir(), "im_files");
	}

	private Reply post(String path, String token, JSONObject body) throws IOException {
		return request("POST", path, token, body);
	}

	private Reply request(String method, String path, String token, JSONObject body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		try {
			c.setRequestMethod(method);
			c.setConnectTimeout(5000);
			c.setReadTimeout(POLL_WAIT + 15000);
			if (token != null) {
				c.setRequestProperty("X-Im-Token", token);
			}
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
				}
			}
			Reply r = new Reply();
			r.code = c.getResponseCode();
			InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
			String text = "";
			if (in != null) {
				try (InputStream is = in) {
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] b = new byte[4096];
					for (int n; (n = is.read(b)) > 0;) {
						buf.write(b, 0, n);
					}
					text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
				}
			}
			r.json = text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
			return r;
		} finally {
			c.disconnect();
		}
	}

	private <T> T await(Callable<T> task) throws EaseMobException {
		try {
			return worker.submit(task).get(POLL_WAIT + 20000, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			throw new EaseMobException(e.getCause() != null ? e.getCause().toString() : e.toString());
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void success(final EMCallBack callback) {
		if (callback != null) {
			mainHandler.post(callback::onSuccess);
		}
	}

	private void error(final EMCallBack callback, final int code, final String message) {
		if (callback != null) {
			mainHandler.post(() -> callback.onError(code, message));
		}
	}

	private void progress(final EMCallBack callback, final int percent) {
		if (callback != null) {
			mainHandler.post(() -> callback.onProgress(percent, null));
		}
	}
}
