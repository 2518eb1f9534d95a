/*
 * Plain data holder for one city entry: an int id, string city and province ids, and a city name,
 * each with a getter and a setter and no other logic.
 */
package com.priteno.qingqing.find.po;

public class AreaCityPojo {
	private int id;
	private String cityId;
	private String cityName;
	private String provinceId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getProvinceId() {
		return provinceId;
	}

	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}
}
