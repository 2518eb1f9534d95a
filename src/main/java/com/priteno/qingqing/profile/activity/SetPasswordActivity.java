/*
 * Changes the password after the user enters the old password once and the new one twice. The
 * typed values are checked locally in a fixed order. Only input that passes all checks is POSTed
 * as "password" and "oldPassword", through a client that sends the session cookies. The
 * Base64-encoded JSON reply either closes the screen or shows the server's "msg" text.
 */
package com.priteno.qingqing.profile.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.EditTextWithClearBtn;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.qingqing.R;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

import org.apache.commons.lang3.StringUtils;

@ContentView(R.layout.change_password_layout)
public class SetPasswordActivity extends BaseActivity {

    @ViewInject(R.id.top_menu_back)
    private LinearLayout backBtn;
    @ViewInject(R.id.set_new_password)
    private EditTextWithClearBtn newPassword;
    @ViewInject(R.id.set_repassword)
    private EditTextWithClearBtn rePassword;
    @ViewInject(R.id.set_password_btn)
    private Button changeBtn;
    @ViewInject(R.id.set_old_password)
    private EditTextWithClearBtn oldPassword;

    /**
     * Created lazily by getHttpUtils and reused for every request from this screen.
     */
    private HttpUtils httpUtils;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
    }

    @Override
    protected HttpUtils getHttpUtils() {
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
            httpUtils.configCookieStore(CookieUtil.getCookies(this));
            httpUtils.configCurrentHttpCacheExpiry(0);
        }
        return httpUtils;
    }

    @OnClick(R.id.top_menu_back)
    public void toBack(View v) {
        finish();
    }

    @OnClick(R.id.set_password_btn)
    public void setPassword(View v) {

        // This check runs before the empty check. With old "" and new "", this branch fires, and
        // the empty-password message is never shown.
        if (newPassword.getText().toString().equals(oldPassword.getText().toString())) {
            Toast.makeText(SetPasswordActivity.this, "新密码与旧密码相同！", Toast.LENGTH_SHORT).show();
        } else if(newPassword.getText().toString().equals("")) {
            Toast.makeText(SetPasswordActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
        } else if (!rePassword.getText().toString().equals(newPassword.getText().toString())) {
            Toast.makeText(SetPasswordActivity.this, "两次密码输入不同！", Toast.LENGTH_SHORT).show();
        }else {
            RequestParams params = new RequestParams();

            params.addBodyParameter("password", newPassword.getText().toString());
            params.addBodyParameter("oldPassword", oldPassword.getText().toString());
            getHttpUtils().send(HttpRequest.HttpMethod.POST,
                    Urls.getInstance().changePasswordByOld(),
                    params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // The reply body is Base64 text wrapping JSON; a blank decoded result
                            // leaves the screen open without any message.
                            final String result = EncryptUtil.decryptBASE64(responseInfo.result);
                            Log.e("response", result);
                            if (StringUtils.isNotBlank(result)) {
                                try {
                                    JSONObject jsonObj = JSON.parseObject(result);
                                    if (jsonObj.getBoolean("success")) {

                                        Log.e("change", "ok");
                                        Toast.makeText(SetPasswordActivity.this, "修改成功", Toast.LENGTH_SHORT).show();

                                        // No setResult is called before finish, so a caller that
                                        // used startActivityForResult would get the default
                                        // RESULT_CANCELED.
                                        finish();

                                    } else {
                                        Log.e("change", "error");
                                        Toast.makeText(SetPasswordActivity.this, "出错了：" + jsonObj.getString("msg"), Toast.LENGTH_SHORT).show();

                                    }
                                } catch (JSONException e) {
                                    // Unparseable JSON is only printed; the user gets no feedback
                                    // and the screen stays open.
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // Network failures show the shared network-error string resource
                            // rather than the server's "msg" text.
                            Toast.makeText(SetPasswordActivity.this, R.string.oc_net_error, Toast.LENGTH_SHORT).show();
                        }
                    });

        }
    }
}
