/*
 * Shows the user's account name, or lets them set one if they have none yet. SetActivity starts
 * this screen with an "accountname" extra. When the extra is non-empty, the name is displayed and
 * only a back control is offered. When it is empty, the typed name is POSTed as "newUserAccount"
 * through a cookie-carrying HttpUtils. The reply is Base64-decoded and parsed as JSON. On success
 * the "userAccount" cookie is rewritten, result code 2 is set and the screen closes, which makes
 * SetActivity reload the name.
 */
package com.priteno.qingqing.profile.activity;

import android.os.Bundle;
import android.view.View;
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

import io.vov.vitamio.utils.Log;

import org.apache.commons.lang3.StringUtils;

@ContentView(R.layout.activity_set_account_name)
public class SetAccountNameActivity extends BaseActivity {

    @ViewInject(R.id.top_menu_back)
    private LinearLayout toback;
    @ViewInject(R.id.useraccount)
    private TextView useraccount;
    /**
     * Holds the name passed in by SetActivity, which is "" when the account has no name yet.
     */
    private String accountname;

    /**
     * Created lazily by getHttpUtils and then reused for every request from this screen.
     */
    private HttpUtils httpUtils;
    @ViewInject(R.id.set_new_account)
    private EditTextWithClearBtn newaccount;
    @ViewInject(R.id.submit)
    private LinearLayout submit;
    @ViewInject(R.id.onlyback)
    private LinearLayout onlyback;
    public static final int Result_SetAccount = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before init, because init uses the injected views submit, onlyback and
        // useraccount, which are null until injection.
        ViewUtils.inject(this);
        init();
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




    private void init(){
        // SetActivity.setAccountName replaces a null name with "", so the equals check below
        // always gets a non-null string.
        accountname = getIntent().getExtras().getString("accountname");
        // An existing account name can only be viewed, not changed
        if(!accountname.equals("")){
            submit.setVisibility(View.GONE);
            onlyback.setVisibility(View.VISIBLE);
            useraccount.setText(accountname);
        }


    }


    @OnClick(R.id.top_menu_back)
    private void toback(View v ){
        finish();
    }


    @OnClick(R.id.submit)
    private void tosubmit(View view){
        // Only logs each stored cookie's name; nothing here changes the request.
        for(int i = 0; i < CookieUtil.getCookies(this).getCookies().size(); i++) {
            Log.e("cookie", CookieUtil.getCookies(this).getCookies().get(i).getName());
        }
        CookieUtil.getCookieValue(this, "userAccount");
        // This local shadows the field and takes the typed text exactly as entered, with no
        // trimming.
        String accountname =  newaccount.getText().toString();

        RequestParams params = new RequestParams();
        Log.e("info", accountname);
                  params.addBodyParameter("newUserAccount", accountname);

                  getHttpUtils().send(HttpRequest.HttpMethod.POST,
                          Urls.getInstance().updateAccount(),
                          params,
                          new RequestCallBack<String>() {
                              @Override
                              public void onSuccess(ResponseInfo<String> responseInfo) {
                                  // The server's reply body is Base64 text wrapping JSON, so it is
                                  // decoded before parsing; a blank result produces no message at
                                  // all.
                                  String result = EncryptUtil.decryptBASE64(responseInfo.result);
                                  Log.e("response", result);
                                  if (StringUtils.isNotBlank(result)) {
                                      try {
                                          JSONObject jsonObj = JSON.parseObject(result);
                                          if (jsonObj.getBoolean("success")) {
                                              Log.e("update account", "ok");
                                              Toast.makeText(SetAccountNameActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                              // Rewrites the stored cookie so that later requests
                                              // and screens see the new name.
                                              CookieUtil.resetCookies(SetAccountNameActivity.this, "userAccount", newaccount.getText().toString());
                                              for(int i = 0; i < CookieUtil.getCookies(SetAccountNameActivity.this).getCookies().size(); i++) {
                                                  Log.e("cookie", CookieUtil.getCookies(SetAccountNameActivity.this).getCookies().get(i).getName());
                                              }
                                              // SetActivity started this screen with request code
                                              // 1, and its onActivityResult calls initdata only
                                              // for result code 2, so this code makes it fetch the
                                              // new name.
                                              setResult(2);
                                              finish();

                                          } else {
                                              Log.e("edit", "error");
                                              Toast.makeText(SetAccountNameActivity.this, "出错了：" + jsonObj.getString("msg"), Toast.LENGTH_SHORT).show();

                                          }
                                      } catch (JSONException e) {
                                          // Unparseable JSON is only printed; the user sees no
                                          // toast and the screen stays open.
                                          e.printStackTrace();
                                      }
                                  }
                              }

                              @Override
                              public void onFailure(HttpException error, String msg) {

                              }
                          });

    }
}
