/*
 * Holds an int id and a version string, with getters and setters only.
 */
package com.priteno.qingqing.find.po;

public class AreaVersionPojo {
	private int id;
	private String version;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
