// Stands in for the xUtils PreferencesCookieStore: an Apache CookieStore kept in SharedPreferences.
package com.valtano.xutils.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class PreferencesCookieStore implements CookieStore {

	private static final String PREFS_NAME = "CookiePrefsFile";
	private static final String KEY = "cookies";

	private final SharedPreferences prefs;
	private final List<Cookie> cookies = new ArrayList<Cookie>();

	public PreferencesCookieStore(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Loads every stored cookie, expired ones included, where xUtils clears expired cookies
		// right after loading.
		JSONArray stored = JSONArray.parseArray(prefs.getString(KEY, "[]"));
		for (int i = 0; i < stored.size(); i++) {
			JSONObject o = stored.getJSONObject(i);
			BasicClientCookie cookie = new BasicClientCookie(o.getString("name"), o.getString("value"));
			cookie.setDomain(o.getString("domain"));
			cookie.setPath(o.getString("path"));
			cookie.setSecure(o.getBooleanValue("secure"));
			cookie.setVersion(o.getIntValue("version"));
			if (o.containsKey("expiry")) {
				cookie.setExpiryDate(new Date(o.getLongValue("expiry")));
			}
			cookies.add(cookie);
		}
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		// Stores the cookie even when it has already expired, whereas xUtils drops any stored
		// cookie with that name and domain instead.
		int index = indexOf(cookie.getName(), cookie.getDomain());
		if (index >= 0) {
			cookies.set(index, cookie);
		} else {
			cookies.add(cookie);
		}
		persist();
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		return new ArrayList<Cookie>(cookies);
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean removed = false;
		for (Iterator<Cookie> it = cookies.iterator(); it.hasNext();) {
			if (it.next().isExpired(date)) {
				it.remove();
				removed = true;
			}
		}
		if (removed) {
			persist();
		}
		return removed;
	}

	@Override
	public synchronized void clear() {
		cookies.clear();
		persist();
	}

	private int indexOf(String name, String domain) {
		for (int i = 0; i < cookies.size(); i++) {
			if (cookies.get(i).getName().equals(name) && Objects.equals(cookies.get(i).getDomain(), domain)) {
				return i;
			}
		}
		return -1;
	}

	private void persist() {
		JSONArray array = new JSONArray();
		for (Cookie cookie : cookies) {
			JSONObject o = new JSONObject();
			o.put("name", cookie.getName());
			o.put("value", cookie.getValue());
			o.put("domain", cookie.getDomain());
			o.put("path", cookie.getPath());
			o.put("secure", cookie.isSecure());
			o.put("version", cookie.getVersion());
			if (cookie.getExpiryDate() != null) {
				o.put("expiry", cookie.getExpiryDate().getTime());
			}
			array.add(o);
		}
		prefs.edit().putString(KEY, array.toJSONString()).commit();
	}
}
