/*
 * Holds a topic's id, name and hotCount, and RecentTopic extends it. hotCount is a string, so any
 * numeric use needs parsing by the caller.
 */
package com.priteno.qingqing.moment.po;

public class Topic {
	private String id;
	private String name;
	private String hotCount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHotCount() {
		return hotCount;
	}

	public void setHotCount(String hotCount) {
		this.hotCount = hotCount;
	}
}
