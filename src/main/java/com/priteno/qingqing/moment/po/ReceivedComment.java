/*
 * Mutable data holder of eleven String fields with matching getters and setters; nothing is
 * parsed, checked or derived, so each value, addTime included, is kept exactly as set and stays
 * null until then.
 */
package com.priteno.qingqing.moment.po;

public class ReceivedComment {
	/**
	 * The four user-prefixed fields are set one by one, so a path and its Download counterpart can
	 * differ, or one can be null while the other is set.
	 */
	private String userId;
	private String userNickName;
	private String userPreviewPath;
	private String userPreviewPathDownload;

	private String content;
	/**
	 * The time is held as text; any parsing, ordering or formatting is left to the code that reads
	 * it.
	 */
	private String addTime;
	/**
	 * The talk-prefixed fields are independent of the user ones; nothing links talkUserId to
	 * userId.
	 */
	private String talkId;
	private String talkUserId;
	private String talkPreviewPath;
	private String talkPreviewPathDownload;
	private String talkPreviewContent;

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTalkId() {
		return talkId;
	}

	public void setTalkId(String talkId) {
		this.talkId = talkId;
	}

	public String getTalkPreviewContent() {
		return talkPreviewContent;
	}

	public void setTalkPreviewContent(String talkPreviewContent) {
		this.talkPreviewContent = talkPreviewContent;
	}

	public String getTalkPreviewPath() {
		return talkPreviewPath;
	}

	public void setTalkPreviewPath(String talkPreviewPath) {
		this.talkPreviewPath = talkPreviewPath;
	}

	public String getTalkPreviewPathDownload() {
		return talkPreviewPathDownload;
	}

	public void setTalkPreviewPathDownload(String talkPreviewPathDownload) {
		this.talkPreviewPathDownload = talkPreviewPathDownload;
	}

	public String getTalkUserId() {
		return talkUserId;
	}

	public void setTalkUserId(String talkUserId) {
		this.talkUserId = talkUserId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserNickName() {
		return userNickName;
	}

	public void setUserNickName(String userNickName) {
		this.userNickName = userNickName;
	}

	public String getUserPreviewPath() {
		return userPreviewPath;
	}

	public void setUserPreviewPath(String userPreviewPath) {
		this.userPreviewPath = userPreviewPath;
	}

	public String getUserPreviewPathDownload() {
		return userPreviewPathDownload;
	}

	public void setUserPreviewPathDownload(String userPreviewPathDownload) {
		this.userPreviewPathDownload = userPreviewPathDownload;
	}
}
