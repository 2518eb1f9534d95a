// Stands in for the xUtils RequestParams: query parameters, form fields or a JSON body of a request.
package com.valtano.xutils.http;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import com.alibaba.fastjson.JSONObject;
import com.valtano.xutils.http.client.HttpRequest;

public class RequestParams {

	private final List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
	private final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();
	private JSONObject jsonBody;

	public void addQueryStringParameter(String name, String value) {
		queryParams.add(new BasicNameValuePair(name, value));
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new BasicNameValuePair(name, value));
	}

	public void addBodyParameter(JSONObject json) {
		jsonBody = json;
	}

	public HttpRequestBase createRequest(HttpRequest.HttpMethod method, String url) {
		String uri = url;
		if (!queryParams.isEmpty()) {
			uri += (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(queryParams, StandardCharsets.UTF_8);
		}
		if (method == HttpRequest.HttpMethod.GET) {
			return new HttpGet(uri);
		}
		HttpPost post = new HttpPost(uri);
		if (jsonBody != null) {
			post.setEntity(new StringEntity(jsonBody.toJSONString(), ContentType.APPLICATION_JSON));
		} else if (!bodyParams.isEmpty()) {
			post.setEntity(new UrlEncodedFormEntity(bodyParams, StandardCharsets.UTF_8));
		}
		return post;
	}
}
