/*
 * Runs a radar-style matching screen. On creation it reads the saved age type and sex filters and
 * POSTs them to a match-request URL. On success it uses the returned id to start a socket match
 * through PomeloCmdManager while looping pulse animations. Match results arrive on
 * pomeloListenHandler, which stops matching and forwards a positive result to mHander; mHander
 * shows a UserInfoDialog whose buttons either open ChatActivity or request a new match. The
 * isSearching flag is shared by the scan button, the animation loop and the socket callbacks, and
 * the handler and match listener registered in onCreate are detached when the page closes.
 */
package com.priteno.qingqing.activity;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.priteno.core.configs.Constants;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.app.OcApplicationContext;
import com.priteno.qingqing.app.widget.UserInfoDialog;
import com.priteno.qingqing.pomeloClient.PomeloCmdManager;
import com.priteno.qingqing.pomeloClient.inter.DataResult;
import com.priteno.qingqing.pomeloClient.listener.PomeloMatchListener;
import com.valtano.gc.materialdesign.widgets.DropDownMenu;
import com.valtano.netease.pomelo.DataCallBack;
import com.valtano.netease.pomelo.DataEvent;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 雷达匹配页面
 *
 */
@ContentView(R.layout.radar_search_activity)
public class RadarSearchActivity extends BaseActivity {

	/**
	 * Keys in the "userinfo_share_prefrence" preferences holding the chosen filters; onCreate
	 * reads both with a default of 1.
	 */
	public static final String USER_MATCH_AGE_TYPE 	= "user_match_age_type";
	public static final String USER_MATCH_SEX 	= "user_match_sex";
	
	/**
	 * Built lazily by getHttpUtils so later requests reuse one client carrying the app cookies.
	 */
	private HttpUtils httpUtils;

	@ViewInject(R.id.top_menu_close)
	private LinearLayout closeBtn;
	
	@ViewInject(R.id.scan_btn)
	private RelativeLayout scanBtn;
	
	@ViewInject(R.id.config_btn)
	private LinearLayout configBtn;

	@ViewInject(R.id.top_menu)
	private View topMenu;

	@ViewInject(R.id.radar_img)
	private ImageView radarbttom;

	private AnimationSet grayAnimal;

	@ViewInject(R.id.radar_top_img)
	private ImageView radartop;

	@ViewInject(R.id.radar_bttom_img01)
	private ImageView mAnnularImg01;

	@ViewInject(R.id.radar_bttom_img)
	private ImageView mAnnularImg;

	@ViewInject(R.id.radar_imageing)
	private ImageView radarImg;

	private UserInfoDialog userInfoDialog;
	private SharedPreferences mShare;
	/**
	 * True while a match runs or is being started; the scan button uses it to choose between
	 * stopping and restarting, and the white pulse's end checks it before looping again.
	 */
	private boolean isSearching = true;
	/**
	 * Id from the data field of the match-request response, passed to startMatchUser.
	 */
	private String statusUserActiveId;
	
	private DropDownMenu dropDownMenu;
	/**
	 * Current filters, sent as decimal strings both in the HTTP request and in socket commands.
	 */
	private int selectedAgeType;
	private int selectedSex;
	
