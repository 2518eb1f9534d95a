// Stands in for the xUtils RequestCallBack: the callbacks of an asynchronous request.
package com.valtano.xutils.http.callback;

import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

	public void onStart() {
	}

	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
