/*
 * Plays back a recorded voice file and then either cancels or uploads it, returning the stored key
 * to the caller. The upload goes through QiniuUtils. Its progress and completion callbacks post
 * messages to uploadingHandler, which updates the dialog and, on completion, stores persistentId
 * and starts loadVoiceInfo. loadVoiceInfo polls a status URL every 500 ms until an item whose cmd
 * contains avthumb appears. addorUpdateUserMedia then sets RESULT_OK with the key and duration and
 * finishes. The mediaPlayer field is shared playback state, created by playVoice and released by
 * stopPlayVoice or on completion.
 */
package com.priteno.core.voice;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.easemob.applib.domain.BaseUserInfo;
import com.easemob.applib.utils.CommonUtils;
import com.easemob.chat.EMChatManager;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.priteno.qingqing.pomeloClient.utils.PomeloUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;
import com.squareup.picasso.Picasso;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;
import com.umeng.socialize.utils.Log;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.voice_preview_activity)
public class VoicePreviewActivity extends BaseActivity {

    @ViewInject(R.id.play_cancel)
    private Button cancelBtn;

    @ViewInject(R.id.upload_stream_files)
    private Button uploadBtn;

    @ViewInject(R.id.previre_play)
    private ImageView imagePlay;

    @ViewInject(R.id.preview_image)
    private ImageView previewImage;

    /**
     * Built anew on each upload click; it holds the progress, bar and dialogTitle views that
     * uploadingHandler writes to.
     */
    private Dialog uploadingProgress;

    private HttpUtils httpUtils;

    private final String TAG = "VoicePreviewActivity";

    MediaPlayer mediaPlayer = null;

    /**
     * Recording length taken from the launching intent and passed back unchanged in the result
     * extras.
     */
    private long recordTime;
    /**
     * Id returned by the upload response; it is the id query parameter for loadVoiceInfo.
     */
    private String persistentId;
    /**
     * Stays null until a status response contains an avthumb item; a non-empty value ends the
     * polling.
     */
    private String voicePathUrl;
    private String localVoicePath;

    private String userMediaId;

    /**
     * Counts scheduled retries of loadVoiceInfo, so with MAX_REPEAT_COUNT 10 the eleventh retry
     * (repeatCount 11) is the last request sent.
     */
    private int repeatCount = 0;

    private int MAX_REPEAT_COUNT = 10;

    private ProgressBar bar;
    private TextView progress;
    private TextView dialogTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        // Local file that playVoice plays and that the upload sends.
        localVoicePath = getIntent().getStringExtra("path");
        // Defaults to 0 when the caller passes no duration.
        recordTime = getIntent().getLongExtra("duration", 0);
        Log.i(TAG, "recordTime:" + recordTime);

        Log.i(TAG, "voice file path:" + localVoicePath);

