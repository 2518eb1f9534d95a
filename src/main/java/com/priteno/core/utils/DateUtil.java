/*
 * Formats the current time as yyyy-MM-dd HH:mm:ss in the default time zone and locale. It makes a
 * new formatter on each call, so threads share no formatter state.
 */
package com.priteno.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
