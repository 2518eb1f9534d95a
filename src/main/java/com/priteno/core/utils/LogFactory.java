/*
 * Makes a CommonLog with the given tag, a new instance on each call.
 */
package com.priteno.core.utils;

public class LogFactory {
	public static CommonLog createLog(String tag) {
		return new CommonLog(tag);
	}
}
