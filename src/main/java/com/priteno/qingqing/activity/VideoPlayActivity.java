/*
 * Plays a video full screen with playback controls, starting right away, from a URL that
 * QiniuUtils builds from the "videoUrl" extra.
 */
package com.priteno.qingqing.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.priteno.core.utils.QiniuUtils;

public class VideoPlayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(QiniuUtils.getInstance().getFullVideoUrl(getIntent().getStringExtra("videoUrl"))));
		videoView.start();
	}
}
