/*
 * Lets a user set a new password after verifying by phone, then signs them in with it. Tapping the
 * code button posts the phone number, keeps the server's checkId on the code field and swaps the
 * button for a 60-second countdown. Submitting sends checkId, code and new password; on success
 * login() posts the phone and new password and saves the session cookies. connectEaseMobServer()
 * then logs into the chat service with a password derived from the new password and the userId
 * cookie, stores the account in shared preferences and opens MainActivity.
 */
package com.priteno.qingqing.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.easemob.EMCallBack;
import com.easemob.applib.utils.CommonUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.EditTextWithClearBtn;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.app.OcApplicationContext;
import com.priteno.qingqing.pomeloClient.utils.PomeloUtils;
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

/**
 * The layout is bound by this annotation and the annotated fields are filled by ViewUtils.inject
 * in onCreate, so they stay null until that call.
 */
@ContentView(R.layout.reset_password_layout)
public class ResetPasswordActivity extends BaseActivity {

	/**
	 * Receives the countdown text, formatted from register_to_regetcode with the seconds left, on
	 * each tick.
	 */
	@ViewInject(R.id.reset_code_tip_txt)
	private TextView codeTipTxt;
	/** 返回按钮 */
	@ViewInject(R.id.top_menu_back)
	private LinearLayout backBtn;
	/**
	 * Clickable area for requesting a code; hidden while the countdown runs and shown again when
	 * it ends or the request fails.
	 */
	@ViewInject(R.id.reset_code_linear)
	private LinearLayout getcodeBtnLinear;
	@ViewInject(R.id.reset_submit_btn)
	private Button sendBtn;
	@ViewInject(R.id.reset_telNum)
	private EditTextWithClearBtn telphone;
	/**
	 * Besides the typed code, its view tag carries the checkId returned by the code request, which
	 * toSubmit sends back; the tag is unset if no code was requested.
	 */
	@ViewInject(R.id.reset_code_txt)
	private EditTextWithClearBtn codeTxt;
	@ViewInject(R.id.reset_password)
	private EditTextWithClearBtn passTxt;

