/*
 * Extends Topic with a topicId and an addTime string, adding no logic beyond getters and setters.
 */
package com.priteno.qingqing.moment.po;

public class RecentTopic extends Topic {
	private String topicId;
	private String addTime;

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}
}
