/*
 * Crops a centred square from an image and saves it. onCreate reads the source Uri, the output Uri
 * and the width from the intent, decodes a downsampled bitmap, cuts out the centred square and
 * previews it. Done writes the bitmap as JPEG and ends with saved or failed. Cancel or Back ends
 * with cancelled. A cancelled result is set first, so closing the activity any other way also
 * reports cancelled. The cropped field holds the bitmap from onCreate until save.
 */
package com.priteno.core.ui.widget.cropimage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.priteno.qingqing.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the centred square of the source image and saves it as a JPEG to the output Uri,
 * scaled down to the requested width.
 */
public class CropImageActivity extends Activity {

	/**
	 * Longest side allowed when decoding. The sample size doubles until the image fits within it.
	 */
	private static final int MAX_DECODE_SIDE = 2048;

	private Uri outputUri;
	private Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the result without finishing, so that cancelled is the default result.
		finishWith(Crop.RESULT_CANCELLED, false);
		setContentView(R.layout.activity_crop_image);

		Intent intent = getIntent();
		outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// 0 when the extra is absent, which means no scaling.
		int width = intent.getIntExtra(Crop.EXTRA_WIDTH, 0);
		try {
			cropped = cropSquare(intent.getData(), width);
		} catch (IOException e) {
			cropped = null;
		}
		// With no bitmap or no output Uri, the activity finishes at once with failed.
		if (cropped == null || outputUri == null) {
			finishWith(Crop.RESULT_FAILED, true);
			return;
		}

		((ImageView) findViewById(R.id.crop_image_preview)).setImageBitmap(cropped);
		findViewById(R.id.crop_btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(Crop.RESULT_CANCELLED, true);
			}
		});
		findViewById(R.id.crop_btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(save() ? Crop.RESULT_SAVED : Crop.RESULT_FAILED, true);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back reports cancelled, the same as the Cancel button.
		finishWith(Crop.RESULT_CANCELLED, true);
	}

	private void finishWith(int result, boolean finish) {
		Intent data = new Intent();
		data.putExtra(Crop.EXTRA_RESULT, result);
		// The output Uri and RESULT_OK go back only for a saved crop.
		if (result == Crop.RESULT_SAVED) {
			data.setData(outputUri);
		}
		setResult(result == Crop.RESULT_SAVED ? RESULT_OK : RESULT_CANCELED, data);
		if (finish) {
			finish();
		}
	}

	private Bitmap cropSquare(Uri source, int width) throws IOException {
		if (source == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so no pixels are allocated. The stream is used
		// up, so it is opened again for the real decode.
		opts.inJustDecodeBounds = true;
		InputStream in = openIn(source);
		try {
			BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
		// An undecodable image leaves the size at 0 or below, giving null.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Example: for a 5000x3000 image, 5000/1 and 5000/2 are above 2048 but 5000/4 = 1250 is
		// not, so the sample size is 4.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_DECODE_SIDE) {
			sample *= 2;
		}
		// New options, so that inJustDecodeBounds is false for the real decode.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		in = openIn(source);
		Bitmap full;
		try {
			full = BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
		if (full == null) {
			return null;
		}
		// Example: for 1250x750, side = 750 and the square starts at (250, 0).
		int side = Math.min(full.getWidth(), full.getHeight());
		Bitmap square = Bitmap.createBitmap(full, (full.getWidth() - side) / 2, (full.getHeight() - side) / 2, side, side);
		// Only scales down. A width of 0 or one at least the side keeps the full square.
		if (width > 0 && width < side) {
			square = Bitmap.createScaledBitmap(square, width, width, true);
		}
		return square;
	}

	private boolean save() {
		try {
			OutputStream out = openOut(outputUri);
			try {
				// JPEG at quality 90. The result is whether compress succeeded, and the stream is
				// closed either way.
				return cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	private InputStream openIn(Uri uri) throws IOException {
		// file: Uris are opened straight from their path and all others through the
		// ContentResolver. A null stream is turned into an IOException.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return new FileInputStream(new File(uri.getPath()));
		}
		InputStream in = getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException("cannot open " + uri);
		}
		return in;
	}

	private OutputStream openOut(Uri uri) throws IOException {
		// Same rule as openIn, for writing.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return new FileOutputStream(new File(uri.getPath()));
		}
		OutputStream out = getContentResolver().openOutputStream(uri);
		if (out == null) {
			throw new IOException("cannot open " + uri);
		}
		return out;
	}
}
