/*
 * Lets the user write a comment on a talk whose id, owner id and optional responded-user id arrive
 * as intent extras, with an emoticon picker beside the text box. Sending posts the text to the
 * server through a lazily built HttpUtils and passes the response through
 * EncryptUtil.decryptBASE64 before parsing it as JSON. On a true "success" flag it raises the
 * talk's local responseCount, sends Pomelo notifications, and finishes with RESULT_OK. Showing or
 * hiding the picker locks or unlocks the container's height by switching its layout weight between
 * 0 and 1.
 */
package com.priteno.qingqing.moment.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.easemob.applib.utils.CommonUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.widget.PasteEditText;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.smilePicker.SmileyPicker;
import com.priteno.core.ui.widget.smilePicker.utils.SmileyPickerUtility;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.moment.po.TalkExtPojo;
import com.priteno.qingqing.pomeloClient.PomeloCmdManager;
import com.valtano.netease.pomelo.DataCallBack;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.db.sqllite.Selector;
import com.valtano.xutils.exception.DbException;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

import org.apache.commons.lang3.StringUtils;

@ContentView(R.layout.activity_create_comment)
public class CreateCommentActivity extends BaseActivity{

    public static final String TAG = "CreateCommentActivity";

    /**
     * Created on first use by getDbUtils and reused afterwards.
     */
    private DbUtils dbUtils;

    @ViewInject(R.id.top_menu_back)
    private View topBackMenu;
    @ViewInject(R.id.root_layout)
    private LinearLayout rootView;// 根布局，软键盘处理时需要用到

    @ViewInject(R.id.container)
    private RelativeLayout container;
    @ViewInject(R.id.comment_content)
    private PasteEditText commentContent;// 评论内容
    @ViewInject(R.id.menu_emoticon)
    private ImageButton emotionBtn;// 表情按钮
    @ViewInject(R.id.smiley_picker)
    private SmileyPicker smiley;

