/*
 * Listener with two callbacks: one takes a DataEvent, the other a raw JSONObject.
 */
package com.priteno.qingqing.pomeloClient.listener;

import com.valtano.netease.pomelo.DataEvent;

import org.json.JSONObject;

public interface PomeloNotifyListener {
	void onCreateAppointment(DataEvent dataEvent);

	void onNewMsg(JSONObject jsonObject);
}
