package com.priteno.qingqing.hxlib.listener;

/**
 * msg is varargs, so an implementation may receive no strings at all.
 */
public interface SocketListener {
	/**
	 * 通知放电状态变更
	 * @param index
	 * @param msg
	 */
	public void onCallStateChanged(int index, String... msg);
	
	/**
	 * 语音拨号充电指令反馈
	 * @param status
	 * @param orderId
	 */
	public void onVoiceCallChargeStage(int status, String orderId);
	
}
