/*
 * Completes a phone registration for a user arriving from a third-party sign-in, then logs the new
 * account in and moves on to the app's next screen. onCreate reads a serializable map from the
 * intent extras and prefills the form. It downloads the given avatar on a worker thread and hands
 * it back through a Handler to be uploaded; the user may instead pick or capture a photo, which is
 * reduced, saved, cropped and uploaded. Upload completions fill two remote path fields that submit
 * requires, along with code, nickname, birthday and a password. A successful register response
 * starts a password login, then cookie storage, an IM login, saved credentials and a jump to a
 * guide or main screen, with isRegister and isLogin keeping submit and login from being started
 * twice.
 */
package com.priteno.qingqing.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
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
import com.priteno.core.configs.Constants;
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

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ContentView supplies the layout, and ViewUtils.inject in onCreate binds the ViewInject fields
 * and OnClick methods below; none of them may be used before that call.
 */
@ContentView(R.layout.third_register_layout)
public class ThirdRegisterActivity extends BaseActivity {

	@ViewInject(R.id.top_menu_back)
	private LinearLayout backBtn;
	
	@ViewInject(R.id.third_user_avatar)
	private RoundImageView avatarImage;
	
	@ViewInject(R.id.third_user_nickname)
	private EditTextWithClearBtn nickNameTxt;
	
	@ViewInject(R.id.third_user_pass)
	private EditTextWithClearBtn passTxt;
	
	@ViewInject(R.id.third_user_sex)
	private TextView userSexTxt;
	
	@ViewInject(R.id.third_user_birth_day)
	private TextView userBirthTxt;
	
	/**
	 * getcodeBtnLinear and codeTipLinear are shown alternately: the countdown shows the tip and
	 * hides the resend button until it finishes.
	 */
	@ViewInject(R.id.third_get_code_linear)
	private LinearLayout getcodeBtnLinear;
	
	@ViewInject(R.id.third_code_tip_linear)
	private LinearLayout codeTipLinear;
	
	@ViewInject(R.id.third_code_tip_txt)
	private TextView codeTipTxt;
	
	/**
	 * Holds the verification code the user types; submit sends it together with the current
	 * checkId.
	 */
	@ViewInject(R.id.third_code_txt)
	private EditTextWithClearBtn codeTxt;
	
	@ViewInject(R.id.third_add_user_avatar_btn)
	private LinearLayout addUserAvatarBtn;
	
	@ViewInject(R.id.top_menu_ok)
	private LinearLayout submitBtn;

	/**
	 * Identifier of the code request; it starts from the extras and is replaced whenever
	 * getCodeFunc receives a new one, and submit sends whichever value is current.
	 */
	private String checkId;
	
	/**
	 * Phone number from the extras; used to resend the code, as the upload key suffix, as the
	 * login account and as the account stored in shared preferences.
	 */
	private String telPhoneNum;
	
	/**
	 * Kept so a second tap does not open another source menu while one is showing.
	 */
	private AlertDialog selectPicDialog;
	
	/**
	 * Set when the camera is launched and read back in onActivityResult, since the camera writes
	 * the image to this file rather than returning it in the intent.
	 */
	private String newCapturePhotoPath;
	
	/**
	 * Output file of the current crop, remembered so a saved crop can be decoded and uploaded.
	 */
	private String cropOutPicPath;
	
	private DbUtils db;

	/**
	 * Birthday text built by the date picker; null until a date is chosen, which blocks submit.
	 */
	private String userBirth;
	
	private AlertDialog sexDialog;
	
	/**
	 * Folder for the downloaded third-party avatar, built once when the class loads.
	 */
	private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/qingqing_third_header/";
	
	private  SharedPreferences mShare;
	
	/**
	 * Map passed in the extras; read for prefill and again at submit for accessToken, uid and
	 * type.
	 */
	HashMap userInfo;
	
	public LocationClient mLocationClient = null;
    public BDLocationListener myListener = new MyLocationListener();
    
    /**
     * Latest non-null location result from MyLocationListener; while it is null, login is sent
     * without address info.
     */
    BDLocation lastLocation = null;
    
    /**
     * True from the start of a submit until validation fails, the user declines, the progress
     * dialog is cancelled or the request returns; a second submit is ignored meanwhile.
     */
    private boolean isRegister = false; 
    
    /**
     * True while a login request is in flight; set in checkLogined and cleared on cancel, login
     * error or IM failure. A successful register starts a login only when it is false.
     */
    private boolean isLogin = false;
	
