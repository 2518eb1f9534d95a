/*
 * Collects free-text feedback and sends it through a FeedbackAgent conversation. feedBack
 * validates the trimmed text, attaches the userAccount cookie value as contact details, adds the
 * text as a user reply and syncs with this activity as listener. onSendUserReply then clears the
 * field, thanks the user and closes the screen. Tapping the text box moves its text to the
 * top-left and clears the hint.
 */
package com.priteno.qingqing.profile.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.utils.CookieUtil;
import com.priteno.qingqing.R;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

@ContentView(R.layout.set_feed_back_layout)
public class FeedBackActivity extends BaseActivity implements SyncListener {

    private FeedbackAgent fb;

    // 头部返回按钮
    @ViewInject(R.id.top_menu_back)
    private LinearLayout backBtnLinear;

    @ViewInject(R.id.et_content)
    private EditText et_content;

    @ViewInject(R.id.feed_back_submit_btn)
    private Button sendBtn;

    private FeedbackAgent agent;
    private boolean initFlag = false;
    private Conversation conversation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        initFlag = true;
        // feedBack relies on this agent for both the contact details and the default conversation,
        // so it must be created here first.
        agent = new FeedbackAgent(this);
    }

    @OnClick(value = {R.id.et_content})
    private void setgravity(View v) {
        et_content.setGravity(Gravity.LEFT | Gravity.TOP);
        et_content.setHint("");
    }

    @OnClick(value = R.id.feed_back_submit_btn)
    public void feedBack(View v) {
        String content = et_content.getText().toString().trim();
        // Whitespace-only input trims to empty and is rejected with a toast, so nothing is sent.
        if (content.equals("")) {
            Toast.makeText(FeedBackActivity.this, "输入的信息不能为空", Toast.LENGTH_SHORT).show();
        } else {
            UserInfo info = new UserInfo();
            Map<String, String> map = info.getContact();
            List<Cookie> cookies = CookieUtil.getCookies(FeedBackActivity.this).getCookies();
            // only cookie names are logged, values may hold session data
            for (Cookie c : cookies) {
                Log.e("Cookie", c.getName());
            }
            // The same userAccount cookie value fills the plain, phone and name contact entries.
            String userAccount = CookieUtil.getCookieValue(FeedBackActivity.this, "userAccount");
            map.put("plain", userAccount);
            map.put("phone", userAccount);
            map.put("name", userAccount);
            info.setContact(map);
            agent.setUserInfo(info);
            conversation = agent.getDefaultConversation();
            conversation.addUserReply(content);
            // Passing this makes the activity's SyncListener methods receive the outcome of the
            // sync.
            conversation.sync(this);
        }

    }

    @OnClick(value = R.id.top_menu_back)
    public void toBack(View v) {
        finish();
    }

    @Override
    public void onReceiveDevReply(List<Reply> arg0) {
    }

    @Override
    public void onSendUserReply(List<Reply> arg0) {
        // Runs once the user's reply has been sent; the box is cleared and the screen closes, so
        // another submission means reopening it.
        et_content.setText("");
        Toast.makeText(FeedBackActivity.this, "感谢您的意见反馈，您的支持是我的动力！", Toast.LENGTH_SHORT).show();
        finish();
    }

}
