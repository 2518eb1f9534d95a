/*
 * Runs a login screen with two routes to a signed-in session: an account and password posted to
 * the login URL, or an OAuth grant from WeChat, QQ or Sina Weibo posted to the third-party login
 * URL. Both routes Base64-decode the reply, parse it with fastjson and, on success, hand the IM
 * password and login token to doLogin. doLogin saves cookies and location and logs into the
 * Easemob chat server; success there stores credentials, loads chat data and opens a guide or the
 * main screen. A Baidu location client started in onCreate fills lastLocation, and the isLogin
 * flag blocks repeated password submissions. Third-party accounts the server does not know go to
 * ThirdRegisterPhoneActivity with the platform's profile fields.
 */
package com.priteno.qingqing.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.easemob.EMCallBack;
import com.easemob.applib.utils.CommonUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.priteno.core.adapter.ViewPageAdapter;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.EditTextWithClearBtn;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.app.OcApplicationContext;
import com.priteno.qingqing.pomeloClient.utils.PomeloUtils;
import com.priteno.qingqing.profile.util.BaiduMapLocUtil;
import com.priteno.qingqing.profile.util.CloseActivityClass;
import com.priteno.qingqing.profile.util.UMSocialUtil;
import com.valtano.gc.materialdesign.views.Button;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录
 */
@ContentView(R.layout.login_layout)
public class LoginActivity extends BaseActivity {
	@ViewInject(R.id.other_way_layout)
	private LinearLayout otherWayLayout;
	@ViewInject(R.id.login_linear)
	private LinearLayout loginLinear;
	@ViewInject(R.id.login_tab)
	private LinearLayout loginTab;

	@ViewInject(R.id.register_tab)
	private LinearLayout registerTab;

	@ViewInject(R.id.find_pass_txt)
	private TextView findPassTxt;
	@ViewInject(R.id.register_txt)
	private TextView registerLabel;
	@ViewInject(R.id.login_btn)
	private Button loginLabel;
	@ViewInject(R.id.login_user_phone)
	private EditTextWithClearBtn loginUserPhone;
	@ViewInject(R.id.login_user_password)
	private EditTextWithClearBtn loginUserPass;

	@ViewInject(R.id.weixin_login_view)
	private ImageView weixinView;
	@ViewInject(R.id.qq_login_view)
	private ImageView qqView;
	@ViewInject(R.id.weibo_login_view)
	private ImageView weiboView;

	private ViewPageAdapter bgGroundPageAdapter;
	/**
	 * Database handle passed to BaiduMapLocUtil.storeLocation in doLogin.
	 */
	private DbUtils db;
	/**
	 * Preferences file that receives the typed account and password, the login-result flag, the IM
	 * password, the token, the user id and the login name.
	 */
	private SharedPreferences mShare;

	/**
	 * Umeng service that runs the OAuth grant, fetches platform profiles and supplies the SSO
	 * handler used in onActivityResult.
	 */
	UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");
	/**
	 * Created in startLocation and stopped in both onPause and onDestroy; null until onCreate
	 * runs.
	 */
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	/**
	 * Latest non-null fix; while it is null, the password login sends no addrInfo and
	 * storeLocation receives null.
	 */
	BDLocation lastLocation = null;
	/**
	 * Set just before the password-login POST; failure handlers and cancelling the progress dialog
	 * clear it, and toLogin ignores clicks while it is true.
	 */
	private boolean isLogin = false;

