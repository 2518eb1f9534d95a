/*
 * Withdrawal form for cashing out to a zhifubao account. It requests the balance when created and
 * shows it, checks only the entered amount, asks for a password in a dialog, then posts account,
 * name, amount, password and a type of "1" to the same withdrawal endpoint the bank card form
 * uses, finishing on success. One lazily built HttpUtils carrying the stored cookies serves both
 * requests.
 */
package com.priteno.qingqing.profile.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.EditTextWithClearBtn;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.qingqing.R;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

@ContentView(R.layout.account_get_cash_zhifubao_layout)
public class AccountGetCashZhifubaoActivity extends BaseActivity{
	
	@ViewInject(R.id.account_name_zhifubao_et)
	private EditTextWithClearBtn accountET;
	
	@ViewInject(R.id.account_money_zhifubao_et)
	private EditTextWithClearBtn valueET;
	
	@ViewInject(R.id.name_zhifubao_et)
	private EditTextWithClearBtn nameET;
	
	@ViewInject(R.id.account_get_cash_zhifubao_btn)
	private Button getBtn;
	
	@ViewInject(R.id.account_balance_zhifubao_tv)
	private TextView balance;
	
	private HttpUtils httpUtils;
	
	/**
	 * Balance text written by the account query callback: the server amount divided by 100 with
	 * the remainder dropped.
	 */
	private String amount = null;
	private String password = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		// The query is asynchronous, so the balance view is filled in later from onSuccess.
		amount = getAmount();
	}


	private String getAmount() {
		getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().queryAccount(), null, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = EncryptUtil.decryptBASE64(responseInfo.result);
				Log.i("response", result);
				if(StringUtils.isNotBlank(result)){
					try {
						JSONObject jsonObj = JSON.parseObject(result);
						if(jsonObj.getBoolean("success")){
							Log.i("get cash"," ok");
							
							JSONObject dataObj = jsonObj.getJSONObject("data");
							
							// Example: "250" becomes 250/100 = 2, so anything below one whole unit
							// is dropped from the display.
							amount = ""+Integer.parseInt(dataObj.getString("amount"))/100;
							balance.setText(amount);
						}else{
							Log.e("get cash", " error" + jsonObj.getString("msg"));
							amount= "0";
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
		return amount;
	}
	
	
	@OnClick(R.id.account_get_cash_zhifubao_btn)
	public void getCash(View v){
		String cash = valueET.getText().toString();
		
		// Only the amount is validated. The format check comes first so that Double.valueOf below
		// never sees text isNumber rejected. Example: "99.5" is refused by the 100 minimum, while
		// "100.00" is accepted.
		if(!isNumber(cash)){
			Toast.makeText(this, "输入金额格式不正确", Toast.LENGTH_SHORT).show();
			return;
		}else if(Double.valueOf(cash) <100){
			Toast.makeText(this, "提现金额必须大于或等于100元", Toast.LENGTH_SHORT).show();
			return;
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = View.inflate(this, R.layout.get_cash_password_dialog, null);
			
			final TextView valueTV = (TextView) view.findViewById(R.id.get_cash_password_value_tv);
			final EditTextWithClearBtn passwordET = (EditTextWithClearBtn) view.findViewById(R.id.get_cash_password_et);
			Button okBtn = (Button) view.findViewById(R.id.get_cash_password_ok_btn);
			Button cancelBtn = (Button) view.findViewById(R.id.get_cash_password_cancel_btn);
			
			// Shows the entered amount with 元 appended for confirmation.
			valueTV.setText(cash+"元");
			
			builder.setView(view);
			
			final AlertDialog dialog = builder.create();
			dialog.show();
			
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stored in the field before the request, because sendGetCashHttp reads
					// password from there.
					password = passwordET.getText().toString();
					sendGetCashHttp();
					dialog.dismiss();
				}
			});
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}

	private void sendGetCashHttp() {
		RequestParams params = new RequestParams();
		
		params.addBodyParameter("amount", valueET.getText().toString());
		params.addBodyParameter("password", password);
		// The zhifubao account goes in the "card" parameter and "type" is "1"; no bankId or
		// bankName is sent.
		params.addBodyParameter("card", accountET.getText().toString());
		params.addBodyParameter("name", nameET.getText().toString());
		params.addBodyParameter("type", "1");
		
		getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().getCash(), params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = EncryptUtil.decryptBASE64(responseInfo.result);
				Log.i("response", result);
				if(StringUtils.isNotBlank(result)){
					try {
						JSONObject jsonObj = JSON.parseObject(result);
						if(jsonObj.getBoolean("success")){
							Toast.makeText(AccountGetCashZhifubaoActivity.this, "提现申请成功", Toast.LENGTH_SHORT).show();
							// On success this also finishes an open BankListActivity before
							// closing this screen.
							if (BankListActivity.instance != null) BankListActivity.instance.finish();
							AccountGetCashZhifubaoActivity.this.finish();
						}else{
							Toast.makeText(AccountGetCashZhifubaoActivity.this, "错误："+jsonObj.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				// A transport failure only shows a toast; the screen stays open so the user can
				// submit again.
				Toast.makeText(AccountGetCashZhifubaoActivity.this, R.string.oc_net_error, Toast.LENGTH_SHORT).show();
			}
		});
		
	}

	@OnClick(R.id.top_menu_back)
	public void toBack(View v){
		finish();
	}

	@Override
	protected HttpUtils getHttpUtils() {
		if(httpUtils == null){
			httpUtils = new HttpUtils();
			httpUtils.configCookieStore(CookieUtil.getCookies(this));
			httpUtils.configCurrentHttpCacheExpiry(0);
		}
		return httpUtils;
	}
	
	/**
	 * Same rule as the bank form: a non-negative number with no leading zero and at most two
	 * decimals. For example, "0.5" and "300" match, while "00" and "3.141" do not.
	 */
	public static boolean isNumber(String str) {

		// 匹配非负数，最多两位小数
		Pattern pattern = Pattern.compile("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,2})?$");
		
		Matcher match = pattern.matcher(str);
		
		return match.matches();
	}
	
}
