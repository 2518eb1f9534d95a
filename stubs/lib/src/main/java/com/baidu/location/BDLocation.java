// Stands in for Baidu location's fix: the place taken from the app settings.
package com.baidu.location;

public class BDLocation {

	private final String province;
	private final String city;
	private final String cityCode;
	private final String district;
	private final String street;
	private final String addrStr;
	private final double latitude;
	private final double longitude;

	BDLocation(String province, String city, String cityCode, String district, String street, String addrStr, double latitude, double longitude) {
		this.province = province;
		this.city = city;
		this.cityCode = cityCode;
		this.district = district;
		this.street = street;
		this.addrStr = addrStr;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getCityCode() {
		return cityCode;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
