// Stands in for the xUtils ResponseInfo: the result of a successful request.
package com.valtano.xutils.http;

public class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