        // With no current user, null is passed to viewPreviewPic. RGB_565 uses two bytes per pixel
        // instead of four.
        BaseUserInfo me = PomeloUtils.getInstance().getCurrentUser(this);
        Picasso.with(this)
                .load(QiniuUtils.getInstance().viewPreviewPic(me == null ? null : me.getUserAvatar()))
                .config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_avatar)
                .into(previewImage);

        userMediaId = getIntent().getStringExtra("userMediaId");


    }


    // 查询音频信息
    private void loadVoiceInfo() {
        // Each call queries the status of the same persistentId; only repeatCount changes between
        // retries.
        String url = getString(R.string.qiniuPrefopUrl) + "?id=" + persistentId;
        // The flag keeps retries from opening a second progress dialog while the first is still
        // showing.
        if (!isShowingDialog) {
            isShowingDialog = true;
            showProgressDialog("提示", "正在处理中...", null);
        }
        getHttpUtils().send(HttpRequest.HttpMethod.GET, url, null, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                hideAlertDialog();
                Toast.makeText(VoicePreviewActivity.this, "音频上传失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(com.valtano.xutils.http.ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                Log.e("result", result);
                boolean notBlank = StringUtils.isNotBlank(result);
                try {
                    if (notBlank) {
                        com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
                        android.util.Log.i(TAG, jsonObj.toString());
                        // A response without an items key leaves voicePathUrl unchanged and
                        // schedules no retry.
                        if (jsonObj.containsKey("items")) {
                            JSONArray items = jsonObj.getJSONArray("items");
                            for (int i = 0; i < items.size(); i++) {
                                com.alibaba.fastjson.JSONObject item = items.getJSONObject(i);
                                // Any item whose cmd contains avthumb sets voicePathUrl, and the
                                // value comes from the top-level inputKey, not from the item.
                                if (null != item.getString("cmd") && item.getString("cmd").indexOf("avthumb") >= 0) {
                                    voicePathUrl = jsonObj.getString("inputKey");
                                }
                            }

                            // With repeatCount 0 through 10 the check passes. At 11 the poll gives
                            // up with a failure toast, even if a URL arrived on that last
                            // response.
                            if (MAX_REPEAT_COUNT >= repeatCount) {
                                // 尚未拿到音频地址时稍后重试
                                if (CommonUtils.isNullOrEmpty(voicePathUrl)) {
                                    // This Handler is bound to the callback's thread, so the retry
                                    // runs there after 500 ms. repeatCount is incremented only
                                    // when the retry fires.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            repeatCount++;
                                            loadVoiceInfo();
                                        }
                                    }, 500L);
                                    return;
                                } else {
                                    addorUpdateUserMedia();
                                }
                            } else {
                                hideAlertDialog();
                                Toast.makeText(VoicePreviewActivity.this, "音频上传失败", Toast.LENGTH_SHORT).show();
                            }
                            android.util.Log.i(TAG, "voicePathUrl:" + voicePathUrl);
                        }
                    }
                } catch (com.alibaba.fastjson.JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * An invalid result sends RESULT_CANCELED with an empty intent. A valid one sends RESULT_OK
     * with serverResourceUrl and duration extras.
     */
    private void setActivityResult(boolean valid) {
        Intent intent = new Intent();

        int resultCode = RESULT_OK;
        if (valid) {
            resultCode = RESULT_OK;
            intent.putExtra("serverResourceUrl", voicePathUrl);
            intent.putExtra("duration", recordTime);
        } else {
            resultCode = RESULT_CANCELED;
        }
        setResult(resultCode, intent);
    }


    /**
     * Created during activity construction, so messages are handled on the main thread. This lets
     * the upload callbacks change views.
     */
    private Handler uploadingHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0){
                // The fraction is scaled to a whole percent by truncation; for example, 0.579
                // shows "57%" and sets the bar to 57.
                double percent = (Double) msg.obj;
                progress.setText((int)(percent * 100) + "%");
                bar.setProgress((int) (percent * 100));
                // The upload dialog closes when the reported fraction is exactly 1.0, or below
                // when the upload fails.
                if(percent == 1.0){
                    uploadingProgress.dismiss();
                }
            }

            // Message 1 carries the upload response; an empty response closes the dialog and
            // reports failure.
            if(msg.what == 1){
                JSONObject json = (JSONObject) msg.obj;
                if(!CommonUtils.isNullOrEmpty(json)){
                    try {
                        persistentId = json.getString("persistentId");
                        loadVoiceInfo();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    uploadingProgress.dismiss();
                    Toast.makeText(VoicePreviewActivity.this, "音频上传失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * One handler serves all three buttons; each id branch is checked independently.
     */
    @OnClick({ R.id.previre_play, R.id.play_cancel, R.id.upload_stream_files })
    private void onClickListener(View v) {
        int vId = v.getId();
        if (vId == R.id.previre_play) {
            playVoice();
        }

        if (vId == R.id.play_cancel) {
            stopPlayVoice();
            setActivityResult(false);
            finish();
        }

        if (vId == R.id.upload_stream_files) {
            stopPlayVoice();
            // The upload key is built from a fixed prefix and the chat user name, so repeated
            // uploads by one user use the same key string.
            String randomStr = "_voice_"+EMChatManager.getInstance().getCurrentUser();
            // The upload starts before the dialog views exist. Handler messages are queued and run
            // only after this click method returns, so progress, bar and uploadingProgress are set
            // by then.
            QiniuUtils.getInstance().uploadVoice(localVoicePath, randomStr, compleateHanlder, uploadOptions);
            uploadingProgress = new Dialog(this, R.style.Dialog_loading_noDim);
            Window dialogWindow = uploadingProgress.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The dialog is 240 by 80 dp converted to pixels; at density 2.0 this gives 480 by 160
            // pixels.
            lp.width = (int) (240 * getResources().getDisplayMetrics().density);
            lp.height = (int) (80 * getResources().getDisplayMetrics().density);
            lp.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(lp);
            uploadingProgress.setCanceledOnTouchOutside(false);
            uploadingProgress.setContentView(R.layout.activity_recorder_progress);
            progress = (TextView) uploadingProgress
                    .findViewById(R.id.recorder_progress_progresstext);
            bar = (ProgressBar) uploadingProgress
                    .findViewById(R.id.recorder_progress_progressbar);
            dialogTitle = (TextView)uploadingProgress.findViewById(R.id.dialog_title);
            dialogTitle.setText("上传中...");
            uploadingProgress.show();
        }
    }

    /**
     * Nothing happens when the file is missing. Otherwise the play image is hidden until
     * stopPlayVoice shows it again.
     */
    private void playVoice() {
        File file = new File(localVoicePath);
        if (file.exists()) {
            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

            // Each press creates a new player and overwrites the field.
            mediaPlayer = new MediaPlayer();
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mediaPlayer.setVolume(1, 1);
            imagePlay.setVisibility(View.GONE);

            try {

                mediaPlayer.setDataSource(localVoicePath);
                mediaPlayer.prepare();
                // The listener releases and clears the player first, so the following
                // stopPlayVoice only restores the play image.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                        stopPlayVoice();
                    }
                });
                mediaPlayer.start();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Also used before cancel and upload; with no player it only shows the play image again.
     */
    public void stopPlayVoice() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        imagePlay.setVisibility(View.VISIBLE);
    }

    /**
     * Finishing here ends polling. The caller receives voicePathUrl and recordTime through
     * setActivityResult.
     */
    private void addorUpdateUserMedia() {
        // 回调方法处理
        setActivityResult(true);
        finish();
    }

    /**
     * Set once by the first loadVoiceInfo call and never reset in this class.
     */
    private boolean isShowingDialog = false;

    /**
     * Lazily creates one client that carries the stored cookies; the cache expiry is 3 * 1000 =
     * 3000 ms.
     */
    @Override
    protected HttpUtils getHttpUtils() {
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
            httpUtils.configCookieStore(CookieUtil.getCookies(this));
            httpUtils.configCurrentHttpCacheExpiry(3 * 1000);
        }
        return httpUtils;
    }

    /**
     * Forwards the completion response as message 1, so its handling runs on the main thread.
     */
    private UpCompletionHandler compleateHanlder = new UpCompletionHandler() {

        @Override
        public void complete(String key, ResponseInfo info, JSONObject response) {
            Message message = new Message();
            message.obj = response;
            message.what = 1;
            uploadingHandler.sendMessage(message);
            Log.i(TAG, "voiceName:" + key);
        }
    };

    /**
     * The progress callback forwards each fraction as message 0 for the main-thread handler to
     * draw.
     */
    private UploadOptions uploadOptions = new UploadOptions(null, null, false, new UpProgressHandler() {
        @Override
        public void progress(String key, double percent) {
            android.util.Log.i("test3333", "" + percent);
            Message message = new Message();
            message.obj = percent;
            message.what = 0;
            uploadingHandler.sendMessage(message);
        }
    }, null);
}
