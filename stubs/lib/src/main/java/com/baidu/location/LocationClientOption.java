// Stands in for Baidu location's options: kept as given; the stand-in device reports once per start or request.
package com.baidu.location;

public class LocationClientOption {

	private String coorType = "bd09ll";
	private boolean needAddress;

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}
}
