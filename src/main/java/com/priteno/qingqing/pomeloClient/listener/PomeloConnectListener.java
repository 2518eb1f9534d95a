/*
 * Listener of four no-argument callbacks that implementers must all supply.
 */
package com.priteno.qingqing.pomeloClient.listener;

public interface PomeloConnectListener {
	void onDisconnect();

	void onConnect();

	void refreshUi();

	void onAdd();
}
