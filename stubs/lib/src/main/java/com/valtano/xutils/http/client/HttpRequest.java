// Stands in for the xUtils HttpRequest: holder of the HTTP method names.
package com.valtano.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}
