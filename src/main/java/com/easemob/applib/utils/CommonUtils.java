/*
 * Static helpers for emptiness tests, network state and one-line message previews.
 */
package com.easemob.applib.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

public class CommonUtils {

	/**
	 * Covers null, CharSequence, Collection, Map and arrays. A string of spaces has length above 0
	 * and counts as non-empty, and any other object type is never empty.
	 */
	public static boolean isNullOrEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			return ((CharSequence) obj).length() == 0;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		if (obj.getClass().isArray()) {
			return Array.getLength(obj) == 0;
		}
		return false;
	}

	public static boolean isNetWorkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// False when there is no connectivity service or no active network, as well as when the
		// active network is not connected.
		return info != null && info.isConnected();
	}

	public static String getMessageDigest(EMMessage message, Context context) {
		// Only text and file messages produce a preview. Every other type yields an empty string,
		// and a text message with no body gives an empty string too.
		switch (message.getType()) {
		case TXT:
			TextMessageBody body = (TextMessageBody) message.getBody();
			return body == null || body.getMessage() == null ? "" : body.getMessage();
		case FILE:
			return "[文件]";
		default:
			return "";
		}
	}
}
