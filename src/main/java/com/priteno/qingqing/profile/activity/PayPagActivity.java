/*
 * Runs a top-up: the typed amount is validated, posted to create an order, and the returned order
 * number is handed to PayTask. Once PayTask reports PAID, the order status is polled until the
 * server says paid or the retry limit is hit. queryStatus and retryQuery share pendingOrderNo,
 * queryTimes and destroyed. A message sent to handler, which onCreate registers with the Pomelo
 * helper, can also trigger a query. The submit button stays disabled from submission until a
 * failure, a timeout, or success finishes the activity.
 */
package com.priteno.qingqing.profile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.priteno.core.configs.Constants;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.app.OcApplicationContext;
import com.valtano.pay.PayTask;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

import org.apache.commons.lang3.StringUtils;

/**
 * 充值页面
 */
@ContentView(R.layout.activity_pay_page)
public class PayPagActivity extends BaseActivity {

	/**
	 * Limits polling per payment: with no pushed messages, there is one immediate query plus nine
	 * delayed retries, then a timeout.
	 */
	private static final int MAX_QUERY_TIMES = 10;
	/**
	 * Delay in milliseconds before each retry, passed to postDelayed.
	 */
	private static final long QUERY_INTERVAL = 1000;

	@ViewInject(R.id.pay_amount_et)
	private EditText amountEt;

	@ViewInject(R.id.pay_submit_btn)
	private Button submitBtn;

	@ViewInject(R.id.pay_result_tv)
	private TextView resultTv;

	/**
	 * 已支付、等待确认的订单号
	 */
	private String pendingOrderNo;

	/**
	 * Counts failed status queries since PAID. It is reset to 0 there and compared with
	 * MAX_QUERY_TIMES in retryQuery.
	 */
	private int queryTimes;

	/**
	 * Set in onDestroy so that late payment and network callbacks return without touching views or
	 * scheduling more queries.
	 */
	private boolean destroyed;

	/**
	 * Bound to the main looper, so handleMessage runs on the UI thread. A pay-result message
	 * starts an immediate query, which does nothing when no order is pending.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Constants.SOCKET_INFO.MSG_ALI_PAY_RESULT) {
				queryStatus();
			}
		}
	};

	private final Runnable queryTask = new Runnable() {
		@Override
		public void run() {
			queryStatus();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		OcApplicationContext.getPomeloHelper().setListenHandler(handler);
	}

	@OnClick({R.id.pay_amount_10, R.id.pay_amount_50, R.id.pay_amount_100, R.id.pay_amount_500})
	public void chooseAmount(View v) {
		amountEt.setText(v.getTag().toString());
		amountEt.setSelection(amountEt.getText().length());
	}

	@OnClick(R.id.pay_submit_btn)
	public void toPay(View v) {
		String amount = amountEt.getText().toString().trim();
		if (StringUtils.isBlank(amount)) {
			showShortToast("请输入充值金额");
			return;
		}
		// Accepts a whole number without leading zeros and with at most two decimals: 50 and 10.5
		// pass, 01 and 1.234 fail. 0 and 0.00 match the pattern but fail the positive check, and
		// parseDouble cannot throw on a matched string.
		if (!amount.matches("^(([1-9]\\d*)|0)(\\.\\d{1,2})?$") || Double.parseDouble(amount) <= 0) {
			showShortToast("输入金额格式不正确");
			return;
		}
		// Disabled so a second order cannot start while this one is in flight; each failure or
		// timeout path below enables it again.
		submitBtn.setEnabled(false);
		resultTv.setText("");
		createOrder(amount);
	}

	@OnClick(R.id.top_menu_back)
	public void toBack(View v) {
		finish();
	}

	private void createOrder(String amount) {
		showProgressDialog("提示", "正在创建订单...", null);
		RequestParams params = new RequestParams();
		params.addBodyParameter("amount", amount);
		getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().createPayOrder(), params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// A blank decrypted body, a parse error or success=false all leave orderNo
						// null and end in the failure branch.
						String result = EncryptUtil.decryptBASE64(responseInfo.result);
						String orderNo = null;
						String msg = null;
						if (StringUtils.isNotBlank(result)) {
							try {
								JSONObject jsonObj = JSON.parseObject(result);
								if (jsonObj.getBooleanValue("success")) {
									orderNo = jsonObj.getJSONObject("data").getString("orderNo");
								} else {
									msg = jsonObj.getString("msg");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						if (StringUtils.isNotBlank(orderNo)) {
							startPay(orderNo);
						} else {
							hideAlertDialog();
							showShortToast("创建订单失败" + (msg == null ? "" : "：" + msg));
							submitBtn.setEnabled(true);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						handleNetworkError();
						submitBtn.setEnabled(true);
					}
				});
	}

	private void startPay(final String orderNo) {
		showProgressDialog("提示", "正在支付...", null);
		new PayTask(this).pay(orderNo, new PayTask.Callback() {
			@Override
			public void onResult(String status) {
				if (destroyed) {
					return;
				}
				if (PayTask.PAID.equals(status)) {
					// Storing the order number starts polling; queryStatus, retryQuery and
					// paySucceeded do nothing while it is null.
					pendingOrderNo = orderNo;
					queryTimes = 0;
					showProgressDialog("提示", "支付结果确认中...", null);
					queryStatus();
				} else {
					hideAlertDialog();
					resultTv.setText("支付未完成");
					showShortToast("支付未完成");
					submitBtn.setEnabled(true);
				}
			}
		});
	}

	private void queryStatus() {
		if (pendingOrderNo == null || destroyed) {
			return;
		}
		// Drops any queued retry so that a pushed message and a delayed retry cannot run two query
		// chains for one order.
		handler.removeCallbacks(queryTask);
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("orderNo", pendingOrderNo);
		getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().queryOrderStatu(), params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = EncryptUtil.decryptBASE64(responseInfo.result);
						if (StringUtils.isNotBlank(result)) {
							try {
								JSONObject jsonObj = JSON.parseObject(result);
								// Only success=true with data.status equal to paid counts. Any
								// other reply, a parse error or a network failure is retried.
								if (jsonObj.getBooleanValue("success")
										&& "paid".equals(jsonObj.getJSONObject("data").getString("status"))) {
									paySucceeded();
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						retryQuery();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						retryQuery();
					}
				});
	}

	private void retryQuery() {
		if (pendingOrderNo == null || destroyed) {
			return;
		}
		// For example, after the 9th failed query queryTimes is 9 and one more query is scheduled;
		// after the 10th it reaches 10 and the flow times out.
		queryTimes++;
		if (queryTimes < MAX_QUERY_TIMES) {
			handler.postDelayed(queryTask, QUERY_INTERVAL);
		} else {
			pendingOrderNo = null;
			hideAlertDialog();
			resultTv.setText("支付结果确认超时，请稍后在账户明细中查看");
			submitBtn.setEnabled(true);
		}
	}

	private void paySucceeded() {
		if (pendingOrderNo == null || destroyed) {
			return;
		}
		// Cleared first so that a second paid reply from an overlapping query stops at the guard
		// instead of finishing twice.
		pendingOrderNo = null;
		handler.removeCallbacks(queryTask);
		hideAlertDialog();
		resultTv.setText("充值成功");
		showShortToast("充值成功");
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		handler.removeCallbacks(queryTask);
		OcApplicationContext.getPomeloHelper().setListenHandler(null);
		hideAlertDialog();
		super.onDestroy();
	}
}