	/**
	 * Order matters: views must be injected before startCountDown and initParam touch them, and
	 * userInfo must be read before initParam. The extras must hold a serializable userInfo map
	 * whose nickName, sex, checkId, phone and path values are non-null, because initParam calls
	 * toString on them. The countdown starts at once, so the resend button stays hidden for the
	 * first 60 seconds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		mShare = getSharedPreferences("userinfo_share_prefrence",MODE_PRIVATE);
		db = getDbUtils();
		userInfo = (HashMap) getIntent().getExtras().getSerializable("userInfo");
		startCountDown();
		initParam();
		startLocation();
	}

	/**
	 * The listener is registered before start so the first location result reaches lastLocation.
	 */
	private void startLocation() {
		mLocationClient = new LocationClient(this.getApplicationContext());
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
		// Location updates stop whenever the activity is paused; onDestroy issues the same stop.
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
	 * Created on the main thread, so handleMessage runs there and may touch views. Message 1001
	 * comes from the download thread once the avatar file is saved; the file is decoded for
	 * display and then uploaded from the same path.
	 */
	Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1001){
                try {
                    avatarImage.setImageBitmap(BitmapFactory.decodeStream(new FileInputStream(new File(ALBUM_PATH + "qingqing_header.jpg"))));
                    uploadImage(ALBUM_PATH + "qingqing_header.jpg");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
	};
    
	/**
	 * Downloads the avatar URL from the extras on a worker thread, since network access is not
	 * allowed on the main thread. On a malformed URL or an I/O error no message is sent, so no
	 * upload starts and the avatar paths stay empty until the user picks a picture.
	 */
	private void getBitmapFromNetWorkAndSaveToSDCard(final String imageUrl) {
		new Thread() {
            @Override
            public void run() {
            	try {
            		URL url = new URL(imageUrl);
            		InputStream imageStream = url.openStream();
            		Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
            		saveFile(bitmap, "qingqing_header.jpg");
                    handler.sendEmptyMessage(1001);
                    imageStream.close();
            	} catch (MalformedURLException e) {
            		e.printStackTrace();
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            }
        }.start();
    }
    
    /**
     * Writes the bitmap as JPEG at quality 80 into ALBUM_PATH, replacing an earlier file of the
     * same name; mkdir creates only the last folder level.
     */
    public void saveFile(Bitmap bm, String fileName) throws IOException {
        File dirFile = new File(ALBUM_PATH);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        File myCaptureFile = new File(ALBUM_PATH + fileName);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
        bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.flush();
        bos.close();
    }
	
	/**
	 * Prefills nickname and sex; sex values other than "0" or "1" leave the text and tag unset, so
	 * submit then sends a null sex. It also starts the avatar download.
	 */
	private void initParam() {
		nickNameTxt.setText(userInfo.get("nickName").toString());
		if(userInfo.get("sex").toString() != null && !userInfo.get("sex").equals("")){
			if(userInfo.get("sex").equals("0")) {
				userSexTxt.setText("女");
				userSexTxt.setTag(0);
			}
			if(userInfo.get("sex").equals("1")){
				userSexTxt.setText("男");
				userSexTxt.setTag(1);
			}
		}
		codeTxt.setTag(userInfo.get("checkId").toString());
		telPhoneNum = userInfo.get("phone").toString();
		checkId = userInfo.get("checkId").toString();
		getBitmapFromNetWorkAndSaveToSDCard(userInfo.get("path").toString());
	}
	
	/**
	 * Each call starts a new 60 second timer ticking once per second. onTick shows whole seconds
	 * left by integer division, e.g. 42800 ms shows 42, and onFinish brings the resend button
	 * back.
	 */
	private void startCountDown() {
		codeTipLinear.setVisibility(View.VISIBLE);
		getcodeBtnLinear.setVisibility(View.GONE);
		new CountDownTimer(60 * 1000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				codeTipTxt.setText(String.format(getResources().getString(R.string.register_to_regetcode), millisUntilFinished / 1000));
			}
			
			@Override
			public void onFinish() {
				codeTipLinear.setVisibility(View.GONE);
				getcodeBtnLinear.setVisibility(View.VISIBLE);
			}
		}.start();
	}
	
	/**
	 * Accepts any 11 character string; no digit check is done here.
	 */
	private boolean isMobileNum(String mobile) {
		return mobile.length() == 11;
	}
	
	/**
	 * True if any text field or the birthday has non-blank content, or the avatar view carries a
	 * tag. Because initParam prefills the nickname, this is true unless the user clears that
	 * field. isNotBlank already implies isNotEmpty.
	 */
	private boolean checkIsEdit() {
		return ((StringUtils.isNotBlank(codeTxt.getText().toString()) && StringUtils.isNotEmpty(codeTxt.getText().toString()))
				|| (StringUtils.isNotBlank(nickNameTxt.getText().toString()) && StringUtils.isNotEmpty(nickNameTxt.getText().toString())) 
				|| (StringUtils.isNotBlank(passTxt.getText().toString()) && StringUtils.isNotEmpty(passTxt.getText().toString()))
				|| (StringUtils.isNotBlank(userBirth) && StringUtils.isNotEmpty(userBirth))
				|| avatarImage.getTag() != null);
	}
	
	/**
	 * Asks for confirmation before discarding edits, otherwise finishes right away; onKeyDown
	 * applies the same rule to the hardware back key.
	 */
	@OnClick(R.id.top_menu_back)
	public void goBack(View v) {
		if (checkIsEdit()) {
			showAlertDialog("提示", "返回后已编辑信息将丢失，确定返回吗", new OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	finish();
	            }
	        }, new OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                hideAlertDialog();
	            }
	        }, null);
		} else {
			finish();
		}
	}
	
	/**
	 * Returning true for the back key keeps the default handling from finishing the activity
	 * before the user answers the dialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (checkIsEdit()) {
				showAlertDialog("提示", "返回后已编辑信息将丢失，确定返回吗", new OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	finish();
		            }
		        }, new OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                hideAlertDialog();
		            }
		        }, null);
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Item 0 requests a JPEG from a content picker; any other item launches the camera. Both
	 * results come back in onActivityResult under their request codes.
	 */
	@OnClick(R.id.third_add_user_avatar_btn)
	public void addUserAvatar(View v) {
		if ((selectPicDialog == null) || (selectPicDialog != null && !selectPicDialog.isShowing())) {
			selectPicDialog = new AlertDialog.Builder(this).setItems(
					R.array.selectPicWay, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {

							if (which == 0) {
								Intent intent = new Intent();
								/* 开启Pictures画面Type设定为image */
								intent.setType("image/jpeg");
								intent.addCategory(Intent.CATEGORY_OPENABLE);
								/* 使用Intent.ACTION_GET_CONTENT这个Action */
								intent.setAction(Intent.ACTION_GET_CONTENT);
								/* 取得相片后返回本画面 */
								startActivityForResult(intent, Constants.ACTIVITY_REQUEST.CODE_REQUEST_SELECT_IMAGE);

							} else {

								// The capture file name comes from the current time in
								// yyyy-MM-dd_HH-mm-ss form, so each capture gets its own file in
								// the external storage root.
								Intent i = new Intent(
										android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
								Date d = new Date();
								SimpleDateFormat formatter = new SimpleDateFormat(
										"yyyy-MM-dd_HH-mm-ss");
								String startTime = formatter.format(d);

								newCapturePhotoPath = Environment
										.getExternalStorageDirectory()
										.getAbsolutePath()
										+ "/"
										+ "+"
										+ startTime + "_big.jpg";
								i.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(
												newCapturePhotoPath)));

								startActivityForResult(i, Constants.ACTIVITY_REQUEST.CODE_REQUEST_CAPTURE_IMAGE);
							}

						}
					}).show();
		}
	}
	
	/**
	 * Resends the code to telPhoneNum. The regex masks every digit that has at least three digits
	 * before it and three after it, so 12345678901 is shown as 123*****901.
	 */
	@OnClick(R.id.third_get_code_linear)
	public void getCodeFunc(View v) {
		if (StringUtils.isNotBlank(telPhoneNum)) {
			if (isMobileNum(telPhoneNum)) {
				RequestParams params = new RequestParams();
				params.addBodyParameter("phone", telPhoneNum);
				String showTelNum = telPhoneNum.replaceAll("(?<=\\d{3})\\d(?=\\d{3})", "*");
				codeTipTxt.setText(String.format(getResources().getString(R.string.register_code_sended_tip), showTelNum));
				showProgressDialog("提示", "验证码获取中，请稍后...", null);
				getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().getTelCode(), params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
						LogUtils.d("start.....");
					}

					@Override
					public void onSuccess(com.valtano.xutils.http.ResponseInfo<String> responseInfo) {
						hideAlertDialog();
						// Responses arrive Base64 encoded and are decoded before parsing; a blank
						// result counts as failure. On success the new checkId replaces the old
						// one and the countdown restarts.
						String result = EncryptUtil.decryptBASE64(responseInfo.result);
						if (StringUtils.isNotBlank(result)) {
							com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
							if (jsonObj.getBoolean("success")) {
								showShortToast(R.string.register_getcode_success);
								checkId = jsonObj.getJSONObject("data").getString("checkId");
								startCountDown();
							} else {
								showShortToast(R.string.register_getcode_error);
							}
						} else {
							showShortToast(R.string.register_getcode_error);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						handleNetworkError();
					}
				});
			} else {
				showShortToast("系统异常");
			}
		} else {
			showShortToast("系统异常");
		}
	}
	
	/**
	 * Checks run in a fixed order: phone, code, nickname, birthday, password present, password at
	 * least 6 characters (a 5 character password is refused), then both uploaded avatar paths.
	 * Each failing branch shows a message and clears isRegister so the user can retry.
	 */
	@OnClick(R.id.top_menu_ok)
	public void submitRegisterInfo(View v) {
		if(!isRegister){
			isRegister = true;
			if (StringUtils.isNotBlank(telPhoneNum)) {
				if (StringUtils.isNotBlank(codeTxt.getText().toString())) {
					if(StringUtils.isNotBlank(nickNameTxt.getText().toString())){
						if(StringUtils.isNotBlank(userBirth)) {
							if(StringUtils.isNotBlank(passTxt.getText().toString())) {
								if (passTxt.getText().toString().length() >= 6) {
									if(!CommonUtils.isNullOrEmpty(normalPicPath) && !CommonUtils.isNullOrEmpty(thumPicPath)){
										// The last step confirms that sex cannot be changed later;
										// only the positive button sends the request, while the
										// negative one clears isRegister.
										showAlertDialog("提示", "性别信息注册后不可更改，是否确认？", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												showProgressDialog("提示", "提交中，请稍后...", new DialogInterface.OnCancelListener() {
									    			@Override
									    			public void onCancel(DialogInterface dialog) {
									    				isRegister = false;
									    			}
									    		});
												// The body combines the form values, both uploaded
												// paths, the sex tag (0, 1, or null if never set)
												// and the third-party accessToken, uid and type from
												// the extras.
												com.alibaba.fastjson.JSONObject userObj = new com.alibaba.fastjson.JSONObject();
												RequestParams params = new RequestParams();
												userObj.put("checkId", checkId);
												userObj.put("phone", telPhoneNum);
												userObj.put("code", codeTxt.getText().toString());
												userObj.put("password", passTxt.getText().toString());
												userObj.put("nickName", nickNameTxt.getText().toString());
												userObj.put("path", normalPicPath);
												userObj.put("previewPath", thumPicPath);
												userObj.put("sex", userSexTxt.getTag());
												userObj.put("birthday", userBirth);
												userObj.put("accessToken", userInfo.get("accessToken"));
												userObj.put("uid", userInfo.get("uid"));
												userObj.put("type", userInfo.get("type"));
												params.addBodyParameter(userObj);
												getHttpUtils().send(HttpRequest.HttpMethod.POST,
														Urls.getInstance().completeRegisterWithYhird(), params, new RequestCallBack<String>() {

													@Override
													public void onStart() {
														LogUtils.d("start.....");
													}

													@Override
													public void onSuccess(com.valtano.xutils.http.ResponseInfo<String> responseInfo) {
														hideAlertDialog();
														isRegister = false;
														// On a success flag the user is told and a login
														// starts unless one is already running; otherwise
														// the server's msg is shown when present, else a
														// generic message.
														String result = EncryptUtil.decryptBASE64(responseInfo.result);
														if (StringUtils.isNotBlank(result)) {
															com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
															if (jsonObj.getBoolean("success")) {
																String tip = getString(R.string.register_success);
																Toast.makeText(ThirdRegisterActivity.this, tip, Toast.LENGTH_SHORT).show();
																if(!isLogin)
																	checkLogined();
															} else {
																String showTip = getString(R.string.register_error_all);
																String tip = jsonObj.getString("msg");
																if (StringUtils.isNotBlank(tip)) {
																	showTip = tip;
																}
																Toast.makeText(ThirdRegisterActivity.this, showTip, Toast.LENGTH_SHORT).show();
															}
														} else {
															String tip = getString(R.string.register_error_all);
															Toast.makeText(ThirdRegisterActivity.this, tip, Toast.LENGTH_SHORT).show();
														}
													}

													@Override
													public void onFailure(HttpException error, String msg) {
														// isRegister is cleared on both outcomes so another
														// submit is possible.
														hideAlertDialog();
														isRegister = false;
														handleNetworkError();
														LogUtils.e(error.toString());
							                            LogUtils.e(msg);
													}
												});
											}
									    }, new DialogInterface.OnClickListener() {
									        @Override
									        public void onClick(DialogInterface dialog, int which) {
									        	isRegister = false;
									            hideAlertDialog();
									        }
									    }, null);
									}else{
										Toast.makeText(ThirdRegisterActivity.this, "头像不可为空", Toast.LENGTH_SHORT).show();
										isRegister = false;
										return;
									}
								} else {
									Toast.makeText(ThirdRegisterActivity.this, "密码不可小与六位", Toast.LENGTH_SHORT).show();
									isRegister = false;
								}
							} else {
								String tip = getString(R.string.register_error02);
								Toast.makeText(ThirdRegisterActivity.this, tip, Toast.LENGTH_SHORT).show();
								isRegister = false;
							}
						} else {
							Toast.makeText(ThirdRegisterActivity.this, "出生日期不可为空", Toast.LENGTH_SHORT).show();
							isRegister = false;
							return;
						}
					}else{
						showShortToast("昵称不能为空");
						isRegister = false;
						return;
					}
				} else {
					String tip = getString(R.string.register_error03);
					Toast.makeText(ThirdRegisterActivity.this, tip, Toast.LENGTH_SHORT).show();
					isRegister = false;
				}
			} else {
				String tip = getString(R.string.register_error01);
				Toast.makeText(ThirdRegisterActivity.this, tip, Toast.LENGTH_SHORT).show();
				isRegister = false;
			}
		}
	}
	
	/**
	 * Remembers outPath for the crop result and starts the crop screen with a width of 600; its
	 * result returns under Crop.REQUEST_CROP.
	 */
	private void cropImage(String inputPath, String outPath) {
		cropOutPicPath = outPath;
		new Crop(Uri.fromFile(new File(inputPath)))
		.output(Uri.fromFile(new File(outPath)))
		.withWidth(600).start(ThirdRegisterActivity.this);
	}
	
	private String normalPicPath;
	
	private String thumPicPath;
	
	
	/**
	 * Handles three results independently: a picked image, a finished crop and a camera capture.
	 * Picked and captured images are reduced and saved, then cropped from the saved full-size file
	 * into the thumbnail path that saveBitmapAndThumb01 returned.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == Constants.ACTIVITY_REQUEST.CODE_REQUEST_SELECT_IMAGE && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			ContentResolver cr = this.getContentResolver();
			try {
				Options opts = new Options();
				// A first pass with inJustDecodeBounds reads only the dimensions;
				// computeSampleSize turns them and the 1000000 limit into inSampleSize, and a
				// second pass decodes the reduced bitmap. The stream is opened again because the
				// first pass consumed it.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(cr.openInputStream(uri), null, opts);
				opts.inSampleSize = StorageManager.computeSampleSize(opts, -1, 1000000);
				opts.inJustDecodeBounds = false;
				Map<String, Object> map = StorageManager.saveBitmapAndThumb01(BitmapFactory.decodeStream(cr.openInputStream(uri), null, opts), 200, 200);
				cropImage((String)map.get("originalPic"), (String)map.get("thumbPic"));
			} catch (FileNotFoundException e) {
				Log.e("Exception", e.toString());
			}
		}
		
		// The crop outcome is read from the "result" extra instead of resultCode, and a null
		// intent is ignored; only a saved crop is shown and uploaded.
		if (requestCode == Crop.REQUEST_CROP && data != null) {
			int saveType = data.getIntExtra("result", 0);
			if (saveType == Crop.RESULT_SAVED) {
				avatarImage.setImageBitmap(BitmapFactory.decodeFile(cropOutPicPath));
				uploadImage(cropOutPicPath);
			} else if (saveType == Crop.RESULT_FAILED) {
				showShortToast("上传图片失败");
			}
		}
		
		// Same two-pass decoding as the picker branch, reading the file the camera wrote to
		// newCapturePhotoPath.
		if (requestCode == Constants.ACTIVITY_REQUEST.CODE_REQUEST_CAPTURE_IMAGE && resultCode == RESULT_OK) {
			
			Options opts = new Options();// 解析图片尺寸
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(newCapturePhotoPath, opts);
			final int maxSize = 1000000;
			opts.inSampleSize = StorageManager.computeSampleSize(opts, -1,
					maxSize);// 压缩图片
			opts.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(newCapturePhotoPath,
					opts);
	
			Map<String, Object> map = StorageManager.saveBitmapAndThumb01(bitmap, 200, 200);
			
			cropImage((String)map.get("originalPic"), (String)map.get("thumbPic"));
		}

	}
	
	/**
	 * Clears both uploaded paths first so paths from an earlier image cannot satisfy submit while
	 * this upload is pending. The key suffix is "_register_" plus the phone number, and results
	 * arrive in compleateHanlder.
	 */
	private void uploadImage(String imageUrl) {
		thumPicPath = "";
		normalPicPath = "";
		showProgressDialog("提示", "图片上传中，请稍后...", null);
		String randomStr = "_register_" + telPhoneNum;
		QiniuUtils.getInstance().uploadImage(this, imageUrl, randomStr, compleateHanlder, uploadOptions);
	}
	
	
	/**
	 * A completion with a non-empty name is sorted by substring: names containing the
	 * thumb_pic_space string set thumPicPath, names containing normal_pic_space set normalPicPath.
	 * The progress dialog closes with a success message only once both are set; a failed upload
	 * closes it at once and leaves its path unset.
	 */
	private UpCompletionHandler compleateHanlder = new UpCompletionHandler() {
		
		@Override
		public void complete(String filename, ResponseInfo info, JSONObject response) {
			if (!info.isOK()) {
				hideAlertDialog();
				showShortToast("上传图片失败");
			} else if (!CommonUtils.isNullOrEmpty(filename)) {
				// Logs whether the name matched the thumbnail marker; it changes no state.
				Log.i("test2222", filename.indexOf(getResources().getString(R.string.thumb_pic_space)) >= 0 ? "ture" : "false" );
				if (filename.indexOf(getResources().getString(R.string.thumb_pic_space)) >= 0) {
					thumPicPath = filename;
				}
				if (filename.indexOf(getResources().getString(R.string.normal_pic_space)) >= 0) {
					normalPicPath = filename;
				}
				
				if ((!CommonUtils.isNullOrEmpty(normalPicPath)) && (!CommonUtils.isNullOrEmpty(thumPicPath))) {
					hideAlertDialog();
					showShortToast("图片上传成功");
				}
			}
		}
	};
	
	/**
	 * Only the progress callback is supplied, and it just logs the percentage; the other options
	 * are null or false.
	 */
	private UploadOptions uploadOptions = new UploadOptions(null, null, false, new UpProgressHandler() {
		
		@Override
		public void progress(String filename, double percent) {
			Log.i("qiniu", filename + ": " + percent);
		}
	}, null);
	
	 /**
	  * Item 0 sets tag 0 and any other item tag 1; the tag is what submit sends as sex, while the
	  * text is only for display.
	  */
	 @OnClick(R.id.third_user_sex)
	 private void selectUserSex(View v) {
		 if ((sexDialog == null) || (sexDialog != null && !sexDialog.isShowing())) {
			 new AlertDialog.Builder(this).setItems(
						R.array.sexArray, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								if (which == 0) {
									userSexTxt.setTag(0);
									userSexTxt.setText("女");
								} else {
									userSexTxt.setTag(1);
									userSexTxt.setText("男");
								}
							}
						}).show();
		 }
	 }
	 
	 /**
	  * The picker opens at year 1990, month index 0 and day 1. monthOfYear is zero based, hence
	  * the +1; parts are not zero padded and a trailing space is kept, so monthOfYear 2 and day 5
	  * give a string ending in "-3-5 ".
	  */
	 @OnClick(R.id.third_user_birth_day)
	 private void selectBirthDay(View v) {
		 Dialog dateDialog = new DatePickerDialog(this, 
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							StringBuffer stringBuilder = new StringBuffer("");
							stringBuilder.append(year + "-" + (monthOfYear + 1)
									+ "-" + dayOfMonth + " ");
							userBirth = stringBuilder.toString();
							userBirthTxt.setText(userBirth);
						}

					}, 1990, 0, 1);
		  dateDialog.setTitle("请选择日期");
		  dateDialog.show();
	 }
	 
	 /**
	  * Every finish, including those after login, uses the scale and fade exit animation.
	  */
	 @Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.scale_fade_in, R.anim.scale_fade_out);
	}
	 
	 /**
	  * Logs in with the new phone and password. Without a network it only shows a toast and
	  * returns, leaving isLogin false. The address block is attached as addrInfo only when a
	  * location result exists and has a city code. The org.json object is converted to a fastjson
	  * object because that is the type addBodyParameter takes here.
	  */
	 private void checkLogined() {
			if (!CommonUtils.isNetWorkConnected(this)) {
				Toast.makeText(this, "未连接网络", Toast.LENGTH_SHORT).show();
				return;
			} else {
				RequestParams params = new RequestParams();
				org.json.JSONObject obj = new org.json.JSONObject();
				org.json.JSONObject addrObj = new org.json.JSONObject();
				try {
					obj.put("userAccount", telPhoneNum);
					obj.put("password",passTxt.getText().toString());
					if (lastLocation != null) {
						addrObj.put("addr", lastLocation.getAddrStr());
						addrObj.put("street", lastLocation.getStreet());
						addrObj.put("city", lastLocation.getCity());
						addrObj.put("cityId", lastLocation.getCityCode());
						addrObj.put("province", lastLocation.getProvince());
						addrObj.put("latitude", lastLocation.getLatitude());
						addrObj.put("longtitude", lastLocation.getLongitude());
						addrObj.put("district", lastLocation.getDistrict());
					
					if (lastLocation.getCityCode() != null) {
						obj.put("addrInfo", addrObj);
					}
					}
					params.addBodyParameter(com.alibaba.fastjson.JSONObject.parseObject(obj.toString()));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				showProgressDialog("提示", "正在进行登录，请稍后...",new DialogInterface.OnCancelListener() {
	    			@Override
	    			public void onCancel(DialogInterface dialog) {
	    				isLogin = false;
	    			}
	    		});
				// Set before sending so a later register response cannot start another login;
				// cancelling the progress dialog clears it.
				isLogin = true;
				getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().getLoginUrl(), params,
						new RequestCallBack<String>() {
							@Override
							public void onStart() {

							}

							@Override
							public void onLoading(long total, long current, boolean isUploading) {
							}

							@Override
							public void onSuccess(com.valtano.xutils.http.ResponseInfo<String> responseInfo) {
								String result = EncryptUtil.decryptBASE64(responseInfo.result);
								if (StringUtils.isNotBlank(result)) {
									try {
										com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
										// A success without data logs in with a derived IM
										// password and no token; otherwise the server supplies
										// both. A blank response or a parse error takes no further
										// step.
										if (jsonObj.getBoolean("success")) {
											com.alibaba.fastjson.JSONObject data = jsonObj.getJSONObject("data");
											if (data == null) {
												doLogin(null, null);
											} else {
												String imPassword = data.getString("imPassword");
												String token = data.getJSONObject("token").getString("loginToken");
												doLogin(imPassword, token);
											}
										} else {
											loginError(jsonObj);
										}
									} catch (com.alibaba.fastjson.JSONException e) {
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
	  * Logs into the IM service as the userId cookie saved by doLogin. Without a server IM
	  * password, one is derived as SHA1 of MD5(password plus userId) followed by a fixed suffix. A
	  * missing userId cookie ends the login with an error toast.
	  */
	 private void connectEaseMobServer(final String IMPassword,final String token) {
			
			String userId = CookieUtil.getCookieValue(this, "userId");
			if(StringUtils.isNotBlank(userId) && StringUtils.isNotEmpty(userId)) {
				String loginPassword = null;
				if (IMPassword == null) {
					loginPassword = EncryptUtil.SHA1(EncryptUtil.MD5(passTxt.getText().toString() + userId) + "iPriteno");
				} else {
					loginPassword = IMPassword; 
				}
				
				final String password = loginPassword;

				EMChatManager.getInstance().login(userId,loginPassword, new EMCallBack() {
					
					@Override
					public void onSuccess() {
						
						hideAlertDialog();
						// After IM login the account, password, IM password, token, user id and
						// login name are saved for later sessions, and the application context
						// gets the current user.
						SharedPreferences.Editor editor = mShare.edit();
						editor.putString("userAccount_share", telPhoneNum);
						editor.putString("userPass_share", passTxt.getText().toString());
						editor.putBoolean("user_login_result",true);
						editor.putString("userAccount_impassword", IMPassword == null ? "" : IMPassword);
						editor.putString("userAccount_token", token == null ? "" : token);
						editor.putString("userAccount_ID", CookieUtil.getCookieValue(ThirdRegisterActivity.this, "userId"));
						editor.putString("user_login_name", CookieUtil.getCookieValue(ThirdRegisterActivity.this, "userAccount"));
			            editor.commit();
			            
			            
			            String userId = CookieUtil.getCookieValue(ThirdRegisterActivity.this, "userId");
						OcApplicationContext.currentUserNick = CookieUtil.getCookieValue(ThirdRegisterActivity.this, "userAccount");
						OcApplicationContext.getInstance().setUserName(userId);
						OcApplicationContext.getInstance().setPassword(password);
						// If loading groups or conversations throws, the session is logged out,
						// the failure is reported on the UI thread and navigation is skipped.
						try {
							EMGroupManager.getInstance().loadAllGroups();
							EMChatManager.getInstance().loadAllConversations();
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								public void run() {
									isLogin = false;
									OcApplicationContext.getInstance().logout(null);
									showShortToast("登录失败");
								}
							});
							return;
						}
						boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(OcApplicationContext.currentUserNick.trim());
						if (!updatenick) {
							Log.e("LoginActivity", "update current user nick fail");
						}
						// 首次启动或版本更新后进入引导界面
				        SharedPreferences perPreferences = getSharedPreferences("jike", MODE_PRIVATE);
						SharedPreferences.Editor guideEditor = perPreferences.edit();
						// A first run, or a versionName differing from the stored one, opens the
						// guide screen and records the version; otherwise the main screen opens,
						// and both branches finish this activity.
						boolean isFirstIn = perPreferences.getBoolean("isFirstIn", true);
						PackageManager pm = getPackageManager();
				        try {
				            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
				            String version = pi.versionName;
				            String history_version=perPreferences.getString("Version", "");
				            if( isFirstIn|| !history_version.equals(version)){
				            	Intent intent = new Intent(ThirdRegisterActivity.this, GuideActivity.class);
				            	guideEditor.putBoolean("isFirstIn", false);
			                    guideEditor.putString("Version", version);
			                    guideEditor.commit();
				                startActivity(intent);
				                finish();
				            }else{
				            	 Intent intent = new Intent(ThirdRegisterActivity.this, MainActivity.class);
				                 startActivity(intent);
				                 finish();
				            }
				        } catch (PackageManager.NameNotFoundException e) {
				            e.printStackTrace();
				        }
					}

					@Override
					public void onProgress(int progress, String status) {
					}

					// Failure is reported only while isLogin is set, so an error after the user
					// cancelled the login dialog shows nothing.
					@Override
					public void onError(int code, String message) {
						if(isLogin){
							isLogin = false;
							hideAlertDialog();
							showShortToast("登录失败");
						}
					}
				});
				
			} else {
				isLogin = false;
				hideAlertDialog();
				showShortToast("服务器异常，登陆失败");
			}
		}
	 
	 /**
	  * Ends a failed login: clears isLogin, shows the server msg or a default text, and stores
	  * user_login_result as false.
	  */
	 private void loginError(com.alibaba.fastjson.JSONObject jsonObj) {
			isLogin = false;
			hideAlertDialog();
			String defaultToastMsg = getString(R.string.login_err_tip);
			Log.e("error", "登录出错了");
			Toast.makeText(this, StringUtils.isNotBlank(jsonObj.getString("msg")) ? jsonObj.getString("msg") : defaultToastMsg,Toast.LENGTH_SHORT).show();
			SharedPreferences.Editor editor = mShare.edit();
			editor.putBoolean("user_login_result",false);
            editor.commit();
		}
	 
	 /**
	  * Cookies are saved first because the userId cookie read by storeLocation,
	  * connectEaseMobServer and the block-list load comes from them. The block list and server
	  * time are loaded only when a userId is present.
	  */
	 private void doLogin(String IMPassword,String token) {
			CookieUtil.saveCookies(this, getHttpUtils());
			BaiduMapLocUtil.storeLocation(CookieUtil.getCookieValue(this, "userId"),lastLocation, db);
			connectEaseMobServer(IMPassword,token);
			String userId = CookieUtil.getCookieValue(this, "userId");
			if (!CommonUtils.isNullOrEmpty(userId)) {
				PomeloUtils.getInstance().loadBlockUserList(this, userId);
				PomeloUtils.getInstance().loadSeverTime(this);
			}
		}
	 
	 /**
	  * Keeps the latest non-null location result for the login request; POI callbacks are ignored.
	  */
	 public class MyLocationListener implements BDLocationListener {

			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null) {
					lastLocation = location;
				}
			}

			@Override
			public void onReceivePoi(BDLocation poiLocation) {

			}
		}
}
