/*
 * Plain data holder for one order record: string ids for the order and the users involved, plus a
 * start time, a count time and an int status. Each field has a getter and a setter, and nothing is
 * validated.
 */
package com.priteno.qingqing.app.po;

public class TalkOrder {
	private String id;
	private String orderId;
	private String currentUserId;
	private long startTime;
	/**
	 * Defaults to 0 until set; this class defines no meaning or range for the codes.
	 */
	private int statu;
	private String toTalkUserId;
	private String payUserId;
	private long countTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getCurrentUserId() {
		return currentUserId;
	}

	public void setCurrentUserId(String currentUserId) {
		this.currentUserId = currentUserId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public int getStatu() {
		return statu;
	}

	public void setStatu(int statu) {
		this.statu = statu;
	}

	public String getToTalkUserId() {
		return toTalkUserId;
	}

	public void setToTalkUserId(String toTalkUserId) {
		this.toTalkUserId = toTalkUserId;
	}

	public String getPayUserId() {
		return payUserId;
	}

	public void setPayUserId(String payUserId) {
		this.payUserId = payUserId;
	}

	public long getCountTime() {
		return countTime;
	}

	public void setCountTime(long countTime) {
		this.countTime = countTime;
	}
}
