/*
 * Mutable order record holding the order number, add time, talker and listener ids and names,
 * service time, price, unit price and status. Being Serializable, an instance can be put into an
 * Intent or Bundle as an extra; OrderExtPojo extends it.
 */
package com.priteno.qingqing.profile.po;

import java.io.Serializable;

public class OrderPojo implements Serializable {
	/**
	 * A fixed serialVersionUID keeps previously serialized instances readable after compatible
	 * field changes.
	 */
	private static final long serialVersionUID = 1L;
	private String orderNo;
	private String addTime;
	private String talkerId;
	private String talkerName;
	private String listenerId;
	private String listenerName;
	/**
	 * The numeric fields are boxed Integers, so an absent value stays null; unboxing one into an
	 * int before it is set throws NullPointerException.
	 */
	private Integer serviceTime;
	private Integer price;
	private Integer unitPrice;
	private Integer status;

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getTalkerId() {
		return talkerId;
	}

	public void setTalkerId(String talkerId) {
		this.talkerId = talkerId;
	}

	public String getTalkerName() {
		return talkerName;
	}

	public void setTalkerName(String talkerName) {
		this.talkerName = talkerName;
	}

	public String getListenerId() {
		return listenerId;
	}

	public void setListenerId(String listenerId) {
		this.listenerId = listenerId;
	}

	public String getListenerName() {
		return listenerName;
	}

	public void setListenerName(String listenerName) {
		this.listenerName = listenerName;
	}

	public Integer getServiceTime() {
		return serviceTime;
	}

	public void setServiceTime(Integer serviceTime) {
		this.serviceTime = serviceTime;
	}

	public Integer getPrice() {
		return price;
	}

	public void setPrice(Integer price) {
		this.price = price;
	}

	public Integer getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(Integer unitPrice) {
		this.unitPrice = unitPrice;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
}
