/*
 * Keeps one socket session with a pomelo push server for the signed-in user and turns its pushed
 * events into UI callbacks, system notifications and local database rows. init stores the server
 * details and asks the gate route for a connector host and port. enter then reconnects to that
 * connector, and only if its reply has no error key does bindSocketListener register the event
 * routes. Most routes wrap the pushed JSON in an android Message for mHandler, whose switch on
 * what saves the data through the lazily created DbUtils and informs whichever connect, notify,
 * match or charge listener is registered at that moment. Pushes about the open chat go instead to
 * the outside listenHandler.
 */
package com.priteno.qingqing.pomeloClient;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.easemob.applib.domain.BaseUserInfo;
import com.easemob.applib.utils.CommonUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.priteno.core.configs.Constants;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.JsonPluginsUtil;
import com.priteno.core.utils.NotificationUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.activity.ChargeCallActivity;
import com.priteno.qingqing.activity.MainActivity;
import com.priteno.qingqing.activity.NotifyActivity;
import com.priteno.qingqing.activity.SplashActivity;
import com.priteno.qingqing.app.po.BaseNotifyInfo;
import com.priteno.qingqing.app.po.TalkOrder;
import com.priteno.qingqing.pomeloClient.listener.PomeloChargeListener;
import com.priteno.qingqing.pomeloClient.listener.PomeloConnectListener;
import com.priteno.qingqing.pomeloClient.listener.PomeloMatchListener;
import com.priteno.qingqing.pomeloClient.listener.PomeloNotifyListener;
import com.priteno.qingqing.pomeloClient.utils.PomeloUtils;
import com.priteno.qingqing.record.activity.SystemNotifyActivity;
import com.priteno.qingqing.record.po.ApplyNotify;
import com.valtano.netease.pomelo.DataCallBack;
import com.valtano.netease.pomelo.DataEvent;
import com.valtano.netease.pomelo.DataListener;
import com.valtano.netease.pomelo.PomeloClient;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.db.sqllite.Selector;
import com.valtano.xutils.exception.DbException;
import com.valtano.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PomeloHelper {
	//pomelo返回的推送消息
	public final static int HANDLE_BLOCK_MSG = 20002;
	public final static int HANDLE_FOLLOWING_MSG = 20003;
	public final static int HANDLE_GIFT_MSG = 20005;
	public final static int HANDLE_START_APPLY_CHARGE_MSG = 20006;
	public final static int HANDLE_SEND_VOICE_VIDOE_APPLY_MSG = 20010;
	//计费相关的推送消息
	public final static int HANDLE_APPLY_CHARGE_CONNECTED_MSG = 20007;
	public final static int HANDLE_APPLY_CHARGE_CANCEL_MSG = 20008;
	public final static int HANDLE_APPLY_CHARGE_START_MSG = 20009;
	public final static int HANDLE_CHECK_VOICE_VIDEO_CHARGE_MSG = 20011;
	public final static int HANDLE_CANCEL_ERROR_VOICE_MSG = 20012;
	public final static int HANDLE_RETURN_VOICE_CHARGE_PAYUSER_MSG = 20013;
	public final static int HANDLE_START_VOICE_CHARGE_MSG = 20014;
	public final static int HANDLE_FINISH_VOICE_CHARGE_MSG = 20015;
	public final static int HANDLE_CREATE_NEW_COMMENT_MSG = 20016;
	//写到数据库的消息
	public static final int APPLY_NOTIFY_MSG_HANDLER_FLAG = 20000;
	public static final int APPLY_NOTIFY_UNREAD_MSG_FLAG = 20001;
	public static final int UNREAD_NOTIFY_MSG_FLAG = 20004;
	//监听使用
	private static PomeloConnectListener pomeloConnectListener;
	/**
	 * The four listener slots are static, so a registration made through any instance is seen by
	 * all instances. Registering again replaces the previous listener rather than adding a second
	 * one.
	 */
	private static PomeloMatchListener pomeloMatchListener;
	private static PomeloNotifyListener pomeloNotifyListener;
	private static PomeloChargeListener pomeloChargeListener;
	//notification id
	public static int APPLY_NOTIFY_ID = 1000001;
	/**
	 * Follow, gift, new-appointment and unread-count notices all post under APPLY_NOTIFY_ID, while
	 * only the rejected-appointment notice uses APPLY_UPDATE_NOTIFY_ID.
	 */
	public static int APPLY_UPDATE_NOTIFY_ID = 1000002;
	/**
	 * mContext, client and notificationUtil are first assigned in init, so the handler cases and
	 * socket callbacks assume init has already run.
	 */
	private Context mContext;
	private PomeloClient client;
	private Handler listenHandler;
	private DbUtils dbUtils;
	private NotificationUtil notificationUtil;
	/**
	 * Kept so reconnect can rebuild the gate connection without the caller passing these values
	 * again.
	 */
	private String initUrl;
	private int initPort;
	private String initUid;
	/**
	 * Compared against the source of an order-complete push. It starts as an empty string, so the
	 * equals call there has a non-null receiver unless setCurrentTalkUserId is given null.
	 */
	private String currentTalkUserId = "";
	public void registerPomeloMatchListener(PomeloMatchListener pomeloMatchListener){
		this.pomeloMatchListener = pomeloMatchListener;
	}
	public void unRegisterPomeloMatchListener(){
		this.pomeloMatchListener = null;
	}
	public void registerPomeloConnectListener(PomeloConnectListener pomeloConnectListener){
		this.pomeloConnectListener = pomeloConnectListener;
	}
	public void unRegisterPomeloConnectListener() {
		pomeloConnectListener = null;
	}
	public void registerPomeloNotifyListern(PomeloNotifyListener pomeloNotifyListener) {
		this.pomeloNotifyListener = pomeloNotifyListener;
	}
	public void unRegisterPomeloNotifyListener() {
		pomeloNotifyListener = null;
	}
	public void registerPomeloChargeListner(PomeloChargeListener pomeloChargeListener) {
		this.pomeloChargeListener = pomeloChargeListener;
	}
	public void unRegisterPomeloChargeListner() {
		pomeloChargeListener = null;
	}
	/**
	 * Creates the database helper on first use from mContext, so the first call must come after
	 * init; later calls return the same instance.
	 */
	public DbUtils getDbUtils() {
		if(dbUtils==null){
			dbUtils = DbUtils.create(mContext);
		}
		return dbUtils;
	}
	public void setCurrentTalkUserId(String currentTalkUserId){
		this.currentTalkUserId = currentTalkUserId ;
	}
	/**
	 * A Handler built with the no-argument constructor binds to the Looper of the thread that
	 * constructs this object, so every case below runs on that thread, one message at a time, even
	 * when posted from socket callbacks. Socket-state codes come from the PomeloClient, which
	 * receives this handler in init and reconnect; the other codes are posted by the routes in
	 * bindSocketListener.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Connect errors and disconnections both end in onDisconnect, so a listener cannot
			// tell them apart.
			case Constants.SOCKET_INFO.CONNECT_ERROR://连接断开
				if (pomeloConnectListener!=null){
					pomeloConnectListener.onDisconnect();
				}
				break;
			case Constants.SOCKET_INFO.DIS_CONNECT://连接断开
				if (pomeloConnectListener!=null){
					pomeloConnectListener.onDisconnect();
				}
				break;
			case Constants.SOCKET_INFO.CONNECT_SUCCESS://连接成功
				if (pomeloConnectListener!=null){
					pomeloConnectListener.onConnect();
				}
				break;
			// Posted by onCreateAppointment only when no notify listener is registered. The bean
			// is saved before the UI refresh, so a reload sees it.
			case APPLY_NOTIFY_MSG_HANDLER_FLAG:
				ApplyNotify an = (ApplyNotify) msg.obj;
				saveApplyNotifyInfoToLocalDb(an);
				if (pomeloConnectListener!=null){
					pomeloConnectListener.refreshUi();				//用于预约申请时候刷新界面的信号
				}
				break;
			case APPLY_NOTIFY_UNREAD_MSG_FLAG:
				JSONArray msgList = (JSONArray)msg.obj;
				// The JSON array is serialised again and mapped to ApplyNotify beans in one pass;
				// saveApplyMsgList ignores a null result.
				saveApplyMsgList(JsonPluginsUtil.jsonToBeanList(msgList.toString(), ApplyNotify.class));
				if (pomeloConnectListener!=null){
					pomeloConnectListener.refreshUi();				//用于预约申请时候刷新界面的信号
				}
				break;
			case HANDLE_BLOCK_MSG:
				Log.i("test3333", "blockInfo....");
				JSONObject obj = (JSONObject)msg.obj;
				try {
					// Both the sender id and the attributes string are required; if either key is
					// missing, JSONException skips the database write entirely.
					String from = obj.getJSONObject("body").getString("from");
					BaseUserInfo baseUserInfo = new BaseUserInfo();
					baseUserInfo.setId(from);
					String type = obj.getJSONObject("body").getString("attributes");
					// An attributes value of exactly "0" stores isRejected 1; any other value,
					// such as "1", stores 0. saveOrUpdate then writes a BaseUserInfo whose only
					// other field set is the id.
					if(type.equals("0")){//被拉黑了
						baseUserInfo.setIsRejected(1);
					} else {//被删除拉黑
						baseUserInfo.setIsRejected(0);
					}
					try {
						getDbUtils().saveOrUpdate(baseUserInfo);
					} catch (DbException e) {
						e.printStackTrace();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			case HANDLE_FOLLOWING_MSG:
				JSONObject followingObj = (JSONObject)msg.obj;
				// The follow event is stored before dispatch, so it reaches the database whether
				// the listener shows it live or it becomes a system notification.
				saveNotifyMsg(followingObj);
				if(pomeloNotifyListener!=null){
					pomeloNotifyListener.onNewMsg(followingObj);
				} else {
					Intent intent = null ;
					try {
						JSONObject body = followingObj.getJSONObject("body");
						JSONObject attributes = body.getJSONObject("attributes");
						//判断是否启动了
						if (appIsActive()) {
							intent = new Intent(mContext, SystemNotifyActivity.class);
						} else {
							intent = new Intent(mContext, SplashActivity.class);
							intent.putExtra("toGoActivity", "SystemNotifyActivity");
						}
						// The nickname text is used as both ticker and content. A missing
						// userNickName throws before the notification is raised, which also skips
						// the refresh below.
						notificationUtil.notifyMsg(R.drawable.ic_launcher, attributes.getString("userNickName")+"关注了您", attributes.getString("userNickName")+"关注了您", APPLY_NOTIFY_ID, intent);
						if (pomeloConnectListener!=null){
							pomeloConnectListener.refreshUi();				//刷新界面
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case UNREAD_NOTIFY_MSG_FLAG:
				JSONArray notifyList = (JSONArray)msg.obj;
				saveNotifyMsgList(notifyList);
				if (pomeloConnectListener!=null){
					pomeloConnectListener.refreshUi();				//刷新界面
				}
				break;
			case HANDLE_GIFT_MSG:
				JSONObject giftObj = (JSONObject)msg.obj;
				saveNotifyMsg(giftObj);
				if(pomeloNotifyListener!=null){
					pomeloNotifyListener.onNewMsg(giftObj);
				} else {
					Intent intent = null ;
					try {
						JSONObject body = giftObj.getJSONObject("body");
						JSONObject attributes = body.getJSONObject("attributes");
						//判断是否启动了
						if (appIsActive()) {
							intent = new Intent(mContext, SystemNotifyActivity.class);
						} else {
							intent = new Intent(mContext, SplashActivity.class);
							intent.putExtra("toGoActivity", "SystemNotifyActivity");
						}
						// For a gift, title and text join nickname and amount: nickname A with
						// amount 5 gives A赠送给您5倾币. Missing keys throw before the notice, as in the
						// follow case.
						notificationUtil.notifyMsg(R.drawable.ic_launcher, attributes.getString("userNickName")+"赠送给您"+attributes.getString("amount")+"倾币", attributes.getString("userNickName")+"赠送给您"+attributes.getString("amount")+"倾币", APPLY_NOTIFY_ID, intent);
						if (pomeloConnectListener!=null){
							pomeloConnectListener.refreshUi();				//刷新界面
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case HANDLE_START_APPLY_CHARGE_MSG:
				JSONObject starApplyObj = (JSONObject)msg.obj;
				try {
					JSONObject body = starApplyObj.getJSONObject("body");
					JSONObject attributes = body.getJSONObject("attributes");
					String callPayUserId = attributes.getString("payUserId");
					String userId = body.getString("from");
					// An incoming charge request opens the call screen in a new task, passing the
					// payer id, the caller id as username and isComingCall true. It then tells the
					// caller at once that the request connected. A missing payUserId or from
					// aborts both steps.
					mContext.startActivity(new Intent(mContext, ChargeCallActivity.class)
					                    .putExtra("payUserId", callPayUserId)
					                    .putExtra("username", userId)
										.putExtra("isComingCall", true)
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
										.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					//发送已连接信息
					PomeloCmdManager.getInstance().chargeApplyConnected(mContext, userId, null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// This case and the next two relay charge-call stages. Only the start stage carries a
			// payload, the orderId read from attributes.
			case HANDLE_APPLY_CHARGE_CONNECTED_MSG:
				if(pomeloChargeListener!=null)
					pomeloChargeListener.onCallStateChanged(Constants.HX_CONSTANTS.CHARGE_CALL_CONNECTED);
				break;
			case HANDLE_APPLY_CHARGE_CANCEL_MSG:
				if(pomeloChargeListener!=null)
					pomeloChargeListener.onCallStateChanged(Constants.HX_CONSTANTS.CHARGE_CALL_CANCEL);
				break;
			case HANDLE_APPLY_CHARGE_START_MSG:
				JSONObject orderObj = (JSONObject)msg.obj;
				try {
					String orderId = orderObj.getJSONObject("body").getJSONObject("attributes").getString("orderId");
					if(pomeloChargeListener!=null)
						pomeloChargeListener.onCallStateChanged(Constants.HX_CONSTANTS.CHARGE_CALL_START,orderId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
		//	语音计时收费
			case HANDLE_SEND_VOICE_VIDOE_APPLY_MSG:
				JSONObject mApplyObj = (JSONObject)msg.obj;
				try {
				    // For the timed voice flow, the payer id from attributes goes out with the
				    // connected stage. The voice cases that have no payload pass an empty string
				    // instead.
				    String followerId = mApplyObj.getJSONObject("body").getJSONObject("attributes").getString("payUserId");
					if(pomeloChargeListener!=null)
					pomeloChargeListener.onVoiceCallChargeStage(Constants.HX_CONSTANTS.CHARGE_CALL_VOICE_CONNECTED,followerId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case HANDLE_CHECK_VOICE_VIDEO_CHARGE_MSG:
				if(pomeloChargeListener!=null)
				pomeloChargeListener.onVoiceCallChargeStage(Constants.HX_CONSTANTS.CHARGE_CHECK_PAY_USER_ID,"");
				break;
			case HANDLE_CANCEL_ERROR_VOICE_MSG:
				JSONObject mCancelObj = (JSONObject)msg.obj;
				try {
				    // The error tip is forwarded only if the push carries errTip; otherwise the
				    // stage change is lost along with the exception.
				    String errTip = mCancelObj.getJSONObject("body").getJSONObject("attributes").getString("errTip");
					if(pomeloChargeListener!=null)
					pomeloChargeListener.onVoiceCallChargeStage(Constants.HX_CONSTANTS.CHARGE_CALL_VOICE_CHARGE_CANCEL_ERROR,errTip);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case HANDLE_RETURN_VOICE_CHARGE_PAYUSER_MSG:
				JSONObject mReturnObj = (JSONObject)msg.obj;

				try {
				    String payUserId = mReturnObj.getJSONObject("body").getJSONObject("attributes").getString("payUserId");
					if(pomeloChargeListener!=null)
					pomeloChargeListener.onVoiceCallChargeStage(Constants.HX_CONSTANTS.CHARGE_RETURN_PAY_USER_ID,payUserId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case HANDLE_START_VOICE_CHARGE_MSG:
				JSONObject mStartObj = (JSONObject)msg.obj;
				try {
				    String orderId = mStartObj.getJSONObject("body").getJSONObject("attributes").getString("orderId");
					if(pomeloChargeListener!=null)
					pomeloChargeListener.onVoiceCallChargeStage(Constants.HX_CONSTANTS.CHARGE_CALL_VOICE_CHARGE_START,orderId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case HANDLE_FINISH_VOICE_CHARGE_MSG:
				if(pomeloChargeListener!=null)
				pomeloChargeListener.onVoiceCallChargeStage(Constants.HX_CONSTANTS.FINISH_VOICE_CHARGE,"");
				break;
			// New comments are stored and refresh the UI, but unlike follows and gifts they never
			// raise a system notification or reach the notify listener.
			case HANDLE_CREATE_NEW_COMMENT_MSG:
				JSONObject commentObj = (JSONObject)msg.obj;
				saveNotifyMsg(commentObj);
				if (pomeloConnectListener!=null){
					pomeloConnectListener.refreshUi();				//刷新界面
				}
				break;
			default:
				break;
			}
		}

	};
	public PomeloClient getClient() {
		return client;
	}
	/**
	 * Synchronized so two concurrent inits cannot interleave tearing down and replacing client.
	 * The old client is disconnected first. A fresh client aimed at the gate address and port is
	 * then bound to mHandler before the entry query runs, and the query reply drives the rest of
	 * the connection chain asynchronously.
	 */
	public synchronized void init(Context context,String address, int port,String uid) {
		this.mContext = context ;
		disconnect();
		client = new PomeloClient(address, port);
		client.init(mHandler);
		this.initUrl = address;
		this.initPort = port;
		this.initUid = uid;
		notificationUtil = new NotificationUtil(mContext);
		queryEntry(uid);
	}
	/**
	 * Repeats init's connection chain using the stored address, port and uid. Before any init
	 * those fields are null and 0, and mContext and notificationUtil stay as init left them.
	 */
	public void reconnect(){
		if(client!=null){
			client.disconnect();
		}
		client = new PomeloClient(initUrl, initPort);
		client.init(mHandler);
		queryEntry(initUid);
	}

	/**
	 * Asks the gate route for a connector for this uid. Each reply closes the gate connection
	 * first. The reply must carry host and port; if either key is missing, enter is not called and
	 * no further connection is attempted.
	 */
	private void queryEntry(String uid) {
		JSONObject msg = new JSONObject();
		try {
			try {
				msg.put("uid", uid);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			client.request("gate.gateHandler.queryEntry", msg,
					new DataCallBack() {

						@Override
						public void responseData(JSONObject msg) {
							client.disconnect();
							try {

								try {
									String ip = msg.getString("host");
									enter(ip, msg.getInt("port"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} catch (com.alibaba.fastjson.JSONException e) {
								e.printStackTrace();
							}

						}
					});
		} catch (com.alibaba.fastjson.JSONException e) {
			e.printStackTrace();
		}
	}

	public void disconnect() {
		if (client != null) {
			client.disconnect();
		}
	}

	/**
	 * Builds the entry payload from the chat SDK's current user, the fixed room id singleTalk and
	 * the stored cookie values. It then re-initialises the same client object to the connector
	 * host and port with mHandler. A reply with an error key closes the connection; any other
	 * reply registers the push routes, so no route fires before entry succeeds.
	 */
	private void enter(String host,int port) {
		JSONObject msg = new JSONObject();
		try {
			try {
				msg.put("username",EMChatManager.getInstance().getCurrentUser());
				msg.put("rid", "singleTalk");
				msg.put("cookie", CookieUtil.getCookieValues(mContext));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (com.alibaba.fastjson.JSONException e) {
			e.printStackTrace();
		}
		client.init(host, port,mHandler);
		client.request("connector.entryHandler.enter", msg, new DataCallBack() {

			@Override
			public void responseData(JSONObject msg) {
				if (msg.has("error")) {
					client.disconnect();
				} else {
					bindSocketListener();
				}
			}
		});

	}
	/**
	 * Delegates to client, so it needs init to have created one first.
	 */
	public boolean isConnected(){
		return client.isConnected();
	}
	/**
	 * This handler receives match results, payment results, chat tip messages with what 11 and
	 * empty messages with what 10. It may be null, in which case those events are dropped.
	 */
	public void setListenHandler(Handler handler){
		listenHandler = handler;
	}
	private void bindSocketListener() {
		// When the push names an order number whose local TalkOrder row existed, the listen
		// handler gets an empty message with what 10, followed by a chat tip built from source and
		// message. While no listen handler is set, nothing happens, not even the order lookup.
		client.on("onPingError", new DataListener() {
			@Override
			public void receiveData(DataEvent event) {
				final JSONObject msg = event.getMessage();
				try {
					if(listenHandler!=null){
						Message message = new Message();
						String orderId = msg.getJSONObject("body").getString("orderNo");
						if(deleteFinishedOrder(orderId)){
							listenHandler.sendEmptyMessage(10);
							saveChatTipMessage(msg.getJSONObject("body").getString("source"), msg.getJSONObject("body").getString("message"),msg.getJSONObject("body").getString("orderNo"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Registered with an empty body, so leave events are received and ignored.
		client.on("onLeave", new DataListener() {
			@Override
			public void receiveData(DataEvent event) {
			}
		});

		// Match results here, and Alipay results below, pass the raw pushed JSON unchanged to the
		// listen handler under socket-info codes.
		client.on("onMatchOnlineUser", new DataListener() {
			@Override
			public void receiveData(DataEvent event) {
				final JSONObject msg = event.getMessage();
				Message message = new Message();
				message.what = Constants.SOCKET_INFO.MSG_MATCH_SERVER_RESULT ;
				message.obj = msg ;
				if(listenHandler!=null){
					listenHandler.sendMessage(message);
				}
			}
		});

		client.on("onFinishAliPay", new DataListener() {
			@Override
			public void receiveData(DataEvent event) {
				final JSONObject msg = event.getMessage();
				Message message = new Message();
				message.what = Constants.SOCKET_INFO.MSG_ALI_PAY_RESULT ;
				message.obj = msg ;
				if(listenHandler!=null){
					listenHandler.sendMessage(message);
				}
			}
		});

		// With a notify listener registered, the event goes only to that listener. Otherwise a
		// system notification is raised, and the appointment body is mapped to ApplyNotify and
		// posted to mHandler for saving. The connect listener is asked to refresh in both
		// branches; in the second branch it refreshes again after the save.
		client.on("onCreateAppointment", new DataListener() {
			@Override
			public void receiveData(DataEvent event) {
				if (pomeloNotifyListener != null) {
					pomeloNotifyListener.onCreateAppointment(event);
				} else {//放到系统通知去
					Intent intent = null ;
					if (appIsActive()) {
						// Here the active-app target is NotifyActivity, while the inactive path
						// still names SystemNotifyActivity for the splash screen.
						intent = new Intent(mContext, NotifyActivity.class);
					} else {
						intent = new Intent(mContext, SplashActivity.class);
						intent.putExtra("toGoActivity", "SystemNotifyActivity");
					}
					notificationUtil.notifyMsg(R.drawable.ic_launcher, "新的预约申请", "新的预约申请", APPLY_NOTIFY_ID, intent);
					Message msg = new Message();
					msg.what = PomeloHelper.APPLY_NOTIFY_MSG_HANDLER_FLAG ;
					try {
						ApplyNotify an = JsonPluginsUtil.jsonToBean(event.getMessage().getJSONObject("body").getJSONObject("appointment").toString(), ApplyNotify.class);
						msg.obj = an;
						mHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (pomeloConnectListener!=null){
					pomeloConnectListener.refreshUi();				//用于预约申请时候刷新界面的信号
				}
			}
		});

		// Only a statu value of "2" produces a notice, under APPLY_UPDATE_NOTIFY_ID. The intent is
		// built even when no notice follows, and nothing is stored or dispatched.
		client.on("onUpdateAppointment", new DataListener() {
			@Override
			public void receiveData(DataEvent event) {
				final JSONObject msg = event.getMessage();
				Intent intent = null ;
				if (appIsActive()) {
					intent = new Intent(mContext, NotifyActivity.class);
					intent.putExtra("currentIndex", 1);
				} else {
					intent = new Intent(mContext, SplashActivity.class);
					intent.putExtra("toGoActivity", "SystemNotifyActivity");
				}
				try {
					if("2".equals(msg.getJSONObject("body").getString("statu"))){
						notificationUtil.notifyMsg(R.drawable.ic_launcher, "预约申请拒绝通知", "对方拒绝了你的预约申请", APPLY_UPDATE_NOTIFY_ID, intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		client.on("onUnReadApplyMsgList", new DataListener() {
			@Override
			public void receiveData(DataEvent event) {
				final JSONObject msg = event.getMessage();
				JSONArray msglist;
				try {
					msglist = msg.getJSONObject("body").getJSONArray("msglist");
					Log.i("test3333", msg.toString());
					String num;
					int rowLength = msglist.length();
					// Counts above 10 are shown as the letter n: 3 rows give 收到3条预约申请 and 12 rows
					// give 收到n条预约申请. The notice is raised even for an empty list, which then reads
					// 0.
					if(rowLength>10){
						num = "n";
					} else {
						num = ""+rowLength;
					}
					Intent intent = null ;
					if (appIsActive()) {
						intent = new Intent(mContext, NotifyActivity.class);
						intent.putExtra("currentIndex", 0);
					} else {
						intent = new Intent(mContext, SplashActivity.class);
						intent.putExtra("toGoActivity", "SystemNotifyActivity");
					}
					notificationUtil.notifyMsg(R.drawable.ic_launcher, "收到"+num+"条预约申请", ""+num+"条新的预约申请", APPLY_NOTIFY_ID, intent);
					Message message = new Message();
					message.what = APPLY_NOTIFY_UNREAD_MSG_FLAG;
					message.obj = msglist;
					mHandler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		client.on("onUnReadTransmitMsg", new DataListener() {
			@Override
			public void receiveData(DataEvent event) {
				final JSONObject msg = event.getMessage();
				JSONArray msgList;
				try {
					msgList = msg.getJSONObject("body").getJSONArray("msglist");
					// The count shown comes from notifyMsgLength, not from the array length, and
					// the notice is skipped when that count is 0 or less. The list itself is still
					// posted for saving in every case.
					int notifyMsgLength = msg.getJSONObject("body").getInt("notifyMsgLength");
					String num;
					if(notifyMsgLength>10){
						num = "n";
					} else {
						num = ""+notifyMsgLength;
					}
					Intent intent = null ;
					if (appIsActive()) {
						intent = new Intent(mContext, SystemNotifyActivity.class);
						intent.putExtra("currentIndex", 1);
					} else {
						intent = new Intent(mContext, SplashActivity.class);
						intent.putExtra("toGoActivity", "SystemNotifyActivity");
					}
					if(notifyMsgLength>0)
						notificationUtil.notifyMsg(R.drawable.ic_launcher, "收到"+num+"条未读通知", ""+num+"条未读通知", APPLY_NOTIFY_ID, intent);
					Message message = new Message();
					message.what = UNREAD_NOTIFY_MSG_FLAG;
					message.obj = msgList;
					mHandler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// A TalkOrder row that existed for the orderNo triggers the what 10 signal only when the
		// push's source equals currentTalkUserId. The chat tip is built whichever chat is open.
		// CommonUtils.isNullOrEmpty gates the lookup on the orderNo.
		client.on("onRetrieveOrderCompleteInfo", new DataListener() {
			
			@Override
			public void receiveData(DataEvent event) {
				final JSONObject msg = event.getMessage();
				try {
					if(!CommonUtils.isNullOrEmpty(msg.getJSONObject("body").getString("orderNo")))
						if(deleteFinishedOrder(msg.getJSONObject("body").getString("orderNo"))){
							try {
								if(listenHandler!=null && currentTalkUserId.equals(msg.getJSONObject("body").getString("source"))){
									listenHandler.sendEmptyMessage(10);
								}
								saveChatTipMessage(msg.getJSONObject("body").getString("source"), msg.getJSONObject("body").getString("message"),msg.getJSONObject("body").getString("orderNo"));
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		// Forwarded only when a match listener is registered.
		client.on("onSwitchUser", new DataListener() {
			@Override
			public void receiveData(DataEvent event) {
				if (pomeloMatchListener != null) {
					pomeloMatchListener.onSwitchUser(event);
				}
			}
		});
		// Maps the body's action string to one handler code, checking every action in turn. An
		// unrecognised action leaves what at the Message default of 0, and the message is still
		// sent to mHandler. A body without an action key throws before anything is posted.
		client.on("onTransmitMsg", new DataListener() {
			@Override
			public void receiveData(DataEvent event) {
				JSONObject msg = event.getMessage();
				try {
					String action = msg.getJSONObject("body").getString("action");
					Message sendMessage = new Message();
					sendMessage.obj = msg;
					if("send_block_cmd".equals(action)){
						sendMessage.what = HANDLE_BLOCK_MSG;
					}
					if("send_follow_msg".equals(action)){
						sendMessage.what = HANDLE_FOLLOWING_MSG;
					}
					if("send_gift_msg".equals(action)){
						sendMessage.what = HANDLE_GIFT_MSG;
					}
					if("send_start_charge_apply".equals(action)){
						sendMessage.what = HANDLE_START_APPLY_CHARGE_MSG;
					}
					if("charge_apply_connected".equals(action)){
						sendMessage.what = HANDLE_APPLY_CHARGE_CONNECTED_MSG;
					}
					if("charge_apply_canceled".equals(action)){
						sendMessage.what = HANDLE_APPLY_CHARGE_CANCEL_MSG;
					}
					if("charge_apply_start".equals(action)){
						sendMessage.what = HANDLE_APPLY_CHARGE_START_MSG;
					}
					if("send_voice_video_charge_apply".equals(action)){//语音计时
						sendMessage.what = HANDLE_SEND_VOICE_VIDOE_APPLY_MSG;
					}
					if("checkVoiceChargePayUserId".equals(action)){//语音计时
						sendMessage.what = HANDLE_CHECK_VOICE_VIDEO_CHARGE_MSG;
					}
					if("cancelErrorVoiceCharge".equals(action)){//语音计时
						sendMessage.what = HANDLE_CANCEL_ERROR_VOICE_MSG;
					}
					if("returnVoiceChargePayUserId".equals(action)){//语音计时
						sendMessage.what = HANDLE_RETURN_VOICE_CHARGE_PAYUSER_MSG;
					}
					if("startVoiceCharge".equals(action)){//语音计时
						sendMessage.what = HANDLE_START_VOICE_CHARGE_MSG;
					}
					if("finishVoiceCharge".equals(action)){//语音计时
						sendMessage.what = HANDLE_FINISH_VOICE_CHARGE_MSG;
					}
					if("createNewComment".equals(action)){//新增的评论
						sendMessage.what = HANDLE_CREATE_NEW_COMMENT_MSG;
					}
					mHandler.sendMessage(sendMessage);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns true only when a TalkOrder with this orderId was found; the delete call runs in both
	 * cases. A repeated push for an order already deleted finds no row and returns false, so
	 * callers skip their signal.
	 */
	private boolean deleteFinishedOrder(String orderId){
		boolean flag = false;
		try {
			final TalkOrder talkOrder = getDbUtils().findFirst(Selector.from(TalkOrder.class).where("orderId", "=", orderId));
			if(talkOrder!=null){//的确又进行了删除操作
				flag = true;
			}
			getDbUtils().delete(talkOrder);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return flag;
	}
	//处理预约申请消息
	private void saveApplyNotifyInfoToLocalDb(ApplyNotify data){
		try {
			data.setQueryType("0");
			getDbUtils().save(data);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	//处理预约未读消息列表
	private void saveApplyMsgList(List<ApplyNotify> dataList){
		if(dataList!=null){
			try {
				for(int i=0;i<dataList.size();i++){
					dataList.get(i).setQueryType("0");
				}
				// saveAll runs after every item has been tagged. A DbException is printed and the
				// method returns normally.
				getDbUtils().saveAll(dataList);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
	//处理未读通知消息列表
	private void saveNotifyMsgList(JSONArray dataList){
		// Each element is copied field by field. An element missing any listed key is skipped by
		// the inner catch while the rest are kept, and all kept elements are written with one
		// saveOrUpdateAll. Every record starts unread with read flag "0", and its id comes from
		// the server.
		List<BaseNotifyInfo> notifyList = new ArrayList<BaseNotifyInfo>();
		if(dataList!=null){
			try {
				for(int i=0;i<dataList.length();i++){
					try {
						BaseNotifyInfo bn = new BaseNotifyInfo();
						bn.setId(dataList.getJSONObject(i).getString("id"));
						bn.setReadFlag("0");
						bn.setAddTime(dataList.getJSONObject(i).getString("addTime"));
						bn.setMsgAttr(dataList.getJSONObject(i).getString("msgAttr"));
						bn.setMsgContent(dataList.getJSONObject(i).getString("msgContent"));
						bn.setSource(dataList.getJSONObject(i).getString("source"));
						bn.setSourceAvatar(dataList.getJSONObject(i).getString("sourceAvatar"));
						bn.setSourceNick(dataList.getJSONObject(i).getString("sourceNick"));
						bn.setTarget(dataList.getJSONObject(i).getString("target"));
						bn.setTargetAvatar(dataList.getJSONObject(i).getString("targetAvatar"));
						bn.setTargetNick(dataList.getJSONObject(i).getString("targetNick"));
						bn.setUpdateTime(dataList.getJSONObject(i).getString("updateTime"));
						bn.setUserId(dataList.getJSONObject(i).getString("userId"));
						LogUtils.i(bn.getMsgAttr());
						notifyList.add(bn);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				getDbUtils().saveOrUpdateAll(notifyList);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
	//处理在线推送的通知消息
	private void saveNotifyMsg(JSONObject data){
		// Builds a notification row from a live push: attributes stored as JSON text, action as
		// content, sender as source, and the current user as target, with empty source nick and
		// avatar. A random UUID is the id, so repeated deliveries of the same push create separate
		// rows.
		try {
			JSONObject attrObj = data.getJSONObject("body").getJSONObject("attributes");
			String action = data.getJSONObject("body").getString("action");
			String source = data.getJSONObject("body").getString("from");
			String time = data.getJSONObject("body").getString("time");
			BaseNotifyInfo notify = new BaseNotifyInfo();
			notify.setMsgAttr(attrObj.toString());
			notify.setMsgContent(action);
			notify.setReadFlag("0");
			notify.setSource(source);
			notify.setSourceNick("");
			notify.setSourceAvatar("");
			// The current user is fetched three times. The empty-string prefix turns each value
			// into text, so a null value becomes the text null.
			notify.setTarget(""+PomeloUtils.getInstance().getCurrentUser(mContext).getId());
			notify.setTargetNick(""+PomeloUtils.getInstance().getCurrentUser(mContext).getNick());
			notify.setTargetAvatar(""+PomeloUtils.getInstance().getCurrentUser(mContext).getUserAvatar());
			notify.setId(UUID.randomUUID().toString());
			notify.setAddTime(time);
			try {
				getDbUtils().saveOrUpdate(notify);
			} catch (DbException e) {
				e.printStackTrace();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Delegates to MainActivity's static flag. The notification branches use it to choose between
	 * opening a screen directly and going through the splash screen.
	 */
	private boolean appIsActive(){
		return MainActivity.isActive() ;
	}
	//发送计费终止的提示消息
	private void saveChatTipMessage(String username,String tips,String orderId){
		// Builds an outgoing text message addressed to the given user and flagged with the
		// charge-result attribute and the stopped order id. Rather than sending it, the method
		// hands it to the listen handler with what 11. The body is the fixed stop notice followed
		// by the tip text, and without a listen handler the message is discarded.
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.setReceipt(username);
		message.setAttribute(Constants.HX_CONSTANTS.MESSAGE_APPLY_CHARGE_RESULT_FLAG, true);
		message.setAttribute("stopOrderId", orderId);
		final TextMessageBody txtBody = new TextMessageBody("计费已终止,终止原因:"+tips);
		message.addBody(txtBody);
		Message msg = new Message();
		msg.what = 11;
		msg.obj = message;
		if(listenHandler!=null){
			listenHandler.sendMessage(msg);
		}
	}
}
