/*
 * Holds one user entry as an id, a nickname and a preview path; FavourAdapter reads all three to
 * fill a grid cell and open that user's profile.
 */
package com.priteno.qingqing.moment.po;

public class FavourUser {
	private String userId;
	private String nickName;
	private String previewPath;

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
}
