/*
 * Bitmap helpers: a power-of-two sample size for a pixel budget, scaling to an exact size, JPEG
 * compression stepped down toward a size limit, and saving a full image plus a thumbnail under
 * external storage.
 */
package com.priteno.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class StorageManager {

	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double pixels = (double) options.outWidth * options.outHeight;
		// Example: 4000x3000 = 12,000,000 pixels with a 1,000,000 budget gives ceil(sqrt(12)) = 4.
		// A budget of 0 or below gives 1.
		int size = maxNumOfPixels <= 0 ? 1 : (int) Math.ceil(Math.sqrt(pixels / maxNumOfPixels));
		int roundedSize = 1;
		// Rounds up to a power of two, so 5 becomes 8 and 4 stays 4.
		while (roundedSize < size) {
			roundedSize <<= 1;
		}
		return roundedSize;
	}

	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		Matrix matrix = new Matrix();
		// x and y are scaled separately, so the aspect ratio changes unless the target has the
		// same ratio. For example, 400x300 becomes 100x100.
		matrix.postScale(((float) newWidth) / bm.getWidth(), ((float) newHeight) / bm.getHeight());
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}

	public static byte[] compressBitmap(Bitmap bitmap, float maxSizeKb, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Steps down by 10 while over maxSizeKb and above 10. Starting at 85, it tries 85, 75, …,
		// 15, 5, and the last result is returned even if it is still over the limit.
		while (out.size() / 1024f > maxSizeKb && quality > 10) {
			quality -= 10;
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		return out.toByteArray();
	}

	public static Map<String, Object> saveBitmapAndThumb01(Bitmap bitmap, int thumbWidth, int thumbHeight) {
		Map<String, Object> map = new HashMap<String, Object>();
		File dir = new File(Environment.getExternalStorageDirectory(), "qingqing/pic");
		// The mkdirs result isn't checked. If the folder is missing, the save fails and the map
		// comes back empty.
		dir.mkdirs();
		// Both files share one timestamp, so two calls in the same millisecond write the same
		// names.
		long now = System.currentTimeMillis();
		File original = new File(dir, now + ".jpg");
		File thumb = new File(dir, now + "_thumb.jpg");
		// The thumbnail is tried only after the original saves. The map gets both paths only when
		// both saves succeed; otherwise it is empty.
		if (save(bitmap, original) && save(zoomImg(bitmap, thumbWidth, thumbHeight), thumb)) {
			map.put("originalPic", original.getAbsolutePath());
			map.put("thumbPic", thumb.getAbsolutePath());
		}
		return map;
	}

	private static boolean save(Bitmap bitmap, File file) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Saved as JPEG at quality 100. The stream is closed in every case.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
