package com.priteno.core.ui.widget.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds the request for CropImageActivity. The result comes back to onActivityResult with
 * request code 6709 and an int extra "result": 2 when the crop was saved to the output Uri, 0
 * when it failed and 1 when the user cancelled.
 */
public class Crop {

	public static final int REQUEST_CROP = 6709;
	public static final String EXTRA_RESULT = "result";
	public static final int RESULT_FAILED = 0;
	public static final int RESULT_CANCELLED = 1;
	public static final int RESULT_SAVED = 2;
	static final String EXTRA_WIDTH = "width";

	private final Intent cropIntent;

	public Crop(Uri source) {
		cropIntent = new Intent();
		cropIntent.setData(source);
	}

	public Crop output(Uri output) {
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		return this;
	}

	public Crop withWidth(int width) {
		cropIntent.putExtra(EXTRA_WIDTH, width);
		return this;
	}

	public void start(Activity activity) {
		cropIntent.setClass(activity, CropImageActivity.class);
		activity.startActivityForResult(cropIntent, REQUEST_CROP);
	}
}
