// Stands in for the payment provider's SDK: a payment ends unpaid unless a test switches it to paid, and a paid one is notified to the server's /deposit/notify.
package com.valtano.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PayTask {

	public static final String PAID = "paid";
	public static final String UNPAID = "unpaid";

	private static volatile boolean paidForTests;

	private final Activity activity;
	private final Handler main = new Handler(Looper.getMainLooper());

	public interface Callback {
		void onResult(String status);
	}

	public PayTask(Activity activity) {
		this.activity = activity;
	}

	public static void setPaidForTests(boolean paid) {
		paidForTests = paid;
	}

	public void pay(final String orderNo, final Callback callback) {
		final boolean paid = paidForTests;
		final String url = baseUrl() + "/deposit/notify";
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String status = paid && notifyPaid(url, orderNo) ? PAID : UNPAID;
				main.post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(status);
					}
				});
			}
		}).start();
	}

	private boolean notifyPaid(String url, String orderNo) {
		HttpURLConnection conn = null;
		try {
			byte[] body = ("orderNo=" + URLEncoder.encode(orderNo, "UTF-8")).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				reply.write(buf, 0, n);
			}
			in.close();
			String json = new String(Base64.decode(reply.toByteArray(), Base64.DEFAULT), "UTF-8");
			return JSON.parseObject(json).getBooleanValue("success");
		} catch (Exception e) {
			Log.e("PayTask", String.valueOf(e));
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private String baseUrl() {
		int id = activity.getResources().getIdentifier("baseUrl", "string", activity.getPackageName());
		return id == 0 ? "" : activity.getString(id);
	}
}
