/*
 * Replaces PayTask.pay in tests that install it through Robolectric's config. It posts the order
 * number as a UTF-8 form body to the app's base URL plus "/deposit/notify" and asserts the server
 * answered 200. Only then does it report PAID to the callback.
 */
package com.priteno.qingqing.profile;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.priteno.qingqing.R;
import com.valtano.pay.PayTask;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** The payment provider of a paid top-up: it notifies the server of the order as the provider would, then answers paid. */
@Implements(PayTask.class)
public class ShadowPaidPayTask {

	@Implementation
	protected void pay(String orderNo, final PayTask.Callback callback) throws Exception {
		URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.baseUrl) + "/deposit/notify");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(("orderNo=" + URLEncoder.encode(orderNo, "UTF-8")).getBytes("UTF-8"));
		}
		// A refused notification fails the test inside pay, before the callback can report
		// success.
		assertEquals(HttpURLConnection.HTTP_OK, conn.getResponseCode());
		conn.disconnect();
		// The result is posted to the main looper so onResult runs on the main thread, after the
		// server has already recorded the payment.
		new Handler(Looper.getMainLooper()).post(() -> callback.onResult(PayTask.PAID));
	}
}
