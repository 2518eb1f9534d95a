/*
 * Mutable bean for one stored location made of address strings, a city id and two double
 * coordinates; BaiduMapLocUtil.storeLocation fills every field from a located result and hands it
 * to DbUtils.saveOrUpdate.
 */
package com.priteno.qingqing.profile.po;

public class UserLocationPojo {
	/**
	 * A primitive int, so it reads 0 until set; storeLocation sets it to the parsed numeric
	 * userId.
	 */
	private int id;
	private String userId;
	private String addr;
	private String street;
	private String city;
	/**
	 * A String, copied as it comes from the location's city code.
	 */
	private String cityId;
	private String province;
	private String district;
	/**
	 * Primitive doubles that read 0.0 until set, unlike the nullable String fields.
	 */
	private double latitude;
	private double longtitude;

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

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongtitude() {
		return longtitude;
	}

	public void setLongtitude(double longtitude) {
		this.longtitude = longtitude;
	}
}
