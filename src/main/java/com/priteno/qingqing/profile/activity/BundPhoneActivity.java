/*
 * Lets the signed-in user bind a phone number through three server requests that share one
 * cookie-carrying HttpUtils. onCreate fetches the currently bound number into old_phone. toGetCode
 * posts the entered number to ask for a verification code and stores the returned checkId as
 * codeTxt's tag. toSubmit posts that checkId with the typed code, so a code request must succeed
 * before submitting. Every response body goes through EncryptUtil.decryptBASE64 and is then parsed
 * as JSON with a boolean success flag, and a 60-second countdown swaps the get-code button for a
 * tip line while a code is pending.
 */
package com.priteno.qingqing.profile.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.priteno.qingqing.activity.MainActivity;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.util.LogUtils;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

import org.apache.commons.lang3.StringUtils;

/**
 * 绑定手机号码
 */
@ContentView(R.layout.bund_phone)
public class BundPhoneActivity extends BaseActivity {

    // 头部返回按钮
    @ViewInject(R.id.top_menu_back)
    private LinearLayout backBtn;

    // 绑定按钮
    @ViewInject(R.id.bund_submit_btn)
    private Button sendBtn;

    // 手机号
    @ViewInject(R.id.bund_telNum)
    private EditTextWithClearBtn telphone;

    // 验证码
    @ViewInject(R.id.bund_code_txt)
    private EditTextWithClearBtn codeTxt;

    // 用户已经绑定的手机号
    @ViewInject(R.id.bund_phone_old_phone)
    private TextView old_phone;

    // 获取验证码提示层
    @ViewInject(R.id.code_tip_linear)
    private LinearLayout codeTipLinear;

    // 验证码提示文字
    @ViewInject(R.id.bund_code_tip_txt)
    private TextView codeTipTxt;

    // 获取验证码按钮
    @ViewInject(R.id.bund_code_linear)
    private LinearLayout getcodeBtnLinear;

    /**
     * Created lazily by getHttpUtils and reused by all three requests, so they share one cookie
     * store.
     */
    private HttpUtils httpUtils;

    @Override
    protected HttpUtils getHttpUtils() {
        // Builds the client only once and later calls return the same instance. The cookie store
        // comes from CookieUtil, so requests carry the stored session cookies. An expiry of 0
        // keeps GET responses, such as the bound-phone lookup, from being answered out of the HTTP
        // cache.
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
            httpUtils.configCookieStore(CookieUtil.getCookies(this));
            httpUtils.configCurrentHttpCacheExpiry(0);
        }
        return httpUtils;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields marked @ViewInject stay null until this runs, so it must come before
        // loadUserInfoData, whose callback writes to old_phone.
        ViewUtils.inject(this);

