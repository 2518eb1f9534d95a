/*
 * Keeps one MediaPlayer in the player field, and each listener acts only while that field still
 * holds its own player. releasePlayer is the single end path: it clears the field, stops the
 * countdown and sends the end message.
 */
package com.priteno.qingqing.profile.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Plays one network voice clip at a time. The caller's handler gets what=1 with the clip's key
 * when playback starts, and what=2 with a null obj when it ends, fails or is stopped.
 */
public class MediaPlayerUtils {

	public static final int MSG_PLAY_START = 1;
	public static final int MSG_PLAY_END = 2;

	private static MediaPlayerUtils instance;

	private MediaPlayer player;
	private Handler handler;
	private TextView countDownView;
	private ImageView animImage;

	private MediaPlayerUtils() {
	}

	/**
	 * The context is not used; one shared instance serves all callers.
	 */
	public static synchronized MediaPlayerUtils getInstance(Context context) {
		if (instance == null) {
			instance = new MediaPlayerUtils();
		}
		return instance;
	}

	public void playNetVoiceWhitCountDown(String url, final String key, Handler handler, TextView countDownView, ImageView animImage) {
		// Runs before the new handler and views are stored, so an interrupted clip's end message
		// and animation stop use that clip's handler and views.
		releasePlayer();
		this.handler = handler;
		this.countDownView = countDownView;
		this.animImage = animImage;
		final MediaPlayer mp = new MediaPlayer();
		player = mp;
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer prepared) {
				if (player != mp) {
					return;
				}
				mp.start();
				UpdateVoiceTimeThread.getInstance(MediaPlayerUtils.this.countDownView, MediaPlayerUtils.this.animImage).start(mp.getDuration());
				send(MSG_PLAY_START, key);
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer completed) {
				if (player == mp) {
					releasePlayer();
				}
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer failed, int what, int extra) {
				if (player == mp) {
					releasePlayer();
				}
				// Returning true marks the error as handled, so the completion listener is not
				// also called.
				return true;
			}
		});
		try {
			mp.setDataSource(url);
			mp.prepareAsync();
		} catch (IOException | RuntimeException e) {
			releasePlayer();
		}
	}

	public void releasePlayer() {
		MediaPlayer mp = player;
		if (mp == null) {
			return;
		}
		// Cleared first, so a second call returns at once and sends no second end message.
		player = null;
		try {
			// A player that never started may throw IllegalStateException here; ignoring it lets
			// release and the end message still run.
			mp.stop();
		} catch (IllegalStateException notStarted) {
		}
		mp.release();
		UpdateVoiceTimeThread.getInstance(countDownView, animImage).stopAnimation();
		send(MSG_PLAY_END, null);
	}

	public void closePlayse() {
		releasePlayer();
	}

	private void send(int what, String key) {
		if (handler != null) {
			Message.obtain(handler, what, key).sendToTarget();
		}
	}
}
