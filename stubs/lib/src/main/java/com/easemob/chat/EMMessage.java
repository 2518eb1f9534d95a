// Stands in for the Easemob SDK's message: type, chat type, body, attributes, sender, recipient, id and time.
package com.easemob.chat;

import com.alibaba.fastjson.JSONObject;
import com.easemob.exceptions.EaseMobException;

import java.io.File;
import java.util.UUID;

public class EMMessage {

	/**
	 * Easemob's Type also has IMAGE, VIDEO, LOCATION and VOICE; this stub keeps only TXT, FILE and
	 * CMD, the three that fromJson can rebuild.
	 */
	public enum Type {
		TXT, FILE, CMD
	}

	public enum ChatType {
		Chat, GroupChat
	}

	private final Type type;
	private ChatType chatType = ChatType.Chat;
	private MessageBody body;
	private final JSONObject attributes = new JSONObject();
	private String from;
	private String to;
	private String msgId;
	private long msgTime;

	private EMMessage(Type type) {
		this.type = type;
		this.msgId = UUID.randomUUID().toString();
		this.msgTime = System.currentTimeMillis();
	}

	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage(type);
		message.from = EMChatManager.getInstance().getCurrentUser();
		return message;
	}

	public static EMMessage createReceiveMessage(Type type) {
		EMMessage message = new EMMessage(type);
		message.to = EMChatManager.getInstance().getCurrentUser();
		return message;
	}

	public void setReceipt(String to) {
		this.to = to;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public void setAttribute(String name, boolean value) {
		attributes.put(name, value);
	}

	public void setAttribute(String name, int value) {
		attributes.put(name, value);
	}

	public String getStringAttribute(String name) throws EaseMobException {
		Object value = attributes.get(name);
		if (!(value instanceof String)) {
			throw new EaseMobException("no string attribute " + name);
		}
		return (String) value;
	}

	public boolean getBooleanAttribute(String name, boolean defaultValue) {
		Object value = attributes.get(name);
		return value instanceof Boolean ? (Boolean) value : defaultValue;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	public Type getType() {
		return type;
	}

	public ChatType getChatType() {
		return chatType;
	}

	String peer(String currentUser) {
		if (chatType != ChatType.Chat || from == null || from.equals(currentUser)) {
			return to;
		}
		return from;
	}

	JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("msgId", msgId);
		json.put("from", from);
		json.put("to", to);
		json.put("time", msgTime);
		json.put("type", type.name());
		json.put("chatType", chatType.name());
		json.put("body", body == null ? new JSONObject() : body.toJson());
		json.put("attributes", attributes);
		return json;
	}

	static EMMessage fromJson(JSONObject json, File fileDir) {
		EMMessage message = new EMMessage(Type.valueOf(json.getString("type")));
		message.msgId = json.getString("msgId");
		message.from = json.getString("from");
		message.to = json.getString("to");
		message.msgTime = json.getLongValue("time");
		if (json.containsKey("chatType")) {
			message.chatType = ChatType.valueOf(json.getString("chatType"));
		}
		JSONObject body = json.getJSONObject("body");
		if (body == null) {
			body = new JSONObject();
		}
		switch (message.type) {
		case TXT:
			message.body = new TextMessageBody(body.getString("message"));
			break;
		case CMD:
			message.body = new CmdMessageBody(body.getString("action"));
			break;
		case FILE:
			String fileName = body.getString("fileName");
			String local = new File(fileDir, message.msgId + "_" + fileName).getPath();
			message.body = new FileMessageBody(fileName, local, body.getString("remoteUrl"), body.getString("secret"));
			break;
		}
		JSONObject attrs = json.getJSONObject("attributes");
		if (attrs != null) {
			message.attributes.putAll(attrs);
		}
		return message;
	}

	@Override
	public String toString() {
		return "msg{from:" + from + ", to:" + to + ", id:" + msgId + ", time:" + msgTime + ", type:" + type + ", body:" + body
				+ ", attributes:" + attributes.toJSONString() + "}";
	}
}
