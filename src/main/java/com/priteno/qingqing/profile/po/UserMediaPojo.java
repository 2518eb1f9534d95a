/*
 * Mutable bean for one media item of a user: type, media path and preview path strings, a boxed id
 * and a primitive duration.
 */
package com.priteno.qingqing.profile.po;

public class UserMediaPojo {
	private Integer id;
	private String userId;
	private String mediaType;
	private String mediaPath;
	private String previewPath;
	/**
	 * A primitive long, so it reads 0 rather than null until set; this class fixes no unit for it.
	 */
	private long duration;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getMediaPath() {
		return mediaPath;
	}

	public void setMediaPath(String mediaPath) {
		this.mediaPath = mediaPath;
	}

	public String getPreviewPath() {
		return previewPath;
	}

	public void setPreviewPath(String previewPath) {
		this.previewPath = previewPath;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
