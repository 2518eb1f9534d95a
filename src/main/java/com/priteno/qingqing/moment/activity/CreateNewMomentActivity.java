/*
 * Lets the user compose a moment from text, topic tags and up to nine images, then posts it to the
 * server as JSON. Topics picked in TopicActivity are appended as colored "#name#" runs and
 * recorded in topicNames. The key, long-click and click handlers use that list to delete, select
 * or step over a tag as one unit. Images picked in MultiImageSelectorActivity fill
 * selectedImagePaths and the thumbnail grid. On publish, uploadImages sends each image to Qiniu
 * and the completion handler calls sendMomentContent after the expected number of successful
 * uploads; text-only posts call sendMomentContent directly.
 */
package com.priteno.qingqing.moment.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.easemob.applib.utils.CommonUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.widget.PasteEditText;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.smilePicker.SmileyPicker;
import com.priteno.core.ui.widget.smilePicker.utils.SmileyPickerUtility;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;
import com.squareup.picasso.Picasso;
import com.valtano.multiimageselector.MultiImageSelectorActivity;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * The layout comes from the ContentView annotation, and the ViewInject fields are only filled once
 * onCreate calls ViewUtils.inject, so no view field may be touched before that call.
 */
@ContentView(R.layout.activity_create_new_moment)
public class CreateNewMomentActivity extends BaseActivity {

    /**
     * Request code for the image selector; a RESULT_OK reply replaces the whole selection rather
     * than adding to it.
     */
    public static final int REQUEST_IMAGE = 6001;
    /**
     * Request code for TopicActivity; each RESULT_OK reply appends exactly one topic name and its
     * tag.
     */
    public static final int REQUEST_TOPIC = 6002;
    public static final String TAG = "CreateNewMomentActivity";
    /**
     * Needs a '#', at least one non-'#' character and a closing '#', so "#a#" matches but "##" is
     * never styled by renderTopicStyle.
     */
    private static String REGEX = "#[^#]+#";

    @ViewInject(R.id.root_layout)
    private LinearLayout rootView;

    @ViewInject(R.id.smiley_picker)
    private SmileyPicker smiley;

    @ViewInject(R.id.status_new_content)
    private PasteEditText content;

    @ViewInject(R.id.menu_emoticon)
    private ImageButton emotionBtn;

    @ViewInject(R.id.menu_topic)
    private ImageButton topicBtn;

    @ViewInject(R.id.menu_add_pic)
    private ImageButton addPicBtn;

    @ViewInject(R.id.selected_image_grid)
    private GridLayout selectedImageGrid;

    @ViewInject(R.id.top_menu_back)
    private LinearLayout topMenuBack;

    @ViewInject(R.id.publish_dongtai_btn)
    private LinearLayout sendBtn;

    private HttpUtils client;

    /**
     * Topic names in the order they were added. A name stays here while its "#name#" run is
     * expected in the text, and it is sent as topicPojos on publish.
     */
    private List<String> topicNames = new ArrayList<>();

    /**
     * Image file paths in selection order. The list is passed as default_list so the selector
     * opens with them preselected, and its size decides the grid layout and how many upload
     * completions are awaited.
     */
    private ArrayList<String> selectedImagePaths = new ArrayList<>();

