// Stands in for Umeng feedback's conversation: sync POSTs the pending user replies to the server's /feedback.
package com.umeng.fb.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Conversation {

	private final Context context;
	private final FeedbackAgent agent;
	private final List<Reply> pending = new ArrayList<Reply>();
	private final Handler main = new Handler(Looper.getMainLooper());

	public Conversation(Context context, FeedbackAgent agent) {
		this.context = context;
		this.agent = agent;
	}

	public synchronized void addUserReply(String content) {
		pending.add(new Reply(content));
	}

	/**
	 * Unlike Umeng's sync, which also fetches developer replies for onReceiveDevReply, this stub
	 * only POSTs the pending user replies to the app's own baseUrl and never calls
	 * onReceiveDevReply; failed posts go back into pending for the next sync.
	 */
	public void sync(final SyncListener listener) {
		final List<Reply> toSend;
		synchronized (this) {
			toSend = new ArrayList<Reply>(pending);
			pending.clear();
		}
		final String url = baseUrl() + "/feedback";
		final String contact = agent.getUserInfo().getContact().get("plain");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Reply> sent = new ArrayList<Reply>();
				for (Reply reply : toSend) {
					if (post(url, reply.getContent(), contact)) {
						sent.add(reply);
					} else {
						synchronized (Conversation.this) {
							pending.add(reply);
						}
					}
				}
				if (!sent.isEmpty()) {
					main.post(new Runnable() {
						@Override
						public void run() {
							listener.onSendUserReply(sent);
						}
					});
				}
			}
		}).start();
	}

	private boolean post(String url, String content, String contact) {
		HttpURLConnection conn = null;
		try {
			String body = "content=" + URLEncoder.encode(content, "UTF-8");
			if (contact != null) {
				body += "&contact=" + URLEncoder.encode(contact, "UTF-8");
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			return code >= 200 && code < 300;
		} catch (Exception e) {
			Log.e("feedback", String.valueOf(e));
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private String baseUrl() {
		int id = context.getResources().getIdentifier("baseUrl", "string", context.getPackageName());
		return id == 0 ? "" : context.getString(id);
	}
}
