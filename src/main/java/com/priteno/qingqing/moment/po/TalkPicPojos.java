/*
 * Holds one picture of a talk: ids, a path, a preview path and an int sort value that defaults to
 * 0. No method here orders pictures by sort; the value is only stored.
 */
package com.priteno.qingqing.moment.po;

public class TalkPicPojos {
	private String id;
	private String talkId;
	private String path;
	private String previewPath;
	private int sort;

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

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