    /**
     * These three extras are read once in onCreate; respondUserId is optional and is only sent and
     * notified when non-empty.
     */
    private String talkId;// 动态id
    private String respondUserId;// 评论用户id
    private String talkUserId;// 动态的拥有者ID
    private HttpUtils httpUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the smiley calls below, because the injected views are still null until
        // it does.
        ViewUtils.inject(this);
        talkId = getIntent().getStringExtra("talkId");
        respondUserId = getIntent().getStringExtra("respondUserId");
        talkUserId = getIntent().getStringExtra("talkUserId");
        // Starting hidden means the first emoticon tap takes the show branch.
        smiley.setVisibility(View.GONE);
        smiley.setEditText(this, rootView, commentContent);
    }
    /**
     * One handler serves three ids; the checks are independent ifs, but a view has one id, so only
     * one branch runs per click.
     */
    @OnClick({R.id.top_menu_back, R.id.menu_emoticon, R.id.menu_send})
    private void onClickListener(View v){
        int vId = v.getId();
        //上方返回菜单
        if (vId == R.id.top_menu_back) {
            // Unsent text triggers a confirmation dialog; an empty box closes the screen at once.
            if (!CommonUtils.isNullOrEmpty(commentContent.getText()
                    .toString())) {
                showConfirmDialog();
            } else {
                // 无内容直接退出
                finish();
            }
        }

        if(vId == R.id.menu_emoticon){
            if (smiley.isShown()) {
                hideSmileyPicker(false);
            } else {
                // Whether the soft keyboard is up right now is passed as the picker's
                // showAnimation flag.
                showSmileyPicker(SmileyPickerUtility.isKeyBoardShow(this));
            }
        }

        if(vId == R.id.menu_send){
            // Empty input never reaches sendComment; a toast is shown instead and no request is
            // made.
            if(!CommonUtils.isNullOrEmpty(commentContent.getText().toString())) {
                sendComment();
            }else{
                Toast.makeText(this, "评论不能为空!", Toast.LENGTH_SHORT).show();
            }
        }

    }
    @Override
    protected HttpUtils getHttpUtils() {
        // Built once per activity, so the cookie store is taken from CookieUtil only when the
        // first request is made.
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
            //设置全局cookie
            httpUtils.configCookieStore(CookieUtil.getCookies(this));
            // 设置当前请求的缓存时间3秒。
            httpUtils.configCurrentHttpCacheExpiry(1000 * 3);
        }
        return httpUtils;
    }

    private void sendComment(){
        RequestParams params = new RequestParams();
        String content = commentContent.getText().toString();
        params.addBodyParameter("content", content);
        params.addBodyParameter("talkId", talkId);
        // respondUserId is added only when non-empty; talkId, content and talkUserId are always
        // added.
        if(!CommonUtils.isNullOrEmpty(respondUserId)){
            params.addBodyParameter("respondUserId",respondUserId);
        }
        params.addBodyParameter("talkUserId",talkUserId);

        // Both callbacks call hideAlertDialog first, so the progress dialog is closed whether the
        // request succeeds or fails.
        showProgressDialog("提示", "信息保存中，请稍后...", null);
        getHttpUtils().send(HttpRequest.HttpMethod.POST,
                Urls.getInstance().saveComment(), params,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException error,
                                          String msg) {
                        hideAlertDialog();
                        showShortToast("保存失败");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        hideAlertDialog();
                        // The body is decoded before parsing; if the decoded text is blank,
                        // nothing else happens and the screen stays open.
                        String result = EncryptUtil.decryptBASE64(responseInfo.result);
                        if (StringUtils.isNotBlank(result)) {
                            try {
                                // 解析返回的json数据
                                JSONObject jsonObj = JSON.parseObject(result);
                                Boolean success = jsonObj
                                        .getBoolean("success");
                                if(success){
                                    showShortToast("保存成功");
                                    //更新本地数据库
                                    updateResponseCount();
                                    //通知到动态的发布者
                                    if(!talkUserId.equals(EMChatManager.getInstance().getCurrentUser())) {
                                        String targets = talkUserId;
                                        if (!CommonUtils.isNullOrEmpty(respondUserId)&&!respondUserId.equals(talkUserId)) {
                                            targets = talkUserId + "||" + respondUserId;
                                        }
                                        PomeloCmdManager.getInstance().createNewComment4Dongtai(CreateCommentActivity.this,
                                                targets, new DataCallBack() {
                                                    @Override
                                                    public void responseData(org.json.JSONObject message) {

                                                    }
                                                });
                                    }else if(!CommonUtils.isNullOrEmpty(respondUserId)) {
                                        PomeloCmdManager.getInstance().createNewComment4Dongtai(CreateCommentActivity.this,
                                                respondUserId, new DataCallBack() {
                                                    @Override
                                                    public void responseData(org.json.JSONObject message) {

                                                    }
                                                });
                                    }
                                    //页面销毁
                                    setResult(RESULT_OK);
                                    finish();
                                }else{
                                    // 发生错误
                                    showShortToast("保存失败");
                                    // The server's "msg" field is logged so the cause of the
                                    // failure can be found.
                                    Log.e(TAG,
                                            jsonObj.getString("msg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                });
    }

    @Override
    public DbUtils getDbUtils() {
        if (dbUtils == null) {
            dbUtils = DbUtils.create(this);
        }
        return dbUtils;
    }
    /**
     * Increments the cached talk's local comment count by one: a stored count of 4 becomes 5. Only
     * the responseCount column is written, and the row is then read again just to log the new
     * value.
     */
    private void updateResponseCount(){
        try {
            TalkExtPojo talkExt = getDbUtils().findFirst(Selector.from(TalkExtPojo.class).where("id", "=", talkId));
            int count = talkExt.getResponseCount();
            count++;
            talkExt.setResponseCount(count);
            // Restricting the update to "responseCount" leaves the row's other columns untouched.
            getDbUtils().update(talkExt,"responseCount");
            TalkExtPojo temp = getDbUtils().findFirst(Selector.from(TalkExtPojo.class).where("id", "=", talkId));
            Log.i(TAG,"updated responsecount"+temp.getResponseCount());
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
    /**
     * Not cancelable, so the user must choose. The positive button finishes the activity, and the
     * null listener simply keeps the user on the page.
     */
    private void showConfirmDialog(){
        showAlertDialog("提示", "有评论未提交，确认离开吗？",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, null, null).setCancelable(false);
    }
    // *****表情选择器******
    private void showSmileyPicker(boolean showAnimation) {
        smiley.show(this, showAnimation);
        lockContainerHeight(SmileyPickerUtility
                .getAppContentHeight(this));
    }

    /**
     * Does nothing when the picker is already hidden. When showKeyBoard is false, the picker is
     * hidden and the container is unlocked right away.
     */
    public void hideSmileyPicker(boolean showKeyBoard) {
        if (smiley.isShown()) {
            if (showKeyBoard) {
                // 弹出键盘的时候在用户操作下这个可以作隐藏表情面板和显示软件盘公用方法
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container
                        .getLayoutParams();
                // The container height is fixed at the picker's top edge so the space stays put
                // while the keyboard rises. The weight is restored 200 ms later, once the keyboard
                // has taken that space.
                layoutParams.height = smiley.getTop();
                layoutParams.weight = 0.0F;
                smiley.hide(this);
                SmileyPickerUtility.showKeyBoard(commentContent);
                commentContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        unlockContainerHeightDelayed();
                    }
                }, 200L);
            } else {
                smiley.hide(this);
                unlockContainerHeightDelayed();
            }
        }
    }

    /**
     * 锁定容器高度，防止跳闪
     */
    private void lockContainerHeight(int height) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container
                .getLayoutParams();
        // A weight of 0 makes this fixed height decide the container's size;
        // unlockContainerHeightDelayed sets the weight back to 1 so the container fills the
        // remaining space again.
        layoutParams.height = height;
        layoutParams.weight = 0.0F;
    }

    /**
     * 解除容器高度锁定
     */
    public void unlockContainerHeightDelayed() {
        ((LinearLayout.LayoutParams) container.getLayoutParams()).weight = 1.0F;
    }
}
