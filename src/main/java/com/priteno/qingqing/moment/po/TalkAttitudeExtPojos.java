/*
 * Plain data holder that links a user to a talk through an int type code, with an id and two
 * preview path strings. previewPathDownload is stored separately from previewPath, and nothing
 * here derives one from the other.
 */
package com.priteno.qingqing.moment.po;

public class TalkAttitudeExtPojos {
	private String id;
	private String talkId;
	private String userId;
	/**
	 * The int codes are not defined in this class; the value is 0 when never set.
	 */
	private int type;
	private String previewPath;
	private String previewPathDownload;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTalkId() {
		return talkId;
	}

	public void setTalkId(String talkId) {
		this.talkId = talkId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPreviewPath() {
		return previewPath;
	}

	public void setPreviewPath(String previewPath) {
		this.previewPath = previewPath;
	}

	public String getPreviewPathDownload() {
		return previewPathDownload;
	}

	public void setPreviewPathDownload(String previewPathDownload) {
		this.previewPathDownload = previewPathDownload;
	}
}
