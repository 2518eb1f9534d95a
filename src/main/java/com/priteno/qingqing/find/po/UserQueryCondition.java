/*
 * Plain data holder for a set of user search filters tied to a userId. Sex, age, constellation and
 * city are all kept as strings, and this class neither parses nor checks them.
 */
package com.priteno.qingqing.find.po;

public class UserQueryCondition {
	private int id;
	private String userId;
	private String sex;
	private String age;
	private String constellation;
	private String city;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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

	public String getConstellation() {
		return constellation;
	}

	public void setConstellation(String constellation) {
		this.constellation = constellation;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
