package com.priteno.qingqing.profile.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Ticks on the main thread while a voice clip plays: pulses the play image and counts the
 * remaining time down in the countdown view. Stopping restores the image shown before.
 */
public class UpdateVoiceTimeThread implements Runnable {

	private static final long TICK_MS = 300;
	private static final float DIM_ALPHA = 0.4f;

	private static UpdateVoiceTimeThread instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private TextView countDownView;
	private ImageView animImage;
	private Drawable restingImage;
	private long endTime;
	private boolean running;
	private boolean dim;

	private UpdateVoiceTimeThread() {
	}

	public static synchronized UpdateVoiceTimeThread getInstance(TextView countDownView, ImageView animImage) {
		if (instance == null) {
			instance = new UpdateVoiceTimeThread();
		}
		if (instance.animImage != animImage || instance.countDownView != countDownView) {
			instance.stopAnimation();
			instance.countDownView = countDownView;
			instance.animImage = animImage;
		}
		return instance;
	}

	/**
	 * Starts ticking for a clip of the given length in milliseconds.
	 */
	public void start(long durationMs) {
		stopAnimation();
		if (animImage != null) {
			restingImage = animImage.getDrawable();
		}
		endTime = SystemClock.uptimeMillis() + Math.max(durationMs, 0);
		running = true;
		dim = false;
		handler.post(this);
	}

	public void stopAnimation() {
		handler.removeCallbacks(this);
		if (!running) {
			return;
		}
		running = false;
		if (animImage != null) {
			animImage.setAlpha(1f);
			if (restingImage != null) {
				animImage.setImageDrawable(restingImage);
			}
		}
		restingImage = null;
	}

	@Override
	public void run() {
		if (!running) {
			return;
		}
		long left = Math.max(endTime - SystemClock.uptimeMillis(), 0);
		if (countDownView != null) {
			countDownView.setText(MediaFileUtil.getDurationTime(left));
		}
		if (animImage != null) {
			dim = !dim;
			animImage.setAlpha(dim ? DIM_ALPHA : 1f);
		}
		handler.postDelayed(this, TICK_MS);
	}
}