    /**
     * Message 0 removes the path in msg.obj, and if exactly one path is left afterwards it empties
     * the list too; message 1 opens the image selector with the current selection, like the
     * add-picture button.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                case 0:
                    String imagePath = (String) msg.obj;
                    if (selectedImagePaths != null && selectedImagePaths.contains(imagePath)) {
                        selectedImagePaths.remove(imagePath);
                    }
                    if (selectedImagePaths != null && selectedImagePaths.size() == 1) {
                        selectedImagePaths.clear();
                    }
                    break;
                case 1:
                    Intent intent = new Intent(CreateNewMomentActivity.this, MultiImageSelectorActivity.class);
                    // 是否显示调用相机拍照
                    intent.putExtra("show_camera", true);
                    // 最大图片选择数量
                    intent.putExtra("max_select_count", 9);
                    intent.putStringArrayListExtra("default_list", selectedImagePaths);
                    intent.putExtra("select_count_mode", 1);
                    startActivityForResult(intent, REQUEST_IMAGE);
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);

        // The picker starts hidden; the emoticon button and taps in the editor toggle it.
        smiley.setVisibility(View.GONE);
        smiley.setEditText(this, rootView, content);
        content.addTextChangedListener(new MyTextWatcher());
        // Treats a topic tag as a single character for backspace, so deleting just after or inside
        // a tag removes the whole "#name#" run and its entry in topicNames.
        content.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //删除话题标签
                boolean retvalue = false;
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    int selectionStart = content.getSelectionStart();
                    int lastPos = 0;
                    for (int i = 0; i < topicNames.size(); i++) {
                        String topicName = topicNames.get(i);
                        // Each search starts from where the previous topic was found, so tags are
                        // matched in the order they sit in topicNames.
                        lastPos = content.getText().toString().indexOf("#" + topicName + "#", lastPos);
                        if (lastPos == -1) {
                            lastPos += ("#" + topicName + "#").length();
                        } else {
                            // Example: in "hi #cats# x" the tag starts at 3 and has length 6; a
                            // cursor at 9 gives 9 > 3 and 9 <= 9, so the text becomes "hi  x" and
                            // the cursor goes to 3.
                            if (selectionStart != 0 && selectionStart > lastPos
                                    && selectionStart <= ("#" + topicName + "#").length() + lastPos) {
                                String fullText = content.getText().toString();
                                // The rest of the text is re-styled with renderTopicStyle because
                                // setText with a plain string would drop the color spans of the
                                // other tags.
                                content.setText(renderTopicStyle(fullText.substring(0, lastPos) + fullText.substring(lastPos + ("#" + topicName + "#").length())));
                                content.setSelection(lastPos);
                                topicNames.remove(i);
                                // Returning true consumes the key, so the editor does not also
                                // delete a character.
                                return true;
                            }
                        }
                    }
                }

                return retvalue;
            }
        });


        // Long-pressing inside a known tag selects the whole tag, so copy or cut acts on the tag
        // as a unit.
        content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean retvalue = false;
                int selectionStart = content.getSelectionStart();
                int lastPos;
                for (int i = 0; i < topicNames.size(); i++) {
                    String topicName = topicNames.get(i);
                    lastPos = cursorAtTopic(selectionStart, topicName);
                    if (lastPos != -1) {
                        if (selectionStart - lastPos < ("#" + topicName + "#").length() / 2) {
                            content.setSelection(lastPos);
                        } else {
                            content.setSelection(("#" + topicName + "#").length() + lastPos);
                        }
                        // This range selection is what remains after the branch above; returning
                        // true stops the editor's default long-press handling.
                        content.setSelection(lastPos, ("#" + topicName + "#").length() + lastPos);
                        retvalue = true;
                        break;
                    }
                }
                return retvalue;
            }
        });
    }


    /**
     * Hides every slot so addTalkPics can show only the ones it needs; tags and listeners are left
     * on the slots.
     */
    private void clearTalkPics() {
        for (int i = 0; i < selectedImageGrid.getChildCount(); i++) {
            FrameLayout child = (FrameLayout) selectedImageGrid.getChildAt(i);
            child.setVisibility(View.GONE);
        }
    }

