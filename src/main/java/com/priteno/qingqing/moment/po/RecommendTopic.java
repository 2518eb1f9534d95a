/*
 * Holds a topic name and a picture path as plain strings with getters and setters.
 */
package com.priteno.qingqing.moment.po;

public class RecommendTopic {
	private String name;
	private String picPath;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}
}
