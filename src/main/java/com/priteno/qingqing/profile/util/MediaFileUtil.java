package com.priteno.qingqing.profile.util;

import java.util.Locale;

/**
 * Formats media durations for display.
 */
public class MediaFileUtil {

	private MediaFileUtil() {
	}

	/**
	 * Milliseconds as "mm:ss", or "h:mm:ss" from one hour on. Seconds are rounded up, so a
	 * clip of 1.2 s shows "00:02".
	 */
	public static String getDurationTime(long duration) {
		long seconds = (Math.max(duration, 0) + 999) / 1000;
		long hours = seconds / 3600;
		long minutes = seconds % 3600 / 60;
		long secs = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, secs);
	}
}