	/**
	 * Views are injected before anything reads them; the preferences and db must be ready before
	 * any network callback fires, and location starts last.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		mShare = getSharedPreferences("userinfo_share_prefrence",
				Context.MODE_PRIVATE);
		db = getDbUtils();
		CloseActivityClass.getinstance().addActivity(this);
		UMSocialUtil.addCustomPlatforms(mController, this);
		startLocation();
	}

	/**
	 * The listener is registered before start so the first fix reaches lastLocation;
	 * BaiduMapLocUtil applies the client options in between.
	 */
	private void startLocation() {
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(myListener);
		BaiduMapLocUtil.initLocation(mLocationClient);
		mLocationClient.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		// onResume does not restart the client, so after a pause lastLocation keeps the last fix
		// taken before it.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
    public void onDestroy(){
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        super.onDestroy();
    }
	
	/**
	 * Keeps only non-null fixes, so a null callback never wipes out an earlier location.
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				lastLocation = location;
			}

		}

		/**
		 * Left empty; POI results are not used on this screen.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * Both the button and the text view route here; a click while a request is in flight does
	 * nothing.
	 */
	@OnClick({ R.id.login_btn, R.id.login_txt })
	public void toLogin(View view) {
		if (!isLogin) {
			checkLogined();
		}
	}

	@OnClick(R.id.find_pass_txt)
	public void toFindPassWord(View view) {
		openActivity(ResetPasswordActivity.class);
	}

	@OnClick(R.id.register_tab)
	public void registerTabClick(View v) {
		openActivity(RegisterActivity.class);
	}

	/**
	 * The type codes 3 (Sina), 2 (QQ) and 1 (WeChat) are sent to the server as "type" and choose
	 * the registration branch in thirdLogin.
	 */
	@OnClick(R.id.weibo_login_view)
	public void weiboLogin(View v) {
		SHARE_MEDIA platform = SHARE_MEDIA.SINA;
		thirdLoginVerify(platform, 3);
	}

	@OnClick(R.id.qq_login_view)
	public void qqLogin(View v) {
		SHARE_MEDIA platform = SHARE_MEDIA.QQ;
		thirdLoginVerify(platform, 2);
	}

	@OnClick(R.id.weixin_login_view)
	public void weixinLogin(View v) {
		SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
		thirdLoginVerify(platform, 1);
	}

	/**
	 * On back, the caller gets loginResult false, using the requestCode extra (default 0) as the
	 * result code; super still receives the key event after finish.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int requestCode = getIntent().getIntExtra("requestCode", 0);
			Intent returnIntent = new Intent();
			returnIntent.putExtra("loginResult", false);
			setResult(requestCode, returnIntent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 用户登录验证
	 */
	private void checkLogined() {
		// Checks run in a fixed order: phone, then password, then network. isBlank also rejects
		// whitespace-only input such as "   ".
		if (StringUtils.isBlank(loginUserPhone.getText().toString())) {
			String defaultToastMsg = getString(R.string.login_err_tip01);
			Toast.makeText(this, defaultToastMsg, Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isBlank(loginUserPass.getText().toString())) {
			String defaultToastMsg = getString(R.string.login_err_tip02);
			Toast.makeText(this, defaultToastMsg, Toast.LENGTH_SHORT).show();
		} else {
			if (!CommonUtils.isNetWorkConnected(this)) {
				Toast.makeText(this, "未连接网络", Toast.LENGTH_SHORT).show();
				return;
			}
			// The body is built with org.json, then re-parsed by fastjson so it can be passed as a
			// single body parameter.
			RequestParams params = new RequestParams();
			JSONObject obj = new JSONObject();
			JSONObject addrObj = new JSONObject();

			try {
				obj.put("userAccount", loginUserPhone.getText().toString());
				obj.put("password", loginUserPass.getText().toString());
				// addrInfo is attached only when a fix exists and it has a non-null city code; the
				// other address keys are sent exactly as spelled.
				if (lastLocation != null) {
					addrObj.put("addr", lastLocation.getAddrStr());
					addrObj.put("street", lastLocation.getStreet());
					addrObj.put("city", lastLocation.getCity());
					addrObj.put("cityId", lastLocation.getCityCode());
					addrObj.put("province", lastLocation.getProvince());
					addrObj.put("latitude", lastLocation.getLatitude());
					addrObj.put("longtitude", lastLocation.getLongitude());
					addrObj.put("district", lastLocation.getDistrict());
					if(lastLocation.getCityCode() != null){
						obj.put("addrInfo", addrObj);
					}
				}
				params.addBodyParameter(com.alibaba.fastjson.JSONObject
						.parseObject(obj.toString()));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Cancelling the dialog clears isLogin so the user can submit again, even though the
			// first request may still finish.
			showProgressDialog("提示", "正在进行登录，请稍后...",
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							isLogin = false;
						}
					});
			isLogin = true;
			getHttpUtils().send(HttpRequest.HttpMethod.POST,
					Urls.getInstance().getLoginUrl(), params,
					new RequestCallBack<String>() {
						@Override
						public void onStart() {

						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// Only a non-blank decoded result is parsed; a fastjson parse error is
							// only printed.
							com.alibaba.fastjson.JSONObject jsonObj = null;
							String result = EncryptUtil
									.decryptBASE64(responseInfo.result);

							if (StringUtils.isNotBlank(result)) {
								try {
									jsonObj = JSON.parseObject(result);
									// success with no data calls doLogin(null, null), which makes
									// connectEaseMobServer derive the IM password from the typed
									// password; otherwise imPassword and token.loginToken are
									// taken from data.
									if (jsonObj.getBoolean("success")) {

										com.alibaba.fastjson.JSONObject data = jsonObj
												.getJSONObject("data");
										if (data == null) {
											doLogin(null, null);
										} else {
											String imPassword = data
													.getString("imPassword");

											com.alibaba.fastjson.JSONObject token = data
													.getJSONObject("token");
											String loginToken = token
													.getString("loginToken");
											doLogin(imPassword, loginToken);
										}
									} else {
										// success false shows the server's msg, or the default
										// text, through loginError.
										loginError(jsonObj);
									}
								} catch (com.alibaba.fastjson.JSONException e) {
									e.printStackTrace();
								}
							}

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// The flag is cleared before the shared network-error handling so the
							// user can retry.
							isLogin = false;
							handleNetworkError();
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {

						}
					});
		}
	}

	/**
	 * 连接环信服务器
	 */
	private void connectEaseMobServer(final String IMPassword,
			final String token) {

		// The userId cookie comes from CookieUtil.saveCookies in doLogin; without it the method
		// ends with the server-error toast below.
		String userId = CookieUtil.getCookieValue(LoginActivity.this, "userId");
		if (StringUtils.isNotBlank(userId) && StringUtils.isNotEmpty(userId)) {

			String loginPassword;
			// With no IM password from the server, it is SHA1 of (MD5 of typed password plus
			// userId, followed by a fixed suffix); for example, password "abc" and userId "42"
			// hash "abc42" first.
			if (IMPassword == null) {
				loginPassword = EncryptUtil.SHA1(EncryptUtil.MD5(loginUserPass
						.getText().toString()
						+ userId) + "iPriteno");
			} else {
				loginPassword = IMPassword;
			}

			// Final copy so the callback can store the password actually used in the application
			// context.
			final String password = loginPassword;

			EMChatManager.getInstance().login(userId, loginPassword,
					new EMCallBack() {
						@Override
						public void onSuccess() {
							// Account, password, login flag, IM password and token are saved (a
							// null value becomes ""), together with the id and name read from
							// cookies; commit writes synchronously before navigation.
							hideAlertDialog();
							SharedPreferences.Editor editor = mShare.edit();
							editor.putString(
									"userAccount_share",
									loginUserPhone.getText().toString());
							editor.putString("userPass_share",
									loginUserPass.getText().toString());
							// 保存登录状态
							editor.putBoolean("user_login_result", true);
							editor.putString("userAccount_impassword",
									IMPassword == null ? "" : IMPassword);
							editor.putString("userAccount_token",
									(null == token ? "" : token));
							editor.putString(
									"userAccount_ID",
									CookieUtil.getCookieValue(
											LoginActivity.this, "userId"));
							editor.putString(
									"user_login_name",
									CookieUtil.getCookieValue(
											LoginActivity.this, "userAccount"));
							editor.commit();
							String userId = CookieUtil.getCookieValue(
									LoginActivity.this, "userId");
							// The nickname comes from the userAccount cookie, the global user name
							// is the userId, and the global password is the one used for the chat
							// login.
							OcApplicationContext.currentUserNick = CookieUtil
									.getCookieValue(LoginActivity.this,
											"userAccount");
							// 保存全局用户名和密码
							OcApplicationContext.getInstance().setUserName(
									userId);
							OcApplicationContext.getInstance().setPassword(
									password);
							// Groups and conversations are loaded before any screen opens; if
							// loading throws, the app context logs out, the flag is cleared, a
							// toast is posted to the UI thread and navigation is skipped.
							try {
								// ** 第一次登录或者之前logout后再登录，加载所有本地群和回话
								// ** manually load all local groups and
								// conversations in case we are auto login
								EMGroupManager.getInstance().loadAllGroups();
								EMChatManager.getInstance()
										.loadAllConversations();

							} catch (Exception e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									public void run() {
										isLogin = false;
										OcApplicationContext.getInstance()
												.logout(null);
										showShortToast("登录失败");
									}
								});
								return;
							}
							// A failed nickname update is only logged; login continues.
							boolean updatenick = EMChatManager.getInstance()
									.updateCurrentUserNick(
											OcApplicationContext.currentUserNick
													.trim());
							if (!updatenick) {
								Log.e("LoginActivity",
										"update current user nick fail");
							}
							// The guide opens when the "jike" preferences have isFirstIn (default
							// true) or a stored Version unlike the installed versionName, e.g.
							// stored "1.2" and installed "1.3"; both values are then rewritten so
							// the next login opens MainActivity.
							SharedPreferences perPreferences = getSharedPreferences(
									"jike", Context.MODE_PRIVATE);
							SharedPreferences.Editor guideEditor = perPreferences.edit();
							boolean isFirstIn = perPreferences.getBoolean(
									"isFirstIn", true);

							PackageManager pm = getPackageManager();
							PackageInfo pi;
							try {
								pi = pm.getPackageInfo(getPackageName(), 0);
								String version = pi.versionName;

								String history_version = perPreferences
										.getString("Version", "");

								if (isFirstIn || !history_version.equals(version)) {
									Intent intent = new Intent(
											LoginActivity.this,
											GuideActivity.class);
									guideEditor.putBoolean("isFirstIn", false);
									guideEditor.putString("Version", version);
									guideEditor.commit();

									startActivity(intent);
									// This screen finishes, then CloseActivityClass.exitNoClient
									// runs on the list it joined in onCreate.
									finish();
									CloseActivityClass.getinstance()
											.exitNoClient();
								} else {
									Intent intent = new Intent(
											LoginActivity.this,
											MainActivity.class);
									startActivity(intent);
									finish();
									CloseActivityClass.getinstance()
											.exitNoClient();
								}
							} catch (PackageManager.NameNotFoundException e) {
								// If the package info can't be read, no next screen is opened.
								e.printStackTrace();
							}
						}

						@Override
						public void onProgress(int progress, String status) {

						}

						// Acts only while isLogin is true, so an error that arrives after the
						// dialog was cancelled shows nothing.
						@Override
						public void onError(int code, String message) {
							if (isLogin) {
								isLogin = false;
								hideAlertDialog();
								showShortToast("登录失败");
							}
						}
					});
		} else {
			// Reached when the userId cookie is blank after a successful server login.
			isLogin = false;
			hideAlertDialog();
			showShortToast("服务器异常，登陆失败");
		}
	}

