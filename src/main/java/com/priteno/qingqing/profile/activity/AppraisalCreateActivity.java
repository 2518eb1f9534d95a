/*
 * The rating bar's listener keeps score in step with the stars. The submit handler checks the text
 * length and the score, then posts orderNo, score and description. On a success reply it returns
 * result code 2 to the caller and finishes. A rejected or failed post leaves the form open and
 * shows a toast.
 */
package com.priteno.qingqing.profile.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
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

import org.apache.commons.lang3.StringUtils;

/**
 * Form for rating and describing the order named by the orderNo extra. It posts the appraisal and
 * closes once the server reports success.
 */
@ContentView(R.layout.appraisal_create_layout)
public class AppraisalCreateActivity extends BaseActivity {

	@ViewInject(R.id.top_menu_back)
	private LinearLayout backBtn;

	@ViewInject(R.id.appraisal_create_description_et)
	private EditText descriptionET;

	@ViewInject(R.id.appraisal_create_btn)
	private Button appraisalBtn;

	@ViewInject(R.id.apprasie_score_bar)
	private RatingBar scoreBar;

	@ViewInject(R.id.appraise_score_result)
	private TextView scoreResult;

	/**
	 * Read once from the launching Intent and sent unchanged as the orderNo body parameter.
	 */
	String orderNo;

	/**
	 * Text form of the current rating, such as "3.5". It starts at "0", so submitting without
	 * touching the stars sends a score of zero.
	 */
	String score = "0";

	String description;

	private HttpUtils httpUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		orderNo = getIntent().getStringExtra("orderNo");
		Log.e("orderNo", orderNo);
		// The bar's height is forced to the empty-star drawable's minimum height. The cast below
		// needs scoreBar's parent to be a LinearLayout, or it throws ClassCastException.
		Drawable bgDrawable = getResources().getDrawable(R.drawable.empty_star_icon);
		int bgHeight = bgDrawable.getMinimumHeight();

		LinearLayout.LayoutParams barLayoutParams = (LinearLayout.LayoutParams) scoreBar
				.getLayoutParams();
		barLayoutParams.height = bgHeight;
		scoreBar.setLayoutParams(barLayoutParams);
		scoreBar.setOnRatingBarChangeListener(new OnRatingBarChangeListenerImp());
	}

	@Override
	protected HttpUtils getHttpUtils() {
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
			httpUtils.configCookieStore(CookieUtil.getCookies(this));
			// Cache expiry is 0 for this screen, unlike the 3000 used by the list screens.
			httpUtils.configCurrentHttpCacheExpiry(0L);
		}

		return httpUtils;
	}

	@OnClick(R.id.appraisal_create_description_et)
	private void setGravity(View view) {
		// Once tapped, the description text aligns to the top-left corner.
		descriptionET.setGravity(Gravity.LEFT | Gravity.TOP);
	}

	@OnClick(R.id.appraisal_create_btn)
	public void appraisalCreate(View view) {
		description = descriptionET.getText().toString();
		// Up to 144 characters pass. With 145 or more, only a toast is shown and nothing is sent.
		if (description.length() > 144) {
			Toast.makeText(AppraisalCreateActivity.this, "字数超过了144", Toast.LENGTH_SHORT).show();
		} else {
			// Both bounds are inclusive, so 0 and 5 pass. score only ever holds the initial "0" or
			// a float string from the rating bar, so parseDouble always receives a number.
			if ((Double.parseDouble(score) > 5) || (Double.parseDouble(score) < 0)) {
				Toast.makeText(AppraisalCreateActivity.this, "评分应大于0且小于5", Toast.LENGTH_SHORT).show();
			} else {
				final RequestParams param = new RequestParams();
				Log.e("param", orderNo + score + description);
				param.addBodyParameter("orderNo", orderNo);
				param.addBodyParameter("score", "" + score);
				param.addBodyParameter("description", description);
				getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().createAppraise(), param,
						new RequestCallBack<String>() {

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {

								String result = EncryptUtil.decryptBASE64(responseInfo.result);
								Log.i("response", result);
								if (StringUtils.isNotBlank(result)) {
									try {
										JSONObject jsonObj = JSON.parseObject(result);
										if (jsonObj.getBoolean("success")) {
											Toast.makeText(AppraisalCreateActivity.this, "评论成功", Toast.LENGTH_SHORT)
													.show();
											Intent in = new Intent();
											in.putExtra("CREATE_APPRAISE", "CREATE_SUCCESS");
											// Result code 2 with CREATE_APPRAISE=CREATE_SUCCESS
											// lets a caller started through startActivityForResult
											// tell that an appraisal was created.
											setResult(2, in);
											finish();
										} else {
											// The server's msg field is appended to the failure
											// toast, and the form stays open for another try.
											Toast.makeText(AppraisalCreateActivity.this,
													"评论失败：" + jsonObj.getString("msg"), Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}

							@Override
							public void onFailure(HttpException error, String msg) {
								// Network failures leave the form and its inputs unchanged, so the
								// user can submit again.
								Toast.makeText(AppraisalCreateActivity.this, R.string.oc_net_error, Toast.LENGTH_SHORT).show();
							}
						});
			}
		}
	}

	@OnClick(R.id.top_menu_back)
	public void toBack(View view) {
		this.finish();
	}

	public class OnRatingBarChangeListenerImp implements RatingBar.OnRatingBarChangeListener {

		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
			// ratingBar.getRating() equals rating here. For example, 3.5 stars shows "3.5分" and
			// stores "3.5" in score for the next submit.
			scoreResult.setText(ratingBar.getRating() + "分");
			score = ratingBar.getRating() + "";
		}
	}

}
