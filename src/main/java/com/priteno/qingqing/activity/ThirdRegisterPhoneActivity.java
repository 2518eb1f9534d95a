/*
 * Collects a phone number during third-party sign-up and asks the server to send a check code to
 * it. The user-info map from the previous screen is read in onCreate; when the code request
 * succeeds, the phone number and the server's checkId are added to that map. The map then goes to
 * ThirdRegisterActivity and this screen closes. Blank or wrong-length numbers are rejected with a
 * toast before any request is sent.
 */
package com.priteno.qingqing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.EditTextWithClearBtn;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.qingqing.R;
import com.valtano.gc.materialdesign.views.Button;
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

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

@ContentView(R.layout.third_register_phone_layout)
public class ThirdRegisterPhoneActivity extends BaseActivity {

    @ViewInject(R.id.top_menu_back)
    private LinearLayout backBtn;

    @ViewInject(R.id.third_regist_submit_phone_btn)
    private Button sendBtn;

    @ViewInject(R.id.third_regist_telNum)
    private EditTextWithClearBtn telphone;

    /**
     * Comes from the launching intent under the key "userInfo"; this screen adds "phone" and
     * "checkId" to it before passing it on.
     */
    HashMap<String, String> userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        // The launching screen must supply the extras bundle holding this map, or onCreate cannot
        // read it.
        userInfo = (HashMap<String, String>) getIntent().getExtras().getSerializable("userInfo");
    }

    @OnClick(R.id.top_menu_back)
    public void toBack(View v) {
        finish();
    }

    @OnClick(R.id.third_regist_submit_phone_btn)
    public void sendCheckCode(View v) {
        // The text is not trimmed; whitespace-only input fails the blank check below.
        String telNum = telphone.getText().toString();
        if (StringUtils.isNotBlank(telNum)) {
            // Only the length is checked, so any 11-character string passes, for example
            // "13800138000".
            if (isMobileNum(telNum)) {

                // 传递参数
                RequestParams params = new RequestParams();
                params.addBodyParameter("phone", telNum);

                // 提示框
                String phTip = telNum.replaceAll("(?<=\\d{3})\\d(?=\\d{3})", "*");

                // The number goes in the "phone" body field; the reply is handled on the callback
                // below.
                getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().getTelCode(), params,
                        new RequestCallBack<String>() {
                            @Override
                            public void onStart() {
                                LogUtils.d("start.....");

                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {


                                // Like the other calls to this server, the body is Base64-decoded
                                // before it is parsed as JSON.
                                String result = EncryptUtil.decryptBASE64(responseInfo.result);
                                if (StringUtils.isNotBlank(result)) {
                                    JSONObject jsonObj = JSON.parseObject(result);
                                    if (jsonObj.getBoolean("success")) {
                                        String getcodeSuccess = getString(R.string.register_getcode_success);
                                        Toast.makeText(ThirdRegisterPhoneActivity.this, getcodeSuccess, Toast.LENGTH_SHORT).show();

                                        // checkId comes from the response's data object; the next
                                        // screen receives it together with the phone number it
                                        // belongs to.
                                        String checkId = jsonObj.getJSONObject("data").getString("checkId");
                                        userInfo.put("phone",telNum);
                                        userInfo.put("checkId",checkId);
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("userInfo", userInfo);
                                        Intent intent = new Intent(ThirdRegisterPhoneActivity.this, ThirdRegisterActivity.class);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        // Finishing here means Back from ThirdRegisterActivity
                                        // skips this screen.
                                        finish();
                                    } else {
                                        String getcodeError = getString(R.string.register_getcode_error);
                                        // The server's msg is shown when present; otherwise the
                                        // generic error string is used.
                                        String toastMsg = StringUtils.isNotBlank(jsonObj.getString("msg")) ?
                                                jsonObj.getString("msg") : getcodeError;
                                        Toast.makeText(ThirdRegisterPhoneActivity.this,
                                                toastMsg, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    String getcodeError = getString(R.string.register_getcode_error);
                                    Toast.makeText(ThirdRegisterPhoneActivity.this, getcodeError, Toast.LENGTH_SHORT).show();
                                }

                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                // A transport failure shows a network error toast and logs both
                                // the exception and the message; the user can tap again to retry.
                                String netHint = getString(R.string.oc_net_error);
                                Toast.makeText(ThirdRegisterPhoneActivity.this, netHint, Toast.LENGTH_SHORT).show();
                                LogUtils.e(error.toString());
                                LogUtils.e(msg);
                            }
                        });
            } else {
                String getcodeError = getString(R.string.register_phone_error_hint);
                Toast.makeText(this, getcodeError, Toast.LENGTH_SHORT).show();
            }
        } else {
            String getcodeError = getString(R.string.register_phone_hint);
            Toast.makeText(this, getcodeError, Toast.LENGTH_SHORT).show();
        }
    }

    // 判断手机号码是否合法
    private boolean isMobileNum(String mobile) {
        // Returns true for any text of exactly 11 characters; whether they are digits is not
        // checked.
        return mobile.length() == 11;
    }
}
