/*
 * Moves HTTP cookies between an HttpUtils client's in-memory store and a persistent
 * PreferencesCookieStore, and answers queries from the persisted copy. Each method builds a fresh
 * PreferencesCookieStore from the given Context, so this class holds no state of its own.
 * saveCookies copies a client's cookies out after requests, and getCookies rebuilds an in-memory
 * store from the persisted ones.
 */
package com.priteno.core.utils;

import android.content.Context;

import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.util.PreferencesCookieStore;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

public class CookieUtil {

	public static void saveCookies(Context mContext, HttpUtils http) {
		// The cast assumes the client is a DefaultHttpClient, and any other HttpClient type throws
		// ClassCastException.
		DefaultHttpClient dh = (DefaultHttpClient) http.getHttpClient();
		CookieStore cs = dh.getCookieStore();
		PreferencesCookieStore pcs = new PreferencesCookieStore(mContext);
		// This loop only adds cookies and does not clear the persisted store first.
		for (Cookie c : cs.getCookies()) {
			pcs.addCookie(c);
		}
	}

	public static CookieStore getCookies(Context mContext) {
		PreferencesCookieStore pcs = new PreferencesCookieStore(mContext);
		BasicCookieStore cookieStore = new BasicCookieStore();

		List<Cookie> cookies = pcs.getCookies();
		// The sized toArray copies the list into the Cookie[] that BasicCookieStore.addCookies
		// takes.
		cookieStore.addCookies(cookies.toArray(new Cookie[cookies.size()]));

		return cookieStore;
	}

	public static void clearCookies(Context mContext) {
		PreferencesCookieStore pcs = new PreferencesCookieStore(mContext);
		pcs.clear();
	}

	public static void resetCookies(Context mContext, String cookieName,
			String cookieValue) {
		PreferencesCookieStore pcs = new PreferencesCookieStore(mContext);
		// Only name and value are set on the new cookie, with no domain, path or expiry.
		BasicClientCookie newCookie = new BasicClientCookie(cookieName,
				cookieValue);
		pcs.addCookie(newCookie);
	}

	public static String getCookieValue(Context mContext, String key) {
		PreferencesCookieStore pcs = new PreferencesCookieStore(mContext);
		List<Cookie> cookies = pcs.getCookies();
		if (cookies != null && cookies.size() > 0) {
			for (Cookie c : cookies) {
				// Returns the first cookie whose name matches, or null if none match or the store
				// is empty. A null key throws NullPointerException once any cookie exists.
				if (key.equals(c.getName())) {
					return c.getValue();
				}
			}
		}
		return null;
	}

	public static String getCookieValues(Context mContext) {
		StringBuffer sb = new StringBuffer();
		PreferencesCookieStore pcs = new PreferencesCookieStore(mContext);
		List<Cookie> cookies = pcs.getCookies();
		if (cookies != null && cookies.size() > 0) {
			for (Cookie c : cookies) {
				// The separator is added only after sb already holds text, giving for example
				// a=1;b=2, and an empty store yields an empty string.
				if (StringUtils.isNotEmpty(sb.toString())) {
					sb.append(";" + c.getName() + "=" + c.getValue());
				} else {
					sb.append(c.getName() + "=" + c.getValue());
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Any persisted cookie counts as logged in, with no check of name or expiry.
	 */
	public static boolean hasLogined(Context mContext) {
		PreferencesCookieStore pcs = new PreferencesCookieStore(mContext);
		List<Cookie> cookies = pcs.getCookies();
		if (cookies != null && cookies.size() > 0) {
			return true;
		}
		return false;
	}

}
