/*
 * Logs at error level under a fixed tag. A Throwable is logged with its stack trace, and anything
 * else as String.valueOf, so null logs as "null".
 */
package com.priteno.core.utils;

import android.util.Log;

public class CommonLog {
	private final String tag;

	public CommonLog(String tag) {
		this.tag = tag;
	}

	public void error(Object msg) {
		if (msg instanceof Throwable) {
			Log.e(tag, ((Throwable) msg).toString(), (Throwable) msg);
		} else {
			Log.e(tag, String.valueOf(msg));
		}
	}
}
