// Stands in for Umeng feedback's log helper: writes to the Android log.
package com.umeng.fb.util;

public class Log {

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
