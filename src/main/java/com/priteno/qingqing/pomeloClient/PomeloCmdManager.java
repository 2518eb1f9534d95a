/*
 * Sends the app's chat, matching, appointment and charge commands to fixed pomelo server routes
 * through the client held by OcApplicationContext's pomelo helper, and retries when the connection
 * is down. Most command methods check isConnected first. When connected, they reset the shared
 * retry counter, hide the status snackbar, build a JSONObject and call request with the caller's
 * DataCallBack. When disconnected, they ask the helper to reconnect and post the same call again
 * 4.5 s later, up to the limit; after that the counter is reset and, for most methods that take a
 * Context, a snackbar reports the lost connection. Custom cmd messages go through two private
 * senders that both target chat.cmdMsgHandler.transmitMsg, one of them marking the message
 * unsaved. A single instance holds the counter and the snackbar, so commands retrying at the same
 * time advance the same count.
 */
package com.priteno.qingqing.pomeloClient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import com.priteno.core.utils.CookieUtil;
import com.priteno.qingqing.app.OcApplicationContext;
import com.priteno.qingqing.pomeloClient.inter.DataResult;
import com.priteno.qingqing.pomeloClient.utils.PomeloUtils;
import com.valtano.gc.materialdesign.widgets.SnackBar;
import com.valtano.netease.pomelo.DataCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * pomelo 方法管理类
 */
public class PomeloCmdManager {

	/**
	 * Created lazily by getInstance; this one object holds the retry counter, the snackbar and
	 * mHandler for every caller.
	 */
	private static PomeloCmdManager instance = null;
	private int repeatCount = 0;
	/**
	 * Compared with the value before the increment, so it equals the number of retries a command
	 * posts before giving up, when it starts from zero.
	 */
	private int MAX_REPEAT_COUNT = 50;

	/**
	 * One snackbar reused by all commands: a "searching" notice is created only when none is
	 * showing, and any command that finds the link up dismisses it, so a success in one command
	 * clears a notice raised by another.
	 */
	private com.valtano.gc.materialdesign.widgets.SnackBar tipBar;

	/**
	 * The first call constructs the instance, which also builds mHandler on the calling thread's
	 * Looper; every later call returns that same object.
	 */
	public static PomeloCmdManager getInstance() {
		if (instance == null)
			instance = new PomeloCmdManager();
		return instance;
	}

	// 发送重连请求
	public void reconnectPomeloServer() {
		// Posts message 0 to mHandler after 2000 ms; handleMessage reconnects only if the link is
		// still down at delivery, so a call made just before the link returns does nothing.
		mHandler.sendEmptyMessageDelayed(0, 2 * 1000);
	}