    /**
     * 添加动态要发送的图片
     */
    private void addTalkPics() {
        // Slots map one-to-one to selectedImagePaths by index, so the grid must hold at least as
        // many child slots as the nine allowed images.
        clearTalkPics();
        if (selectedImagePaths.size() > 0) {
            selectedImageGrid.setVisibility(View.VISIBLE);
        } else {
            selectedImageGrid.setVisibility(View.GONE);
        }
        for (int i = 0; i < selectedImagePaths.size(); i++) {
            final String imagePath = selectedImagePaths.get(i);
            FrameLayout frameLayout = (FrameLayout) selectedImageGrid.getChildAt(i);
            ImageView picImageView = (ImageView) frameLayout.findViewById(R.id.image);
            ImageView closeBtn = (ImageView) frameLayout.findViewById(R.id.close_btn);
            closeBtn.setVisibility(View.VISIBLE);
            frameLayout.setVisibility(View.VISIBLE);
            // The tag records which path a slot already shows, so Picasso only reloads a slot when
            // its image changed.
            if (!imagePath.equals(frameLayout.getTag())) {
                // Drops the add-image listener the slot may still carry from when it was the plus
                // slot.
                frameLayout.setOnClickListener(null);
                Picasso.with(this)
                        .load(new File(imagePath))
                        .placeholder(R.drawable.default_error)
                        .resize(60, 60).centerCrop()
                        .config(Bitmap.Config.RGB_565)
                        .into(picImageView);
                frameLayout.setTag(imagePath);
            }
            // Removing a path re-runs addTalkPics, which shifts the later images one slot to the
            // left.
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedImagePaths.remove(imagePath);
                    addTalkPics();
                }
            });
        }
        // With one to eight images, the slot right after the last image becomes the plus button;
        // with nine images none is shown.
        if (selectedImagePaths.size() < 9 && selectedImagePaths.size() > 0) {
            FrameLayout frameLayout = (FrameLayout) selectedImageGrid.getChildAt(selectedImagePaths.size());
            ImageView picImageView = (ImageView) frameLayout.findViewById(R.id.image);
            ImageView closeBtn = (ImageView) frameLayout.findViewById(R.id.close_btn);
            Picasso.with(this)
                    .load(R.drawable.select_pic_plus)
                    .config(Bitmap.Config.RGB_565)
                    .into(picImageView);
            closeBtn.setVisibility(View.GONE);
            frameLayout.setVisibility(View.VISIBLE);
            // A null tag forces a fresh load when a real image later lands in this slot.
            frameLayout.setTag(null);
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CreateNewMomentActivity.this, MultiImageSelectorActivity.class);
                    intent.putExtra("show_camera", true);
                    intent.putExtra("max_select_count", 9);
                    intent.putStringArrayListExtra("default_list", selectedImagePaths);
                    intent.putExtra("select_count_mode", 1);
                    startActivityForResult(intent, REQUEST_IMAGE);
                }
            });
        }
        // INVISIBLE, unlike GONE, keeps the slot's space. Example: with two images, slot 2 is the
        // plus button and slot 3 is blank, so the first row keeps its width.
        if (selectedImagePaths.size() == 2) {
            FrameLayout frameLayout = (FrameLayout) selectedImageGrid.getChildAt(3);
            ImageView closeBtn = (ImageView) frameLayout.findViewById(R.id.close_btn);
            closeBtn.setVisibility(View.GONE);
            frameLayout.setVisibility(View.INVISIBLE);
        }
        // With one image, slot 1 is the plus button, and slots 2 and 3 are kept as blank space.
        if (selectedImagePaths.size() == 1) {
            FrameLayout frameLayout = (FrameLayout) selectedImageGrid.getChildAt(3);
            ImageView closeBtn = (ImageView) frameLayout.findViewById(R.id.close_btn);
            closeBtn.setVisibility(View.GONE);
            frameLayout.setVisibility(View.INVISIBLE);
            FrameLayout secondFrameLayout = (FrameLayout) selectedImageGrid.getChildAt(2);
            ImageView secondCloseBtn = (ImageView) secondFrameLayout.findViewById(R.id.close_btn);
            secondCloseBtn.setVisibility(View.GONE);
            secondFrameLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The selector was given the old list as default_list, so its result is the full new
        // selection; clearing first avoids duplicate paths.
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            // 获取返回的图片列表
            selectedImagePaths.clear();
            selectedImagePaths.addAll(data.getStringArrayListExtra("select_result"));
            addTalkPics();
        }
        if (requestCode == REQUEST_TOPIC && resultCode == RESULT_OK) {
            String topicName = data.getStringExtra("topicName");
            topicNames.add(topicName);
            // The tag is appended at the end of the text, not at the cursor, and colored to match
            // renderTopicStyle's color.
            Spanned topicSpan = Html.fromHtml("<font color='#3399cc'>#" + topicName + "#</font>");
            content.getText().append(topicSpan);
            Log.i(TAG, content.getText().toString());
        }
    }

    @OnClick({R.id.top_menu_back,
            R.id.menu_emoticon,
            R.id.menu_topic,
            R.id.publish_dongtai_btn,
            R.id.menu_add_pic,
            R.id.status_new_content})
    private void onClickListener(View view) {
        if (view.getId() == R.id.top_menu_back) {
            // An empty editor and no images means nothing is lost, so the activity closes without
            // asking.
            if (CommonUtils.isNullOrEmpty(content.getText().toString()) && selectedImagePaths.size() <= 0) {
                finish();
            } else {
                showConfirmDialog();
            }
        }
        if (view.getId() == R.id.publish_dongtai_btn) {
            // Blocks repeated submits; sendMomentContent makes the button clickable again when it
            // refuses an empty text or its request ends.
            sendBtn.setClickable(false);
            // With images, sendMomentContent runs later from the upload completion handler, after
            // talkPicJson has been filled.
            if (selectedImagePaths != null && selectedImagePaths.size() > 0) {
                uploadImages();
            } else {
                sendMomentContent();
            }
        }
        if (view.getId() == R.id.menu_emoticon) {
            if (smiley.isShown()) {
                hideSmileyPicker(false);
            } else {
                // The picker is told whether the soft keyboard is showing at the moment it opens.
                showSmileyPicker(SmileyPickerUtility.isKeyBoardShow(this));
            }

        }
        if (view.getId() == R.id.menu_add_pic) {
            Intent intent = new Intent(this, MultiImageSelectorActivity.class);
            // 是否显示调用相机拍照
            intent.putExtra("show_camera", true);
            // 最大图片选择数量
            intent.putExtra("max_select_count", 9);
            intent.putStringArrayListExtra("default_list", selectedImagePaths);
            intent.putExtra("select_count_mode", 1);
            startActivityForResult(intent, REQUEST_IMAGE);
        }
        if (view.getId() == R.id.menu_topic) {
            openActivityForResult(TopicActivity.class, REQUEST_TOPIC);
        }
        // Tapping the editor closes the picker and brings the keyboard back, then moves a cursor
        // that landed inside a tag to one of its edges.
        if (view.getId() == R.id.status_new_content) {
            if (smiley.isShown()) {
                //隐藏表情选择框
                hideSmileyPicker(true);
            }
            int selectionStart = content.getSelectionStart();
            setCursorPosition(selectionStart);
        }
    }

    /**
     * Snaps the cursor to the nearer edge of the tag around it. Example: with "#cats#" at 3
     * (length 6, half 3), cursor 4 gives an offset of 1, so the cursor moves to 3; cursor 7 gives
     * 4, so it moves to 9.
     */
    private void setCursorPosition(int selectionStart) {
        int lastPos;
        for (int i = 0; i < topicNames.size(); i++) {
            String topicName = topicNames.get(i);
            lastPos = cursorAtTopic(selectionStart, topicName);

            if (lastPos != -1) {
                if (selectionStart - lastPos < ("#" + topicName + "#").length() / 2) {
                    content.setSelection(lastPos);
                } else {
                    content.setSelection(("#" + topicName + "#").length() + lastPos);
                }
            }
        }
    }

    /**
     * Finds the '#' on each side of the cursor and returns the left one's index when the text
     * between them is any entry of topicNames; otherwise it returns -1.
     */
    private int cursorAtTopic(int selectionStart, String topicName) {
        int start = findSpeicalTopicSignPosition(selectionStart, false);
        int end = findSpeicalTopicSignPosition(selectionStart, true);
        String lableName;
        if (start != -1) {
            lableName = content.getText().toString().substring(start + 1, end);
            Log.i(TAG, "find labelName:::::::" + lableName);
            if (topicNames.contains(lableName)) {
                return start;
            }
        }
        return -1;
    }

    /**
     * 从光标处向前或向后查找最近的 '#'，找不到时返回文本长度（向后）或 -1（向前）
     */
    private int findSpeicalTopicSignPosition(int start, boolean isDirectionForward) {
        // Example: in "ab#cd#" with the cursor at 4, the backward scan stops at 2 and the forward
        // scan stops at 5, so the label is "cd". Empty text gives -1 in both directions.
        if (!CommonUtils.isNullOrEmpty(content.getText().toString())) {
            if (isDirectionForward) {
                while (start != content.getText().toString().length()
                        && (++start == content.getText().toString().length() || '#' != content.getText().toString().charAt(start))) {
                    continue;
                }
            } else {
                while (start != -1 && (--start == -1 || '#' != content.getText().toString().charAt(start))) {
                    continue;
                }
            }
            return start;
        } else {
            return -1;
        }
    }

    private void showSmileyPicker(boolean isSoftKeyboardDisplay) {
        smiley.show(this, isSoftKeyboardDisplay);
    }

    /**
     * With true the keyboard is reopened on the editor, so closing the picker by tapping the text
     * never leaves the user without an input method.
     */
    public void hideSmileyPicker(boolean showSoftKeyboard) {
        if (smiley.isShown()) {
            if (showSoftKeyboard) {
                smiley.hide(this);
                SmileyPickerUtility.showKeyBoard(content);
            } else {
                smiley.hide(this);
            }
        }
    }

    /**
     * Picture entries for the request body, rebuilt by each uploadImages call. It is still null if
     * no upload has run in this activity.
     */
    private JSONArray talkPicJson;

    /**
     * Starts one upload per selected image and fills talkPicJson right away with the returned file
     * names, before any upload completes; the result is reported only through compleateHanlder.
     */
    private com.alibaba.fastjson.JSONObject uploadImages() {
        talkPicJson = new JSONArray();
        uploadedImageCount = 0;
        dialogIsShowing = false;
        if (selectedImagePaths != null && selectedImagePaths.size() > 0) {
            int i = 0;
            for (String path : selectedImagePaths) {
                i += 1;
                if (!dialogIsShowing) {
                    dialogIsShowing = true;
                    showProgressDialog("提示", "图片上传中，请稍后...", new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                }
                // Every upload is keyed with a suffix holding the current chat user, which
                // QiniuUtils combines into the stored file names.
                String randomStr = "_upload_" + EMChatManager.getInstance().getCurrentUser();
                Map<String, String> resultMap = QiniuUtils.getInstance().uploadSourceSizeImage(this, path, randomStr, compleateHanlder, uploadOptions);
                com.alibaba.fastjson.JSONObject item = new com.alibaba.fastjson.JSONObject();
                item.put("previewPath", resultMap.get("thumbFilename"));
                item.put("path", resultMap.get("nomralFilename"));
                // The sort value follows selection order and starts at 1, so the first image has
                // sort 1.
                item.put("sort", i);
                talkPicJson.add(item);
            }
        }

        return null;
    }


    /**
     * Counts successful upload completions for the current publish; uploadImages resets it to
     * zero.
     */
    private int uploadedImageCount = 0;

    private UpCompletionHandler compleateHanlder = new UpCompletionHandler() {
        @Override
        public void complete(String key, ResponseInfo info, JSONObject response) {
            // A completion counts only when Qiniu reports success with a non-empty key.
            if (!CommonUtils.isNullOrEmpty(key) && info.isOK()) {
                uploadedImageCount++;
                // Only successful completions count, and two are expected per image. Three images
                // need 6 such completions before the moment is sent.
                if (uploadedImageCount==(selectedImagePaths.size()*2)) {
                    hideAlertDialog();
                    sendMomentContent();
                }
            } else {
                // Any single failed completion ends the publish attempt and re-enables the send
                // button so the user can retry.
                hideAlertDialog();
                showShortToast("图片上传失败");
                sendBtn.setClickable(true);
            }
        }
    };

    /**
     * Only logs the progress of each key; there is no cancellation signal, so a started upload
     * runs until it completes.
     */
    private UploadOptions uploadOptions = new UploadOptions(null, null, false,
            new UpProgressHandler() {
                @Override
                public void progress(String key, double percent) {
                    Log.i("qiniu", key + ": " + percent);
                }
            }, null);

    /**
     * Makes uploadImages show one progress dialog for the whole batch instead of one per image.
     */
    private boolean dialogIsShowing = false;

    /**
     * The hardware back key follows the same rule as the top back button and is always consumed;
     * other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retvalue = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (CommonUtils.isNullOrEmpty(content.getText().toString()) && selectedImagePaths.size() <= 0) {
                finish();
            } else {
                showConfirmDialog();
            }
            retvalue = true;
        } else {
            retvalue = super.onKeyDown(keyCode, event);
        }
        return retvalue;
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so the user must answer it; only
     * the confirm button finishes the activity.
     */
    private void showConfirmDialog() {
        showAlertDialog("提示", "有内容未发布，确认离开吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }, null, null).setCancelable(false);
    }

    /**
     * Builds a JSON body with the topic names, the trimmed text and talkPicJson, then posts it
     * with the activity's shared HttpUtils. The send button is made clickable again on every
     * outcome.
     */
    private void sendMomentContent() {
        RequestParams params = new RequestParams();
        com.alibaba.fastjson.JSONObject paramJson = new com.alibaba.fastjson.JSONObject();
        com.alibaba.fastjson.JSONObject talkExtPojo = new com.alibaba.fastjson.JSONObject();
        // A post is refused only when both the trimmed text and the image list are empty; images
        // alone or text alone are accepted.
        if (CommonUtils.isNullOrEmpty(content.getText().toString().trim()) && CommonUtils.isNullOrEmpty(selectedImagePaths)) {
            //提示内容不能为空
            showShortToast("内容不能为空");
            sendBtn.setClickable(true);
        } else {
            //上传话题
            if (topicNames != null && topicNames.size() > 0) {
                JSONArray nameArray = new JSONArray();
                for (String name : topicNames) {
                    com.alibaba.fastjson.JSONObject nameObj = new com.alibaba.fastjson.JSONObject();
                    nameObj.put("name", name);
                    nameArray.add(nameObj);
                }
                paramJson.put("topicPojos", nameArray);
            }
            talkExtPojo.put("content", content.getText().toString().trim());
            paramJson.put("talkExtPojo", talkExtPojo);
            // For a text-only post this holds whatever the last uploadImages call built, or null
            // if none ran.
            paramJson.put("talkPicPojos", talkPicJson);
            showProgressDialog("提示", "信息保存中，请稍后...", null);
            params.addBodyParameter(paramJson);
            Log.i(TAG, paramJson.toString());
            getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().addNewMomentInfo(), params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(com.valtano.xutils.http.ResponseInfo<String> responseInfo) {
                    hideAlertDialog();
                    sendBtn.setClickable(true);
                    // The response body is BASE64-decoded before parsing, and a blank result ends
                    // the request with no toast after the dialog is hidden.
                    String result = EncryptUtil.decryptBASE64(responseInfo.result);
                    if (StringUtils.isNotBlank(result)) {
                        try {
                            // Only a true "success" flag closes the activity with RESULT_OK, so
                            // the caller knows a moment was saved.
                            if (JSON.parseObject(result).getBoolean("success")) {
                                showShortToast("保存成功");
                                CreateNewMomentActivity.this.setResult(RESULT_OK);
                                finish();
                            } else {
                                showShortToast("保存失败");
                                Log.e(TAG, "data error");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    hideAlertDialog();
                    sendBtn.setClickable(true);
                    showShortToast("保存失败");
                }
            });
        }
    }

    /**
     * Creates one client on first use, carrying the stored cookies and a 3000 ms cache expiry, and
     * reuses it for every later request.
     */
    @Override
    protected HttpUtils getHttpUtils() {
        if (client == null) {
            client = new HttpUtils();
            client.configCookieStore(CookieUtil.getCookies(this));
            client.configCurrentHttpCacheExpiry(3000L);
        }
        return client;
    }

    /**
     * Colors every "#...#" run in the text. Example: "a #x# b #y#" gets two spans, at 2..5 and
     * 8..11.
     */
    private Spannable renderTopicStyle(String text) {
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
        Pattern p = Pattern.compile(REGEX);
        Matcher m = p.matcher(spannable);
        while (m.find()) {
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_3399cc)), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }


    /**
     * Registered on the editor in onCreate; none of its callbacks changes the text or the topic
     * list.
     */
    private class MyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!CommonUtils.isNullOrEmpty(s.toString())) {

            }
        }
    }
}
