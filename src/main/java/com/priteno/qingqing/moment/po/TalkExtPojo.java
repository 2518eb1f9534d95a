/*
 * Plain data holder for one talk entry combined with its author's profile fields and counters,
 * with getters and setters only. Age, sex and the two counts are ints that default to 0, so an
 * entry built without them cannot be told apart from one whose values really are 0.
 */
package com.priteno.qingqing.moment.po;

public class TalkExtPojo {
	private String id;
	private String userId;
	private String nickName;
	private String previewPath;
	private String content;
	private String addTime;
	private int age;
	private int sex;
	private String city;
	/**
	 * Counts are stored as delivered; nothing here keeps them in step with any list of attitudes
	 * or responses.
	 */
	private int attitudeCount;
	private int responseCount;
	/**
	 * Stored alongside the author's userId; this class does not compare the two.
	 */
	private String currentUserId;
	/**
	 * An int kind with no codes defined here; it defaults to 0.
	 */
	private int queryKind;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getAttitudeCount() {
		return attitudeCount;
	}

	public void setAttitudeCount(int attitudeCount) {
		this.attitudeCount = attitudeCount;
	}

	public int getResponseCount() {
		return responseCount;
	}

	public void setResponseCount(int responseCount) {
		this.responseCount = responseCount;
	}

	public String getCurrentUserId() {
		return currentUserId;
	}

	public void setCurrentUserId(String currentUserId) {
		this.currentUserId = currentUserId;
	}

	public int getQueryKind() {
		return queryKind;
	}

	public void setQueryKind(int queryKind) {
		this.queryKind = queryKind;
	}
}