        //初始化已绑定的手机号
        loadUserInfoData();
    }

    // 验证手机号格式
    private boolean isMobileNum(String mobile) {
        // Only the length is checked, so any 11-character input passes, e.g. "12345678901".
        // Anything shorter or longer falls to the phone-format error toast in toGetCode.
        return mobile.length() == 11;
    }

    @OnClick(value = R.id.top_menu_back)
    public void toBack(View v) {
        finish();
    }

    private void loadUserInfoData(){
        // GET with no parameters; the user is identified only by the session cookies held in the
        // shared client.
        getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().getUserPhone(), null, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                LogUtils.i("start load userinfo");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // A blank decoded body is ignored without any message, leaving old_phone as the
                // layout set it.
                String result = EncryptUtil.decryptBASE64(responseInfo.result);
                if (StringUtils.isNotBlank(result)) {
                    try {
                        JSONObject jsonObj = JSON.parseObject(result);
                        // On success the data field is shown unchanged as the bound number. A
                        // false flag shows a toast, and malformed JSON is only printed to the
                        // stack trace.
                        if (jsonObj.getBoolean("success")) {
                            old_phone.setText(jsonObj.getString("data"));
                        }else{
                            showShortToast("获取已绑定手机号失败");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Transport failures, as opposed to a false success flag, show the generic network
                // error string.
                String tip = getString(R.string.oc_net_error);
                Toast.makeText(BundPhoneActivity.this, tip, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    @OnClick(value = R.id.bund_code_linear)
    public void toGetCode(View v){//获取验证码
        // Checks run in order: blank input gets the phone hint, a wrong length gets the
        // phone-format hint, and only then is a request sent.
        String telNum = telphone.getText().toString();
        if (StringUtils.isNotBlank(telNum)) {
            if (isMobileNum(telNum)) {
                RequestParams params = new RequestParams();
                params.addBodyParameter("phone", telNum);
                // Masks every digit that has at least three digits on each side, so "12345678901"
                // becomes "123*****901". The lookarounds see the unmodified input, so each of the
                // middle five digits is replaced on its own.
                String showTelNum = telNum.replaceAll("(?<=\\d{3})\\d(?=\\d{3})",
                        "*");
                // The tip text is set before the request is sent, but the tip line only becomes
                // visible after a successful response.
                codeTipTxt.setText(String.format(
                        getResources()
                                .getString(R.string.register_code_sended_tip),
                        showTelNum));
                getHttpUtils().send(HttpRequest.HttpMethod.POST,
                        Urls.getInstance().getBundCheckTelCode(), params,
                        new RequestCallBack<String>() {

                            @Override
                            public void onStart() {
                                LogUtils.d("start.....");
                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                String result = EncryptUtil
                                        .decryptBASE64(responseInfo.result);
                                if (StringUtils.isNotBlank(result)) {
                                    JSONObject jsonObj = JSON.parseObject(result);
                                    // Hiding the get-code button while the tip is shown keeps the
                                    // user from asking for another code until the countdown ends.
                                    if (jsonObj.getBoolean("success")) {
                                        codeTipLinear.setVisibility(View.VISIBLE);
                                        getcodeBtnLinear.setVisibility(View.GONE);
                                        String tip = getString(R.string.register_getcode_success);
                                        Toast.makeText(BundPhoneActivity.this, tip,
                                                Toast.LENGTH_SHORT).show();
                                        // The server's checkId is kept in the code field's tag for
                                        // toSubmit to read back, so each later successful request
                                        // replaces it.
                                        String checkId = jsonObj.getJSONObject("data")
                                                .getString("checkId");
                                        codeTxt.setTag(checkId);
                                        // Counts down 60 s in 1 s steps, and each tick shows the
                                        // whole seconds left by integer division, e.g. 59400 ms
                                        // shows 59. When it finishes, the tip hides and the button
                                        // returns.
                                        new CountDownTimer(60000, 1000) {
                                            @Override
                                            public void onTick(
                                                    long millisUntilFinished) {
                                                codeTipTxt.setText(String.format(
                                                        getResources()
                                                                .getString(
                                                                        R.string.register_to_regetcode),
                                                        millisUntilFinished / 1000));
                                            }

                                            @Override
                                            public void onFinish() {
                                                codeTipLinear.setVisibility(View.GONE);
                                                getcodeBtnLinear
                                                        .setVisibility(View.VISIBLE);
                                            }
                                        }.start();
                                    } else {
                                        // A server-supplied msg replaces the default error text
                                        // only when it is non-blank.
                                        String showTip = getString(R.string.register_getcode_error);
                                        String tip = jsonObj.getString("msg");
                                        if (StringUtils.isNotBlank(tip)) {
                                            showTip = tip;
                                        }
                                        Toast.makeText(BundPhoneActivity.this, showTip,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // A blank decoded body is treated as a failed code request.
                                    String tip = getString(R.string.register_getcode_error);
                                    Toast.makeText(BundPhoneActivity.this, tip,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                String tip = getString(R.string.oc_net_error);
                                Toast.makeText(BundPhoneActivity.this, tip,
                                        Toast.LENGTH_SHORT).show();
                                // Restores the get-code button so the user can retry after a
                                // network error.
                                codeTipLinear.setVisibility(View.GONE);
                                getcodeBtnLinear.setVisibility(View.VISIBLE);
                                LogUtils.e(error.toString());
                                LogUtils.e(msg);
                            }
                        });
            } else {
                String tip = getString(R.string.register_phone_error_hint);
                Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
            }
        } else {
            String tip = getString(R.string.register_phone_hint);
            Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     *  提交绑定事件
     */
    @OnClick(value = R.id.bund_submit_btn)
    public void toSubmit(View v){
        // Only non-blank checks happen here; the phone field is not length-checked again. The JSON
        // body built below holds just the checkId from toGetCode and the typed code.
        if (StringUtils.isNotBlank(telphone.getText().toString())) {
            if (StringUtils.isNotBlank(codeTxt.getText().toString())) {
                JSONObject userObj = new JSONObject();
                // getTag returns whatever toGetCode stored; if no code request has succeeded yet,
                // the tag is still null.
                userObj.put("checkId", codeTxt.getTag());
                userObj.put("code", codeTxt.getText().toString());
                RequestParams params = new RequestParams();
                params.addBodyParameter(userObj);
                getHttpUtils().send(HttpRequest.HttpMethod.POST,
                        Urls.getInstance().changePhone(), params,
                        new RequestCallBack<String>() {

                            @Override
                            public void onStart() {
                                LogUtils.d("start.....");
                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                String result = EncryptUtil
                                        .decryptBASE64(responseInfo.result);
                                LogUtils.d("result："+result);
                                if (StringUtils.isNotBlank(result)) {
                                    JSONObject jsonObj = JSON.parseObject(result);
                                    LogUtils.d("修改状态："+jsonObj.getBoolean("success"));
                                    // On success the app opens MainActivity with fade animations
                                    // and this screen finishes. A false flag and a blank body each
                                    // show their own failure toast.
                                    if (jsonObj.getBoolean("success")) {
                                        Toast.makeText(BundPhoneActivity.this,"绑定成功",Toast.LENGTH_SHORT).show();
                                        openActivity(MainActivity.class,R.anim.fade_enter,R.anim.fade_exit);
                                        finish();
                                    }else{
                                        Toast.makeText(BundPhoneActivity.this,"绑定失败",Toast.LENGTH_SHORT).show();
                                    }
                                }else{
                                    Toast.makeText(BundPhoneActivity.this,"绑定失败，没有响应",Toast.LENGTH_SHORT).show();
                                }

                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                // Unlike the failure path in toGetCode, no views change here, so
                                // the user can simply submit again.
                                String tip = getString(R.string.oc_net_error);
                                Toast.makeText(BundPhoneActivity.this, tip,
                                        Toast.LENGTH_SHORT).show();
                                LogUtils.e(error.toString());
                                LogUtils.e(msg);
                            }
                        });
            } else {
                String tip = getString(R.string.register_error03);
                Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
            }
        } else {
            String tip = getString(R.string.register_error01);
            Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
        }

    }
}
