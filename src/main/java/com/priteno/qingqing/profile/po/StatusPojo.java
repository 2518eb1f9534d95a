/*
 * Mutable bean of two Integer ids, two name strings and a Boolean flag, all null until set.
 */
package com.priteno.qingqing.profile.po;

public class StatusPojo {
	private Integer id;
	private Integer statusId;
	private String statusName;
	private String name;
	private Boolean isSelected;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getStatusId() {
		return statusId;
	}

	public void setStatusId(Integer statusId) {
		this.statusId = statusId;
	}

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Null when never set, so unboxing the result straight into a boolean throws
	 * NullPointerException.
	 */
	public Boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(Boolean isSelected) {
		this.isSelected = isSelected;
	}
}