	/**
	 * Holds the countdown; visible from a successful code request until the 60 seconds end or a
	 * network failure.
	 */
	@ViewInject(R.id.code_tip_linear)
	private LinearLayout codeTipLinear;
	private HttpUtils httpUtils;
	/**
	 * Login state kept under userinfo_share_prefrence; opened in onCreate and written by login()
	 * on rejection and by connectEaseMobServer() on success.
	 */
	private SharedPreferences mShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		mShare = getSharedPreferences("userinfo_share_prefrence",
				MODE_PRIVATE);
	}



	/**
	 * Accepts any string of exactly 11 characters and does not look at the characters themselves;
	 * the caller must pass a non-null string.
	 */
	private boolean isMobileNum(String mobile) {
		return mobile.length() == 11;
	}

	@OnClick(R.id.top_menu_back)
	public void toBack(View v) {
		finish();
	}

	/** 获取验证码 */
	@OnClick(R.id.reset_code_linear)
	public void toGetCode(View v) {
		String telNum = telphone.getText().toString();
		if (StringUtils.isNotBlank(telNum)) {
			if (isMobileNum(telNum)) {
				RequestParams params = new RequestParams();
				params.addBodyParameter("phone", telNum);
				String showMobile = telNum.replaceAll("(?<=\\d{3})\\d(?=\\d{3})", "*");
				// Posts the phone to the check-code URL; the response body is base64 and is
				// decoded before the JSON is read.
				getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().getCheckTelCode(), params,
						new RequestCallBack<String>() {
							@Override
							public void onStart() {
								LogUtils.d("start.....");
							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								// 解码
								String result = EncryptUtil.decryptBASE64(responseInfo.result);
								// An empty decode is handled like a server error, with the generic
								// getcode error toast.
								if (StringUtils.isNotBlank(result)) {
									JSONObject jsonObj = JSON.parseObject(result);
									// On success the request button is swapped for the countdown
									// area and the returned checkId is kept for submission.
									if (jsonObj.getBoolean("success")) {

										codeTipLinear.setVisibility(View.VISIBLE);
										getcodeBtnLinear.setVisibility(View.GONE);

										String tip = ResetPasswordActivity.this
												.getString(R.string.register_getcode_success);

										Toast.makeText(ResetPasswordActivity.this, tip, Toast.LENGTH_SHORT)
												.show();
										JSONObject data = jsonObj.getJSONObject("data");
										String checkId = data.getString("checkId");

										// toSubmit reads this back with getTag() and sends it as
										// checkId.
										codeTxt.setTag(checkId);

										// 开始计时
										new CountDownTimer(60000, 1000) {

											@Override
											public void onTick(long millisUntilFinished) {

												codeTipTxt.setText(String.format(
														getResources()
																.getString(
																		R.string.register_to_regetcode),
														millisUntilFinished / 1000));

											}

											@Override
											public void onFinish() {
												// When the time runs out the countdown is hidden and
												// the request button returns so a new code can be
												// asked for.
												codeTipLinear.setVisibility(View.GONE);
												getcodeBtnLinear.setVisibility(View.VISIBLE);

											}
										}.start();
									} else {
										// Prefers the server's msg over the generic error string
										// whenever msg is not blank.
										String showTip = ResetPasswordActivity.this
												.getString(R.string.register_getcode_error);
										String tip = jsonObj.getString("msg");
										if (StringUtils.isNotBlank(tip)) {
											showTip = tip;
										}

										Toast.makeText(ResetPasswordActivity.this, showTip, Toast.LENGTH_SHORT)
												.show();
									}
								} else {
									String tip = ResetPasswordActivity.this
											.getString(R.string.register_getcode_error);

									Toast.makeText(ResetPasswordActivity.this, tip, Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onFailure(HttpException error, String msg) {
								String tip = ResetPasswordActivity.this.getString(R.string.oc_net_error);

								Toast.makeText(ResetPasswordActivity.this, tip, Toast.LENGTH_SHORT).show();
								// Restores the request button after a network failure so the user
								// can retry.
								codeTipLinear.setVisibility(View.GONE);
								getcodeBtnLinear.setVisibility(View.VISIBLE);
								LogUtils.e(error.toString());// 这里打印出异常到log
								LogUtils.e(msg);
							}
						});
			} else {
				String tip = getString(R.string.register_phone_error_hint);
				Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
			}
		} else {
			String tip = getString(R.string.register_phone_hint);
			Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
		}
	}

	/** 提交 */
	@OnClick(R.id.reset_submit_btn)
	public void toSubmit(View v) {
		// Checks run in the order phone, password, code, each with its own toast; a blank password
		// together with a blank code shows only register_error02.
		if (StringUtils.isNotBlank(telphone.getText().toString())) {
			if (StringUtils.isNotBlank(passTxt.getText().toString())) {
				if (StringUtils.isNotBlank(codeTxt.getText().toString())) {
					JSONObject userObj = new JSONObject();
					// checkId comes from the tag set by toGetCode; without a prior code request it
					// is null.
					userObj.put("checkId", codeTxt.getTag());
					userObj.put("code", codeTxt.getText().toString());
					userObj.put("password", passTxt.getText().toString());

					LogUtils.d(codeTxt.getTag() + "--" + codeTxt.getText().toString());
					RequestParams params = new RequestParams();
					// The whole JSON object of checkId, code and password is passed as the body
					// parameter.
					params.addBodyParameter(userObj);

					getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().changePassword(), params,
							new RequestCallBack<String>() {
								@Override
								public void onStart() {
									LogUtils.d("start.....");
								}

								@Override
								public void onSuccess(ResponseInfo<String> responseInfo) {
									// 解码
									String result = EncryptUtil.decryptBASE64(responseInfo.result);
									if (StringUtils.isNotBlank(result)) {

										JSONObject jsonObj = JSON.parseObject(result);
										LogUtils.d("修改状态：" + jsonObj.getBoolean("success"));
										// On success the same phone and new password are used at
										// once to sign in through login().
										if (jsonObj.getBoolean("success")) {

											Toast.makeText(ResetPasswordActivity.this, "修改密码成功",
													Toast.LENGTH_SHORT).show();
											login();

										} else {

											Toast.makeText(ResetPasswordActivity.this, "修改密码失败",
													Toast.LENGTH_SHORT).show();
										}
									} else {

										Toast.makeText(ResetPasswordActivity.this, "修改密码失败j",
												Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public void onFailure(HttpException error, String msg) {
									String tip = ResetPasswordActivity.this
											.getString(R.string.oc_net_error);

									Toast.makeText(ResetPasswordActivity.this, tip, Toast.LENGTH_SHORT).show();
									LogUtils.e(error.toString());// 这里打印出异常到log
									LogUtils.e(msg);
								}
							});
				} else {
					String tip = getString(R.string.register_error03);
					Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
				}
			} else {
				String tip = getString(R.string.register_error02);
				Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
			}
		} else {
			String tip = getString(R.string.register_error01);
			Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
		}
	}

	/** 提交后进行登录 */
	protected void login() {
		// Signs in with the phone field as the account and the new password just accepted by the
		// server.
		RequestParams params = new RequestParams();
		params.addBodyParameter("userAccount", telphone.getText().toString());
		params.addBodyParameter("password", passTxt.getText().toString());
		// The cancel listener does nothing, so cancelling the dialog does not stop the request.
		showProgressDialog("提示", "正在进行登录，请稍后...", new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().getLoginUrl(), params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {

					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// 解码
						String result = EncryptUtil.decryptBASE64(responseInfo.result);
						if (StringUtils.isNotBlank(result)) {
							try {
								JSONObject jsonObj = JSON.parseObject(result);
								if (jsonObj.getBoolean("success")) {
									// 保存登录cookie
									CookieUtil.saveCookies(ResetPasswordActivity.this, getHttpUtils());

									// 登录成功后连接环信的服务器
									connectEaseMobServer();
									// Blocked users and server time are loaded only when a userId
									// cookie is present.
									final String userId = CookieUtil.getCookieValue(ResetPasswordActivity.this,
											"userId");
									if (!CommonUtils.isNullOrEmpty(userId)) {
										// 加载屏蔽用户列表
										PomeloUtils.getInstance().loadBlockUserList(ResetPasswordActivity.this,
												userId);
										// 加载服务器时间
										PomeloUtils.getInstance().loadSeverTime(ResetPasswordActivity.this);
									}
								} else {
									// Rejected login: the dialog is hidden, the server msg or
									// login_err_tip is shown, and user_login_result is stored as
									// false.
									hideAlertDialog();
									String defaultToastMsg = getString(R.string.login_err_tip);
									String toastMsg = StringUtils.isNotBlank(jsonObj.getString("msg"))
											? jsonObj.getString("msg") : defaultToastMsg;
									Toast.makeText(ResetPasswordActivity.this, toastMsg, Toast.LENGTH_SHORT).show();
									SharedPreferences.Editor editor = mShare.edit();
									editor.putBoolean("user_login_result", false);
									editor.commit();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Network failures are handled by the base class method.
						handleNetworkError();
					}
				});
	}

	/** 登录成功后，连接环信的服务器 */
	private void connectEaseMobServer() {

		// The chat account name is the userId cookie saved by login().
		String username = CookieUtil.getCookieValue(ResetPasswordActivity.this, "userId");
		if (StringUtils.isNotBlank(username) && StringUtils.isNotEmpty(username)) { // 密码加密
			// The chat password is SHA1 over the MD5 of the new password concatenated with the
			// userId, followed by a constant suffix, so it follows every password change.
			final String password = EncryptUtil
					.SHA1(EncryptUtil.MD5(passTxt.getText().toString() + username) + "iPriteno");
			EMChatManager.getInstance().login(username, password, new EMCallBack() { // 回调

				@Override
				public void onSuccess() {
					hideAlertDialog();
					// Stores account, password, login flag, userId and account name for later
					// sessions; commit writes them synchronously.
					SharedPreferences.Editor editor = mShare.edit();
					// 登录成功之后，将登录结果保存到文件中
					editor.putString("userAccount_share", ResetPasswordActivity.this.telphone.getText().toString());
					editor.putString("userPass_share", ResetPasswordActivity.this.passTxt.getText().toString());
					editor.putBoolean("user_login_result", true);
					editor.putString("userAccount_ID", CookieUtil.getCookieValue(ResetPasswordActivity.this, "userId"));
					editor.putString("user_login_name",
							CookieUtil.getCookieValue(ResetPasswordActivity.this, "userAccount"));
					editor.commit();

					// 登陆成功后每次都要同步userId
					String userId = CookieUtil.getCookieValue(ResetPasswordActivity.this, "userId");

					// currentUserNick is read back further down through the class, trimmed, as the
					// chat nickname.
					OcApplicationContext.getInstance().currentUserNick = CookieUtil
							.getCookieValue(ResetPasswordActivity.this, "userAccount");

					OcApplicationContext.getInstance().setUserName(userId);
					OcApplicationContext.getInstance().setPassword(password);

					// If groups or conversations fail to load, the app logs out on the UI thread
					// and returns here, so MainActivity is not opened.
					try {
						// 加载所有群组和会话
						EMGroupManager.getInstance().loadAllGroups();
						EMChatManager.getInstance().loadAllConversations();
					} catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								OcApplicationContext.getInstance().logout(null);
								showShortToast("登录失败");
							}
						});
						return;
					}

					// 更新当前用户的昵称
					boolean updatenick = EMChatManager.getInstance()
							.updateCurrentUserNick(OcApplicationContext.currentUserNick.trim());
					// A failed nickname update is only logged; the login continues.
					if (!updatenick) {
						Log.e("LoginActivity", "update current user nick fail");
					}

					Log.e("start login", userId);
					// Opens the main screen and finishes this one so it is no longer in the back
					// stack.
					Intent intent = new Intent(ResetPasswordActivity.this, MainActivity.class);
					startActivity(intent);
					ResetPasswordActivity.this.finish();
				}

				@Override
				public void onProgress(int progress, String status) {
					// 正在登录
				}

				@Override
				public void onError(int code, final String message) {
					// Chat login errors hide the dialog and show a generic failure toast; the code
					// and message go only to the log.
					Log.e("error", code + "=" + message);
					hideAlertDialog();
					showShortToast("登录失败");
				}
			});
		} else {
			// Reached when login() succeeded but no userId cookie was stored.
			hideAlertDialog();
			showShortToast("服务器异常，登陆失败");
		}
	}
}
