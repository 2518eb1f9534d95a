// Stands in for the NetEase pomelo Android client's push listener.
package com.valtano.netease.pomelo;

public interface DataListener {
	void receiveData(DataEvent event);
}
