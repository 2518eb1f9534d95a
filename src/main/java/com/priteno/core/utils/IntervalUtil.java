/*
 * Turns a creation timestamp into a relative Chinese label for seconds, minutes, hours or days
 * ago, and falls back to a formatted date from 30 days on. Elapsed time is measured against either
 * the device clock or TimeUtil's current time.
 */
package com.priteno.core.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IntervalUtil {

	public static String getInterval(long createtime, boolean localTime) {
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formats to the pattern the String overload parses, which drops milliseconds.
		return getInterval(sd.format(new Date(createtime)),
				localTime);
	}

	public static String getInterval(String createtime, boolean localTime) {
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ParsePosition pos = new ParsePosition(0);
		// Parsing with a ParsePosition returns null on bad input instead of throwing, so
		// d1.getTime() would then throw NullPointerException.
		Date d1 = sd.parse(createtime, pos);
		long time;
		if (localTime) {
			time = new Date().getTime() - d1.getTime();
		} else {
			time = TimeUtil.getInstance().getCurrentTime() - d1.getTime();
		}
		String interval;
		// Under 10 seconds, including zero, gives the just-now label. A negative difference fails
		// every range test and falls to the date format.
		if (time / 1000 < 10 && time / 1000 >= 0) {
			interval = "刚刚";
		} else if (time / 1000 < 60 && time / 1000 > 0) {
			// Example: 45,000 ms gives 45 seconds.
			int se = (int) ((time % 60000) / 1000);
			interval = se + "秒前";
		} else if (time / 60000 < 60 && time / 60000 > 0) {
			int m = (int) ((time % 3600000) / 60000);
			interval = m + "分钟前";
		} else if (time / 3600000 < 24 && time / 3600000 > 0) {
			int h = (int) (time / 3600000);
			interval = h + "小时前";
		} else if (time / 3600000 >= 24 && time / 86400000 < 30) {
			int d = (int) (time / 86400000);
			interval = d + "天前";
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			ParsePosition pos2 = new ParsePosition(0);
			Date d2 = sdf.parse(createtime, pos2);
			interval = sdf.format(d2);
		}
		return interval;
	}

}
