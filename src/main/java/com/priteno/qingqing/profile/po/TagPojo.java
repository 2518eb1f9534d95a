/*
 * Mutable bean of Integer ids, two name strings, a Boolean flag and a String userId; every field
 * is a boxed type or a String and stays null until its setter runs.
 */
package com.priteno.qingqing.profile.po;

public class TagPojo {
	private Integer id;
	private Integer tagId;
	private String tagName;
	private String name;
	private Boolean isSelected;
	/**
	 * An Integer, unlike the String userId below; nothing here ties the two together.
	 */
	private Integer tagUserId;
	private String userId;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getTagId() {
		return tagId;
	}

	public void setTagId(Integer tagId) {
		this.tagId = tagId;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Null if never set, and unboxing it into a boolean then throws NullPointerException.
	 */
	public Boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(Boolean isSelected) {
		this.isSelected = isSelected;
	}

	public Integer getTagUserId() {
		return tagUserId;
	}

	public void setTagUserId(Integer tagUserId) {
		this.tagUserId = tagUserId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
