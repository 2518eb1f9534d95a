/*
 * Shows the appraisal recorded for one order. onCreate sizes the rating bar to the star drawable's
 * height, reads the order number from the launching intent and calls getAppraise. getAppraise
 * sends an uncached GET through the HttpUtils built by getHttpUtils. Its success callback
 * Base64-decodes the body, checks the success flag and passes the first row of data.rows to
 * initParam, which fills the score text, description and star rating. A failed request, a false
 * success flag or an empty row list leaves the views as laid out.
 */
package com.priteno.qingqing.profile.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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
import com.priteno.qingqing.profile.po.AppraisePojo;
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

import org.apache.commons.lang3.StringUtils;

@ContentView(R.layout.appraise_result_layout)
public class AppraiseResultActivity extends BaseActivity{

	
	@ViewInject(R.id.top_menu_back)
	private LinearLayout backBtn;
	
	@ViewInject(R.id.apprasie_score_result_bar)
	private RatingBar scoreBar;
	
	@ViewInject(R.id.appraise_result_score)
	private TextView scoreResult;
	
	@ViewInject(R.id.appraise_result_content)
	private TextView contentResult;
	
	private HttpUtils httpUtils;
	
	private AppraisePojo appraiseResult=new AppraisePojo();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		// The bar's height is pinned to the empty star's minimum height so it is one row of stars
		// tall; the cast below requires the bar's parent to be a LinearLayout.
		Drawable star= getResources().getDrawable(R.drawable.empty_star_icon);
		int height=star.getMinimumHeight();
		LinearLayout.LayoutParams barLayoutParam= (LinearLayout.LayoutParams) scoreBar.getLayoutParams();
		barLayoutParam.height=height;
		scoreBar.setLayoutParams(barLayoutParam);
		// The launching screen must put the order number in the intent under "orderNo"; it is sent
		// unchanged as the query parameter.
		String orderNo = this.getIntent().getStringExtra("orderNo");

		getAppraise(orderNo);
		
	}

	private void initParam(AppraisePojo appraise) {
		// The score is shown with the 分 suffix and also parsed as a float for the bar, so it must
		// be a numeric string: "4.5" gives the text 4.5分 and a rating of 4.5.
		scoreResult.setText(appraise.getScore()+"分");
		contentResult.setText(appraise.getDescription());
		this.scoreBar.setRating(Float.parseFloat(appraise.getScore()));
	}
	
	private AppraisePojo getAppraise(String orderNo){
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("orderNo", orderNo);
		Log.e("orderNo", orderNo);
		httpUtils = getHttpUtils();
		// getHttpUtils configures a 3000 cache expiry on creation; it is reset to 0 here so this
		// query is not answered from the HTTP cache.
		httpUtils.configCurrentHttpCacheExpiry(0);
		httpUtils.send(HttpRequest.HttpMethod.GET, Urls.getInstance().queryAppraise(), params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The body arrives Base64-encoded and is decoded before it is treated as
						// JSON; a blank result skips parsing entirely.
						String result = EncryptUtil.decryptBASE64(responseInfo.result);
						Log.e("response", result);
						if (StringUtils.isNotBlank(result)) {
							try {
								
								JSONObject jsonObj = JSON.parseObject(result);
								Boolean chekResult = jsonObj.getBoolean("success");
								if (chekResult) {
									JSONArray array = jsonObj.getJSONObject(
											"data").getJSONArray("rows");
									// Only the first row is used, and an empty rows array leaves
									// appraiseResult and the views unchanged.
									if(array.size()>0){
										
										appraiseResult = JsonPluginsUtil.jsonToBean(array.get(0).toString(),
												AppraisePojo.class);
										initParam(appraiseResult);
									}
								} else {
									Log.e("appraise search", "data error");
									
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}

						}
					}
			@Override
			public void onFailure(HttpException error, String msg) {
				
			}
		});
		
		// send returns before the callback runs, so this returns whatever appraiseResult held when
		// the request went out; the callback fills the views later.
		return appraiseResult;
	}
	
	@Override
	protected HttpUtils getHttpUtils() {
		// Built once per activity with the cookies from CookieUtil, so requests carry the user's
		// session; later calls reuse the same instance.
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
			httpUtils.configCookieStore(CookieUtil.getCookies(this));
			httpUtils.configCurrentHttpCacheExpiry(3000);
		}
		return httpUtils;
	}
	
	@OnClick(R.id.top_menu_back)
	public void toBack(View v){
		finish();
	}
	
}
