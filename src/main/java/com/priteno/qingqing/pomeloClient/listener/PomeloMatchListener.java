/*
 * Single-method listener receiving a DataEvent from the pomelo client library.
 */
package com.priteno.qingqing.pomeloClient.listener;

import com.valtano.netease.pomelo.DataEvent;

public interface PomeloMatchListener {
	void onSwitchUser(DataEvent dataEvent);
}
