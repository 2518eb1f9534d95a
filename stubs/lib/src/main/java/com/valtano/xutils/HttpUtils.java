// Stands in for the xUtils HttpUtils: asynchronous requests on Apache HttpClient, callbacks on the main thread.
package com.valtano.xutils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import android.os.Handler;
import android.os.Looper;

import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;

@SuppressWarnings("deprecation")
public class HttpUtils {

	private static final int TIMEOUT = 15000;

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
		Thread thread = new Thread(r, "HttpUtils");
		thread.setDaemon(true);
		return thread;
	});

	private static final Map<String, CachedReply> CACHE = new ConcurrentHashMap<String, CachedReply>();

	private final DefaultHttpClient httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
	/**
	 * Starts at 0, so GET replies are not cached until configCurrentHttpCacheExpiry sets a
	 * positive value, whereas xUtils caches GET replies for one minute by default.
	 */
	private long currentCacheExpiry;

	public HttpUtils() {
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT);
	}

	public HttpUtils configCookieStore(CookieStore cookieStore) {
		httpClient.setCookieStore(cookieStore);
		return this;
	}

	public HttpUtils configCurrentHttpCacheExpiry(long expiry) {
		currentCacheExpiry = expiry;
		return this;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public void send(HttpRequest.HttpMethod method, String url, RequestCallBack<String> callBack) {
		send(method, url, null, callBack);
	}

	public void send(final HttpRequest.HttpMethod method, final String url, RequestParams params,
			final RequestCallBack<String> callBack) {
		final RequestParams requestParams = params != null ? params : new RequestParams();
		final long expiry = method == HttpRequest.HttpMethod.GET ? currentCacheExpiry : 0;
		callBack.onStart();
		EXECUTOR.execute(() -> execute(method, url, requestParams, expiry, callBack));
	}

	private void execute(HttpRequest.HttpMethod method, String url, RequestParams params, long expiry,
			final RequestCallBack<String> callBack) {
		final Handler handler = new Handler(Looper.getMainLooper());
		try {
			HttpRequestBase request = params.createRequest(method, url);
			String cacheKey = null;
			if (expiry > 0) {
				cacheKey = request.getURI() + "\n" + cookieHeader();
				CachedReply cached = CACHE.get(cacheKey);
				if (cached != null && System.currentTimeMillis() - cached.time < expiry) {
					deliverSuccess(handler, cached.body, callBack);
					return;
				}
			}
			// The request is tried once with no retry, whereas xUtils retries a failed request,
			// three times by default.
			HttpResponse response = httpClient.execute(request);
			HttpEntity entity = response.getEntity();
			String body = entity == null ? "" : new String(EntityUtils.toByteArray(entity), StandardCharsets.UTF_8);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() >= 300) {
				String msg = status.getStatusCode() + " " + status.getReasonPhrase();
				deliverFailure(handler, new HttpException(msg), msg, callBack);
				return;
			}
			if (cacheKey != null) {
				CACHE.put(cacheKey, new CachedReply(body));
			}
			deliverSuccess(handler, body, callBack);
		} catch (Exception e) {
			deliverFailure(handler, new HttpException(e), e.getMessage() != null ? e.getMessage() : e.toString(), callBack);
		}
	}

	private String cookieHeader() {
		StringBuilder sb = new StringBuilder();
		for (Cookie cookie : httpClient.getCookieStore().getCookies()) {
			sb.append(cookie.getName()).append('=').append(cookie.getValue()).append(';');
		}
		return sb.toString();
	}

	private static void deliverSuccess(Handler handler, final String body, final RequestCallBack<String> callBack) {
		handler.post(() -> {
			long length = body.getBytes(StandardCharsets.UTF_8).length;
			// Progress is reported once, after the whole body has been read, whereas xUtils
			// reports it while the response downloads.
			callBack.onLoading(length, length, false);
			callBack.onSuccess(new ResponseInfo<String>(body));
		});
	}

	private static void deliverFailure(Handler handler, final HttpException error, final String msg,
			final RequestCallBack<String> callBack) {
		handler.post(() -> callBack.onFailure(error, msg));
	}

	private static class CachedReply {
		final long time = System.currentTimeMillis();
		final String body;

		CachedReply(String body) {
			this.body = body;
		}
	}
}
