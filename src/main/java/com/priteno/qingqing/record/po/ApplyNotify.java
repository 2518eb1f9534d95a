/*
 * Mutable bean for one notice between a sender and a receiver, whose add time is kept both as text
 * and as epoch milliseconds. setAddTime fills unixAddTime from the text only while it is still 0,
 * and getUnixAddTime parses again whenever it is 0.
 */
package com.priteno.qingqing.record.po;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ApplyNotify {
	private String id;
	private String senderId;
	private String senderNick;
	private String senderAvatar;
	private String receiverId;
	private String receiverNick;
	private String receiverAvatar;
	private String snippet;
	private String status;
	private String addTime;
	private String queryType;
	private String isRead = "0";
	private long unixAddTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getSenderNick() {
		return senderNick;
	}

	public void setSenderNick(String senderNick) {
		this.senderNick = senderNick;
	}

	public String getSenderAvatar() {
		return senderAvatar;
	}

	public void setSenderAvatar(String senderAvatar) {
		this.senderAvatar = senderAvatar;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

	public String getReceiverNick() {
		return receiverNick;
	}

	public void setReceiverNick(String receiverNick) {
		this.receiverNick = receiverNick;
	}

	public String getReceiverAvatar() {
		return receiverAvatar;
	}

	public void setReceiverAvatar(String receiverAvatar) {
		this.receiverAvatar = receiverAvatar;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAddTime() {
		return addTime;
	}

	public String getQueryType() {
		return queryType;
	}

	public void setQueryType(String queryType) {
		this.queryType = queryType;
	}

	public String getIsRead() {
		return isRead;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}

	public void setUnixAddTime(long unixAddTime) {
		this.unixAddTime = unixAddTime;
	}

	/**
	 * A non-zero unixAddTime set earlier wins over the text, and setting the text again after a
	 * parse keeps the first parsed value.
	 */
	public void setAddTime(String addTime) {
		this.addTime = addTime;
		if (unixAddTime == 0) {
			unixAddTime = parseTime(addTime);
		}
	}

	public long getUnixAddTime() {
		// An addTime that is null or does not parse gives 0 here and is parsed again on every
		// call.
		return unixAddTime != 0 ? unixAddTime : parseTime(addTime);
	}

	private static long parseTime(String time) {
		if (time == null) {
			return 0;
		}
		try {
			// Reads the pattern in the device's default time zone, and a new formatter on each
			// call avoids sharing a SimpleDateFormat, which is not thread-safe. parse(String) need
			// not consume the whole text, so trailing characters after the seconds are ignored.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
