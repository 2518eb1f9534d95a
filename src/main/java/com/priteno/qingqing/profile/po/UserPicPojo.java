/*
 * Mutable bean for one picture: a boxed id, the owner's userId, path and preview path strings, and
 * Integer isHead and sort values.
 */
package com.priteno.qingqing.profile.po;

public class UserPicPojo {
	private Integer id;
	private String userId;
	private String path;
	private String previewPath;
	/**
	 * An Integer rather than a Boolean, so callers compare numeric values and must handle null
	 * before unboxing.
	 */
	private Integer isHead;
	private Integer sort;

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

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPreviewPath() {
		return previewPath;
	}

	public void setPreviewPath(String previewPath) {
		this.previewPath = previewPath;
	}

	public Integer getIsHead() {
		return isHead;
	}

	public void setIsHead(Integer isHead) {
		this.isHead = isHead;
	}

	public Integer getSort() {
		return sort;
	}

	public void setSort(Integer sort) {
		this.sort = sort;
	}
}