	/**
	 * Every finish, including the back key and the moves to the next screen, plays the scale-fade
	 * transition.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.scale_fade_in, R.anim.scale_fade_out);
	}

	/**
	 * Runs the OAuth grant; a non-empty uid in the returned bundle is required. Sina (type 3) then
	 * fetches the platform info map, which supplies its token and uid; the other platforms use the
	 * bundle directly.
	 */
	public void thirdLoginVerify(SHARE_MEDIA platform, final int type) {
		mController.doOauthVerify(LoginActivity.this, platform,
				new SocializeListeners.UMAuthListener() {

					@Override
					public void onStart(SHARE_MEDIA platform) {
						Log.e("message", "start");
					}

					@Override
					public void onError(SocializeException e,
							SHARE_MEDIA platform) {
						Log.e("message", "error");
						Toast.makeText(LoginActivity.this, "授权失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						Log.e("message", "ok");
						String uid = value.getString("uid");
						if (!TextUtils.isEmpty(uid)) {
							if (type == 3) {
								mController.getPlatformInfo(
										LoginActivity.this, platform,
										new SocializeListeners.UMDataListener() {
											@Override
											public void onStart() {
											}

											@Override
											public void onComplete(int status,
													Map<String, Object> info) {
												// A null info map ends the Sina flow with no
												// message.
												Log.e("info", String.valueOf(info));
												if (info != null) {
													thirdLogin(platform, null,
															info, type);
												}
											}
										});
							} else {
								thirdLogin(platform, value, null, type);
							}
						} else {
							Toast.makeText(LoginActivity.this, "授权失败...",
									Toast.LENGTH_LONG).show();

						}
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
						Toast.makeText(LoginActivity.this, "授权取消",
								Toast.LENGTH_SHORT).show();
					}
				});

	}

	/**
	 * Type 3 reads access_token and uid from the info map, and the other types read them from the
	 * OAuth bundle; type goes out as text, e.g. "2".
	 */
	private void thirdLogin(final SHARE_MEDIA platform, final Bundle value,
			final Map<String, Object> info, final int type) {
		String accessToken;
		String uid;
		if (type == 3) {
			accessToken = info.get("access_token").toString();
			uid = info.get("uid").toString();
		} else {
			accessToken = value.getString("access_token");
			uid = value.getString("uid");
		}
		RequestParams params = new RequestParams();

		params.addBodyParameter("accessToken", accessToken);
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("type", type + "");
		getHttpUtils().send(HttpRequest.HttpMethod.POST,
				Urls.getInstance().getLoginUrlWithThird(), params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						String result = EncryptUtil
								.decryptBASE64(responseInfo.result);
						com.alibaba.fastjson.JSONObject jsonObj = null;
						if (StringUtils.isNotBlank(result)) {
							jsonObj = JSON.parseObject(result);
							// success leads to doLogin with the returned IM password and token;
							// errorCode 1100000 sends the user to the registration flow for the
							// platform; any other reply goes to loginError.
							if (jsonObj.getBoolean("success")) {
								com.alibaba.fastjson.JSONObject data = jsonObj
										.getJSONObject("data");
								String imPassword = data
										.getString("imPassword");
								com.alibaba.fastjson.JSONObject token = data
										.getJSONObject("token");
								String loginToken = token
										.getString("loginToken");
								doLogin(imPassword, loginToken);
							} else if (jsonObj.getInteger("errorCode") == 1100000) {
								// 注册
								if (type == 1) {
									// 微信
									thirdRegisterWX(platform, value);
								} else if (type == 2) {
									// QQ
									thirdRegisterQQ(value);
								} else {
									// 新浪
									thirdRegisterSina(platform, info);
								}

							} else {
								loginError(jsonObj);
							}

						}

					}

					// msg is logged before the shared network-error handling.
					@Override
					public void onFailure(HttpException error, String msg) {
						Log.e("response error", msg);
						handleNetworkError();
					}

				});
	}

	/**
	 * Clears the flag, hides the dialog, shows the server msg when it is not blank (else the
	 * default string) and records user_login_result false.
	 */
	private void loginError(com.alibaba.fastjson.JSONObject jsonObj) {
		isLogin = false;
		hideAlertDialog();
		String defaultToastMsg = getString(R.string.login_err_tip);
		Toast.makeText(
				LoginActivity.this,
				StringUtils.isNotBlank(jsonObj.getString("msg")) ? jsonObj
						.getString("msg") : defaultToastMsg,
				Toast.LENGTH_SHORT).show();
		SharedPreferences.Editor editor = mShare.edit();
		editor.putBoolean("user_login_result", false);
		editor.commit();
	}

	/**
	 * Cookies are saved first because storeLocation, connectEaseMobServer and the block-list load
	 * all read the userId cookie. The chat login is asynchronous, so the block-list and
	 * server-time loads start before it finishes.
	 */
	private void doLogin(String IMPassword, String token) {

		// 保存cookie
		CookieUtil.saveCookies(LoginActivity.this, getHttpUtils());

		// 保存地理位置
		BaiduMapLocUtil.storeLocation(
				CookieUtil.getCookieValue(this, "userId"), lastLocation, db);

		connectEaseMobServer(IMPassword, token);

		// 黑名单列表
		String userId = CookieUtil.getCookieValue(this, "userId");
		if (!CommonUtils.isNullOrEmpty(userId)) {
			PomeloUtils.getInstance().loadBlockUserList(this, userId);
			PomeloUtils.getInstance().loadSeverTime(this);
		}
	}

	/**
	 * Fetches the WeChat profile; headimgurl fills both previewPath and path, while uid and token
	 * come from the original OAuth bundle. The map travels as a Serializable "userInfo" extra with
	 * type 1.
	 */
	private void thirdRegisterWX(SHARE_MEDIA platform, final Bundle value) {
		mController.getPlatformInfo(LoginActivity.this, platform,
				new SocializeListeners.UMDataListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(int status, Map<String, Object> info) {
						if (info != null) {
							String previewPath = info.get("headimgurl")
									.toString();
							String path = info.get("headimgurl").toString();
							String sex = info.get("sex").toString();
							String nickName = info.get("nickname").toString();
							String uid = value.getString("uid");
							String accessToken = value
									.getString("access_token");

							HashMap<String, Object> userInfo = new HashMap<String, Object>();
							userInfo.put("previewPath", previewPath);
							userInfo.put("path", path);
							userInfo.put("sex", sex);
							userInfo.put("nickName", nickName);
							userInfo.put("accessToken", accessToken);
							userInfo.put("uid", uid);
							userInfo.put("type", 1);
							Bundle bundle = new Bundle();
							bundle.putSerializable("userInfo", userInfo);

							Intent i = new Intent(LoginActivity.this,
									ThirdRegisterPhoneActivity.class);
							i.putExtras(bundle);
							startActivity(i);
						}
					}
				});

	}

	/**
	 * Calls QQ's get_user_info with the token, app id and openid from the OAuth bundle. This reply
	 * is parsed without Base64 decoding, unlike the app server's replies.
	 */
	private void thirdRegisterQQ(final Bundle value) {

		final String accessToken = value.getString("access_token");
		String openid = value.getString("openid");
		String appid = UMSocialUtil.QQ_APPID;
		final String uid = value.getString("uid");
		final String url = "https://graph.qq.com/user/get_user_info?access_token="
				+ accessToken
				+ "&oauth_consumer_key="
				+ appid
				+ "&openid="
				+ openid;

		getHttpUtils().send(HttpRequest.HttpMethod.GET, url, null,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						Log.e("response info", result);
						com.alibaba.fastjson.JSONObject userObj = JSON
								.parseObject(result);
						String previewPath = userObj
								.getString("figureurl_qq_2");
						String path = userObj.getString("figureurl_qq_2");
						// sex becomes "1" when gender equals "男", otherwise "0".
						String sex = (userObj.getString("gender").equals("男") ? "1"
								: "0");
						String nickName = userObj.getString("nickname");
						HashMap<String, Object> userInfo = new HashMap<String, Object>();
						userInfo.put("previewPath", previewPath);
						userInfo.put("path", path);
						userInfo.put("sex", sex);
						userInfo.put("nickName", nickName);
						userInfo.put("accessToken", accessToken);
						userInfo.put("uid", uid);
						userInfo.put("type", 2);
						Bundle bundle = new Bundle();
						bundle.putSerializable("userInfo", userInfo);
						Intent i = new Intent(LoginActivity.this,
								ThirdRegisterPhoneActivity.class);
						i.putExtras(bundle);
						startActivity(i);
					}

					// A failed profile request has no handling, so no registration screen opens.
					@Override
					public void onFailure(HttpException error, String msg) {

					}

				});
	}

	/**
	 * Uses the info map already fetched in thirdLoginVerify; gender is passed on as the platform
	 * gives it, and type is 3.
	 */
	private void thirdRegisterSina(SHARE_MEDIA platform,
			Map<String, Object> info) {

		if (info != null) {
			String previewPath = info.get("profile_image_url").toString();
			String path = info.get("profile_image_url").toString();
			String sex = info.get("gender").toString();
			String nickName = info.get("screen_name").toString();
			String accessToken = info.get("access_token").toString();
			String uid = info.get("uid").toString();
			HashMap<String, Object> userInfo = new HashMap<String, Object>();
			userInfo.put("previewPath", previewPath);
			userInfo.put("path", path);
			userInfo.put("sex", sex);
			userInfo.put("nickName", nickName);
			userInfo.put("accessToken", accessToken);
			userInfo.put("uid", uid);
			userInfo.put("type", 3);
			Bundle bundle = new Bundle();
			bundle.putSerializable("userInfo", userInfo);
			Intent i = new Intent(this, ThirdRegisterPhoneActivity.class);
			i.putExtras(bundle);
			startActivity(i);

		}

	}

	/**
	 * The Umeng SSO handler registered for this request code must receive the result, or an
	 * SSO-based grant never reaches the UMAuthListener in thirdLoginVerify.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/** 使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

}
