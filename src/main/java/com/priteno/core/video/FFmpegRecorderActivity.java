/*
 * Records a camera clip of at most ten seconds into an MPEG-4 file, shown in a square preview, and
 * hands the saved path to the preview screen. The preview starts only once both the camera (opened
 * in onResume) and the surface (surfaceCreated) exist, so whichever of the two arrives second
 * calls startPreview. The record button switches between startRecording, which unlocks the camera
 * and gives it to a MediaRecorder, and stopRecording; the recorder's max-duration event also stops
 * it. While recording, a Handler ticker updates the progress bar and time. onPause and fail
 * release the recorder before the camera, and onPause deletes any unfinished clip.
 */
package com.priteno.core.video;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priteno.core.configs.Constants;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.qingqing.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @Description: 拍摄视频界面，录制完成后进入预览
 */
public class FFmpegRecorderActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener,
		MediaRecorder.OnInfoListener {

	/**
	 * Serves as both the recorder's max duration and the progress bar maximum, so progress is
	 * counted in milliseconds.
	 */
	private static final int MAX_DURATION_MS = 10 * 1000;

	private SurfaceView surfaceView;
	private SurfaceHolder holder;
	private Button recordBtn;
	private ProgressBar progressBar;
	private TextView timeText;

	private Camera camera;
	private MediaRecorder recorder;
	/**
	 * Set and cleared by the surface callbacks so onResume knows whether it can start the preview
	 * now or must wait for surfaceCreated.
	 */
	private boolean surfaceReady = false;
	/**
	 * True only between a successful recorder.start and the next stop, so onPause cleanup and the
	 * max-duration callback act only on a live recording.
	 */
	private boolean recording = false;
	/**
	 * Taken from elapsedRealtime, so changes to the wall clock do not affect the displayed time.
	 */
	private long startTime;
	private String videoPath;
	/**
	 * Optional extra from the launching intent, forwarded to the preview only when non-null.
	 */
	private String userMediaId;

	private final Handler handler = new Handler();
	/**
	 * Reposts itself every 200 ms until removeCallbacks; e.g. 7350 ms elapsed gives progress 7350
	 * and text 00:07, and progress stops at 10000 even if the ticker runs later.
	 */
	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			long elapsed = SystemClock.elapsedRealtime() - startTime;
			progressBar.setProgress((int) Math.min(elapsed, MAX_DURATION_MS));
			timeText.setText(String.format(Locale.US, "00:%02d", elapsed / 1000));
			handler.postDelayed(this, 200);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ffmpeg_recorder);
		userMediaId = getIntent().getStringExtra("userMediaId");
		surfaceView = (SurfaceView) findViewById(R.id.recorder_surface);
		// Makes the surface square: height equals the screen width in pixels, e.g. a
		// 1080-pixel-wide screen gives a 1080x1080 view.
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		lp.width = getResources().getDisplayMetrics().widthPixels;
		lp.height = lp.width;
		surfaceView.setLayoutParams(lp);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		recordBtn = (Button) findViewById(R.id.recorder_start);
		recordBtn.setOnClickListener(this);
		findViewById(R.id.recorder_cancel).setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.recorder_progress);
		progressBar.setMax(MAX_DURATION_MS);
		timeText = (TextView) findViewById(R.id.recorder_time);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open throws when the camera is busy or unavailable and returns null when there is
		// no back camera; both cases go to fail, which finishes the activity.
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			fail("无法打开摄像头");
			return;
		}
		// Rotates the preview for portrait display; the recorder gets a matching orientation hint
		// of 90.
		camera.setDisplayOrientation(90);
		if (surfaceReady) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		// Pausing mid-recording discards the clip. stop throws when too little was captured, so
		// the exception is ignored and the partial file is deleted either way.
		if (recording) {
			recording = false;
			handler.removeCallbacks(ticker);
			try {
				recorder.stop();
			} catch (RuntimeException e) {
			}
			new File(videoPath).delete();
			resetButton();
		}
		// The recorder is released first so releaseRecorder can lock the camera again while it is
		// still open.
		releaseRecorder();
		releaseCamera();
		super.onPause();
	}

	/**
	 * Releases everything and finishes; every caller returns right after, because camera may now
	 * be null.
	 */
	private void fail(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		releaseRecorder();
		releaseCamera();
		finish();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			fail("无法打开摄像头");
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		surfaceReady = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		surfaceReady = false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.recorder_cancel) {
			finish();
		} else if (v.getId() == R.id.recorder_start) {
			if (recording) {
				stopRecording();
			} else {
				startRecording();
			}
		}
	}

	private void startRecording() {
		if (camera == null) {
			fail("无法打开摄像头");
			return;
		}
		File dir = new File(Constants.VIDEO_CONSTANTS.CAMERA_FOLDER_PATH);
		// Fails only when the path is neither an existing directory nor can be created.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			fail("无法保存视频");
			return;
		}
		videoPath = new File(dir, Constants.VIDEO_CONSTANTS.FILE_START_NAME
				+ new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
				+ Constants.VIDEO_CONSTANTS.VIDEO_EXTENSION).getAbsolutePath();
		try {
			// The camera must be unlocked before setCamera so MediaRecorder can use it;
			// releaseRecorder locks it again.
			camera.unlock();
			recorder = new MediaRecorder();
			recorder.setCamera(camera);
			// MediaRecorder needs its sources set before the output format, and the format before
			// the encoders, size and output file, then prepare and start; any error here,
			// including an out-of-order call, is caught below and reported through fail.
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// 640x480 at 1,000,000 bits per second.
			recorder.setVideoSize(640, 480);
			recorder.setVideoEncodingBitRate(1000 * 1000);
			recorder.setOrientationHint(90);
			// At the limit the recorder stops on its own and reports
			// MEDIA_RECORDER_INFO_MAX_DURATION_REACHED to onInfo.
			recorder.setMaxDuration(MAX_DURATION_MS);
			recorder.setOnInfoListener(this);
			recorder.setOutputFile(videoPath);
			recorder.setPreviewDisplay(holder.getSurface());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			fail("无法启动录像");
			return;
		}
		// State is set only after start succeeds, so a failed start leaves recording false.
		recording = true;
		startTime = SystemClock.elapsedRealtime();
		recordBtn.setText("停止");
		handler.post(ticker);
	}

	private void stopRecording() {
		// Cleared first so a max-duration event that arrives later is ignored by onInfo.
		recording = false;
		handler.removeCallbacks(ticker);
		boolean ok = true;
		try {
			// stop throws a RuntimeException when no valid data was recorded, e.g. when stop comes
			// right after start; that path deletes the file and resets the UI instead of opening
			// the preview.
			recorder.stop();
		} catch (RuntimeException e) {
			ok = false;
		}
		releaseRecorder();
		if (!ok) {
			new File(videoPath).delete();
			resetButton();
			Toast.makeText(this, "录制时间太短", Toast.LENGTH_SHORT).show();
			return;
		}
		// A good clip opens FFmpegPreviewActivity with its path under "path", and this screen
		// finishes.
		Intent intent = new Intent(this, FFmpegPreviewActivity.class);
		intent.putExtra("path", videoPath);
		if (userMediaId != null) {
			intent.putExtra("userMediaId", userMediaId);
		}
		startActivity(intent);
		finish();
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && recording) {
			stopRecording();
		}
	}

	private void resetButton() {
		recordBtn.setText("录制");
		progressBar.setProgress(0);
		timeText.setText("00:00");
	}

	private void releaseRecorder() {
		if (recorder != null) {
			// reset comes before release; the camera is then locked again so this activity can
			// keep using it for preview or release it.
			recorder.reset();
			recorder.release();
			recorder = null;
			if (camera != null) {
				try {
					camera.lock();
				} catch (RuntimeException e) {
				}
			}
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			try {
				camera.stopPreview();
			} catch (RuntimeException e) {
			}
			camera.release();
			camera = null;
		}
	}
}
