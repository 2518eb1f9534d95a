// Stands in for the payment provider's SDK: every payment ends unpaid.
package com.valtano.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PayTask {

	public static final String PAID = "paid";
	public static final String UNPAID = "unpaid";

	private final Handler main = new Handler(Looper.getMainLooper());

	public interface Callback {
		void onResult(String status);
	}

	public PayTask(Activity activity) {
	}

	/**
	 * Never contacts a payment service and ignores orderNo: it always posts UNPAID to the main
	 * thread, where the provider's SDK would carry out the payment.
	 */
	public void pay(final String orderNo, final Callback callback) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(UNPAID);
			}
		});
	}
}
