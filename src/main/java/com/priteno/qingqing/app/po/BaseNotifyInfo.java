/*
 * Plain holder for one notification record, with string fields for the ids, nicknames, avatars,
 * message and timestamps. Its only logic is in getUnixTime, which returns the numeric time if one
 * was set and otherwise derives it from addTime.
 */
package com.priteno.qingqing.app.po;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class BaseNotifyInfo {
	private String id;
	private String userId;
	private String source;
	private String sourceNick;
	private String sourceAvatar;
	private String target;
	private String targetNick;
	private String targetAvatar;
	private String msgContent;
	private String msgAttr;
	private String readFlag;
	private String addTime;
	private String updateTime;
	/**
	 * Zero means unset, so getUnixTime falls back to parsing addTime; a real value of 0 cannot be
	 * told apart from none.
	 */
	private long unixTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSourceNick() {
		return sourceNick;
	}

	public void setSourceNick(String sourceNick) {
		this.sourceNick = sourceNick;
	}

	public String getSourceAvatar() {
		return sourceAvatar;
	}

	public void setSourceAvatar(String sourceAvatar) {
		this.sourceAvatar = sourceAvatar;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getTargetNick() {
		return targetNick;
	}

	public void setTargetNick(String targetNick) {
		this.targetNick = targetNick;
	}

	public String getTargetAvatar() {
		return targetAvatar;
	}

	public void setTargetAvatar(String targetAvatar) {
		this.targetAvatar = targetAvatar;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public String getMsgAttr() {
		return msgAttr;
	}

	public void setMsgAttr(String msgAttr) {
		this.msgAttr = msgAttr;
	}

	public String getReadFlag() {
		return readFlag;
	}

	public void setReadFlag(String readFlag) {
		this.readFlag = readFlag;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * Returns unixTime when it is non-zero; otherwise parses addTime, so a record that carries
	 * only "yyyy-MM-dd HH:mm:ss" text still yields milliseconds.
	 */
	public long getUnixTime() {
		return unixTime != 0 ? unixTime : parseTime(addTime);
	}

	public void setUnixTime(long unixTime) {
		this.unixTime = unixTime;
	}

	/**
	 * Parses in the device's default time zone, and Locale.US keeps digit parsing independent of
	 * the device locale. Null or unparsable text yields 0 instead of an exception. A new formatter
	 * per call avoids sharing SimpleDateFormat, which is not thread-safe.
	 */
	private static long parseTime(String time) {
		if (time == null) {
			return 0;
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
