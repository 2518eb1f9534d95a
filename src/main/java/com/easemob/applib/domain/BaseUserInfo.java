/*
 * Plain data holder for a chat user's profile. Every field is a string except isRejected, an int
 * that defaults to 0. The conversation list fills id, username, nick, avatar and isRejected from a
 * profile response, then saves the object through DbUtils.saveOrUpdate or UserManager.
 */
package com.easemob.applib.domain;

public class BaseUserInfo {

	private String id;
	private String username;
	private String nick;
	private String userAvatar;
	private String sex;
	private String age;
	private String desc;
	private String addTime;
	private String birthday;
	/**
	 * Filled by the conversation list from the server's blockMe value when that value is present.
	 * Otherwise it stays at its previous value, 0 for a new object.
	 */
	private int isRejected;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int getIsRejected() {
		return isRejected;
	}

	public void setIsRejected(int isRejected) {
		this.isRejected = isRejected;
	}
}
