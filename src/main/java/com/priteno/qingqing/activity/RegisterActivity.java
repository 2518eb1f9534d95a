/*
 * Runs the sign-up screen: the user gets an SMS code, picks or takes an avatar photo, fills in
 * nickname, sex, birth date and password, submits, and on success is logged in straight away. Data
 * comes from two places: the code request, which records telPhoneNum and checkId, and the avatar
 * chain (pick or capture, downscale and save, crop, upload), which fills normalPicPath and
 * thumPicPath. submitRegisterInfo refuses to send until both have run. A successful registration
 * calls checkLogined, whose response passes through doLogin into connectEaseMobServer; that method
 * stores the session in shared preferences and opens the guide or main screen. The Baidu location
 * client started in onCreate feeds lastLocation, which the login request and doLogin use. The
 * flags isSend, isRegister and isLogin block duplicate requests while one is pending, and cancel
 * listeners and result callbacks clear them again.
 */
package com.priteno.qingqing.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.easemob.EMCallBack;
import com.easemob.applib.utils.CommonUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.EditTextWithClearBtn;
import com.priteno.core.ui.widget.RoundImageView;
import com.priteno.core.ui.widget.cropimage.Crop;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.core.utils.StorageManager;
import com.priteno.qingqing.R;
import com.priteno.qingqing.app.OcApplicationContext;
import com.priteno.qingqing.pomeloClient.utils.PomeloUtils;
import com.priteno.qingqing.profile.util.BaiduMapLocUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.util.LogUtils;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

@ContentView(R.layout.register_layout)
public class RegisterActivity extends BaseActivity {
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick, a camera capture and the
	 * crop screen's result apart.
	 */
	private static final int REQUESTCODE_UPDATEAVATAR_LOCATION = 10003;
	private static final int REQUESTCODE_UPDATEAVATAR_CAMERA = 10004;
	private static final int REQUESTCODE_CROP = 6709;

