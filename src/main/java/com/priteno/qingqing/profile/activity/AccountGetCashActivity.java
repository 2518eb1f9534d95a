/*
 * Withdrawal form for cashing out the account balance to a bank card. On creation it requests the
 * balance and shows it, and preselects bank id 1 with its icon and name. Tapping the bank row
 * opens a dialog listing banks fetched into bankData, which BankAdapter displays. Submitting
 * checks amount, name and card locally, asks for a password in a dialog, then posts everything
 * with the chosen bankId and bankName and finishes on success. Every request goes through one
 * lazily built HttpUtils that carries the stored cookies.
 */
package com.priteno.qingqing.profile.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.priteno.core.ui.widget.EditTextWithClearBtn;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

@ContentView(R.layout.account_get_cash_layout)
public class AccountGetCashActivity extends BaseActivity{
	
	@ViewInject(R.id.account_card_et)
	private EditTextWithClearBtn accountCardET;
	
	@ViewInject(R.id.account_name_et)
	private EditTextWithClearBtn accountNameET;
	
	@ViewInject(R.id.account_get_cash_et)
	private EditTextWithClearBtn cashGetET;
	
	@ViewInject(R.id.account_password_et)
	private EditTextWithClearBtn accountPasswordET;
	
	@ViewInject(R.id.account_get_cash_btn)
	private Button getBtn;
	
	@ViewInject(R.id.account_balance_tv)
	private TextView balance;
	
	@ViewInject(R.id.bank_icon)
	private ImageView bankImage;
	
	@ViewInject(R.id.get_cash_bankname)
	private TextView bankname;
	
	@ViewInject(R.id.get_cash_bank_linea)
	private LinearLayout bankLinea;
	
	
	
	/**
	 * Selected bank, set only through setBankInfo; both values go into the withdrawal request
	 * body.
	 */
	private String bankId = null;
	private String bankName = null;
	/**
	 * Balance as text: the server's amount divided by 100 with the remainder dropped, written when
	 * the account query answers.
	 */
	private String amount = null;
	private String password = null;
	
	private HttpUtils httpUtils;
	private BankAdapter adapter;
	
	/**
	 * The adapter holds this same list object, so getBankData refills it in place instead of
	 * assigning a new list.
	 */
	private List<BankPojo> bankData = new ArrayList<BankPojo>();
	
	/**
	 * Icons indexed by bank id minus one, so ids 1 to 18 map to these 18 entries in order; an id
	 * outside that range throws ArrayIndexOutOfBoundsException in setBankInfo.
	 */
	private int[] bankIconDrawalble = new int[]{
			R.drawable.bank_gongshang_icon,
			R.drawable.bank_nongye_icon,
			R.drawable.bank_jianshe_icon,
			R.drawable.bank_zhaoshang_icon,
			R.drawable.bank_zhongguo_icon,
			R.drawable.bank_youchu_icon,
			R.drawable.bank_jiaotong_icon,
			R.drawable.bank_zhongxin_icon,
			R.drawable.bank_guangda_icon,
			R.drawable.bank_xingye_icon,
			R.drawable.bank_pufa_icon,
			R.drawable.bank_guangfa_icon,
			R.drawable.bank_pingan_icon,
			R.drawable.bank_huaxia_icon,
			R.drawable.bank_beijing_icon,
			R.drawable.bank_shanghai_icon,
			R.drawable.bank_jiangsu_icon,
			R.drawable.bank_mingsheng_icon
	};
	
	/**
	 * Paging state for the bank dialog: page counts taps on the more link, and size is the
	 * pageSize requested, kept at page times 5.
	 */
	private int page = 1;
	private int size = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		adapter = new BankAdapter(bankData, this);
		
		amount = getAmount();
		