	// 开始ping单请求
	public void startPingOrder(final JSONObject params,
			DataCallBack callBack) {
		// Connected path sends at once; disconnected path asks for a reconnect and schedules this
		// same call again with the same params and callback.
		if (OcApplicationContext.getInstance().getPomeloHelper()
				.isConnected()) {
			// Reset here so the next outage, for any command, starts with the full budget of
			// retries.
			repeatCount = 0;
			OcApplicationContext.getInstance().getPomeloHelper()
					.getClient()
					.request("charge.chargeHandler.startPingOrder", params,
							callBack);
		} else {
			// reconnect runs on every failed check, so a command that starts from zero and never
			// sees the link come back calls it 51 times: once per retry and once on the final
			// failing check.
			OcApplicationContext.getInstance().getPomeloHelper()
					.reconnect();
			// repeatCount is one counter shared by every command in this class, and it is reset
			// after the limit and whenever a command finds the connection up. From zero, 50
			// retries are posted, values 0 to 49, about 225 s at 4.5 s each. The 51st check fails
			// and the counter goes back to 0.
			if (repeatCount++ < MAX_REPEAT_COUNT) {
				// new Handler() uses the Looper of the current thread, so the retry runs on the
				// thread that made the call, and that thread must have a Looper.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						// The retry goes back through the public method, so the connection check,
						// counter step and reset all run again as on a first call.
						startPingOrder(params, callBack);
					}
				}, 4500);
			} else {
				// Giving up here is silent: no snackbar is shown and callBack is never handed to
				// the client.
				repeatCount = 0;
			}
		}
	}

	// 结束ping单请求
	public void stopPingOrder(final JSONObject params,
			DataCallBack callBack) {
		// Same connect-or-retry flow as startPingOrder, sent to the stopPingOrder route with the
		// caller's params unchanged.
		if (OcApplicationContext.getInstance().getPomeloHelper()
				.isConnected()) {
			repeatCount = 0;
			OcApplicationContext.getInstance().getPomeloHelper()
					.getClient()
					.request("charge.chargeHandler.stopPingOrder", params,
							callBack);
		} else {
			OcApplicationContext.getInstance().getPomeloHelper()
					.reconnect();
			if (repeatCount++ < MAX_REPEAT_COUNT) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						stopPingOrder(params, callBack);
					}
				}, 4500);
			} else {
				// As with the ping start, running out of retries drops the request without telling
				// the caller.
				repeatCount = 0;
			}
		}
	}

	// 切换用户
	public void switchUser(final String target, DataCallBack callBack) {
		if (OcApplicationContext.getInstance().getPomeloHelper()
				.isConnected()) {
			repeatCount = 0;
			// Payload is {"action":"switchUser","target":target}, built only in the connected
			// branch, so each retry rebuilds it from the captured target.
			JSONObject params = new JSONObject();
			try {
				params.put("action", "switchUser");
				params.put("target", target);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			OcApplicationContext.getInstance().getPomeloHelper()
					.getClient()
					.request("chat.matchHandler.switchUser", params,
							callBack);
		} else {
			OcApplicationContext.getInstance().getPomeloHelper()
					.reconnect();
			if (repeatCount++ < MAX_REPEAT_COUNT) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						switchUser(target, callBack);
					}
				}, 4500);
			} else {
				repeatCount = 0;
			}
		}
	}

	// 发送预约消息
	public void sendAppointMent(final Context mContext, final String targetId,
			final String appointmentTime, final String content,
			DataCallBack callBack, DataResult dr) {
		// mContext must be an Activity, because the offline branch casts it to build the snackbar;
		// any other Context throws ClassCastException there.
		if (OcApplicationContext.getInstance().getPomeloHelper()
				.isConnected()) {
			repeatCount = 0;
			// dr hears about every attempt: true once the request is sent, false on each offline
			// check. Offline for two checks and then connected gives false, false, true.
			dr.result(true);
			// Clears any "searching" notice left by this or another command's earlier retries
			// before the request is sent.
			if (tipBar != null && tipBar.isShowing()) {
				tipBar.dismiss();
			}
			JSONObject params = new JSONObject();
			try {
				params.put("targetId", targetId);
				params.put("content", content);
				params.put("appointmentTime", appointmentTime);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			OcApplicationContext.getInstance().getPomeloHelper()
					.getClient()
					.request("chat.appointmentHandler.createAppointment",
							params, callBack);
		} else {
			OcApplicationContext.getInstance().getPomeloHelper()
					.reconnect();
			dr.result(false);
			// Only one searching notice is created while it stays visible, so consecutive retries
			// do not stack new snackbars.
			if (tipBar == null || (!tipBar.isShowing())) {
				tipBar = new com.valtano.gc.materialdesign.widgets.SnackBar(
						(Activity) mContext, "搜索服务器中，请稍后....");
				tipBar.setIndeterminate(true);
				tipBar.setBackgroundSnackBar(Color.parseColor("#cc3333"));
				tipBar.show();
			}
			// After the limit, the disconnected notice is built without dismissing tipBar first,
			// and the retry loop for this call ends.
			if (repeatCount++ < MAX_REPEAT_COUNT) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						sendAppointMent(mContext, targetId, appointmentTime,
								content, callBack, dr);
					}
				}, 4500);
			} else {
				repeatCount = 0;
				tipBar = new com.valtano.gc.materialdesign.widgets.SnackBar(
						(Activity) mContext, "服务器连接已断开，请重新尝试....");
				tipBar.setIndeterminate(true);
				tipBar.setBackgroundSnackBar(Color.parseColor("#cc3333"));
				tipBar.show();
			}
		}
	}

	// 更新预约状态
	public void updateAppointMent(final Context mContext,
			final String targetId, final String appointmentId,
			final String statu, DataCallBack callBack) {
		// Same flow as sendAppointMent but without a DataResult, so the caller learns nothing
		// until a connected check hands callBack to the client.
		if (OcApplicationContext.getInstance().getPomeloHelper()
				.isConnected()) {
			repeatCount = 0;
			if (tipBar != null && tipBar.isShowing()) {
				tipBar.dismiss();
			}
			JSONObject params = new JSONObject();
			try {
				params.put("targetId", targetId);
				params.put("appointmentId", appointmentId);
				params.put("statu", statu);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			OcApplicationContext.getInstance().getPomeloHelper()
					.getClient()
					.request("chat.appointmentHandler.updateAppointment",
							params, callBack);
		} else {
			OcApplicationContext.getInstance().getPomeloHelper()
					.reconnect();
			if (tipBar == null || (!tipBar.isShowing())) {
				tipBar = new com.valtano.gc.materialdesign.widgets.SnackBar(
						(Activity) mContext, "搜索服务器中，请稍后....");
				tipBar.setIndeterminate(true);
				tipBar.setBackgroundSnackBar(Color.parseColor("#cc3333"));
				tipBar.show();
			}
			if (repeatCount++ < MAX_REPEAT_COUNT) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						updateAppointMent(mContext, targetId, appointmentId,
								statu, callBack);
					}
				}, 4500);
			} else {
				repeatCount = 0;
				tipBar = new com.valtano.gc.materialdesign.widgets.SnackBar(
						(Activity) mContext, "服务器连接已断开，请重新尝试....");
				tipBar.setIndeterminate(true);
				tipBar.setBackgroundSnackBar(Color.parseColor("#cc3333"));
				tipBar.show();
			}
		}
	}

	// 屏蔽(action:send_block_cmd;attributes:type)
	public void sendBlockCmd(final Context mContext, final String targetId,
			final String type, DataCallBack callBack) {
		if (OcApplicationContext.getInstance().getPomeloHelper()
				.isConnected()) {
			repeatCount = 0;
			if (tipBar != null && tipBar.isShowing()) {
				tipBar.dismiss();
			}
			JSONObject params = new JSONObject();
			try {
				// Here attributes is the plain type string, not a nested object as in the follow
				// and gift messages.
				params.put("action", "send_block_cmd");
				params.put("attributes", type);
				params.put("target", targetId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Block, follow and gift messages share the transmitMsg route and differ only in the
			// action field and the attributes they carry.
			OcApplicationContext.getInstance().getPomeloHelper()
					.getClient()
					.request("chat.cmdMsgHandler.transmitMsg", params,
							callBack);
		} else {
			OcApplicationContext.getInstance().getPomeloHelper()
					.reconnect();
			if (tipBar == null || (!tipBar.isShowing())) {
				tipBar = new com.valtano.gc.materialdesign.widgets.SnackBar(
						(Activity) mContext, "搜索服务器中，请稍后....");
				tipBar.setIndeterminate(true);
				tipBar.setBackgroundSnackBar(Color.parseColor("#cc3333"));
				tipBar.show();
			}
			if (repeatCount++ < MAX_REPEAT_COUNT) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						sendBlockCmd(mContext, targetId, type, callBack);
					}
				}, 4500);
			} else {
				repeatCount = 0;
				tipBar = new com.valtano.gc.materialdesign.widgets.SnackBar(
						(Activity) mContext, "服务器连接已断开，请重新尝试....");
				tipBar.setIndeterminate(true);
				tipBar.setBackgroundSnackBar(Color.parseColor("#cc3333"));
				tipBar.show();
			}
		}
	}

	// 发送关注消息
	public void sendFollowMsg(final Context mContext, final String targetId,
			DataCallBack callBack) {
		// Unlike the appointment and match methods, the offline path shows no "searching" notice;
		// a notice appears only after the limit is reached.
		if (OcApplicationContext.getInstance().getPomeloHelper()
				.isConnected()) {
			repeatCount = 0;
			if (tipBar != null && tipBar.isShowing()) {
				tipBar.dismiss();
			}
			JSONObject params = new JSONObject();
			try {
				JSONObject attributes = new JSONObject();
				// The connected branch needs no Activity; only the give-up path below casts
				// mContext.
				putSender(mContext, attributes);
				params.put("action", "send_follow_msg");
				params.put("attributes", attributes);
				params.put("target", targetId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			OcApplicationContext.getInstance().getPomeloHelper()
					.getClient()
					.request("chat.cmdMsgHandler.transmitMsg", params,
							callBack);
		} else {
			OcApplicationContext.getInstance().getPomeloHelper()
					.reconnect();
			if (repeatCount++ < MAX_REPEAT_COUNT) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						sendFollowMsg(mContext, targetId, callBack);
					}
				}, 4500);
			} else {
				repeatCount = 0;
				tipBar = new com.valtano.gc.materialdesign.widgets.SnackBar(
						(Activity) mContext, "服务器连接已断开，请重新尝试....");
				tipBar.setIndeterminate(true);
				tipBar.setBackgroundSnackBar(Color.parseColor("#cc3333"));
				tipBar.show();
			}
		}
	}

	// 发送赠送消息
	public void sendGiftMsg(final Context mContext, final String targetId,
			final String amount, DataCallBack callBack) {
		if (OcApplicationContext.getInstance().getPomeloHelper()
				.isConnected()) {
			repeatCount = 0;
			if (tipBar != null && tipBar.isShowing()) {
				tipBar.dismiss();
			}
			JSONObject params = new JSONObject();
			try {
				// Gift attributes are the sender fields from putSender plus amount, nested under
				// "attributes" next to action and target.
				JSONObject attributes = new JSONObject();
				putSender(mContext, attributes);
				attributes.put("amount", amount);
				params.put("action", "send_gift_msg");
				params.put("attributes", attributes);
				params.put("target", targetId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			OcApplicationContext.getInstance().getPomeloHelper()
					.getClient()
					.request("chat.cmdMsgHandler.transmitMsg", params,
							callBack);
		} else {
			OcApplicationContext.getInstance().getPomeloHelper()
					.reconnect();
			if (repeatCount++ < MAX_REPEAT_COUNT) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						sendGiftMsg(mContext, targetId, amount, callBack);
					}
				}, 4500);
			} else {
				repeatCount = 0;
				tipBar = new com.valtano.gc.materialdesign.widgets.SnackBar(
						(Activity) mContext, "服务器连接已断开，请重新尝试....");
				tipBar.setIndeterminate(true);
				tipBar.setBackgroundSnackBar(Color.parseColor("#cc3333"));
				tipBar.show();
			}
		}
	}

	// 开始匹配
	public void startMatchUser(final Context mContext, final String activeId,
			final String isChange, final String wantSex,
			final String wantAge, DataCallBack callBack, DataResult dr) {
		// The four filter strings are sent exactly as given; dr is told true or false on each
		// attempt, as in sendAppointMent.
		if (OcApplicationContext.getInstance().getPomeloHelper()
				.isConnected()) {
			repeatCount = 0;
			dr.result(true);
			if (tipBar != null && tipBar.isShowing()) {
				tipBar.dismiss();
			}
			JSONObject params = new JSONObject();
			try {
				params.put("activeId", activeId);
				params.put("isChange", isChange);
				params.put("wantSex", wantSex);
				params.put("wantAge", wantAge);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			OcApplicationContext.getInstance().getPomeloHelper()
					.getClient()
					.request("chat.matchHandler.matchUser", params, callBack);
		} else {
			OcApplicationContext.getInstance().getPomeloHelper()
					.reconnect();
			dr.result(false);
			if (tipBar == null || (!tipBar.isShowing())) {
				tipBar = new com.valtano.gc.materialdesign.widgets.SnackBar(
						(Activity) mContext, "搜索服务器中，请稍后....");
				tipBar.setIndeterminate(true);
				tipBar.setBackgroundSnackBar(Color.parseColor("#cc3333"));
				tipBar.show();
			}
			if (repeatCount++ < MAX_REPEAT_COUNT) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						startMatchUser(mContext, activeId, isChange, wantSex,
								wantAge, callBack, dr);
					}
				}, 4500);
			} else {
				repeatCount = 0;
				tipBar = new com.valtano.gc.materialdesign.widgets.SnackBar(
						(Activity) mContext, "服务器连接已断开，请重新尝试....");
				tipBar.setIndeterminate(true);
				tipBar.setBackgroundSnackBar(Color.parseColor("#cc3333"));
				tipBar.show();
			}
		}
	}

	// 结束匹配
	public void stopMatchUser(final Context mContext, DataCallBack callBack,
			DataResult dr) {
		if (OcApplicationContext.getInstance().getPomeloHelper()
				.isConnected()) {
			repeatCount = 0;
			dr.result(true);
			if (tipBar != null && tipBar.isShowing()) {
				tipBar.dismiss();
			}
			JSONObject params = new JSONObject();
			try {
				// The body is fixed: rid is always "singleTalk", so no caller input reaches the
				// server through this request.
				params.put("rid", "singleTalk");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			OcApplicationContext.getInstance().getPomeloHelper()
					.getClient()
					.request("chat.matchHandler.stopMatchUser", params,
							callBack);
		} else {
			OcApplicationContext.getInstance().getPomeloHelper()
					.reconnect();
			dr.result(false);
			if (tipBar == null || (!tipBar.isShowing())) {
				tipBar = new com.valtano.gc.materialdesign.widgets.SnackBar(
						(Activity) mContext, "搜索服务器中，请稍后....");
				tipBar.setIndeterminate(true);
				tipBar.setBackgroundSnackBar(Color.parseColor("#cc3333"));
				tipBar.show();
			}
			if (repeatCount++ < MAX_REPEAT_COUNT) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						stopMatchUser(mContext, callBack, dr);
					}
				}, 4500);
			} else {
				repeatCount = 0;
				tipBar = new com.valtano.gc.materialdesign.widgets.SnackBar(
						(Activity) mContext, "服务器连接已断开，请重新尝试....");
				tipBar.setIndeterminate(true);
				tipBar.setBackgroundSnackBar(Color.parseColor("#cc3333"));
				tipBar.show();
			}
		}
	}

	// 更改匹配条件
	public void switchMatchCondition(final Context mContext,
			final String wantSex, final String wantAge, DataCallBack callBack) {
		// Sends only wantSex and wantAge; the offline handling, notices included, matches the
		// appointment and block methods.
		if (OcApplicationContext.getInstance().getPomeloHelper()
				.isConnected()) {
			repeatCount = 0;
			if (tipBar != null && tipBar.isShowing()) {
				tipBar.dismiss();
			}
			JSONObject params = new JSONObject();
			try {
				params.put("wantSex", wantSex);
				params.put("wantAge", wantAge);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			OcApplicationContext
					.getInstance()
					.getPomeloHelper()
					.getClient()
					.request("chat.matchHandler.switchMatchCondition",
							params, callBack);
		} else {
			OcApplicationContext.getInstance().getPomeloHelper()
					.reconnect();
			if (tipBar == null || (!tipBar.isShowing())) {
				tipBar = new com.valtano.gc.materialdesign.widgets.SnackBar(
						(Activity) mContext, "搜索服务器中，请稍后....");
				tipBar.setIndeterminate(true);
				tipBar.setBackgroundSnackBar(Color.parseColor("#cc3333"));
				tipBar.show();
			}
			if (repeatCount++ < MAX_REPEAT_COUNT) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						switchMatchCondition(mContext, wantSex, wantAge,
								callBack);
					}
				}, 4500);
			} else {
				repeatCount = 0;
				tipBar = new com.valtano.gc.materialdesign.widgets.SnackBar(
						(Activity) mContext, "服务器连接已断开，请重新尝试....");
				tipBar.setIndeterminate(true);
				tipBar.setBackgroundSnackBar(Color.parseColor("#cc3333"));
				tipBar.show();
			}
		}
	}

	// 退出
	public void exit(final Context mContext, DataCallBack callBack) {
		// No retry and no counter reset: when offline, nothing is sent and callBack is never
		// handed to the client; when online, params is passed as null.
		if (OcApplicationContext.getInstance().getPomeloHelper()
				.isConnected()) {
			OcApplicationContext.getInstance().getPomeloHelper()
					.getClient()
					.request("connector.entryHandler.exit", null, callBack);
		}
	}

	// 发送不入库的自定义命令
	private void sendUnSaveTransmitMsg(final Context mContext,
			final JSONObject params, DataCallBack callBack) {
		// Shared by the charge and voice helpers below. It writes saveFlag=false into the caller's
		// own params object, so that object is changed for the caller too.
		if (OcApplicationContext.getInstance().getPomeloHelper()
				.isConnected()) {
			repeatCount = 0;
			if (tipBar != null && tipBar.isShowing()) {
				tipBar.dismiss();
			}
			try {
				params.put("saveFlag", false);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// A null callBack is replaced by a no-op callback, so callers may pass null when they
			// do not need the reply.
			if (callBack != null) {
				OcApplicationContext.getInstance().getPomeloHelper()
						.getClient()
						.request("chat.cmdMsgHandler.transmitMsg", params,
								callBack);
			} else {
				OcApplicationContext.getInstance().getPomeloHelper()
						.getClient()
						.request("chat.cmdMsgHandler.transmitMsg",
								params, new DataCallBack() {
									@Override
									public void responseData(JSONObject message) {
									}
								});
			}
		} else {
			OcApplicationContext.getInstance().getPomeloHelper()
					.reconnect();
			if (repeatCount++ < MAX_REPEAT_COUNT) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						// Retries pass the same params object; saveFlag is added only in the
						// connected branch, so it is set just before the single send.
						sendUnSaveTransmitMsg(mContext, params, callBack);
					}
				}, 4500);
			} else {
				repeatCount = 0;
				tipBar = new com.valtano.gc.materialdesign.widgets.SnackBar(
						(Activity) mContext, "服务器连接已断开，请重新尝试....");
				tipBar.setIndeterminate(true);
				tipBar.setBackgroundSnackBar(Color.parseColor("#cc3333"));
				tipBar.show();
			}
		}
	}

	// 聊天收费申请
	public void sendStartChargeApply(final Context mContext,
			final String target, String payUserId, DataCallBack callBack) {
		// Builds
		// {"attributes":{"payUserId":...},"action":"send_start_charge_apply","target":target}; the
		// unsaved sender then adds saveFlag false.
		final JSONObject params = new JSONObject();
		try {
			JSONObject attributes = new JSONObject();
			attributes.put("payUserId", payUserId);
			params.put("attributes", attributes);
			params.put("action", "send_start_charge_apply");
			params.put("target", target);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sendUnSaveTransmitMsg(mContext, params, callBack);
	}

	// 收费申请接通
	public void chargeApplyConnected(final Context mContext,
			final String target, DataCallBack callBack) {
		// Action and target only, with no attributes object.
		final JSONObject params = new JSONObject();
		try {
			params.put("action", "charge_apply_connected");
			params.put("target", target);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sendUnSaveTransmitMsg(mContext, params, callBack);
	}

	// 收费申请取消
	public void cancelCharge(final Context mContext, final String target,
			DataCallBack callBack) {
		// Same shape as chargeApplyConnected; only the action string differs.
		final JSONObject params = new JSONObject();
		try {
			params.put("action", "charge_apply_canceled");
			params.put("target", target);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sendUnSaveTransmitMsg(mContext, params, callBack);
	}

	// 通知对方开始会话
	public void startCharge(final Context mContext, final String target,
			final String orderId, DataCallBack callBack) {
		// orderId travels inside attributes, in the same way as in startVoiceCharge below.
		final JSONObject params = new JSONObject();
		try {
			JSONObject attributes = new JSONObject();
			attributes.put("orderId", orderId);
			params.put("attributes", attributes);
			params.put("action", "charge_apply_start");
			params.put("target", target);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sendUnSaveTransmitMsg(mContext, params, callBack);
	}

	// 语音视讯聊天申请
	public void startVoiceVideoChargeApply(final Context mContext,
			final String target, String payUserId, DataCallBack callBack) {
		// Same shape as sendStartChargeApply; only the action string differs.
		final JSONObject params = new JSONObject();
		try {
			JSONObject attributes = new JSONObject();
			attributes.put("payUserId", payUserId);
			params.put("attributes", attributes);
			params.put("action", "send_voice_video_charge_apply");
			params.put("target", target);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sendUnSaveTransmitMsg(mContext, params, callBack);
	}

	// 语音查询收费用户id
	public void checkVoiceChargePayUserId(final Context mContext,
			final String target, DataCallBack callBack) {
		// Action and target only; any reply reaches callBack, or the no-op callback when callBack
		// is null.
		final JSONObject params = new JSONObject();
		try {
			params.put("action", "checkVoiceChargePayUserId");
			params.put("target", target);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sendUnSaveTransmitMsg(mContext, params, callBack);
	}

	// 取消语音会话，附带错误提示
	public void cancelErrorVoiceCharge(final Context mContext,
			final String target, String errTip, DataCallBack callBack) {
		// errTip is passed through unchanged inside attributes.
		final JSONObject params = new JSONObject();
		try {
			JSONObject attributes = new JSONObject();
			attributes.put("errTip", errTip);
			params.put("attributes", attributes);
			params.put("action", "cancelErrorVoiceCharge");
			params.put("target", target);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sendUnSaveTransmitMsg(mContext, params, callBack);
	}

	// 返回收费用户id
	public void returnVoiceChargePayUserId(final Context mContext,
			final String target, String payUserId, DataCallBack callBack) {
		// Same shape as startVoiceVideoChargeApply, with a different action.
		final JSONObject params = new JSONObject();
		try {
			JSONObject attributes = new JSONObject();
			attributes.put("payUserId", payUserId);
			params.put("attributes", attributes);
			params.put("action", "returnVoiceChargePayUserId");
			params.put("target", target);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sendUnSaveTransmitMsg(mContext, params, callBack);
	}

	// 开始语音会话扣费
	public void startVoiceCharge(final Context mContext,
			final String target, String orderId, DataCallBack callBack) {
		final JSONObject params = new JSONObject();
		try {
			JSONObject attributes = new JSONObject();
			attributes.put("orderId", orderId);
			params.put("attributes", attributes);
			params.put("action", "startVoiceCharge");
			params.put("target", target);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sendUnSaveTransmitMsg(mContext, params, callBack);
	}

	// 结束语音会话
	public void finishVoiceCharge(final Context mContext,
			final String target, DataCallBack callBack) {
		// Like chargeApplyConnected: action and target only.
		final JSONObject params = new JSONObject();
		try {
			params.put("action", "finishVoiceCharge");
			params.put("target", target);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sendUnSaveTransmitMsg(mContext, params, callBack);
	}

	// 动态通知评论
	public void createNewComment4Dongtai(final Context mContext,
			final String target, DataCallBack callBack) {
		// The only caller of sendSaveTransmitMsg here, so this message goes out without a saveFlag
		// field; its attributes hold the sender fields from putSender.
		final JSONObject params = new JSONObject();
		try {
			JSONObject attributes = new JSONObject();
			putSender(mContext, attributes);
			params.put("attributes", attributes);
			params.put("action", "createNewComment");
			params.put("target", target);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		sendSaveTransmitMsg(mContext, params, callBack);
	}

	// With no current user, the sender fields fall back to cookie values and the avatar is sent
	// as an empty string.
	private void putSender(Context mContext, JSONObject attributes)
			throws JSONException {
		// getCurrentUser is called again for each field, so the nick, id and avatar come from
		// separate lookups.
		if (PomeloUtils.getInstance().getCurrentUser(mContext) != null) {
			attributes.put("userNickName", PomeloUtils.getInstance()
					.getCurrentUser(mContext).getNick());
			attributes.put("userId", PomeloUtils.getInstance()
					.getCurrentUser(mContext).getId());
			attributes.put("userAvatar", PomeloUtils.getInstance()
					.getCurrentUser(mContext).getUserAvatar());
		} else {
			attributes.put("userNickName",
					CookieUtil.getCookieValue(mContext, "userAccount"));
			attributes.put("userId",
					CookieUtil.getCookieValue(mContext, "userId"));
			attributes.put("userAvatar", "");
		}
	}

	// 发送入库的自定义命令
	private void sendSaveTransmitMsg(final Context mContext,
			final JSONObject params, DataCallBack callBack) {
		// Same logic as sendUnSaveTransmitMsg, except that params is sent as given, with no
		// saveFlag added.
		if (OcApplicationContext.getInstance().getPomeloHelper()
				.isConnected()) {
			repeatCount = 0;
			if (tipBar != null && tipBar.isShowing()) {
				tipBar.dismiss();
			}
			if (callBack != null) {
				OcApplicationContext.getInstance().getPomeloHelper()
						.getClient()
						.request("chat.cmdMsgHandler.transmitMsg", params,
								callBack);
			} else {
				OcApplicationContext.getInstance().getPomeloHelper()
						.getClient()
						.request("chat.cmdMsgHandler.transmitMsg",
								params, new DataCallBack() {
									@Override
									public void responseData(JSONObject message) {
									}
								});
			}
		} else {
			OcApplicationContext.getInstance().getPomeloHelper()
					.reconnect();
			if (repeatCount++ < MAX_REPEAT_COUNT) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						sendSaveTransmitMsg(mContext, params, callBack);
					}
				}, 4500);
			} else {
				repeatCount = 0;
				tipBar = new com.valtano.gc.materialdesign.widgets.SnackBar(
						(Activity) mContext, "服务器连接已断开，请重新尝试....");
				tipBar.setIndeterminate(true);
				tipBar.setBackgroundSnackBar(Color.parseColor("#cc3333"));
				tipBar.show();
			}
		}
	}

	/**
	 * Built when the singleton is constructed, so it is bound to the Looper of the thread that
	 * first called getInstance; only reconnectPomeloServer posts to it, and msg.what is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Checked again at delivery, since the connection may have come back during the 2 s
			// delay.
			if (!OcApplicationContext.getInstance().getPomeloHelper()
					.isConnected()) {
				OcApplicationContext.getInstance().getPomeloHelper()
						.reconnect();
			}
		}
	};

}
