/*
 * Lists banks from the server so the user can pick one before withdrawing cash. onCreate builds a
 * BankAdapter over bankData and calls getBankData, whose callback replaces bankData with the
 * decoded rows and refreshes the adapter. The more button widens the request rather than paging,
 * because every request asks for index 1 with a larger pageSize. The chosen bank arrives through
 * setBankInfo, and the next button forwards its id and name to AccountGetCashActivity.
 */
package com.priteno.qingqing.profile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.priteno.qingqing.profile.adapter.BankAdapter;
import com.priteno.qingqing.profile.po.BankPojo;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@ContentView(R.layout.bank_list_layout)
public class BankListActivity extends BaseActivity{
	
	@ViewInject(R.id.top_menu_back)
	private LinearLayout backBtn;
	
	@ViewInject(R.id.bank_list_more)
	private TextView moreBtn;
	
	@ViewInject(R.id.bank_list)
	private ListView lv;
	
	@ViewInject(R.id.bank_list_next_btn)
	private Button nextBtn;

	/**
	 * Handed to BankAdapter in onCreate and only ever cleared and refilled in place, so the
	 * adapter keeps seeing the same list object.
	 */
	private List<BankPojo> bankData=new ArrayList<BankPojo>();
	
	private HttpUtils httpUtils;
	
	private BankAdapter adapter;
	
	private int page=1;
	
	/**
	 * The pageSize sent with every request; moreBank enlarges it.
	 */
	private int size=5;
	
	private String bankId;
	
	private String bankName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		// Static reference assigned in onCreate, so other classes can reach the running activity
		// and its public setBankInfo.
		instance = this;
		adapter=new BankAdapter(bankData, this);
		// getBankData only sends the request, so attaching the adapter afterwards is fine: rows
		// show up when the callback calls notifyDataSetChanged.
		getBankData();
		lv.setAdapter(adapter);
	}
	
	public static BankListActivity instance = null;
	
	private List<BankPojo> getBankData(){
		List<BankPojo> list=new ArrayList<BankPojo>();
		RequestParams param = new RequestParams();
		// The index is fixed at 1, so each call refetches from the first row, and the result
		// replaces the whole list rather than extending it.
		param.addQueryStringParameter("index", "1");
		param.addQueryStringParameter("pageSize", size+"");
		getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().queryBankList(), param,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = EncryptUtil
								.decryptBASE64(responseInfo.result);
						Log.i("response", result);
						if (StringUtils.isNotBlank(result)) {
							try {
								JSONObject jsonObj = JSON.parseObject(result);
								Boolean chekResult = jsonObj
										.getBoolean("success");
								if (chekResult) {
									Log.i("bank log", "ok");
									JSONArray array = jsonObj.getJSONObject(
											"data").getJSONArray("rows");

									// An empty rows array keeps the previous list, but the adapter
									// is still notified below.
									if(array.size()>0){
										List<BankPojo> tempList = JsonPluginsUtil.jsonToBeanList(
												array.toJSONString(), BankPojo.class);
										tempList.addAll(list);
										bankData.clear();
										bankData.addAll(tempList);
									}
									adapter.notifyDataSetChanged();
								} else {
									Log.e("bank log", "data error");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}

					@Override
					public void onFailure(HttpException error,
							String msg) {
					}
				});
		// The rows are delivered through bankData in the callback, not through this return value.
		return null;
	}
	
	public void setBankInfo(String bankId, String bankName){
		this.bankId=bankId;
		this.bankName=bankName;
	}
	
	
	@OnClick(R.id.top_menu_back)
	public void toBack(View v){
		finish();
	}
	
	@OnClick(R.id.bank_list_more)
	public void moreBank(View v){
		page++;
		// Size grows by the new page number each time. From page 1 and size 5, the first click
		// gives page 2 and size 10, the second gives page 3 and size 30, and the third gives page
		// 4 and size 120.
		size=page*size;
		getBankData();
	}
	
	@OnClick(R.id.bank_list_next_btn)
	public void toNext(View v){
		// bankName stays null until setBankInfo is called; only bankName is checked, and bankId is
		// forwarded as set alongside it.
		if(bankName==null){
			Toast.makeText(this, "请选择银行", Toast.LENGTH_SHORT).show();
		}else{
			Intent intent = new Intent(this,
					AccountGetCashActivity.class);
			intent.putExtra("BANK_NAME", bankName);
			intent.putExtra("BANK_ID", bankId);
			startActivity(intent);
		}
	}
	
	@Override
	protected HttpUtils getHttpUtils() {
		// Created lazily with the user's cookies and a 3000 cache expiry; getBankData uses it
		// without changing that expiry.
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
			httpUtils.configCookieStore(CookieUtil.getCookies(this));
			httpUtils.configCurrentHttpCacheExpiry(3000);
		}
		return httpUtils;
	}
	
}
