/*
 * Plain data holder for one province entry: an int id, a string province id and a display name,
 * with getters and setters only.
 */
package com.priteno.qingqing.find.po;

public class AreaProvince {
	private int id;
	private String provinceId;
	private String provinceName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getProvinceId() {
		return provinceId;
	}

	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}
}
