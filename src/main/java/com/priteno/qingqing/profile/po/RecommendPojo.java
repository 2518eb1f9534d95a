/*
 * Holds a path string next to a fastjson JSONObject of attributes, both plain mutable fields that
 * start out null.
 */
package com.priteno.qingqing.profile.po;

import com.alibaba.fastjson.JSONObject;

public class RecommendPojo {
	private String path;
	private JSONObject attribute;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public JSONObject getAttribute() {
		return attribute;
	}

	public void setAttribute(JSONObject attribute) {
		this.attribute = attribute;
	}
}
