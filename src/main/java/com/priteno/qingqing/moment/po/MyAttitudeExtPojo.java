/*
 * Holds an id, a talkId and an int type with getters and setters; type defaults to 0, and its
 * codes are not defined here.
 */
package com.priteno.qingqing.moment.po;

public class MyAttitudeExtPojo {
	private String id;
	private String talkId;
	private int type;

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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