		// Preselects bank id 1 so bankId and bankName are set even if the bank dialog is never
		// opened; its icon is bankIconDrawalble[0].
		setBankInfo("1", "中国工商银行");
	}


	private String getAmount() {
		// The GET runs asynchronously; the balance view is filled from onSuccess once the response
		// arrives.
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
							
							// Example: an amount of "12345" gives 12345/100 = 123 by integer
							// division, shown as "123".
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
	
	@OnClick(R.id.get_cash_bank_linea)
	public void getBank(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this,R.layout.bank_dialog, null);
		ListView listView = (ListView) view.findViewById(R.id.bank_list);
		TextView more = (TextView) view.findViewById(R.id.bank_list_more);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.show();
		adapter.setDialog(dialog);
		
		// Each opening restarts paging at 5 rows, so a list grown by earlier more taps is
		// requested again at the smaller size.
		page = 1;
		size = 5;
		
		getBankData();
		listView.setAdapter(adapter);
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Worked example: the first tap gives page 2 and size 10, the next page 3 and size
				// 15; getBankData always asks for index 1, so each tap reloads the list from the
				// top with more rows rather than appending a page.
				page = page+1;
				size = page*5;
				getBankData();
			}
		});
	}
	
	public void setBankInfo(String id,String name){
		this.bankId = id;
		this.bankName = name;
		bankname.setText(name);
		// Bank ids are 1-based strings: id "4" selects bankIconDrawalble[3]. A non-numeric id
		// throws NumberFormatException.
		bankImage.setImageResource(bankIconDrawalble[Integer.parseInt(bankId)-1]);
		Log.e("bank", bankId+"="+bankName);
	}
	
	private void getBankData() {
		List<BankPojo> list = new ArrayList<BankPojo>();
		RequestParams param = new RequestParams();
		// Always requests the first page; the list grows only through pageSize, which is why the
		// callback replaces bankData rather than appending to it.
		param.addQueryStringParameter("index", "1");
		param.addQueryStringParameter("pageSize", size+"");
		
		getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().queryBankList(), param, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = EncryptUtil.decryptBASE64(responseInfo.result);
				Log.i("response", result);
				
				if(StringUtils.isNotBlank(result)){
					try {
						JSONObject jsonObj = JSON.parseObject(result);
						if(jsonObj.getBoolean("success")){
							Log.i("bank log","ok");
							
							JSONObject dataObj = jsonObj.getJSONObject("data");
							JSONArray array = dataObj.getJSONArray("rows");
							// An empty rows array leaves the current list unchanged, but the
							// adapter is still notified below.
							if(array.size()>0){
								
								List<BankPojo> tempList = JsonPluginsUtil.jsonToBeanList(array.toJSONString(), BankPojo.class);
								
								tempList.addAll(list);

								bankData.clear();
								bankData.addAll(tempList);
							}
							adapter.notifyDataSetChanged();
						}else{
							Log.e("bank log", "data error");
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
		
	}
	
	@OnClick(R.id.account_get_cash_btn)
	public void getCash(View v){
		String cash = cashGetET.getText().toString();
		String card = accountCardET.getText().toString();
		String name = accountNameET.getText().toString();
		
		// Checks run in order and stop at the first failure; the amount format is checked first so
		// that Double.valueOf below only ever parses strings isNumber accepted.
		if(!isNumber(cash)){
			Toast.makeText(this, "输入金额格式不正确", Toast.LENGTH_SHORT).show();
			return;
		}else if(StringUtils.isBlank(name) | isNumber(name)){
			Toast.makeText(this, "输入姓名格式不正确", Toast.LENGTH_SHORT).show();
			return;
		}else if(StringUtils.isBlank(card)){
			Toast.makeText(this, "输入的卡号格式不正确", Toast.LENGTH_SHORT).show();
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
			
			valueTV.setText(cash+"元");
			
			builder.setView(view);
			
			final AlertDialog dialog = builder.create();
			dialog.show();
			
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// password must be stored before sendGetCashHttp runs, because that method
					// reads the field, not a parameter.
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
		
		// Amount, card and name are read from the input fields again at send time; bankId and
		// bankName come from the last setBankInfo call.
		params.addBodyParameter("amount", cashGetET.getText().toString());
		params.addBodyParameter("password", password);
		params.addBodyParameter("card", accountCardET.getText().toString());
		params.addBodyParameter("name", accountNameET.getText().toString());
		params.addBodyParameter("bankId", bankId);
		params.addBodyParameter("bankName", bankName);
		
		getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().getCash(), params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = EncryptUtil.decryptBASE64(responseInfo.result);
				Log.i("response", result);
				if(StringUtils.isNotBlank(result)){
					try {
						JSONObject jsonObj = JSON.parseObject(result);
						if(jsonObj.getBoolean("success")){
							Toast.makeText(AccountGetCashActivity.this, "提现申请成功", Toast.LENGTH_SHORT).show();
							// On success this also finishes an open BankListActivity, then this
							// screen.
							if (BankListActivity.instance != null) BankListActivity.instance.finish();
							AccountGetCashActivity.this.finish();
						}else{
							Toast.makeText(AccountGetCashActivity.this, "错误："+jsonObj.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(AccountGetCashActivity.this, R.string.oc_net_error, Toast.LENGTH_SHORT).show();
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
	 * Accepts a non-negative decimal with no leading zero in the integer part and at most two
	 * fractional digits: "0", "12", "12.3" and "12." match, while "012", "-1", "1.234" and "" do
	 * not.
	 */
	public static boolean isNumber(String str) {

		// 匹配非负数，最多两位小数
		Pattern pattern = Pattern.compile("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,2})?$");
		
		Matcher match = pattern.matcher(str);
		
		return match.matches();
	}
	
}
