/*
 * Runs the screen where two chat users agree to start a paid session. The outgoing side sends a
 * charge request over Pomelo and waits for the peer's reply through the state listener. The
 * incoming side accepts by creating an order over HTTP and then announces the order id. Both the
 * listener and the button handlers end in saveCallRecord, which writes a local chat message with
 * the outcome; on a start it also stores a TalkOrder, starts order pinging and opens ChatActivity.
 * orderId is shared state: it must be set, by state 9002 or by the createOrder reply, before
 * saveCallRecord(0, 0) runs.
 */
package com.priteno.qingqing.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.easemob.applib.db.UserManager;
import com.easemob.applib.domain.BaseUserInfo;
import com.easemob.applib.utils.CommonUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.RoundImageView;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.priteno.qingqing.app.OcApplicationContext;
import com.priteno.qingqing.app.po.TalkOrder;
import com.priteno.qingqing.hxlib.listener.SocketListener;
import com.priteno.qingqing.pomeloClient.PomeloCmdManager;
import com.priteno.qingqing.pomeloClient.listener.PomeloChargeListener;
import com.squareup.picasso.Picasso;
import com.valtano.netease.pomelo.DataCallBack;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.exception.DbException;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.util.LogUtils;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *单聊天计费和提交
 *
 */
@ContentView(R.layout.activity_charge_call)
public class ChargeCallActivity extends BaseActivity{

	@ViewInject(R.id.tv_nick)
	private TextView nickTextView;
	@ViewInject(R.id.round_user_avatar)
	private RoundImageView roundUserAvatar;

	@ViewInject(R.id.tv_call_state)
	private TextView callStateTextView;

	@ViewInject(R.id.ll_coming_call)
	private LinearLayout comingBtnContainer;

	@ViewInject(R.id.btn_hangup_call)
	private Button hangupBtn;

	@ViewInject(R.id.btn_answer_call)
	private Button answerBtn;

	@ViewInject(R.id.btn_refuse_call)
	private Button refuseBtn;
	
	@ViewInject(R.id.radar_bttom_img)
	private ImageView mAnnularImg;
    @ViewInject(R.id.radar_bttom_img01)//动圈
    private ImageView mAnnularImg01;
	/**
	 * Holds the gray disc's scale animation; startcircularAnima replaces it on every cycle of the
	 * radar loop.
	 */
	private AnimationSet grayAnimal ;
	@ViewInject(R.id.radar_img)
    private ImageView radarbttom;
	@ViewInject(R.id.radar_top_img)
	 private ImageView radartop;
	
	/**
	 * Chooses the text set and the message direction: false makes saveCallRecord build a sent
	 * message, true a received one.
	 */
	private boolean isInComingCall;
	private String username;
	private String nickName;
	/**
	 * Generated once per screen and used as the id of the record message, so every record saved by
	 * this screen carries the same id.
	 */
	private String msgid;
	/**
	 * Set by the 9002 listener case on the outgoing side or by the createOrder reply on the
	 * incoming side; saveChargeOrder and startPingOrder read it.
	 */
	private String orderId;

	/**
	 * Compared with the current chat user to decide roles: equal means the current user pays,
	 * otherwise the peer pays.
	 */
	private String payUserId;
	
	/**
	 * -1 means the price has not loaded yet; the price phrase is only added to status texts when
	 * the value is 0 or more.
	 */
	private int userPrice  = -1;
	