	@Override
	public HttpUtils getHttpUtils() {
		// Cookie store and the 3000 ms cache expiry are applied only when the client is first
		// built.
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
			// 2.0, 设置全局连接的cookie到httpClient
			httpUtils.configCookieStore(CookieUtil.getCookies(this));
			// 2.1, 设置请求缓存时间
			httpUtils.configCurrentHttpCacheExpiry(3000);
		}
		return httpUtils;
	}
	
	
	/**
	 * Tells the socket server to move on from the given user; the reply is ignored.
	 */
	private void switchUserCMD(String username){
		
		PomeloCmdManager.getInstance().switchUser(username, new DataCallBack() {			
			@Override
			public void responseData(JSONObject message) {
				
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		mShare = getSharedPreferences("userinfo_share_prefrence",MODE_PRIVATE);
		// Registered before any match starts so that match results are posted to
		// pomeloListenHandler.
		OcApplicationContext.getPomeloHelper().setListenHandler(pomeloListenHandler);
		
		// The filters must be loaded before getStatusUserId, which sends them.
		selectedAgeType = mShare.getInt(USER_MATCH_AGE_TYPE, 1);
		selectedSex 	= mShare.getInt(USER_MATCH_SEX, 1);

		getStatusUserId();

		addSocketListner();
	}
	

	@OnClick(R.id.config_btn)
	private void toggleConfigMenu(View v){
		// A tap while the menu is open closes it and restores the transparent top bar.
		if( dropDownMenu!=null && dropDownMenu.isShowing()){
			dropDownMenu.dismiss();
			topMenu.setBackgroundColor(getResources().getColor(R.color.transparent));
		}else{
			// The menu's confirm listener saves the choices with a synchronous commit, then sends
			// the new conditions over the socket; it does not repeat the HTTP match request.
			dropDownMenu = new DropDownMenu(this, selectedAgeType, selectedSex, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedAgeType = dropDownMenu.getSelectedType();
					selectedSex = dropDownMenu.getSelectedSex();
					
					SharedPreferences.Editor edit = mShare.edit();
					edit.putInt(USER_MATCH_SEX, selectedSex);
					edit.putInt(USER_MATCH_AGE_TYPE, selectedAgeType);
					edit.commit();
					
					PomeloCmdManager.getInstance().switchMatchCondition(RadarSearchActivity.this, selectedSex+"", selectedAgeType+"", new DataCallBack() {
						@Override
						public void responseData(JSONObject message) {
							
						}
					});
				}
			}, null);
			dropDownMenu.show();
			topMenu.setBackgroundColor(Color.parseColor("#FF6666"));
		}
	}



	/**
	 * First step of a match: POSTs the filters, Base64-decodes the reply and parses it as JSON.
	 * When success is true, data becomes statusUserActiveId and the socket match starts with
	 * isChange "0"; otherwise the server's msg is toasted. A blank decoded body does nothing.
	 */
	private void getStatusUserId() {
		// 构建请求参数
		RequestParams params = new RequestParams();
		params.addBodyParameter("wantAge",selectedAgeType+"");
		params.addBodyParameter("wantSex",selectedSex+"");

		HttpUtils http = getHttpUtils();

		// Changes the shared client's cache expiry from 3000 to 20 ms for this and later requests.
		http.configCurrentHttpCacheExpiry(20);

		// 发送POST请求
		http.send(HttpRequest.HttpMethod.POST, Urls.getInstance()
				.submitMatchRequests(), params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
					}

					@Override
					// 关键是这里获取到的responseInfo.result就是服务器返回回来的值，根据这个你可以进行任何的处理了。
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = EncryptUtil
								.decryptBASE64(responseInfo.result);// 获取数据
						if (StringUtils.isNotBlank(result)) {
							try {
								com.alibaba.fastjson.JSONObject jsonObj = JSON
										.parseObject(result);
								if (jsonObj.getBoolean("success") == true) {
									statusUserActiveId = jsonObj
											.getString("data");
									startPomeloMatch("0");
								} else {
									showShortToast(jsonObj.getString("msg"));
								}
							} catch (com.alibaba.fastjson.JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.e(error.toString());
						LogUtils.e(msg);
					}
				});

	}

	@OnClick(2131559033)
	private void startSearching(View v) {
		// Toggles: a running match is stopped, otherwise a full restart goes through the HTTP
		// request again.
		if (isSearching) {
			stopPomeloMatch();
		} else {
			getStatusUserId();
		}
	}

	/**
	 * Stops every animation and hides the rings and top image; radarImg stays visible so its icon
	 * can show the current state.
	 */
	private void clearAllAnimations(){
		radarImg.clearAnimation();
		radartop.clearAnimation();
		mAnnularImg.clearAnimation();
		mAnnularImg01.clearAnimation();
		radarbttom.clearAnimation();
		radarbttom.setVisibility(View.GONE);
		mAnnularImg.setVisibility(View.GONE);
		mAnnularImg01.setVisibility(View.GONE);
		radartop.setVisibility(View.GONE);
	}


	@Override
	public void finish() {
		super.finish();
		// Replaces the default exit transition with a scale-and-fade-out.
		overridePendingTransition(0, R.anim.scale_fade_out01);
	}

	/**
	 * isChange is "0" after a fresh request and "1" when the partner switched away. isSearching
	 * and the scanning icon are set before the server answers; a true DataResult starts both
	 * animations, a false one clears isSearching so the next tap restarts through getStatusUserId.
	 * Any response posts message 8004 to pomeloListenHandler.
	 */
	private void startPomeloMatch(String isChange) {
		isSearching = true;
		radarImg.setImageDrawable(getResources().getDrawable(R.drawable.radar_button_icon_scaning));
		clearAllAnimations();

		PomeloCmdManager.getInstance().startMatchUser(RadarSearchActivity.this,
				statusUserActiveId, isChange, selectedSex+"", selectedAgeType+"", new DataCallBack() {

					@Override
					public void responseData(JSONObject message) {
						pomeloListenHandler.sendEmptyMessage(8004);
					}
				}, new DataResult() {
					@Override
					public void result(boolean result) {
						if (result) {
							startAnima();// 开始匹配;
							startcircularAnima();// 同心圆匹配动画;
							isSearching = true;
						} else {
							isSearching = false;
						}
					}
				});
	}


	/**
	 * The stopped icon and cleared animations appear only when the DataResult is true, so the page
	 * keeps showing a scan if the stop is refused.
	 */
	private void stopPomeloMatch() {
		PomeloCmdManager.getInstance().stopMatchUser(
				RadarSearchActivity.this, new DataCallBack() {

					@Override
					public void responseData(JSONObject message) {
						pomeloListenHandler.sendEmptyMessage(8004);
					}
				}, new DataResult() {
					@Override
					public void result(boolean result) {
						if (result) {
							isSearching = false;
							radarImg.setImageDrawable(getResources().getDrawable(R.drawable.radar_button_icon_stop));
							clearAllAnimations();
						}
					}
				});
	}


	/**
	 * Stops the match and detaches the socket listener and match listener before returning
	 * RESULT_OK.
	 */
	@OnClick(R.id.top_menu_close)
	private void closeRadarActivity(View v) {

		// 停止匹配;
		stopPomeloMatch();

		Intent i = getIntent();
		// 清除Socket监听;
		OcApplicationContext.hxSDKHelper.removeSocketLisener();
		// 取消聊天监听
		OcApplicationContext.getPomeloHelper().unRegisterPomeloMatchListener();
		finish();
		setResult(RESULT_OK, i);// 返回成功标志
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With no partner dialog showing, back detaches the listeners and finishes; isSearching is
		// cleared either way, so the pulse loop stops after its current cycle, and the key still
		// reaches super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (userInfoDialog == null || !userInfoDialog.isShowing()) {
				OcApplicationContext.hxSDKHelper.removeSocketLisener();
				OcApplicationContext.getPomeloHelper().unRegisterPomeloMatchListener();
				finish();
			}
			isSearching = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Rotating sweep on the centre image; the linear interpolator keeps the speed constant.
	 */
	private void startAnima() {
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_animation);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		radarImg.startAnimation(operatingAnim);
	}

	/**
	 * One pulse cycle: the gray image grows at once, the white top image at 400 ms and the rings
	 * at 600 ms. The loop continues from the white pulse's end, so with its 900 ms duration a new
	 * cycle starts about 400 + 900 = 1300 ms after the previous one.
	 */
	private void startcircularAnima() {
		grayAnimal = playHeartbeatAnimation();
		radarbttom.startAnimation(grayAnimal);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startwhiteAnimal();
			}
		}, 400);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startannularAnimat();
			}
		}, 600);

	}

	/**
	 * Grows the view from 30% to 80% about its centre over 1200 ms and keeps the final size
	 * (fillAfter).
	 */
	private AnimationSet playHeartbeatAnimation() {
		AnimationSet animationSet = new AnimationSet(true);
		ScaleAnimation sa = new ScaleAnimation(0.3f, 0.8f, 0.3f, 0.8f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		sa.setDuration(1200);// 设置动画持续时间
		sa.setFillAfter(true);
		sa.setRepeatCount(0);
		sa.setInterpolator(new LinearInterpolator());
		animationSet.addAnimation(sa);
		return animationSet;
	}

	private void startwhiteAnimal() {
		AnimationSet whiteAnimal = playHeartbeatAnimation();
		// A duration set on an AnimationSet is pushed down to its children, so this replaces the
		// 1200 ms scale with 900 ms.
		whiteAnimal.setRepeatCount(0);
		whiteAnimal.setDuration(900);
		radartop.setVisibility(View.VISIBLE);
		radartop.startAnimation(whiteAnimal);

		whiteAnimal.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				mAnnularImg.setVisibility(View.GONE);
				mAnnularImg01.setVisibility(View.GONE);
				radartop.setVisibility(View.GONE);

				// Restarts the cycle only while searching; clearing isSearching ends the loop
				// here.
				if (isSearching) {
					startcircularAnima();
				}
			}
		});
	}

	/**
	 * Two rings expand and fade at different rates, each hiding itself when its own animation
	 * ends.
	 */
	private void startannularAnimat() {
		mAnnularImg.setVisibility(View.VISIBLE);
		mAnnularImg01.setVisibility(View.VISIBLE);

		// 三色环动画1
		AnimationSet annularAnimat = getAnimAnnular();
		// 三色环动画2
		AnimationSet annularAnimat01 = getAnimAnnular01();

		annularAnimat.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				mAnnularImg.setVisibility(View.GONE);
			}
		});

		annularAnimat01.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				mAnnularImg01.setVisibility(View.GONE);
			}
		});

		mAnnularImg.startAnimation(annularAnimat);
		mAnnularImg01.startAnimation(annularAnimat01);
	}

	/**
	 * Ring that grows from 1.0 to 2.4 times its size while fading from full to 0.1 opacity; the
	 * set's 1000 ms duration is pushed to both children.
	 */
	private AnimationSet getAnimAnnular() {
		AnimationSet animationSet = new AnimationSet(true);
		ScaleAnimation sa = new ScaleAnimation(1.0f, 2.4f, 1.0f, 2.4f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		AlphaAnimation aAnimation = new AlphaAnimation(1.0f, 0.1f);
		animationSet.addAnimation(aAnimation);
		animationSet.setDuration(1000);

		sa.setDuration(900);// 设置动画持续时间
		sa.setFillAfter(true);
		sa.setRepeatCount(0);
		sa.setInterpolator(new LinearInterpolator());
		animationSet.addAnimation(sa);
		return animationSet;
	}

	/**
	 * Slower, smaller ring: 1.0 to 2.0 times its size and fading fully out, with the set's 1600 ms
	 * applied to both children.
	 */
	private AnimationSet getAnimAnnular01() {
		AnimationSet animationSet = new AnimationSet(true);
		ScaleAnimation sa = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		AlphaAnimation aAnimation = new AlphaAnimation(1.0f, 0.0f);
		animationSet.addAnimation(aAnimation);
		animationSet.setDuration(1600);

		sa.setDuration(1400);// 设置动画持续时间
		sa.setFillAfter(true);
		sa.setRepeatCount(0);
		sa.setInterpolator(new LinearInterpolator());
		animationSet.addAnimation(sa);
		return animationSet;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the match and detaches the handler and match listener so no later socket message
		// reaches the destroyed page.
		stopPomeloMatch();
		// 取消聊天界面监听，使用后台聊天;
		// After destroy, pomelo messages must no longer be posted to this page's handler.
		OcApplicationContext.getPomeloHelper().setListenHandler(null);
		// 取消聊天监听
		OcApplicationContext.getPomeloHelper().unRegisterPomeloMatchListener();

		Intent i = getIntent();
		setResult(RESULT_OK, i);// 返回成功标志
	}

	/**
	 * Case 0 carries a positive match result; a dialog is built only when none is already showing.
	 * Accept posts START_CHAT_MSG, cancel requests a fresh match and switches away from the user,
	 * and close only switches away without restarting.
	 */
	private Handler mHander = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 0: {
				// A dialog still on screen means the new result is dropped, so one partner is
				// shown at a time.
				if (userInfoDialog == null || !userInfoDialog.isShowing()) {
					JSONObject jsonObj = (JSONObject) msg.obj;

					// 匹配成功，播放提示音并震动；
					playSoundAndVibrator();
					
					try {
						userInfoDialog = new UserInfoDialog(RadarSearchActivity.this,
								"加载中...", jsonObj.getJSONObject("body").getJSONObject("matchPojo"),
								pomeloListenHandler);
						userInfoDialog.setOnAcceptButtonClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								pomeloListenHandler.sendEmptyMessage(Constants.SOCKET_INFO.START_CHAT_MSG);
							}
						});

						userInfoDialog.setOnCancelButtonClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

									getStatusUserId();
									
									if(userInfoDialog.getUserId()!=null)
								     switchUserCMD(userInfoDialog.getUserId());
									userInfoDialog = null;
							}
						});

						userInfoDialog.setOnCloseButtonClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								if(userInfoDialog.getUserId()!=null)
								   switchUserCMD(userInfoDialog.getUserId());
								userInfoDialog = null;
							}
						});

						userInfoDialog.show();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
				break;
			}

			
		}
	};
	

	/**
	 * After a 300 ms delay, vibrates off 100, on 400, off 100, on 400 ms with repeat -1 (once) and
	 * plays the match sound through a new MediaPlayer.
	 */
	private void playSoundAndVibrator() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// 震动
				Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
				long[] pattern = { 100, 400, 100, 400 }; // OFF/ON/OFF/ON...
				vibrator.vibrate(pattern, -1); // 不重复
				// 播放匹配声音
				MediaPlayer mediaPlayer01 = MediaPlayer.create(getBaseContext(), R.raw.push_xylophone);
				mediaPlayer01.start();
			}
		}, 300);
	}

	// 添加监听;
	private void addSocketListner() {
		// When the partner switches away, the open dialog is closed and matching restarts with
		// isChange "1"; runOnUiThread moves these view changes onto the main thread.
		PomeloMatchListener pomeloMatchListener = new PomeloMatchListener() {
			@Override
			public void onSwitchUser(DataEvent event) {
				if (userInfoDialog != null && userInfoDialog.isShowing()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							userInfoDialog.dismiss();
							userInfoDialog = null;
							startPomeloMatch("1");
							showShortToast("对方已换人");
						}
					});
				}
			}
		};
		// 注册聊天监听
		OcApplicationContext.getPomeloHelper().registerPomeloMatchListener(pomeloMatchListener);
	}

	// 处理Pomelo消息;
	private Handler pomeloListenHandler = new Handler() {
		public void handleMessage(Message msgHandler) {
			switch (msgHandler.what) {

			// Matching is stopped on every result; only a body with result true goes on to the
			// dialog, otherwise the body's msg is toasted.
			case Constants.SOCKET_INFO.MSG_MATCH_SERVER_RESULT: {
				isSearching = false;
				stopPomeloMatch();
				JSONObject resultMsg = (JSONObject) msgHandler.obj;
				try {
					if (resultMsg.getJSONObject("body").getBoolean("result")) {
						// The full message, including body.matchPojo with the partner's details,
						// is handed to mHander, which builds the dialog.
						Message msg = new Message();
						msg.what = 0;
						msg.obj = msgHandler.obj;// 聊天对方的个人信息;
						mHander.sendMessage(msg);

					} else {
						showShortToast(resultMsg.getJSONObject("body").getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
				break;
			// Opens ChatActivity with the partner's nickname and id, then sets RESULT_OK and
			// finishes; while the dialog has no user id yet, a toast asks the user to wait and the
			// page stays.
			case Constants.SOCKET_INFO.START_CHAT_MSG:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 跳转到聊天页面
						if (userInfoDialog.getUserId() != null) {
							Intent returnIntent = getIntent();
							Intent i = new Intent(RadarSearchActivity.this, ChatActivity.class);
							i.putExtra("nickName", userInfoDialog.getUserNick());
							i.putExtra("userId", userInfoDialog.getUserId());
							// 取消聊天界面监听，使用后台聊天;
							// Clearing the handler before leaving stops match messages from
							// reaching this page.
							OcApplicationContext.getPomeloHelper().setListenHandler(null);
							startActivity(i);// 开始
							setResult(RESULT_OK, returnIntent);// 返回成功标志
							finish();
						} else {
							showShortToast("用户信息未加载结束，请稍后！");
						}
					}
				});
				break;
			}
		}
	};
}
