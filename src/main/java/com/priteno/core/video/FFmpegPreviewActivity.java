/*
 * Plays the recorded video file passed in the intent as "path" in a square, looping preview, and
 * uploads that file when the upload button is tapped. Upload progress and completion reports are
 * posted as messages to uploadingHandler: what 0 carries a fraction, what 1 carries the response
 * object. A response with a persistentId starts loadVideoInfo, which polls a status URL every 500
 * ms until an item whose cmd contains "vsample" yields a key, or the retry limit is passed. On
 * success, the uploaded key, the capture key and the duration become the activity result and are
 * also written to shared preferences, which onCreate clears at every launch. Cancel or back stops
 * playback, opens the recorder activity and returns a cancelled result.
 */
package com.priteno.core.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.easemob.applib.utils.CommonUtils;
import com.easemob.chat.EMChatManager;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 拍摄视频预览界面
 */
@SuppressLint("NewApi")
public class FFmpegPreviewActivity extends BaseActivity implements TextureView.SurfaceTextureListener,
        View.OnClickListener, MediaPlayer.OnCompletionListener {

    private MediaPlayer mediaPlayer;
    /**
     * Limit for status re-polls. Because the test is MAX_REPEAT_COUNT >= repeatCount, responses
     * seen with repeatCount 0 through 30 each schedule a retry, so the 32nd response without a
     * capture key ends in failure.
     */
    private int MAX_REPEAT_COUNT = 30;
    /**
     * Incremented only inside the delayed retry in loadVideoInfo, just before that retry runs.
     */
    private int repeatCount = 0;
    private Button cancelBtn;
    private String path;
    private TextureView surfaceView;
    /**
     * Filled by loadVideoInfo from the first entry of a matching item's keys array. While it is
     * null or empty, each status response schedules another poll.
     */
    private String capturePicUrl; // 视频中第一帧的截图
    private Button uploadBtn;
    private Dialog uploadingProgress;
    private ProgressBar bar;
    private TextView progress;
    private TextView dialogTitle;
    /**
     * Makes repeated polls open the processing dialog only once. Nothing in this activity sets it
     * back to false.
     */
    private boolean isShowingDialog = false;
    private ImageView imagePlay;
    private SharedPreferences mShare;
    /**
     * Length in milliseconds from MediaPlayer.getDuration, set in prepare. It stays 0 if prepare
     * throws.
     */
    private long duration;
    private String userMediaId;

    @Override
    public HttpUtils getHttpUtils() {
        if (null == httpUtils) {
            httpUtils = new HttpUtils();
            httpUtils.configCookieStore(CookieUtil.getCookies(this));
            httpUtils.configCurrentHttpCacheExpiry(3 * 1000);
        }
        return httpUtils;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ffmpeg_preview);

        cancelBtn = (Button) findViewById(R.id.play_cancel);
        cancelBtn.setOnClickListener(this);
        uploadBtn = (Button) findViewById(R.id.upload_stream_files);
        uploadBtn.setOnClickListener(this);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        surfaceView = (TextureView) findViewById(R.id.preview_video);
        RelativeLayout preview_video_parent = (RelativeLayout) findViewById(R.id.preview_video_parent);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) preview_video_parent.getLayoutParams();
        // Setting both sides to the screen width makes the preview square; a 1080-pixel-wide
        // display gives 1080 by 1080.
        layoutParams.width = displaymetrics.widthPixels;
        layoutParams.height = displaymetrics.widthPixels;
        preview_video_parent.setLayoutParams(layoutParams);

        surfaceView.setSurfaceTextureListener(this);
        surfaceView.setOnClickListener(this);
        // The same local file path feeds both the player in prepare and the upload in onClick.
        path = getIntent().getStringExtra("path");

        imagePlay = (ImageView) findViewById(R.id.previre_play);
        imagePlay.setOnClickListener(this);
        // The player is created before any surface exists and is only prepared once
        // onSurfaceTextureAvailable supplies one.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        userMediaId = getIntent().getStringExtra("userMediaId");

        mShare = getSharedPreferences("userinfo_share_prefrence", Activity.MODE_PRIVATE);
        // Removes the three keys that addorUpdateUserMedia writes, so values from an earlier
        // upload are gone until this one succeeds. commit writes before onCreate returns.
        SharedPreferences.Editor editor = mShare.edit();
        editor.remove("serverResourceUrl");
        editor.remove("serverResourcePicUrl");
        editor.remove("duration");
        editor.commit();

    }

    @Override
    protected void onStop() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            imagePlay.setVisibility(View.GONE);
        }
        super.onStop();
    }

    /**
     * The reset lets the same player be prepared again when a new texture arrives. prepare is
     * synchronous, and seekTo(0) positions on the first frame without starting playback; the play
     * icon starts it. Any exception is caught and ignored, leaving nothing shown and duration
     * unchanged.
     */
    private void prepare(Surface surface) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(path);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.seekTo(0);
            duration = mediaPlayer.getDuration();
        } catch (Exception e) {
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Each new texture gets a new Surface and restarts preparation from the beginning of the
        // file.
        prepare(new Surface(surfaceTexture));

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false tells TextureView that releasing the SurfaceTexture is left to the
        // listener.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    private String videoUrl;
    private HttpUtils httpUtils;

    private String persistentId;

    /**
     * Handles both upload callbacks in order of arrival: what 0 updates the dialog, and what 1
     * decides between polling and failure.
     */
    private Handler uploadingHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (what == 0) {

                // The progress callback boxes a fraction from 0 to 1 as a Double.
                double percent = (Double) msg.obj;

                // The cast truncates, so 0.4567 shows "45%" and sets the bar to 45.
                progress.setText((int) (percent * 100) + "%");
                bar.setProgress((int) (percent * 100));
                // The upload dialog closes on exactly 1.0, or below when the upload fails. The
                // processing dialog from loadVideoInfo takes over after that.
                if (percent == 1.0)
                    uploadingProgress.dismiss();
            }
            if (what == 1) {

                JSONObject obj = (JSONObject) msg.obj;
                // A null or empty object counts as a failed upload.
                if (!CommonUtils.isNullOrEmpty(obj)) {
                    try {
                        // getString throws if the key is absent; the exception is only printed and
                        // no poll starts.
                        persistentId = obj.getString("persistentId");
                        loadVideoInfo();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    uploadingProgress.dismiss();
                    Toast.makeText(FFmpegPreviewActivity.this, "视频上传失败", Toast.LENGTH_SHORT).show();
                }

            }

        }
    };

    private UpCompletionHandler compleateHanlder = new UpCompletionHandler() {
        @Override
        public void complete(String key, ResponseInfo info, JSONObject obj) {
            // The key is stored before the message is posted, so videoUrl is set when the handler
            // processes what 1.
            videoUrl = key;
            Message msg = new Message();
            msg.obj = obj;
            msg.what = 1;
            uploadingHandler.sendMessage(msg);
        }

    };
    private static final String TAG = "FFmpegPreviewActivity";

    /**
     * Only the progress handler is supplied. Each report becomes a what 0 message, so the dialog
     * is updated from the handler rather than from the callback.
     */
    private UploadOptions uploadOptions = new UploadOptions(null, null, false, new UpProgressHandler() {
        @Override
        public void progress(String key, double percent) {

            Log.i("test3333", percent + "");
            Message msg = new Message();
            msg.obj = percent;
            msg.what = 0;
            uploadingHandler.sendMessage(msg);
        }
    }, null);

    private void loadVideoInfo() {
        // The persistentId from the upload response goes in as the id query parameter of a URL
        // taken from a string resource.
        final String url = getString(R.string.qiniuPrefopUrl) + "?id=" + persistentId;
        if (!isShowingDialog) {
            isShowingDialog = true;
            showProgressDialog("提示", "正在处理中...", null);
        }
        getHttpUtils().send(HttpRequest.HttpMethod.GET, url, null, new RequestCallBack<String>() {

            @Override
            public void onSuccess(com.valtano.xutils.http.ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                boolean notBlank = StringUtils.isNotBlank(result);

                try {
                    // A blank body, or one without "items", schedules no retry and does not hide
                    // the processing dialog.
                    if (notBlank) {
                        com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
                        Log.i(TAG, jsonObj.toString());
                        if (jsonObj.containsKey("items")) {
                            JSONArray items = jsonObj.getJSONArray("items");
                            for (int i = 0; i < items.size(); i++) {
                                com.alibaba.fastjson.JSONObject object = items.getJSONObject(i);
                                // Only items whose cmd contains "vsample" are read. If several
                                // match with keys, the last one wins because the loop does not
                                // stop.
                                if (null != object.getString("cmd") && object.getString("cmd").indexOf("vsample") >= 0) {
                                    if (!CommonUtils.isNullOrEmpty(object.getJSONArray("keys"))) {
                                        capturePicUrl = object.getJSONArray("keys").getString(0);
                                    }
                                }
                            }
                            // Example: with repeatCount at 30 this still retries; after the
                            // increment to 31 the else branch reports failure.
                            if (MAX_REPEAT_COUNT >= repeatCount) {
                                if (CommonUtils.isNullOrEmpty(capturePicUrl)) {
                                    // 未获取到服务器数据，再次请求
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The count rises before the call, so the limit check
                                            // in the next response sees the new value.
                                            repeatCount++;
                                            loadVideoInfo();
                                        }
                                    }, 500);
                                    // Returning here skips the key logging below until a final
                                    // outcome is reached.
                                    return;
                                } else {
                                    hideAlertDialog();
                                    // Reached once a capture key exists, with videoUrl already set
                                    // by the completion callback.
                                    addorUpdateUserMedia();
                                }
                            } else {
                                // 重复请求超过最大阀值
                                hideAlertDialog();
                                Toast.makeText(FFmpegPreviewActivity.this, "视频上传失败", Toast.LENGTH_SHORT).show();
                            }
                            Log.i(TAG, "capturePicUtl:" + capturePicUrl);
                            Log.i(TAG, "videoUrl:" + videoUrl);

                        }
                    }
                } catch (com.alibaba.fastjson.JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A failed request also ends polling at once, with no retry.
                hideAlertDialog();
                Toast.makeText(FFmpegPreviewActivity.this, "视频上传失败", Toast.LENGTH_SHORT).show();
            }
        });


    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play_cancel:
                stop();
                break;
            case R.id.preview_video:
                // Tapping the video pauses it and shows the play icon; tapping the icon resumes.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    imagePlay.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.previre_play:
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
                imagePlay.setVisibility(View.GONE);
                break;
            case R.id.upload_stream_files:
                // Playback is paused so it does not keep running under the upload dialog.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    imagePlay.setVisibility(View.VISIBLE);
                }
                uploadingProgress = new Dialog(this, R.style.Dialog_loading_noDim);
                Window dialogWindow = uploadingProgress.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                // 240 by 80 dp converted with display density; at density 3.0 the dialog is 720 by
                // 240 pixels.
                lp.width = (int) (240 * getResources().getDisplayMetrics().density);
                lp.height = (int) (80 * getResources().getDisplayMetrics().density);
                lp.gravity = Gravity.CENTER;
                dialogWindow.setAttributes(lp);
                // The dialog cannot be dismissed by the user. A progress of 1.0 or a failed upload
                // closes it.
                uploadingProgress.setCancelable(false);
                uploadingProgress.setCanceledOnTouchOutside(false);
                uploadingProgress.setContentView(R.layout.activity_recorder_progress);
                progress = (TextView) uploadingProgress.findViewById(R.id.recorder_progress_progresstext);
                bar = (ProgressBar) uploadingProgress.findViewById(R.id.recorder_progress_progressbar);
                dialogTitle = (TextView) uploadingProgress.findViewById(R.id.dialog_title);
                dialogTitle.setText("上传中...");
                uploadingProgress.show();

                // Built only from the current chat user name, so it is the same for every upload
                // by that user.
                String randomStr = "_video_" + EMChatManager.getInstance().getCurrentUser();
                // The call returns before the upload ends. Results arrive through compleateHanlder
                // and the progress handler in uploadOptions.
                QiniuUtils.getInstance().uploadVideo(path, randomStr, compleateHanlder, uploadOptions);

                break;
            default:
                break;
        }
    }


    private void stop() {
        // Reopens the recorder and sets a cancelled result before finishing, so the caller gets no
        // video data.
        mediaPlayer.stop();
        Intent intent = new Intent(this, FFmpegRecorderActivity.class);
        startActivity(intent);
        setActivityResult(false);
        finish();
    }

    @Override
    public void onBackPressed() {
        stop();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Shows the play icon again when the player reports that playback has ended.
        imagePlay.setVisibility(View.VISIBLE);
    }

    // 设置页面返回结果，成功时带上视频地址、截图地址和时长
    private void setActivityResult(boolean isOk) {
        Intent intent = new Intent();
        // A cancelled result still carries an empty intent, so the caller gets non-null data
        // without extras.
        int result = Activity.RESULT_CANCELED;
        if (isOk) {
            result = Activity.RESULT_OK;
            Log.e("test1", videoUrl);
            Log.e("duration", duration + "");
            intent.putExtra("serverResourceUrl", videoUrl);
            intent.putExtra("serverResourcePicUrl", capturePicUrl);
            intent.putExtra("duration", duration);
        }
        setResult(result, intent);
    }

    /**
     * @Description: 上传视频后，保存视频地址并返回结果
     */
    private void addorUpdateUserMedia() {
        // Sets the result before finish so the caller receives the three extras. The same values
        // are then committed under the keys that onCreate cleared.
        setActivityResult(true);
        SharedPreferences.Editor editor = mShare.edit();
        editor.putString("serverResourceUrl", videoUrl);
        editor.putString("serverResourcePicUrl", capturePicUrl);
        editor.putLong("duration", duration);
        editor.commit();
        finish();
    }
}
