/*
 * Plain data holder for one comment: its id, the author's id, nickname and preview path, the
 * content and the add time. The two respond fields hold a second user's id and nickname. Every
 * member is a plain getter or setter.
 */
package com.priteno.qingqing.moment.po;

public class CommentItem {
	private String id;
	private String userId;
	private String nickName;
	private String previewPath;
	private String content;
	private String addTime;
	/**
	 * Null when never set; nothing here requires the two respond fields to be set together.
	 */
	private String respondUserId;
	private String respondUserNickName;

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

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPreviewPath() {
		return previewPath;
	}

	public void setPreviewPath(String previewPath) {
		this.previewPath = previewPath;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getRespondUserId() {
		return respondUserId;
	}

	public void setRespondUserId(String respondUserId) {
		this.respondUserId = respondUserId;
	}

	public String getRespondUserNickName() {
		return respondUserNickName;
	}

	public void setRespondUserNickName(String respondUserNickName) {
		this.respondUserNickName = respondUserNickName;
	}
}
