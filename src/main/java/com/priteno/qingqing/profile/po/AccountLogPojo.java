/*
 * Mutable holder for one account log entry, with getters and setters only. type is an int code,
 * while amount and addTime stay unparsed strings and are returned exactly as set.
 */
package com.priteno.qingqing.profile.po;

public class AccountLogPojo {
	private int type;
	private String amount;
	private String addTime;
	private String description;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
