/*
 * Mutable holder for one appraisal, keyed by an order number, with getters and setters only. It
 * repeats the talker and listener ids and names found in OrderPojo and adds both avatars, an
 * update time, a description and a score.
 */
package com.priteno.qingqing.profile.po;

public class AppraisePojo {
	private String orderNo;
	private String updateTime;
	private String description;
	/**
	 * The score is a String, so numeric comparison or averaging needs parsing by the caller first.
	 */
	private String score;
	/**
	 * Talker and listener each have an id, a name and an avatar. Because all are Strings, mixing
	 * up getters between the two groups still compiles.
	 */
	private String talkerId;
	private String talkerName;
	private String talkerAvatar;
	private String listenerId;
	private String listenerName;
	private String listenerAvatar;

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getTalkerId() {
		return talkerId;
	}

	public void setTalkerId(String talkerId) {
		this.talkerId = talkerId;
	}

	public String getTalkerName() {
		return talkerName;
	}

	public void setTalkerName(String talkerName) {
		this.talkerName = talkerName;
	}

	public String getTalkerAvatar() {
		return talkerAvatar;
	}

	public void setTalkerAvatar(String talkerAvatar) {
		this.talkerAvatar = talkerAvatar;
	}

	public String getListenerId() {
		return listenerId;
	}

	public void setListenerId(String listenerId) {
		this.listenerId = listenerId;
	}

	public String getListenerName() {
		return listenerName;
	}

	public void setListenerName(String listenerName) {
		this.listenerName = listenerName;
	}

	public String getListenerAvatar() {
		return listenerAvatar;
	}

	public void setListenerAvatar(String listenerAvatar) {
		this.listenerAvatar = listenerAvatar;
	}
}