	@ViewInject(R.id.oc_phone_txt)
	private EditTextWithClearBtn phoneTxt;
	@ViewInject(R.id.oc_user_pass)
	private EditTextWithClearBtn passTxt;
	@ViewInject(R.id.oc_user_nickname)
	private EditTextWithClearBtn nickNameTxt;
	@ViewInject(R.id.oc_code_txt)
	private EditTextWithClearBtn codeTxt;
	@ViewInject(R.id.oc_code_tip_txt)
	private TextView codeTipTxt;
	@ViewInject(R.id.code_tip_linear)
	private LinearLayout codeTipLinear;
	@ViewInject(R.id.get_code_linear)
	private LinearLayout getcodeBtnLinear;
	@ViewInject(R.id.top_menu_back)
	private LinearLayout backBtn;
	@ViewInject(R.id.top_menu_ok)
	private Button submitBtn;
	@ViewInject(R.id.start_protocol_btn)
	private TextView start_protocol_btn;
	// 头像图片
	@ViewInject(R.id.register_user_avatar)
	private RoundImageView avatarImage;
	@ViewInject(R.id.add_user_avatar_btn)
	private LinearLayout addUserAvatarBtn;
	private android.app.AlertDialog selectPicDialog;
	private android.app.AlertDialog sexDialog;
	@ViewInject(R.id.user_sex)
	private TextView userSexTxt;
	@ViewInject(R.id.user_birth_day)
	private TextView userBirthTxt;// 出生日期
	/**
	 * Output file of the current crop, set by cropImage. After upload, the avatar view is filled
	 * by decoding this local file, not by downloading the uploaded image.
	 */
	private String cropOutPicPath;
	private SharedPreferences mShare;
	/**
	 * The number captured when a code send starts. Registration and login use this value, not
	 * whatever the phone field shows later.
	 */
	private String telPhoneNum;// 手机号码
	/**
	 * Despite the Path names, thumPicPath and normalPicPath hold the upload keys reported by
	 * compleateHanlder, not local files. Both must be non-empty before submitRegisterInfo will
	 * send.
	 */
	private String thumPicPath;// 缩略图
	private String normalPicPath;// 大图
	/**
	 * Id that the server returns with a sent SMS code. It is sent together with the typed code in
	 * the registration body.
	 */
	private String checkId;// 验证码id
	private DbUtils db;
	// 获取当前位置的地理信息操作相关
	public LocationClient mLocationClient = null;
	/**
	 * Listener that copies non-null location fixes into lastLocation.
	 */
	public BDLocationListener myListener = new MyLocationListener();
	/**
	 * Latest location fix, or null if none has arrived. checkLogined adds address details to the
	 * login body only when this is set.
	 */
	BDLocation lastLocation = null;
	/**
	 * Re-entry guards: isRegister for submit, isSend for the SMS request and isLogin for the login
	 * chain. Each is set before its request and cleared by its callbacks or cancel listener.
	 */
	private boolean isRegister = false;
	private boolean isSend = false;
	private boolean isLogin = false;
	/**
	 * File the camera is told to write to through EXTRA_OUTPUT. onActivityResult reads the photo
	 * back from this path.
	 */
	private String newCapturePhotoPath;// 相机拍照后的大图保存路径

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before anything touches the @ViewInject fields, which stay null until
		// injection.
		ViewUtils.inject(this);
		// Preference file where connectEaseMobServer and loginError record the login outcome.
		mShare = getSharedPreferences("userinfo_share_prefrence",
				MODE_PRIVATE);
		db = getDbUtils();
		// Location starts as soon as the screen opens, so a fix can arrive while the form is
		// filled in, before checkLogined reads lastLocation.
		startLocation();
	}

	/**
	 * 开始地图定位
	 */
	private void startLocation() {
		mLocationClient = new LocationClient(getApplicationContext());
		// The listener is registered before start() so the first fix reaches lastLocation.
		mLocationClient.registerLocationListener(myListener); // 注册监听函数
		BaiduMapLocUtil.initLocation(mLocationClient);
		mLocationClient.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking; paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		// Location is started only in onCreate. Once paused, the client stays stopped and
		// lastLocation keeps whatever fix came before.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		super.onDestroy();
	}

	/**
	 * 发送短信验证码
	 * 
	 * @param v
	 */
	@OnClick(R.id.send_check_code_btn)
	public void seneCheckCode(View v) {
		final String phone = phoneTxt.getText().toString();
		// 验证手机号格式
		if (phoneTxt.getText() != null && StringUtils.isNotBlank(phone)
				&& StringUtils.isNotEmpty(phone)) {
			// The only format rule is exactly 11 characters. For example, a 10-character entry
			// shows register_tip02 and no request is made.
			if (phone.length() != 11) {
				showShortToast(R.string.register_tip02);
			} else {
				// TODO 判断验证码是否已被发送
				if (!isSend) {
					// Set before the request, so repeated taps are ignored until the progress
					// dialog is cancelled or the request returns.
					isSend = true;
					telPhoneNum = phone;// 记录用户输入的手机号
					showProgressDialog("提示", "验证码发送中，请稍后...",
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									isSend = false;
								}
							});
					RequestParams params = new RequestParams();
					params.addBodyParameter("phone", phone);
					getHttpUtils().send(HttpRequest.HttpMethod.POST,
							Urls.getInstance().getTelCode(), params,
							new RequestCallBack<String>() {

								@Override
								public void onStart() {
								}

								@Override
								public void onLoading(long total, long current,
										boolean isUploading) {
								}

								@Override
								public void onSuccess(
										com.valtano.xutils.http.ResponseInfo<String> responseInfo) {
									hideAlertDialog();
									isSend = false;
									// The body passes through EncryptUtil.decryptBASE64 before
									// JSON parsing: success is a boolean, data.checkId is read on
									// success and msg on failure. A blank result is dropped
									// without a message.
									String result = EncryptUtil
											.decryptBASE64(responseInfo.result);
									if (StringUtils.isNotBlank(result)) {
										try {
											com.alibaba.fastjson.JSONObject jsonObj = JSON
													.parseObject(result);
											if (jsonObj.getBoolean("success")) {
												showShortToast("验证码发送成功");
												checkId = jsonObj
														.getJSONObject("data")
														.getString("checkId");
												// The countdown starts only after the server
												// confirms, so a failed send leaves the get-code
												// button visible.
												startCountDown();
											} else {
												showShortToast("验证码发送失败，错误原因："
														+ jsonObj
																.getString("msg"));
											}
										} catch (JSONException e) {
											// Malformed JSON is only logged. The dialog was
											// already hidden and isSend reset above.
											e.printStackTrace();
										}

									}
								}

								@Override
								public void onFailure(HttpException error,
										String msg) {
									isSend = false;
									handleNetworkError();
								}
							});
				}
			}
		} else {
			showShortToast(R.string.register_tip01);
			isSend = false;
		}

	}

	/** 验证码发送后开始倒计时 */
	private void startCountDown() {
		// Swaps the get-code button for the countdown text, then swaps back when the timer
		// finishes. The timer is not stored in a field, so nothing here can cancel it early.
		codeTipLinear.setVisibility(View.VISIBLE);
		getcodeBtnLinear.setVisibility(View.GONE);
		// 总共60秒，每1秒回调一次
		CountDownTimer timer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long time) {// 每次倒数的时候都会调用此方法
				// Shows whole seconds left by integer division. For example, 42999 ms remaining
				// displays 42.
				codeTipTxt.setText(String.format(getResources().getString(
						R.string.register_to_regetcode), (time / 1000)));// 设置显示文本

			}

			@Override
			public void onFinish() {
				codeTipLinear.setVisibility(View.GONE);// 隐藏倒计时文本
				getcodeBtnLinear.setVisibility(View.VISIBLE);// 显示获取验证码按钮
			}
		};
		timer.start();// 开始倒计时

	}

	/**
	 * 验证手机格式
	 * 
	 */
	private boolean isMobileNum(String mobile) {
		// Checks only the length; the characters are not checked for digits.
		return mobile.length() == 11;
	}

	/**
	 * 检查用户是否输入了相关信息
	 * 
	 * @return true表示用户已经编辑了信息，false表示没有
	 */
	private boolean checkIsEdit() {
		// True when the code, nickname or password field or the birth date holds non-blank text,
		// or when the avatar view carries a tag. The phone field alone does not count. isNotBlank
		// already implies isNotEmpty, so each pair acts as a single blank check.
		if ((StringUtils.isNotBlank(codeTxt.getText().toString()) && StringUtils
				.isNotEmpty(codeTxt.getText().toString()))
				|| (StringUtils.isNotBlank(nickNameTxt.getText().toString()) && StringUtils
						.isNotEmpty(nickNameTxt.getText().toString()))
				|| (StringUtils.isNotBlank(passTxt.getText().toString()) && StringUtils
						.isNotEmpty(passTxt.getText().toString()))
				|| (StringUtils.isNotBlank(userBirth) && StringUtils
						.isNotEmpty(userBirth)) || avatarImage.getTag() != null) {
			return true;
		}
		return false;
	}

	@OnClick(R.id.top_menu_back)
	public void goBack(View v) {
		// Both back paths, this button and the hardware key in onKeyDown, ask for confirmation
		// only when checkIsEdit finds input.
		if (checkIsEdit()) {
			showAlertDialog("提示", "返回后已编辑信息将丢失，确定返回吗",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							RegisterActivity.this.finish();
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							hideAlertDialog();
						}
					}, null);
		} else {
			this.finish();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default handler does not close the screen
		// while the dialog waits for an answer.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (checkIsEdit()) {
				showAlertDialog("提示", "返回后已编辑信息将丢失，确定返回吗",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								RegisterActivity.this.finish();
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								hideAlertDialog();
							}
						}, null);
			} else {
				this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 添加用户头像
	 * 
	 * @param v
	 */
	@OnClick({ R.id.register_user_avatar, R.id.add_user_avatar_btn })
	public void addUserAvatar(View v) {
		// A new chooser is built only when none is showing, so repeated taps on the avatar or its
		// add button don't stack dialogs.
		if (selectPicDialog == null
				|| (selectPicDialog != null && !selectPicDialog.isShowing())) {
			selectPicDialog = new android.app.AlertDialog.Builder(this)
					.setItems(R.array.selectPicWay,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Item 0 of selectPicWay opens a picker limited to JPEG
									// content; any other item launches the camera.
									if (which == 0) {// 从相册中选取
										Intent intent = new Intent();
										/* 开启Pictures画面Type设定为image */
										intent.setType("image/jpeg");
										/* 使用Intent.ACTION_GET_CONTENT这个Action */
										intent.addCategory(Intent.CATEGORY_OPENABLE);
										intent.setAction(Intent.ACTION_GET_CONTENT);
										startActivityForResult(intent,
												REQUESTCODE_UPDATEAVATAR_LOCATION);
									} else {// 拍照获取
										// 调用系统的拍照功能
										Intent intent = new Intent(
												MediaStore.ACTION_IMAGE_CAPTURE);
										// 指定调用相机拍照后照片的储存路径
										Date date = new Date();
										SimpleDateFormat formatter = new SimpleDateFormat(
												"yyyy-MM-dd_HH-mm-ss");
										// The path joins the external storage root, a '+' prefix
										// and a timestamp to the second. Two captures within the
										// same second therefore share one file.
										newCapturePhotoPath = Environment
												.getExternalStorageDirectory()
												.getAbsolutePath()
												+ "/"
												+ "+"
												+ formatter.format(date)
												+ "_big"
												+ ".jpg";
										intent.putExtra(
												MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(new File(
														newCapturePhotoPath)));
										startActivityForResult(
												intent,
												REQUESTCODE_UPDATEAVATAR_CAMERA);
									}

								}
							}).show();
		}
	}

	/** 获取手机验证码 */
	public void getCodeFunc(View v) {
		// TODO 获取手机验证码
		if (StringUtils.isNotBlank(telPhoneNum)) {
			// Resends a code to the number that seneCheckCode recorded. Without a recorded
			// 11-character number, it only shows a generic error toast.
			if (isMobileNum(telPhoneNum)) {
				RequestParams params = new RequestParams();
				params.addBodyParameter("phone", telPhoneNum);
				// 提示文本中显示隐去中间位数的手机号
				String showTelNum = telPhoneNum.replaceAll(
						"(?<=\\d{3})\\d(?=\\d{3})", "*");
				// The regex replaces every digit that has at least three digits before and after
				// it. For example, 12345678901 becomes 123*****901 in the tip text.
				codeTipTxt.setText(String.format(getResources().getString(
						R.string.register_code_sended_tip), showTelNum));
				showProgressDialog("提示", "验证码获取中，请稍后...", null);
				getHttpUtils().send(HttpRequest.HttpMethod.POST,
						Urls.getInstance().getTelCode(), params,
						new RequestCallBack<String>() {
							@Override
							public void onStart() {
								LogUtils.d("start.....");
							}

							@Override
							public void onSuccess(
									com.valtano.xutils.http.ResponseInfo<String> responseInfo) {
								hideAlertDialog();
								String result = EncryptUtil
										.decryptBASE64(responseInfo.result);
								if (StringUtils.isNotBlank(result)) {
									com.alibaba.fastjson.JSONObject jsonObj = JSON
											.parseObject(result);
									if (jsonObj.getBoolean("success")) {
										showShortToast(R.string.register_getcode_success);
										// The new checkId overwrites the old one, so registration
										// sends the id from the latest successful request.
										checkId = jsonObj.getJSONObject("data")
												.getString("checkId");
										// 开始倒计时
										startCountDown();
									} else {
										showShortToast(R.string.register_getcode_error);
									}
								} else {
									showShortToast(R.string.register_getcode_error);
								}
							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
								handleNetworkError();
							}
						});
			} else {
				showShortToast("系统异常");// 理论上是不会走到这一步的
			}
		} else {
			showShortToast("系统异常");// 理论上是不会走到这一步的
		}

	}

	/** 提交用户注册信息 */
	@OnClick(R.id.top_menu_ok)
	public void submitRegisterInfo(View v) {
		// isRegister blocks re-entry while validation, the confirm dialog or the request is
		// pending. Each failed check below clears it, so the user can fix the field and retry.
		if (!isRegister) {
			isRegister = true;
			// 判断信息的完整性
			if (StringUtils.isNotBlank(telPhoneNum)) {
				if (StringUtils.isNotBlank(codeTxt.getText().toString())) {
					if (StringUtils.isNotBlank(nickNameTxt.getText()
							.toString())) {
						if (StringUtils.isNotBlank(userBirth)) {
							if (StringUtils.isNotBlank(passTxt.getText().toString())) {// 判断密码是否为空
								// Counts characters. For example, 'abc12' (5) is rejected and
								// 'abc123' (6) passes.
								if (passTxt.getText().toString().length() >= 6) {// 密码长度验证
									if (CommonUtils.isNullOrEmpty(normalPicPath)
											|| CommonUtils
													.isNullOrEmpty(thumPicPath)) {

										Toast.makeText(this, "头像不可为空",
												Toast.LENGTH_SHORT).show();
										isRegister = false;
									} else {
										// The dialog asks the user to confirm the sex choice,
										// which cannot change after registration. Only the
										// positive button sends the request.
										showAlertDialog("提示",
												"性别信息注册后不可更改，是否确认？",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														showProgressDialog(
																"提示",
																"提交中，请稍后...",
																new DialogInterface.OnCancelListener() {

																	@Override
																	public void onCancel(
																			DialogInterface dialog) {
																		isRegister = false;
																	}
																});
														// All fields go into one fastjson object handed to
														// addBodyParameter. sex is the Integer tag set by
														// selectUserSex (0 or 1), and path/previewPath are
														// the upload keys.
														com.alibaba.fastjson.JSONObject userObj = new com.alibaba.fastjson.JSONObject();
														RequestParams params = new RequestParams();
														userObj.put("checkId",
																checkId);
														userObj.put("phone",
																telPhoneNum);
														userObj.put(
																"code",
																codeTxt.getText()
																		.toString());
														userObj.put(
																"password",
																passTxt.getText()
																		.toString());
														userObj.put(
																"nickName",
																nickNameTxt
																		.getText()
																		.toString());
														userObj.put("path",
																normalPicPath);
														userObj.put("previewPath",
																thumPicPath);
														userObj.put("sex",
																userSexTxt
																		.getTag());
														userObj.put("birthday",
																userBirth);
														params.addBodyParameter(userObj);

														getHttpUtils()
																.send(HttpRequest.HttpMethod.POST,
																		Urls.getInstance()
																				.completeRegister(),
																		params,
																		new RequestCallBack<String>() {

																			@Override
																			public void onStart() {
																				LogUtils.d("start.....");
																			}

																			@Override
																			public void onSuccess(
																					com.valtano.xutils.http.ResponseInfo<String> responseInfo) {
																				hideAlertDialog();
																				// Cleared on any response, so a rejected attempt can
																				// be resubmitted.
																				isRegister = false;
																				String result = EncryptUtil
																						.decryptBASE64(responseInfo.result);
																				if (StringUtils
																						.isNotBlank(result)) {
																					com.alibaba.fastjson.JSONObject jsonObj = JSON
																							.parseObject(result);
																					if (jsonObj
																							.getBoolean("success")) {
																						String tip = RegisterActivity.this
																								.getString(R.string.register_success);
																						Toast.makeText(
																								RegisterActivity.this,
																								tip,
																								Toast.LENGTH_SHORT)
																								.show();
																						// Skips login if a login chain is already running.
																						if (!isLogin) {
																							checkLogined();
																						}

																					} else {
																						String showTip = RegisterActivity.this
																								.getString(R.string.register_error_all);
																						String tip = jsonObj
																								.getString("msg");
																						// The server's msg replaces the generic
																						// register_error_all text when it is non-blank.
																						if (StringUtils
																								.isNotBlank(tip)) {
																							showTip = tip;
																						}
																						Toast.makeText(
																								RegisterActivity.this,
																								showTip,
																								Toast.LENGTH_SHORT)
																								.show();
																					}
																				} else {
																					String tip = RegisterActivity.this
																							.getString(R.string.register_error_all);
																					Toast.makeText(
																							RegisterActivity.this,
																							tip,
																							Toast.LENGTH_SHORT)
																							.show();
																				}
																			}

																			@Override
																			public void onFailure(
																					HttpException error,
																					String msg) {
																				hideAlertDialog();
																				// A network failure also re-enables submit, after
																				// hiding the dialog.
																				isRegister = false;
																				handleNetworkError();
																				LogUtils.e(error
																						.toString());
																				LogUtils.e(msg);
																			}
																		});
													}
												}, new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														isRegister = false;
														hideAlertDialog();
													}
												}, null);
									}

								} else {
									Toast.makeText(this, "密码不可小与六位",
											Toast.LENGTH_SHORT).show();
									isRegister = false;
								}

							} else {
								String tip = getString(R.string.register_error02);
								Toast.makeText(this, tip, Toast.LENGTH_SHORT)
										.show();
								isRegister = false;
							}

						} else {
							Toast.makeText(this, "出生日期不可为空",
									Toast.LENGTH_SHORT).show();
							isRegister = false;
						}

					} else {
						showShortToast("昵称不能为空");
						isRegister = false;
					}
				} else {
					String tip = getString(R.string.register_error03);
					Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
					isRegister = false;
				}
			} else {
				String tip = getString(R.string.register_error01);
				Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
				isRegister = false;
			}
		}

	}

	/**
	 * 裁剪图片
	 * 
	 * @param inputPath
	 *            输入的路径
	 * @param outPath
	 *            输出路径
	 */
	private void cropImage(String inputPath, String outPath) {
		cropOutPicPath = outPath;
		// The input file is cropped into outPath at an output width of 600. The path is remembered
		// first so the crop result branch knows which file to upload.
		new Crop(Uri.fromFile(new File(inputPath)))
				.output(Uri.fromFile(new File(outPath))).withWidth(600)
				.start(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Gallery result: the image is decoded twice. The first pass uses inJustDecodeBounds to
		// read the size without allocating pixels, the second uses the computed sample size. Each
		// pass opens a fresh stream because the first one is used up.
		if (requestCode == REQUESTCODE_UPDATEAVATAR_LOCATION && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			ContentResolver cr = this.getContentResolver();
			try {
				// 从sdcard中获取到图片的bitmap格式
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(cr.openInputStream(uri), null, opts);
				// Passes -1 and 1000 * 1000 to StorageManager.computeSampleSize as its two limits.
				// The result divides the decoded width and height.
				opts.inSampleSize = StorageManager.computeSampleSize(opts, -1,
						1000 * 1000);
				opts.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeStream(cr
						.openInputStream(uri), null, opts);
				// 保存到sdcard中
				Map<String, Object> pathMap = StorageManager
						.saveBitmapAndThumb01(bitmap, 200, 200);
				// 对图片进行裁剪
				cropImage((String) pathMap.get("originalPic"),
						(String) pathMap.get("thumbPic"));
			} catch (FileNotFoundException e) {
				Log.e("Exception", e.toString());
			}
		}
		// The crop branch checks data, not resultCode, and reads the outcome from the intent's
		// result extra. A saved crop is uploaded, a failure shows a toast, and any other value is
		// ignored.
		if (requestCode == REQUESTCODE_CROP && data != null) {
			int saveType = data.getIntExtra("result", 0);
			if (saveType == Crop.RESULT_SAVED) {
				Log.e("cropOutPicPath", cropOutPicPath);
				uploadImage(cropOutPicPath);// 上传图片到七牛
			} else if (saveType == Crop.RESULT_FAILED) {
				showShortToast("上传图片失败");
			}

		}
		// Camera result: the photo is read from newCapturePhotoPath, then downscaled, saved and
		// cropped the same way as a gallery pick.
		if (requestCode == REQUESTCODE_UPDATEAVATAR_CAMERA && resultCode == RESULT_OK) {
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			// 首先不加载图片,仅获取图片尺寸
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(newCapturePhotoPath, opts);
			// 按最多约一百万像素计算采样率
			final int maxNumOfPixels = 1000 * 1000;
			opts.inSampleSize = StorageManager.computeSampleSize(opts, -1,
					maxNumOfPixels);
			opts.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(newCapturePhotoPath, opts);
			// 保存相机拍照的原图到本地
			Map<String, Object> pathMap = StorageManager
					.saveBitmapAndThumb01(bitmap, 200, 200);
			// saveBitmapAndThumb01 returns the saved files under originalPic and thumbPic. The
			// original is the crop input and the thumbPic path receives the crop output, which is
			// the file later uploaded.
			cropImage((String) pathMap.get("originalPic"),
					(String) pathMap.get("thumbPic"));// 对系统相机生成的原图进行裁剪
		}
	}

	/**
	 * Sorts each completed key by the resource marker it contains: thumb_pic_space fills
	 * thumPicPath and normal_pic_space fills normalPicPath, and a key holding both fills both.
	 * Only when both are set does it hide the dialog and show the cropped local file. A failed
	 * upload hides the dialog and leaves the keys unset, which later blocks submission.
	 */
	private UpCompletionHandler compleateHanlder = new UpCompletionHandler() {
		@Override
		public void complete(String key, ResponseInfo info, JSONObject response) {
			if (!info.isOK()) {
				hideAlertDialog();
				showShortToast("上传图片失败");
			} else if (!CommonUtils.isNullOrEmpty(key)) {
				Log.i("test2222",
						key.indexOf(getResources().getString(
								R.string.thumb_pic_space)) >= 0 ? "ture"
								: "false");
				if (key.indexOf(getResources().getString(
						R.string.thumb_pic_space)) >= 0) {// 若包含拇指图的空间标识则为缩略图
					thumPicPath = key;
				}
				if (key.indexOf(getResources().getString(
						R.string.normal_pic_space)) >= 0) {// 若包含原图标识则为原图
					normalPicPath = key;
				}
				if (!CommonUtils.isNullOrEmpty(normalPicPath)
						&& !CommonUtils.isNullOrEmpty(thumPicPath)) {
					hideAlertDialog();
					showShortToast("图片上传成功");
					avatarImage
							.setImageBitmap(BitmapFactory
									.decodeFile(cropOutPicPath));// 直接从本地取图片过来
					addUserAvatarBtn.setVisibility(View.INVISIBLE);
				}
			}

		}
	};
	/**
	 * The options only log progress per key. The other arguments are null or false.
	 */
	private UploadOptions uploadOptions = new UploadOptions(null, null, false,
			new UpProgressHandler() {
				public void progress(String key, double percent) {
					Log.i("qiniu", key + ": " + percent);
				}
			}, null);

	/**
	 * 上传图片到七牛云存储
	 * 
	 * @param imageUrl
	 */
	private void uploadImage(String imageUrl) {
		// Clearing both keys first means a key left over from an earlier avatar cannot pair with
		// one from this upload in compleateHanlder.
		thumPicPath = "";
		normalPicPath = "";
		showProgressDialog("提示", "图片上传中，请稍后...", null);
		// This fixed suffix is passed to QiniuUtils.uploadImage along with the local file, the
		// handler and the options.
		String randomStr = "_register_header";
		QiniuUtils.getInstance().uploadImage(RegisterActivity.this, imageUrl,
				randomStr, compleateHanlder, uploadOptions);
	}

	/**
	 * 选择用户性別
	 * 
	 * @param v
	 */
	@OnClick(R.id.select_sex_btn)
	private void selectUserSex(View v) {
		// Item 0 of sexArray sets tag 0 and the text 女; any other item sets tag 1 and 男.
		// submitRegisterInfo sends the tag.
		if (sexDialog == null
				|| (sexDialog != null && !sexDialog.isShowing())) {
			new android.app.AlertDialog.Builder(this).setItems(
					R.array.sexArray, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {// 女
								userSexTxt.setTag(0);// 女
								userSexTxt.setText("女");
							} else {// 男
								userSexTxt.setTag(1);// 男
								userSexTxt.setText("男");
							}

						}
					}).show();
		}
	}

	/**
	 * 选择出生日期
	 * 
	 * @param v
	 */
	@OnClick(R.id.select_birth_btn)
	private void selectBirthDay(View v) {
		Dialog dateDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						StringBuffer stringBuilder = new StringBuffer("");
						// monthOfYear is zero-based, hence the +1. The text has no zero padding
						// and keeps a trailing space, and it is sent to the server exactly as
						// shown.
						stringBuilder.append(year + "-" + (monthOfYear + 1)
								+ "-" + dayOfMonth + " ");
						userBirth = stringBuilder.toString();
						userBirthTxt.setText(userBirth);
					}
				} // 绑定监听器
				, 1990, 0, 1);
		dateDialog.setTitle("请选择日期");
		dateDialog.show();
	}

	/**
	 * Birth date text from selectBirthDay. It stays null until a date is picked, and checkIsEdit
	 * and submitRegisterInfo treat null as blank.
	 */
	private String userBirth;

	@OnClick(R.id.user_protocol_txt)
	private void GotoProtocol(View v) {
		Intent intent = new Intent(this, ProtocolActivity.class);
		this.startActivity(intent);
	}

	/**
	 * 退出当前页面
	 */
	@Override
	public void finish() {
		super.finish();
		// Every finish, including those after login, plays the scale-fade transition.
		overridePendingTransition(R.anim.scale_fade_in, R.anim.scale_fade_out);
	}

	/**
	 * 检查登录状态
	 */
	private void checkLogined() {
		// With no network it only shows a toast, and the user stays on this screen even though
		// registration succeeded.
		if (!CommonUtils.isNetWorkConnected(this)) {
			Toast.makeText(this, "未连接网络", Toast.LENGTH_SHORT).show();
		} else {
			RequestParams params = new RequestParams();
			// The body is built as an org.json object, then reparsed into a fastjson object for
			// addBodyParameter, the same type submitRegisterInfo passes.
			JSONObject obj = new JSONObject();
			JSONObject addrObj = new JSONObject();
			try {
				obj.put("userAccount", telPhoneNum);
				obj.put("password", passTxt.getText().toString());
				// 如果位置信息不为空
				if (lastLocation != null) {
					addrObj.put("addr", lastLocation.getAddrStr());
					addrObj.put("street", lastLocation.getStreet());
					addrObj.put("city", lastLocation.getCity());
					addrObj.put("cityId", lastLocation.getCityCode());
					addrObj.put("province", lastLocation.getProvince());
					addrObj.put("latitude", lastLocation.getLatitude());
					addrObj.put("longtitude", lastLocation.getLongitude());
					addrObj.put("district", lastLocation.getDistrict());
					// addrInfo is attached only when the fix has a city code. Otherwise the filled
					// addrObj is dropped and login sends only account and password.
					if (lastLocation.getCityCode() != null) {// 当前城市Id不为空

						obj.put("addrInfo", addrObj);
					}
				}
				params.addBodyParameter(com.alibaba.fastjson.JSONObject
						.parseObject(obj.toString()));
			} catch (org.json.JSONException e1) {
				e1.printStackTrace();
			}
			showProgressDialog("提示", "正在进行登录，请稍后...",
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							isLogin = false;
						}
					});
			// Set before sending so the register callback won't start a second login; the cancel
			// listener clears it.
			isLogin = true;
			getHttpUtils().send(HttpRequest.HttpMethod.POST,
					Urls.getInstance().getLoginUrl(), params,
					new RequestCallBack<String>() {

						@Override
						public void onStart() {
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onSuccess(com.valtano.xutils.http.ResponseInfo<String> responseInfo) {
							String result = EncryptUtil
									.decryptBASE64(responseInfo.result);
							if (StringUtils.isNotBlank(result)) {
								try {
									com.alibaba.fastjson.JSONObject jsonObj = JSON
											.parseObject(result);
									if (jsonObj.getBoolean("success")) {
										com.alibaba.fastjson.JSONObject data = jsonObj
												.getJSONObject("data");
										// 没有返回imPassword时由前端根据密码和userId生成环信登录密码
										if (data == null) {// 有时候data会为空
											doLogin(null, null);
										} else {
											String imPassword = data
													.getString("imPassword");
											String token = data.getJSONObject(
													"token").getString(
													"loginToken");
											doLogin(imPassword, token);
										}
									} else {
										loginError(jsonObj);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							handleNetworkError();
						}
					});
		}
	}

	/**
	 * 连接环信服务器并进行登录
	 */
	private void connectEaseMobServer(final String IMPassword,
			final String token) {
		// 如果imPassword为空，则由密码和userId生成登录环信的密码，否则直接使用imPassword
		final String userId = CookieUtil.getCookieValue(this, "userId");
		// 验证服务器返回id是否有效
		if (!StringUtils.isNotBlank(userId) || !StringUtils.isNotEmpty(userId)) {
			// A blank userId cookie ends the chain here, clearing isLogin and the progress dialog.
			isLogin = false;
			hideAlertDialog();
			showShortToast("服务器异常，登陆失败");
			return;
		}
		String loginPassword;
		// Without a server-given IM password, the chat password is the SHA1 of the MD5 of the
		// typed password plus userId, with a fixed suffix added before SHA1.
		if (IMPassword == null) {
			loginPassword = EncryptUtil.SHA1(EncryptUtil.MD5(passTxt.getText()
					.toString() + userId) + "iPriteno");
		} else {
			loginPassword = IMPassword;
		}
		// Final copy so the callback can pass the same password to OcApplicationContext.
		final String password = loginPassword;
		EMChatManager.getInstance().login(userId, loginPassword, new EMCallBack() {

			@Override
			public void onSuccess() {
				hideAlertDialog();
				// Stores the account, typed password, IM password and token (empty string when
				// null), user id and login name, and marks the login as successful.
				SharedPreferences.Editor editor = mShare.edit();
				editor.putString("userAccount_share", telPhoneNum);
				editor.putString("userPass_share", passTxt
						.getText().toString());
				editor.putBoolean("user_login_result", true);
				editor.putString("userAccount_impassword", IMPassword==null?"":IMPassword);
				editor.putString("userAccount_token", token==null?"":token);
				editor.putString("userAccount_ID", CookieUtil.getCookieValue(RegisterActivity.this, "userId"));
				editor.putString("user_login_name", CookieUtil.getCookieValue(RegisterActivity.this, "userAccount"));
				editor.commit();
				String userId = CookieUtil.getCookieValue(RegisterActivity.this, "userId");
				 // 并将登陆密码通过setPassword()接口设置在ApplicationContext中
				OcApplicationContext.currentUserNick = CookieUtil.getCookieValue(RegisterActivity.this, "userAccount");
				OcApplicationContext.getInstance().setUserName(userId);
				OcApplicationContext.getInstance().setPassword(password);
				// If loading groups or conversations throws, isLogin is cleared and the chat
				// session is logged out on the UI thread. The callback then returns before either
				// screen is opened.
				try {
					// ** 第一次登录或者之前logout后再登录，加载所有本地群和回话
					EMGroupManager.getInstance().loadAllGroups();
					EMChatManager.getInstance().loadAllConversations();
				} catch (Exception e) {
					e.printStackTrace();
					// 取好友或者群聊失败，不让进入主页面
					runOnUiThread(new Runnable() {
						public void run() {
							isLogin = false;
							OcApplicationContext.getInstance().logout(null);
							showShortToast("登录失败");
						}
					});
					return;
				}
				// update current user's display name for APNs
				boolean updatenick = EMChatManager.getInstance()
						.updateCurrentUserNick(
								OcApplicationContext.currentUserNick.trim());
				// A failed nick update is only logged; login continues.
				if (!updatenick) {
					Log.e("LoginActivity", "update current user nick fail");
				}
				SharedPreferences preferences = getSharedPreferences("jike",
						MODE_PRIVATE);
				SharedPreferences.Editor guideEditor = preferences.edit();
				// isFirstIn defaults to true, so a device with no saved jike entries goes to the
				// guide.
				boolean isFirstIn = preferences.getBoolean("isFirstIn", true);
				// 判断应用之前有没有启动过
				PackageManager pm = getPackageManager();
				try {
					PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
					String version = pi.versionName;
					String history_version = preferences.getString("Version",
							"");

					// The guide opens on first run or whenever versionName differs from the stored
					// Version; a missing stored value reads as "", which no real version matches.
					// Both keys are updated, so the next login with the same version goes to
					// MainActivity.
					if (isFirstIn || !history_version.equals(version)) {
						Intent intent = new Intent(RegisterActivity.this,
								GuideActivity.class);
						guideEditor.putBoolean("isFirstIn", false);
						guideEditor.putString("Version", version);
						guideEditor.commit();
						startActivity(intent);
						finish();
					} else {// 不是第一次启动

						Intent intent = new Intent(RegisterActivity.this,
								MainActivity.class);
						startActivity(intent);
						finish();
					}
				} catch (PackageManager.NameNotFoundException e) {
					// If the package lookup fails, no screen is opened and this one stays.
					e.printStackTrace();
				}

			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String message) {
				// 环信本身的登陆
				if (isLogin) {
					isLogin = false;
					RegisterActivity.this.hideAlertDialog();
					RegisterActivity.this.showShortToast("登录失败");
				}
			}
			
		});

	}
	
	/**
	 * 登录错误
	 */
	private void loginError(com.alibaba.fastjson.JSONObject jsonObj) {
		isLogin = false;
		RegisterActivity.this.hideAlertDialog();
		// Uses login_err_tip when the server's msg is blank, and records user_login_result false
		// so stored login state shows the failure.
		String defaultToastMsg = getString(R.string.login_err_tip);
		Log.e("error", "登录出错了");
		Toast.makeText(
				this,
				StringUtils.isNotBlank(jsonObj.getString("msg")) ? jsonObj
						.getString("msg") : defaultToastMsg, Toast.LENGTH_SHORT)
				.show();
		SharedPreferences.Editor editor = mShare.edit();
		editor.putBoolean("user_login_result", false);
		editor.commit();
	}

	/**
	 * 执行登陆操作
	 * 
	 * @param IMPassword
	 *            登陆环信的密码
	 * @param token
	 *            本次登陆的token
	 */
	private void doLogin(String IMPassword, String token) {
		// 将登陆返回的cookie保存至本地，用于下次网络请求使用
		CookieUtil.saveCookies(RegisterActivity.this, RegisterActivity.this
				.getHttpUtils());
		// 登录完成后保存地址信息
		BaiduMapLocUtil.storeLocation(
				CookieUtil.getCookieValue(RegisterActivity.this, "userId"),
				lastLocation, db);
		// 登陆环信服务器
		connectEaseMobServer(IMPassword, token);
		// Cookies are saved first because storeLocation, connectEaseMobServer and this lookup all
		// read userId from them. The chat login is asynchronous, so the blocked-user list and
		// server time loads start without waiting for it.
		String userId = CookieUtil.getCookieValue(RegisterActivity.this, "userId");
		if(!CommonUtils.isNullOrEmpty(userId)){
			// 加载屏蔽人列表和服务器时间
			PomeloUtils.getInstance().loadBlockUserList(RegisterActivity.this, userId);
			PomeloUtils.getInstance().loadSeverTime(RegisterActivity.this);
		}		
	}

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Null callbacks are ignored, so lastLocation only ever moves to a newer non-null fix.
			if (location != null) {
				lastLocation = location;
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {

		}
	}
}
