/*
 * Builds and sends one-to-one command messages over the chat SDK through a single shared instance,
 * with one public method per fixed action string. Each public method creates a CMD-type message,
 * sets it to single chat and sets the receiver from the username argument. It then adds a command
 * body holding its action and, for some actions, one string attribute (payUserId, orderId or
 * errTip), and passes the message to sendCmd. Whatever reads these messages has to match the exact
 * action strings and attribute keys, so renaming any of them changes what is sent. Sending is
 * asynchronous, and none of these methods returns a result to its caller.
 */
package com.priteno.qingqing.hxlib.instace;

import com.easemob.EMCallBack;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

public class SocketCmdManager {

	/**
	 * Created on the first call to getInstance and then returned to every later caller; the class
	 * keeps no other state.
	 */
	private static SocketCmdManager instance;
	
	public static SocketCmdManager getInstance(){
		if(instance == null){
			instance = new SocketCmdManager();
		}
		return instance;
	}
	
	/**
	 * Hands the finished message to the chat manager with a callback whose success, progress and
	 * error handlers are all empty, so delivery outcome is not observed here.
	 */
	private void sendCmd(EMMessage cmdMsg){
		EMChatManager.getInstance().sendMessage(cmdMsg, new EMCallBack() {
			@Override
			public void onSuccess() {
			}
			
			@Override
			public void onProgress(int progress, String status) {}
			
			@Override
			public void onError(int code, String arg1) {
			}
		});
	}
	/**
	 * 请求放电
	 * @param username 接收方环信ID
	 * @param payUserId 支付用户ID
	 */
	public void startAcceptCharge(String username, String payUserId){
		// Receiver, chat type and command body are all set on the message before it reaches
		// sendCmd; the username argument becomes the receiver.
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmdMsg.setChatType(EMMessage.ChatType.Chat);
		String action = "acceptCharge";
		CmdMessageBody cmdBody = new CmdMessageBody(action);
		cmdMsg.setReceipt(username);
		cmdMsg.addBody(cmdBody);
		// payUserId travels as a message attribute rather than in the body, under the key
		// "payUserId", which startVoiceChargeApply and returnVoiceChargePayUserId also use.
		cmdMsg.setAttribute("payUserId", payUserId);
		this.sendCmd(cmdMsg);
	}
	/**
	 * 放电已连接
	 * @param username
	 */
	public void connected(String username){
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmdMsg.setChatType(EMMessage.ChatType.Chat);
		String action = "acceptChargeConnected";
		CmdMessageBody cmdBody = new CmdMessageBody(action);
		cmdMsg.setReceipt(username);
		cmdMsg.addBody(cmdBody);
		this.sendCmd(cmdMsg);
	}
	
	/**
	 * 开始放电
	 * @param username
	 * @param orderId
	 */
	public void startCharge(String username, String orderId){
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmdMsg.setChatType(EMMessage.ChatType.Chat);
		String action = "startCharge";
		CmdMessageBody cmdBody = new CmdMessageBody(action);
		// The order ID is sent under the key "orderId", the same key startVoiceCharge uses.
		cmdMsg.setAttribute("orderId", orderId);
		cmdMsg.setReceipt(username);
		cmdMsg.addBody(cmdBody);
		this.sendCmd(cmdMsg);
	}
	
	/**
	 * 取消放电
	 * @param username
	 */
	public void cancelCharge(String username){
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmdMsg.setChatType(EMMessage.ChatType.Chat);
		String action = "cancelCharge";
		CmdMessageBody cmdBody = new CmdMessageBody(action);
		cmdMsg.setReceipt(username);
		cmdMsg.addBody(cmdBody);
		this.sendCmd(cmdMsg);
	}
	
	public void switchUser(String username){
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmdMsg.setChatType(EMMessage.ChatType.Chat);
		String action = "switchUser";
		CmdMessageBody cmdBody = new CmdMessageBody(action);
		cmdMsg.setReceipt(username);
		cmdMsg.addBody(cmdBody);
		this.sendCmd(cmdMsg);
	}
	
	public void startVoiceChargeApply(String username, String payUserId){
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmdMsg.setChatType(EMMessage.ChatType.Chat);
		String action = "startVoiceChargeApply";
		CmdMessageBody cmdBody = new CmdMessageBody(action);
		cmdMsg.setReceipt(username);
		cmdMsg.setAttribute("payUserId", payUserId);
		cmdMsg.addBody(cmdBody);
		this.sendCmd(cmdMsg);
	}
	
	public void startVoiceCharge(String username, String orderId){
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmdMsg.setChatType(EMMessage.ChatType.Chat);
		String action = "startVoiceCharge";
		CmdMessageBody cmdBody = new CmdMessageBody(action);
		cmdMsg.setAttribute("orderId", orderId);
		cmdMsg.setReceipt(username);
		cmdMsg.addBody(cmdBody);
		this.sendCmd(cmdMsg);
	}
	
	/**
	 * 语音放电出错时取消，附带错误提示
	 * @param username
	 * @param errTip
	 */
	public void cancelErrorVoiceCharge(String username, String errTip)
	{
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmdMsg.setChatType(EMMessage.ChatType.Chat);
		String action = "cancelErrorVoiceCharge";
		CmdMessageBody cmdBody = new CmdMessageBody(action);
		
		// The error text passed in is sent as the "errTip" attribute together with the cancel
		// action.
		cmdMsg.setAttribute("errTip", errTip);
		cmdMsg.setReceipt(username);
		cmdMsg.addBody(cmdBody);
		this.sendCmd(cmdMsg);
	}
	
	public void finishVoiceCharge(String username){
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmdMsg.setChatType(EMMessage.ChatType.Chat);
		String action = "finishVoiceCharge";
		CmdMessageBody cmdBody = new CmdMessageBody(action);
		cmdMsg.setReceipt(username);
		cmdMsg.addBody(cmdBody);
		this.sendCmd(cmdMsg);
	}
	/**
	 * Sends the action with no attributes, unlike returnVoiceChargePayUserId, which adds payUserId
	 * under the same key as startAcceptCharge.
	 */
	public void checkVoiceChargePayUserId(String username){
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmdMsg.setChatType(EMMessage.ChatType.Chat);
		String action = "checkVoiceChargePayUserId";
		CmdMessageBody cmdBody = new CmdMessageBody(action);
		cmdMsg.setReceipt(username);
		cmdMsg.addBody(cmdBody);
		this.sendCmd(cmdMsg);
	}
	
	public void returnVoiceChargePayUserId(String username, String payUserId){
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmdMsg.setChatType(EMMessage.ChatType.Chat);
		String action = "returnVoiceChargePayUserId";
		CmdMessageBody cmdBody = new CmdMessageBody(action);
		cmdMsg.setAttribute("payUserId", payUserId);
		cmdMsg.setReceipt(username);
		cmdMsg.addBody(cmdBody);
		this.sendCmd(cmdMsg);
	}
}
