/*
 * Shows account log entries fetched from the server in a list. onCreate injects the views, takes
 * the empty list that getData returns, and binds it to an AccountLogAdapter. getData starts a GET
 * to the account-log URL, and its callback later fills that same list in place and notifies the
 * adapter. When the server returns no rows, noResult is shown. One lazily built HttpUtils that
 * carries the stored cookies serves the request.
 */
package com.priteno.qingqing.profile.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.JsonPluginsUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.profile.adapter.AccountLogAdapter;
import com.priteno.qingqing.profile.po.AccountLogPojo;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@ContentView(R.layout.account_log_list_layout)
public class AccountLogActivity extends BaseActivity {
	@ViewInject(R.id.top_menu_back)
	private LinearLayout backBtn;

	@ViewInject(R.id.account_log_list)
	private ListView lv;

	@ViewInject(R.id.account_no_result)
	private TextView noResult;

	private AccountLogAdapter adapter;

	private HttpUtils httpUtils;

	/**
	 * This is the same object that getData returns and the adapter holds. The callback only clears
	 * and refills it, so the adapter keeps seeing its contents.
	 */
	private List<AccountLogPojo> accoungLogData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		accoungLogData = getData();
		adapter = new AccountLogAdapter(this, accoungLogData);
		lv.setAdapter(adapter);
	}

	/**
	 * Returns at once with an empty list; the rows arrive later in onSuccess.
	 */
	private List<AccountLogPojo> getData() {
		final List<AccountLogPojo> list = new ArrayList<AccountLogPojo>();

		getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().queryAccountLog(), null,
				new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				// The body goes through EncryptUtil.decryptBASE64 before it is parsed as JSON, and
				// a blank result is ignored without any message.
				String result = EncryptUtil.decryptBASE64(responseInfo.result);
				Log.i("response", result);
				if (StringUtils.isNotBlank(result)) {
					try {
						JSONObject jsonObj = JSON.parseObject(result);
						if (jsonObj.getBoolean("success")) {
							Log.i("account log", "ok");
							JSONArray dataRows = jsonObj.getJSONObject("data").getJSONArray("rows");
							noResult.setVisibility(View.GONE);
							if (dataRows.size() > 0) {
								List<AccountLogPojo> tempList = JsonPluginsUtil.jsonToBeanList(
										dataRows.toJSONString(), AccountLogPojo.class);
								// New rows come first, followed by whatever list already held.
								// Because list is the object stored in accoungLogData, the copy in
								// tempList must be made before the clear below empties it.
								tempList.addAll(list);
								accoungLogData.clear();
								accoungLogData.addAll(tempList);
							} else {
								noResult.setVisibility(View.VISIBLE);
							}
							// Also runs for an empty page, so the list redraws in either case.
							adapter.notifyDataSetChanged();
						} else {
							Log.e("account log", "data error");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {

			}
		});

		return list;
	}

	@OnClick(R.id.top_menu_back)
	public void toBack(View view) {
		finish();
	}

	@Override
	protected HttpUtils getHttpUtils() {
		// Built once and reused. The cookie store from CookieUtil makes the request carry the
		// stored cookies, and the 3000 expiry applies to cached GET responses.
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
			httpUtils.configCookieStore(CookieUtil.getCookies(this));
			httpUtils.configCurrentHttpCacheExpiry(3000);
		}

		return httpUtils;
	}
}
