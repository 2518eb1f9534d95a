/*
 * Mutable bean of boxed numbers, strings and a fastjson JSONArray; no setter checks or converts
 * its value, so each field holds exactly what was last assigned and is null until then.
 */
package com.priteno.qingqing.profile.po;

import com.alibaba.fastjson.JSONArray;

public class UserDetailPojo {
	/**
	 * A numeric id kept apart from the String userId below; nothing here keeps the two consistent.
	 */
	private Integer id;
	private String userId;
	private String nickName;
	private String description;
	private String headPic;
	/**
	 * Stored as text, not as a number; nothing here parses it.
	 */
	private String score;
	/**
	 * Set independently of birthday; no code here derives one from the other.
	 */
	private Integer age;
	private String constellation;
	private Integer loveStatus;
	private Integer serviceTime;
	private Integer sex;
	/**
	 * Free-form text with no date format enforced or parsed here, and the same holds for
	 * lastLoginTime.
	 */
	private String birthday;
	/**
	 * Boxed, so null can be told apart from an explicit zero.
	 */
	private Integer price;
	private String lastLoginTime;
	private Integer showLocation;
	private String status;
	/**
	 * Kept as raw fastjson JSON rather than typed objects, so readers go through the JSONArray
	 * accessors.
	 */
	private JSONArray usrMedias;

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

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHeadPic() {
		return headPic;
	}

	public void setHeadPic(String headPic) {
		this.headPic = headPic;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	public String getConstellation() {
		return constellation;
	}

	public void setConstellation(String constellation) {
		this.constellation = constellation;
	}

	public Integer getLoveStatus() {
		return loveStatus;
	}

	public void setLoveStatus(Integer loveStatus) {
		this.loveStatus = loveStatus;
	}

	public Integer getServiceTime() {
		return serviceTime;
	}

	public void setServiceTime(Integer serviceTime) {
		this.serviceTime = serviceTime;
	}

	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public Integer getPrice() {
		return price;
	}

	public void setPrice(Integer price) {
		this.price = price;
	}

	public String getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(String lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public Integer getShowLocation() {
		return showLocation;
	}

	public void setShowLocation(Integer showLocation) {
		this.showLocation = showLocation;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Returns the held array itself, so changes made through it show up in this object.
	 */
	public JSONArray getUsrMedias() {
		return usrMedias;
	}

	public void setUsrMedias(JSONArray usrMedias) {
		this.usrMedias = usrMedias;
	}
}
