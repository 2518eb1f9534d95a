/*
 * Lets a user reset a password by phone in two requests. toGetCode sends the number to the
 * check-code endpoint, and toSubmit sends the returned checkId, the typed code and a new password
 * to the change-password endpoint. The checkId passes between the two through the code field's
 * tag. Both responses go through EncryptUtil.decryptBASE64 and are parsed as JSON with a success
 * flag. After a successful change, the account, password and cookie values are written to the
 * userinfo_share_prefrence preferences and MainActivity is opened.
 */
package com.priteno.qingqing.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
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
import com.valtano.xutils.util.LogUtils;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * @file FindPasswordActivity.java
 */
@ContentView(R.layout.find_password_layout)
public class FindPasswordActivity extends BaseActivity {
	@ViewInject(R.id.top_menu_back)
	private LinearLayout backBtn;

	@ViewInject(R.id.oc_telNum)
	private EditText telphone;
	@ViewInject(R.id.oc_password)
	private EditText passTxt;
	@ViewInject(R.id.code_tip_linear)
	private LinearLayout codeTipLinear;
	@ViewInject(R.id.get_code_linear)
	private LinearLayout getcodeBtnLinear;
	@ViewInject(R.id.weifang_code_tip_txt)
	private TextView codeTipTxt;
	@ViewInject(R.id.weifang_code_txt)
	private EditText codeTxt;
	@ViewInject(R.id.oc_submit_btn)
	private Button sendBtn;
	private HttpUtils httpUtils;
	private SharedPreferences mShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		// Opens the same preferences file that toSubmit later fills with the account, password and
		// login flag.
		mShare = getSharedPreferences("userinfo_share_prefrence",Activity.MODE_PRIVATE);
	}

	/**
	 * Accepts a number by length alone: true only for exactly 11 characters, whatever they are.
	 */
	private boolean isMobileNum(String mobile) {

		if (mobile.length() != 11) {
			return false;
		} else {
			return true;
		}

	}
	@OnClick(R.id.top_menu_back)
	public void toBack(View v) {
		finish();
	}
	@OnClick(R.id.get_code_linear)
	public void toGetCode(View v) {
		// Checks run in order. A blank number shows register_phone_hint, a number of the wrong
		// length shows register_phone_error_hint, and only after both pass is a code requested.
		String telNum = telphone.getText().toString();

		if (StringUtils.isNotBlank(telNum)) {
			// 验证手机号码
			boolean isMN = isMobileNum(telNum);
			if (isMN) {
				RequestParams params = new RequestParams();
				params.addBodyParameter("receiverTel", telNum);
				// Masks every digit that has at least three digits on each side, so an 11-digit
				// number keeps only its first and last three: 12345678901 becomes 123*****901.
				String showTelNum = telNum.replaceAll("(?<=\\d{3})\\d(?=\\d{3})",
						"*");
				// The tip text is set before the request is sent, while the tip row is still
				// hidden; the row becomes visible only on a successful response.
				codeTipTxt
						.setText(String.format(
								getResources()
										.getString(
												R.string.register_code_sended_tip),
								showTelNum));
				getHttpUtils().send(HttpRequest.HttpMethod.POST,
						Urls.getInstance().getCheckTelCode(), params,
						new RequestCallBack<String>() {

							@Override
							public void onStart() {
								LogUtils.d("start.....");
							}

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								// A blank decoded body is treated as a failed request and shows
								// register_getcode_error.
								String result = EncryptUtil
										.decryptBASE64(responseInfo.result);
								if (StringUtils.isNotBlank(result)) {
									JSONObject jsonObj = JSON
											.parseObject(result);
									// On success the tip row replaces the get-code button until
									// the countdown ends, so no new request can be started for 60
									// seconds.
									if (jsonObj.getBoolean("success")) {
										codeTipLinear.setVisibility(View.VISIBLE);
										getcodeBtnLinear
												.setVisibility(View.GONE);

										String tip = getString(R.string.register_getcode_success);
										Toast.makeText(FindPasswordActivity.this,
												tip, Toast.LENGTH_SHORT).show();
										// The checkId from data is kept as the code field's tag
										// for toSubmit to read back, so the tag stays unset until
										// a code request succeeds.
										String checkId = jsonObj.getJSONObject(
												"data").getString("checkId");
										codeTxt.setTag(checkId);
										// 倒计时
										new CountDownTimer(60000, 1000) {

											@Override
											public void onTick(
													long millisUntilFinished) {
												// Shows whole seconds left by integer division:
												// 42700 ms remaining prints 42. Ticks come about
												// once a second from the 60000 ms timer.
												codeTipTxt
														.setText(String
																.format(getResources()
																		.getString(
																				R.string.register_to_regetcode),
																		millisUntilFinished / 1000));
											}

											@Override
											public void onFinish() {
												// When the 60 seconds run out, the get-code button
												// returns, allowing a new request and a new checkId.
												codeTipLinear
														.setVisibility(View.GONE);
												getcodeBtnLinear
														.setVisibility(View.VISIBLE);
											}
										}.start();

									} else {
										// Shows the server's msg when it is present, and the
										// generic register_getcode_error text otherwise.
										String showTip = getString(R.string.register_getcode_error);
										String tip = jsonObj.getString("msg");
										if (StringUtils.isNotBlank(tip)) {
											showTip = tip;
										}
										Toast.makeText(
												FindPasswordActivity.this, showTip,
												Toast.LENGTH_SHORT).show();
									}
								} else {

									String tip = FindPasswordActivity.this
											.getString(R.string.register_getcode_error);
									Toast.makeText(FindPasswordActivity.this, tip,
											Toast.LENGTH_SHORT).show();

								}
							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
								String tip = FindPasswordActivity.this
										.getString(R.string.oc_net_error);
								Toast.makeText(FindPasswordActivity.this, tip,
										Toast.LENGTH_SHORT).show();
								// A network failure brings back the get-code button so the user
								// can retry at once.
								codeTipLinear.setVisibility(View.GONE);
								getcodeBtnLinear
										.setVisibility(View.VISIBLE);

								LogUtils.e(error.toString());
								LogUtils.e(msg);
							}
						});
			} else {
				String tip = FindPasswordActivity.this
						.getString(R.string.register_phone_error_hint);
				Toast.makeText(FindPasswordActivity.this, tip,
						Toast.LENGTH_SHORT).show();
			}

		} else {
			String tip = getString(R.string.register_phone_hint);
			Toast.makeText(FindPasswordActivity.this, tip, Toast.LENGTH_SHORT)
					.show();
		}

	}

	@OnClick(R.id.oc_submit_btn)
	public void toSubmit(View v) {
		// Fields are checked in the order phone, new password, code, and the first blank one
		// decides the message: register_error01, 02 or 03. The phone number is not length-checked
		// here.
		if (StringUtils.isNotBlank(telphone.getText().toString())) {
				if (StringUtils.isNotBlank(passTxt.getText().toString())) {
					if (StringUtils.isNotBlank(codeTxt.getText().toString())) {
						// The request body is one JSON object with checkId, code and password; the
						// phone number itself is not sent.
						JSONObject userObj = new JSONObject();
						userObj.put("checkId", codeTxt
								.getTag());
						userObj.put("code", codeTxt.getText()
								.toString());
						userObj.put("password", passTxt.getText().toString());
						RequestParams params = new RequestParams();
						params.addBodyParameter(userObj);
						getHttpUtils().send(HttpRequest.HttpMethod.POST,
								Urls.getInstance().changePassword(), params,
								new RequestCallBack<String>() {

									@Override
									public void onStart() {
										LogUtils.d("start.....");
									}

									@Override
									public void onSuccess(
											ResponseInfo<String> responseInfo) {
										// Uses the same decode-then-parse path as the code
										// request; a blank body shows its own failure toast.
										String result = EncryptUtil
												.decryptBASE64(responseInfo.result);

										if (StringUtils.isNotBlank(result)) {
											JSONObject jsonObj = JSON
													.parseObject(result);
											if (jsonObj.getBoolean("success")) {
												// 修改密码成功
												Toast.makeText(
														FindPasswordActivity.this,
														"修改密码成功",
														Toast.LENGTH_SHORT)
														.show();
												// Cookies are saved first; the userId, userAccount
												// and isAgency values below are then read through
												// CookieUtil.getCookieValue.
												CookieUtil
													.saveCookies(
															FindPasswordActivity.this,
															getHttpUtils());
													// 存储用户账号、密码、免登录
												
													SharedPreferences.Editor editor = mShare.edit();
													// Stores the typed phone and new password and sets
													// user_login_result to true.
													editor.putString("userAccount_share",
														telphone.getText().toString());
												
													editor.putString("userPass_share",
														passTxt.getText().toString());
												
												
												
													editor.putBoolean("user_login_result", true);
													
												
													editor.putString("userAccount_ID",
														CookieUtil
																		.getCookieValue(
																				FindPasswordActivity.this,
																				"userId"));
												
													editor.putString("user_login_name",
														CookieUtil
																		.getCookieValue(
																				FindPasswordActivity.this,
																				"userAccount"));
													// NumberUtils.toInt yields 0 when the isAgency
													// cookie is missing or not a number, so
													// user_is_agency is always written.
													editor.putInt("user_is_agency",
														NumberUtils.toInt(CookieUtil.getCookieValue(
																FindPasswordActivity.this,
																"isAgency")));

													// 提交
													editor.commit();
												
													// The preferences are committed before MainActivity
													// opens with a fade, and this screen finishes so
													// back does not return to it.
													openActivity(
															MainActivity.class,
															R.anim.fade_enter,
															R.anim.fade_exit);

													finish();
											} else {
												Toast.makeText(
														FindPasswordActivity.this,
														"修改密码失败",
														Toast.LENGTH_SHORT)
														.show();
											}
										} else {
											Toast.makeText(
													FindPasswordActivity.this,
													"修改密码失败j",
													Toast.LENGTH_SHORT).show();
										}
									}

									@Override
									public void onFailure(HttpException error,
											String msg) {
										String tip = FindPasswordActivity.this
												.getString(R.string.oc_net_error);
										// A network failure only shows oc_net_error and logs the
										// error; the fields keep their input for another try.
										Toast.makeText(FindPasswordActivity.this,
												tip, Toast.LENGTH_SHORT).show();
										LogUtils.e(error.toString());
										LogUtils.e(msg);

									}
								});

					} else {
						String tip = getString(R.string.register_error03);
						Toast.makeText(FindPasswordActivity.this, tip,
								Toast.LENGTH_SHORT).show();
					}

				} else {
					String tip = getString(R.string.register_error02);
					Toast.makeText(FindPasswordActivity.this, tip,
							Toast.LENGTH_SHORT).show();
				}

		} else {
			String tip = getString(R.string.register_error01);
			Toast.makeText(FindPasswordActivity.this, tip, Toast.LENGTH_SHORT)
					.show();
		}
	}
}