	private HttpUtils httpUtils;
	/**
	 * Created with the activity, so its messages run on the main thread. what 0 carries the reply
	 * to the start-charge request; if targetOnline is false it shows a cancelling text and closes
	 * the screen after 800 ms.
	 */
	private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                	final  JSONObject obj = (JSONObject) msg.obj;
                    try {
                        // A missing targetOnline key throws JSONException, which is only printed,
                        // so the screen stays open.
                        if(!obj.getBoolean("targetOnline")){
                            callStateTextView.setText("对方不在线，正在取消....");
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
									finish();
                                }
                            }, 800);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance has lost the negotiation state, so it closes instead of rebuilding
		// the screen.
		if(savedInstanceState != null){
			finish();
			return;
		}
		// Must run before any injected view is touched; the view fields stay null until then.
		ViewUtils.inject(this);
		// Lets the screen appear over the lock screen, wake the display and keep it on while
		// waiting.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		// Registered before the outgoing request is sent, so an early state reply is not missed.
		addCallStateListener();
		msgid = UUID.randomUUID().toString();
		username = getIntent().getStringExtra("username");
		payUserId = getIntent().getStringExtra("payUserId");
		// Needs payUserId, which is read on the line above. The request is asynchronous, so the
		// texts set below usually still see -1, and the request's callback rewrites them once the
		// price arrives.
		this.getUserPrice();
		//是否是来电
		isInComingCall = getIntent().getBooleanExtra("isComingCall", false);
		//设置对方用户信息
		setUserInfo();
		if(!isInComingCall){// 去电

			comingBtnContainer.setVisibility(View.INVISIBLE);
			hangupBtn.setVisibility(View.VISIBLE);
			connectingTip = getResources().getString(R.string.Are_connected_to_each_other);
			callStateTextView.setText(connectingTip);
			// The reply is posted to mHandler so that the online check and finish run on the main
			// thread.
			PomeloCmdManager.getInstance().sendStartChargeApply(this, username, payUserId, new DataCallBack() {
				@Override
				public void responseData(JSONObject message) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = message;
					mHandler.sendMessage(msg);

				}
			});
		}else{ // 来电
			String userPriceStr = "";
			callStateTextView.setVisibility(View.VISIBLE);
			if(userPrice >= 0){
				// Example: userPrice 5 inserts the phrase with 5 coins per minute; at -1 the
				// phrase stays empty.
				userPriceStr = "价格"+userPrice+"倾币/分钟,";
			}

			// If the current user is the payer the payer text is shown, otherwise the receiver
			// text.
			if(payUserId.equals(EMChatManager.getInstance().getCurrentUser())){
				callStateTextView.setText("对方发起计费请求，您是付费方，"+userPriceStr+"点击接受开始计费");

			}else{
				callStateTextView.setText("对方发起计费请求，您是收费方，"+userPriceStr+"点击接受开始计费");

			}

		}
		// Starts the endless radar animation loop.
		startcircularAnima();
	}
	
	private void setUserInfo(){
		// Uses the locally stored profile of the peer; without one the nickname reads as unknown
		// and the avatar is left as is.
		BaseUserInfo user = UserManager.getInstance().getUser(this, username);
		if(user != null){
			nickTextView.setText(user.getNick());
			
			if (!CommonUtils.isNullOrEmpty(user.getUserAvatar())) {
				// RGB_565 uses two bytes per pixel instead of four; the default avatar shows while
				// loading.
				Picasso.with(this).load(QiniuUtils.getInstance().viewPreviewPic(user.getUserAvatar()))
				.config(Bitmap.Config.RGB_565)
				.placeholder(R.drawable.default_avatar)
				.into(roundUserAvatar);
			}
		}else{
			nickTextView.setText("未知");
		}
	}
	String connectingTip;

	/**
	 * 添加计费状态监听器
	 */
	void addCallStateListener(){
		// One listener serves two channels: the Pomelo helper calls it directly, and the socket
		// listener below forwards both methods to it, so states are handled the same way whichever
		// channel delivers them.
		final PomeloChargeListener pomeloChargeListner = new PomeloChargeListener() {

			@Override
			public void onCallStateChanged(int state, String... args) {
				// Each case posts its UI work with runOnUiThread, because the callback may arrive
				// off the main thread.
				switch (state) {

					// Outgoing side: the request went out, so the screen shows the role and price
					// while it waits for the peer.
					case 9001://发送计费请求   和接收计费请求
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								String userPriceStr = "";
								if(userPrice >= 0){
									userPriceStr = "价格"+userPrice+"倾币/分钟,";
								}
								if(payUserId.equals(EMChatManager.getInstance().getCurrentUser())){
									callStateTextView.setText("已向对方发送计费申请，我是付费方，"+userPriceStr+"请等待对方接受");
								}else{
									callStateTextView.setText("已向对方发送计费申请，我是收费方，"+userPriceStr+"请等待对方接受");

								}
							}
						});

						break;
					case 9002://接受计费：答复发起方 已接受计费
						// Stored before posting, so saveCallRecord(0, 0) sees the order id when it
						// runs 500 ms later.
						orderId = args[0];
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callStateTextView.setText("正在开始计费...");
								// The 500 ms delay keeps the starting text visible. State 0 then
								// saves the order, starts pinging and opens the chat.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										saveCallRecord(0, 0);
										finish();
									}
								}, 500);
							}
						});

						break;
					// The peer refused or cancelled: state 2 is recorded, and on the outgoing side
					// that also opens ChatActivity with the result.
					case 9003://拒绝计费或者取消计费

						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								callStateTextView.setText("对方已取消");
								saveCallRecord(0, 2);
								finish();
							}
						});

						break;
				}
			}

			// Voice-call charge stages are ignored on this screen.
			@Override
			public void onVoiceCallChargeStage(int state, String arg0) {

			}
		};
		
		OcApplicationContext.getInstance().getPomeloHelper().registerPomeloChargeListner(pomeloChargeListner);
		OcApplicationContext.hxSDKHelper.addSocketListener(new SocketListener() {
			public void onCallStateChanged(int state, String... args) { pomeloChargeListner.onCallStateChanged(state, args); }
			public void onVoiceCallChargeStage(int state, String arg) { pomeloChargeListner.onVoiceCallChargeStage(state, arg); }
		});
	}
	/**
	 * Does nothing unless both payUserId and orderId are non-empty. The payer is sent as talkId
	 * and the other user as listenId. Example: current user A, peer B, payUserId A gives talkId A
	 * and listenId B. The server reply is ignored.
	 */
	private void startPingOrder(){
		if(!CommonUtils.isNullOrEmpty(payUserId) && !CommonUtils.isNullOrEmpty(orderId)){
			JSONObject params = new JSONObject();
			String listenId = null;
			String talkId = null;
			if(EMChatManager.getInstance().getCurrentUser().equals(payUserId)){
				listenId = username;
				talkId = EMChatManager.getInstance().getCurrentUser();
			}else{
				listenId = EMChatManager.getInstance().getCurrentUser();
				talkId = username;
			}
			try {
				params.put("listenId", listenId);
				params.put("talkId", talkId);
				params.put("orderId", orderId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			PomeloCmdManager.getInstance().startPingOrder(params,new DataCallBack() {
				@Override
				public void responseData(JSONObject message) {
				}
			});
		}
		
	}

	@OnClick({R.id.btn_hangup_call,R.id.btn_answer_call,R.id.btn_refuse_call})
	public void onClick(View view){
		switch (view.getId()) {

		// The record is saved only if cancelCharge did not throw; finish runs on both paths.
		case R.id.btn_hangup_call://取消计费
			callStateTextView.setText(getResources().getString(R.string.hanging_up));
			try {
				PomeloCmdManager.getInstance().cancelCharge(ChargeCallActivity.this,  username, null);
				// 保存通话记录
				saveCallRecord(0, 1);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				finish();
			}

			finish();
			break;
		case R.id.btn_answer_call://接收计费
			// Blocks a second createOrder while the request is in flight; only the network-failure
			// callback enables the button again.
			answerBtn.setEnabled(false);
			// Answering only has an effect on the incoming side.
			if(isInComingCall){
				createOrder();
			}
			break;
		case R.id.btn_refuse_call://拒绝计费
			PomeloCmdManager.getInstance().cancelCharge(ChargeCallActivity.this,  username, null);
			saveCallRecord(0, 1);
			finish();
			break;
		default:
			break;
		}
	}
	
	
	@Override
	public void onDestroy() {
		// Detaches both listener registrations so late state callbacks no longer reach this closed
		// screen.
		OcApplicationContext.getInstance().getPomeloHelper().unRegisterPomeloChargeListner();
		OcApplicationContext.hxSDKHelper.removeSocketLisener();
		super.onDestroy();//退出界面
	}

	/**
	 * Back acts like refusing: it cancels the charge, records state 1 and closes.
	 */
	@Override
	public void onBackPressed() {
		// 取消计费
		PomeloCmdManager.getInstance().cancelCharge(ChargeCallActivity.this,  username, null);
		// 保存通话记录
		saveCallRecord(0, 1);
		finish();
	}
    /**
     *
     * @param duration  0 通话时间
     * @param localCallingState 状态
     */
	private void saveCallRecord(int duration,final int localCallingState){
		EMMessage message = null;
		TextMessageBody txtBody = null;
		if(!isInComingCall){// 去电
			message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			message.setReceipt(username);

			if(localCallingState == 1 || localCallingState == 2){
				Intent intent = new Intent(this, ChatActivity.class);
				intent.putExtra("nickName", nickName);
				intent.putExtra("userId", username);
				intent.putExtra("apply_charge_result", localCallingState);
				startActivity(intent);
			}

		}else{ // 来电
			message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
			message.setFrom(username);
		}
		// Runs after the direction branch above, so for state 0 on the outgoing side the chat
		// opens only once.
		switch (localCallingState) {
		case 0://已开始计费
			txtBody = new TextMessageBody("已开始计费");

			saveChargeOrder();
			startPingOrder();
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("nickName", nickName);
			intent.putExtra("userId", username);
			intent.putExtra("orderId", orderId);
			intent.putExtra("apply_charge_result", localCallingState);
			startActivity(intent);
			break;
		case 1://已取消
			txtBody = new TextMessageBody("已取消");
			break;
		case 2://对方已取消
			txtBody = new TextMessageBody("对方已取消");
			break;
		default:
			
			break;
		}
		if(duration == 0){
			// Both branches set the same flag, so every record is marked as a charge result
			// whatever the duration.
			message.setAttribute("is_apply_charge_result", true);
		}else{
			message.setAttribute("is_apply_charge_result", true);
		}
		message.setAttribute("apply_charge_result", localCallingState);
		message.addBody(txtBody);
		// Reusing msgid means repeated saves from one screen share a single message id.
		message.setMsgId(msgid);
		EMChatManager.getInstance().saveMessage(message, false);
		
	}

	/**
	 * 保存计费订单
     *
     */
	private void saveChargeOrder(){
		// A new row with its own random id, tied to the order number. It starts now with statu 1
		// and zero counted time and is saved through the base activity's database helper; failures
		// are only printed.
		TalkOrder order = new TalkOrder();
		order.setId(UUID.randomUUID().toString());
		order.setOrderId(orderId);
		order.setCurrentUserId(EMChatManager.getInstance().getCurrentUser());
		order.setStartTime(System.currentTimeMillis());
		order.setStatu(1);
		order.setToTalkUserId(username);
		order.setPayUserId(payUserId);
		order.setCountTime(0L);
		try {
			getDbUtils().save(order);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 提交计费订单
	 */
	private void createOrder() {
		// Sends the payer as talkerId and the other user as listenerId. Example: current user A,
		// peer B, payUserId B gives talkerId B and listenerId A. createId is always the peer,
		// because only the incoming side calls this.
		RequestParams params = new RequestParams();

		if (!payUserId.equals(EMChatManager.getInstance().getCurrentUser())) {//对方是付费方

			params.addBodyParameter("talkerId", username);
			params.addBodyParameter("listenerId",
					EMChatManager.getInstance().getCurrentUser());
		} else {
			params.addBodyParameter("listenerId", username);
			params.addBodyParameter("talkerId",
					EMChatManager.getInstance().getCurrentUser());
		}
		params.addBodyParameter("createId", username);

		// Cancelling the dialog does nothing; the request keeps running.
		showProgressDialog("提示", "正在提交计费申请，请稍等...",
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

					}
				});
		getHttpUtils().send(
				HttpRequest.HttpMethod.POST,
				Urls.getInstance().createOrder(),
				params, new RequestCallBack<String>() {

					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						hideAlertDialog();

						// The body is Base64-decoded before JSON parsing. A blank result ends the
						// callback with nothing more done after the dialog is hidden.
						String result = EncryptUtil
								.decryptBASE64(responseInfo.result);
						if (StringUtils.isNotBlank(result)) {
							com.alibaba.fastjson.JSONObject jsonObj = JSON
									.parseObject(result);
							if (jsonObj.getBoolean("success")) {
								// The server's order number becomes the shared orderId that
								// startCharge and the later saves use.
								orderId = jsonObj.getJSONObject("data")
										.getString("orderNo");
								try {

									callStateTextView.setText("正在开始计费...");

									// Sends the new order id to the peer over Pomelo, then the
									// same 500 ms start path as state 9002 follows.
									PomeloCmdManager.getInstance().startCharge(
											ChargeCallActivity.this, username,
											orderId, null);
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											saveCallRecord(0, 0);
											finish();
										}
									}, 500);

								} catch (Exception e) {
									e.printStackTrace();
									finish();
								}

							}else{

								// The server refused: its message is shown, and 1.5 s later the
								// charge is cancelled, recorded as state 1 and the screen closed.
								showShortToast(jsonObj.getString("msg"));
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									PomeloCmdManager.getInstance().cancelCharge(ChargeCallActivity.this, username, null);
									saveCallRecord(0, 1);
									finish();
								}
							}, 1500);

							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.e(error.toString());
						LogUtils.e(msg);
						hideAlertDialog();
						// Enables the answer button again so the user can retry after a network
						// error.
						answerBtn.setEnabled(true);
						showShortToast("网络连接错误");
					}
				});
	}
	/**
	 * 动圈启动
	 */
	private void startcircularAnima(){
		// One cycle: the gray disc scales at 0 ms, the white disc at 400 ms and the rings at 600
		// ms. The white disc's end restarts the cycle, so the loop repeats while the screen
		// exists.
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
	 * 呼吸动画
	 */
	private AnimationSet playHeartbeatAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        // Grows from 0.3 to 0.8 of the view size around its center at constant speed, and holds
        // the final size.
        ScaleAnimation sa = new ScaleAnimation(0.3f, 0.8f, 0.3f, 0.8f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
       sa.setDuration(1300);
        sa.setFillAfter(true);
        sa.setRepeatCount(0);
        sa.setInterpolator(new LinearInterpolator());
        animationSet.addAnimation(sa);
        return animationSet;
    }
	/**
	 * 白色动画
	 */
	private void startwhiteAnimal() {
		AnimationSet whiteAnimal = playHeartbeatAnimation();
		whiteAnimal.setRepeatCount(0);
		// 1200 ms after its 400 ms delay, the white disc ends 1600 ms into the cycle. That hides
		// the rings and discs and starts the next cycle.
		whiteAnimal.setDuration(1200);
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
				startcircularAnima();
			}
		});
	}
	 /**
     * 启动圆圈动画
     */
    private void startannularAnimat() {
        // Shows both rings, runs their expanding animations, and hides each ring when its own
        // animation ends.
        mAnnularImg.setVisibility(View.VISIBLE);
        mAnnularImg01.setVisibility(View.VISIBLE);
        AnimationSet annularAnimat = getAnimAnnular();
        AnimationSet annularAnimat01 = getAnimAnnular01();
        annularAnimat.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                mAnnularImg.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });
        annularAnimat01.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                mAnnularImg01.setVisibility(View.GONE);


            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });
        mAnnularImg.startAnimation(annularAnimat);
        mAnnularImg01.startAnimation(annularAnimat01);
    }
	/**
     * 圆圈动画扩散
     * 
     * @return
     */
    private AnimationSet getAnimAnnular() {
        AnimationSet animationSet = new AnimationSet(true);
        // The outer ring grows from 1 to 3.2 times its size around the center while fading from
        // full to 0.2 opacity.
        ScaleAnimation sa = new ScaleAnimation(1.0f, 3.2f, 1.0f, 3.2f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.2f);
        animationSet.addAnimation(aa);
        animationSet.setDuration(1400);
        sa.setDuration(1000);
        sa.setFillAfter(true);
        sa.setRepeatCount(0);
        LinearInterpolator ll = new LinearInterpolator();
        sa.setInterpolator(ll);
        animationSet.addAnimation(sa);
        return animationSet;
    }

    private AnimationSet getAnimAnnular01() {
        AnimationSet animationSet = new AnimationSet(true);
        // The inner ring grows less, to 2.2 times its size, fades only to 0.3 and runs longer than
        // the outer ring.
        ScaleAnimation sa = new ScaleAnimation(1.0f, 2.2f, 1.0f, 2.2f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.3f);
        animationSet.addAnimation(aa);
        animationSet.setDuration(1800);
        sa.setDuration(1600);
        sa.setFillAfter(true);
        sa.setRepeatCount(0);
        LinearInterpolator ll = new LinearInterpolator();
        sa.setInterpolator(ll);
        animationSet.addAnimation(sa);
        return animationSet;
    }


	/**
	 * Asks for the listener's price: the peer when the current user pays, otherwise the current
	 * user. On success the integer data becomes userPrice and the status text is rewritten for the
	 * call direction. Example: data 3 puts a price of 3 per minute into the text.
	 */
	private void getUserPrice() {
		RequestParams params = new RequestParams();
		if(payUserId.equals(EMChatManager.getInstance().getCurrentUser())){

			params.addQueryStringParameter("listenerUserId", username);
		}else{
			params.addQueryStringParameter("listenerUserId", EMChatManager.getInstance().getCurrentUser());

		}
		getHttpUtils().send(HttpRequest.HttpMethod.GET,
				Urls.getInstance().getUserPrice(), params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						hideAlertDialog();

						String result = EncryptUtil
								.decryptBASE64(responseInfo.result);
						if (StringUtils.isNotBlank(result)) {
							com.alibaba.fastjson.JSONObject jsonObj = JSON
									.parseObject(result);
							if(jsonObj.getBoolean("success")){
								userPrice = jsonObj.getInteger("data");
								String userPriceStr = "";
									if(!isInComingCall){// 去电
										if(userPrice >= 0){
											userPriceStr = "价格"+userPrice+"倾币/分钟,";
										}
										if(payUserId.equals(EMChatManager.getInstance().getCurrentUser())){
											callStateTextView.setText("已向对方发送计费申请，我是付费方，"+userPriceStr+"请等待对方接受");

										}else{
											callStateTextView.setText("已向对方发送计费申请，我是收费方，"+userPriceStr+"请等待对方接受");

										}
									}else{ // 来电

										callStateTextView.setVisibility(View.VISIBLE);
										if(userPrice >= 0){
											userPriceStr = "价格"+userPrice+"倾币/分钟,";
										}

										if(payUserId.equals(EMChatManager.getInstance().getCurrentUser())){
											callStateTextView.setText("对方发起计费请求，您是付费方，"+userPriceStr+"点击接受开始计费");

										}else{
											callStateTextView.setText("对方发起计费请求，您是收费方，"+userPriceStr+"点击接受开始计费");

										}
									}
							}

						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A failed request leaves userPrice at -1, so the texts keep no price
						// phrase.
						LogUtils.e(error.toString());
						LogUtils.e(msg);
					}
				});
	}

	@Override
	public HttpUtils getHttpUtils() {
		// Built lazily and reused by both requests, with this app's cookies and a 3000 ms cache
		// expiry.
		if(httpUtils == null){
			httpUtils = new HttpUtils();
			httpUtils.configCookieStore(CookieUtil.getCookies(this));
			httpUtils.configCurrentHttpCacheExpiry(3000);   //缓存过期时间设置
		}
		
		return this.httpUtils;
	}
}
