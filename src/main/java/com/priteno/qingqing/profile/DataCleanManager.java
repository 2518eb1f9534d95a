/*
 * Measures and empties the app's internal cache directory and, only while external storage is
 * mounted, its external one. Sizes are summed recursively and then formatted.
 */
package com.priteno.qingqing.profile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

public class DataCleanManager {

	public static String getTotalCacheSize(Context context) throws Exception {
		return getFormatSize(getTotalCacheSizeValue(context));
	}

	public static long getTotalCacheSizeValue(Context context) throws Exception {
		long size = getFolderSize(context.getCacheDir());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			size += getFolderSize(context.getExternalCacheDir());
		}
		return size;
	}

	public static void clearAllCache(Context context) {
		deleteContents(context.getCacheDir());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			deleteContents(context.getExternalCacheDir());
		}
	}

	/**
	 * Null or missing paths count as 0. A plain file gives its length, and a directory gives the
	 * recursive sum of its children. A null listFiles result, such as from an unreadable
	 * directory, adds nothing.
	 */
	private static long getFolderSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getFolderSize(child);
			}
		}
		return size;
	}

	/**
	 * Children are emptied before they are deleted, since File.delete cannot remove a non-empty
	 * directory. The starting directory itself is kept.
	 */
	private static void deleteContents(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteContents(child);
				child.delete();
			}
		}
	}

	/**
	 * Sizes under 1024 bytes give "0K". Larger sizes use the largest unit below 1024, rounded half
	 * up to two decimals: 1536 bytes is 1.5 KB, shown as "1.50KB".
	 */
	private static String getFormatSize(long size) {
		double kiloByte = size / 1024.0;
		if (kiloByte < 1) {
			return "0K";
		}
		double megaByte = kiloByte / 1024;
		if (megaByte < 1) {
			return new BigDecimal(kiloByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
		}
		double gigaByte = megaByte / 1024;
		if (gigaByte < 1) {
			return new BigDecimal(megaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
		}
		return new BigDecimal(gigaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
	}
}
