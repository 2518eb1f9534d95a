// Stands in for Baidu location's options: kept as given; the stand-in device reports once per start or request.
package com.baidu.location;

public class LocationClientOption {

	private String coorType = "bd09ll";
	private int scanSpan;
	private boolean needAddress;
	private boolean openGps;

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}
}
