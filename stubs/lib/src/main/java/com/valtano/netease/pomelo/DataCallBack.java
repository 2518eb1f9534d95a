// Stands in for the NetEase pomelo Android client's request callback.
package com.valtano.netease.pomelo;

import org.json.JSONObject;

public interface DataCallBack {
	void responseData(JSONObject body);
}
