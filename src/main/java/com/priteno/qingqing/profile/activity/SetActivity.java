/*
 * Settings screen for a logged-in user. On creation it shows the cache size and fetches the
 * account name from the server. Menu rows open the about, feedback, password, phone and
 * account-name screens. The account-name screen is started with request code 1, and result code 2
 * makes it fetch the name again. Logging out runs in a fixed chain: a confirmation dialog, then
 * the logout POST, then stopping a background service and logging out of EMChatManager. Only after
 * that chat logout succeeds are cookies and saved login data cleared and the login screen opened.
 * onActivityResult also hands every result to the social-share SSO handler.
 */
package com.priteno.qingqing.profile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.activity.BeforeLoginActivity;
import com.priteno.qingqing.profile.DataCleanManager;
import com.priteno.qingqing.profile.util.CloseActivityClass;
import com.priteno.qingqing.profile.util.UMSocialUtil;
import com.priteno.qingqing.profile.widget.EditTextPopWindow;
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
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import org.apache.commons.lang3.StringUtils;

@ContentView(R.layout.set_layout)
public class SetActivity extends BaseActivity implements View.OnClickListener{

    @ViewInject(R.id.about_linea)
    private LinearLayout aboutLinea;
    @ViewInject(R.id.clear_cache_linear)
    private LinearLayout clearCacheLinea;
    @ViewInject(R.id.feed_back_linear)
    private LinearLayout feedBackLinea;
    @ViewInject(R.id.top_menu_back)
    private LinearLayout backBtn;
    @ViewInject(R.id.set_cache_value)
    private TextView cacheValue;
    @ViewInject(R.id.set_account)
    private TextView accountName;
    @ViewInject(R.id.set_account_linea)
    private LinearLayout setAccountName;
    @ViewInject(R.id.set_bund_phone)
    private LinearLayout BundPhoneLinea;
    @ViewInject(R.id.set_reset_password)
    private LinearLayout resetPasswordBtn;

    /**
     * Created in logout and dismissed at the end of exitApp. exitApp runs only from this dialog's
     * positive button, so the dialog exists by then.
     */
    private AlertDialog confirmDialog;

    /**
     * The share service is set up in configPlatforms and looked up again in onActivityResult to
     * finish SSO logins that return through activity results.
     */
    UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    private HttpUtils httpUtils;

    public static final int Result_SetAccount = 1002;

    /**
     * Filled by initdata from the server reply, and null until a successful reply arrives;
     * setAccountName passes "" in its place.
     */
    private String accountname;
    private EditText accountEdit;
    private EditTextPopWindow editPopWindow;
    /**
     * Holds the saved login fields that the chat-logout success path blanks out.
     */
    private SharedPreferences mShare;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        // Must be assigned before any logout callback runs, because connectEaseMobServer's success
        // handler edits it.
        mShare = getSharedPreferences("userinfo_share_prefrence", MODE_PRIVATE);
        init();
    }

    private void init(){
        try {
            // getTotalCacheSize returns text ready to display; if it throws, the error is only
            // printed and the label keeps its layout default.
            cacheValue.setText(DataCleanManager.getTotalCacheSize(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

        initdata();
    }

    private void initdata(){
        // This GET has no parameters, and its reply is Base64-encoded JSON whose "data" field is
        // the account name. It runs on creation and again whenever SetAccountNameActivity reports
        // success.
        getHttpUtils().send(HttpRequest.HttpMethod.GET,
                Urls.getInstance().getAccountName(),

                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String result = EncryptUtil.decryptBASE64(responseInfo.result);
                        if (StringUtils.isNotBlank(result)) {
                            try {
                                JSONObject jsonObj = JSON.parseObject(result);
                                if (jsonObj.getBoolean("success")) {

                                    accountname = jsonObj.getString("data").toString();

                                    // An empty name leaves the label's layout text in place, so an
                                    // account with no name shows nothing new.
                                    if(accountname != null && !accountname.equals("")) {
                                        accountName.setText(accountname);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // A network failure only shows a toast; accountname stays as it was, so a
                        // later tap still opens the editable account-name screen.
                        Toast.makeText(SetActivity.this, "服务器忙", Toast.LENGTH_SHORT).show();
                    }
                });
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

    /**
     * Logs out of the EMChatManager session. Local state is cleared only in the success callback,
     * after the SDK confirms the logout.
     */
    private void connectEaseMobServer(){


        // sdk提供的登出的接口
          EMChatManager.getInstance().logout(new EMCallBack(){
              @Override
              public void onSuccess() {
                  // 登出成功
                  Log.i("logout", "ok");
                  // Clears the shared cookie store, so HttpUtils clients built from it afterwards
                  // no longer carry the session.
                  CookieUtil.clearCookies(SetActivity.this);

                  // Each saved login field is overwritten with "" and user_login_result is set to
                  // false, instead of removing the keys, so readers of these keys get empty
                  // values.
                  SharedPreferences.Editor editor = mShare.edit();
                  editor.putString("userPass_share", "");
                  editor.putString("user_login_name", "");
                  editor.putString("user_login_tel", "");
                  editor.putString("user_login_image", "");
                  editor.putString("user_address", "");
                  editor.putString("user_sex", "");
                  editor.putString("user_real_name", "");
                  editor.putString("user_info_id", "");
                  editor.putString("user_passport_type", "");
                  editor.putString("user_passport_num", "");
                  editor.putString("user_password_question", "");
                  editor.putString("user_password_answer", "");
                  editor.putBoolean("user_login_result", false);
                  //提交修改
                  editor.commit();

                  Intent intent = new Intent(SetActivity.this, BeforeLoginActivity.class);
                  startActivity(intent);
                  //跳转动画
                  overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                  CloseActivityClass.getinstance().exitClient();
                  finish();


              }



              @Override
              public void onProgress(int arg0, String arg1) {

              }

              @Override
              public void onError(int arg0, String arg1) {
                  Log.e("logout", "error");

              }
          });
    }

    private void exitApp(){
        // The logout POST has no body fields and relies on the session cookies sent by
        // getHttpUtils.
        RequestParams params = new RequestParams();
        getHttpUtils().send(HttpRequest.HttpMethod.POST,
                Urls.getInstance().logoutUrl(),
                params,
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        final String result = EncryptUtil.decryptBASE64(responseInfo.result);

                        if (StringUtils.isNotBlank(result)) {
                            try {
                                JSONObject jsonObj = JSON.parseObject(result);
                                if (jsonObj.getBoolean("success")) {
                                    Intent intent = new Intent();
                                    // Setting both the action and the package targets the service
                                    // explicitly; Android 5.0 and later rejects implicit intents
                                    // for service calls.
                                    intent.setAction("com.priteno.qingqing.pomeloClient.pomeloClientService");
                                    intent.setPackage("com.priteno.qingqing");
                                    
                                    stopService(intent);
                                    // Chat logout starts only after the server confirms logout, so
                                    // local data is never cleared while the server session is
                                    // still open.
                                    connectEaseMobServer();

                                    // This toast appears as soon as the server replies, before the
                                    // chat logout callback runs.
                                    Toast.makeText(SetActivity.this, "退出成功!", Toast.LENGTH_SHORT).show();

                                    
                                }else {
                                    Toast.makeText(SetActivity.this, "退出失败,错误原因:" + jsonObj.getString("msg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else {
                            Toast.makeText(SetActivity.this, "退出失败", Toast.LENGTH_SHORT).show();
                        }


                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        LogUtils.e(error.toString());
                        LogUtils.e(msg);
                        Toast.makeText(SetActivity.this, "退出失败,网络连接错误", Toast.LENGTH_SHORT).show();

                    }
                });
        // send is asynchronous, so the dialog closes right after the request is queued, without
        // waiting for any callback.
        confirmDialog.dismiss();
    }

    @OnClick(R.id.set_out)
    public void logout(View v){
        // The "取消" button has a null listener, so it only dismisses the dialog; the "确定" button
        // starts exitApp.
        confirmDialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("确认退出吗？")
                .setNegativeButton("取消",null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitApp();
                    }
                }).show();

    }



    @Override
    public void onClick(View v) {
    }



    /**
     * Runs again on every share tap, so the platforms, the share content and the listener are set
     * up once per tap rather than once per screen.
     */
    private void configPlatforms() {
        UMSocialUtil.addCustomPlatforms(mController, this);
        UMSocialUtil.setShareContent(mController, this);
        UMSocialUtil.setRegisterListener(mController, this, getHttpUtils());




    }

    @OnClick(R.id.set_share_to)
    public void toShare(View v) {
        configPlatforms();
    }

    @OnClick(R.id.clear_cache_linear)
    public void clearCache(View v) {
        try {
            // The cache is cleared only when its size is above 0, but the toast and the label
            // refresh below run either way.
            if (DataCleanManager.getTotalCacheSizeValue(this) > 0) {
                DataCleanManager.clearAllCache(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Toast.makeText(this, "缓存已清除", Toast.LENGTH_SHORT).show();
            cacheValue.setText(DataCleanManager.getTotalCacheSize(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.about_linea)
    public void toAbout(View v) {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.feed_back_linear)
    public void feedBack(View v) {
        Intent intent = new Intent(this, FeedBackActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.set_account_linea)
    public void setAccountName(View v) {
        Intent intent = new Intent(this, SetAccountNameActivity.class);
        Bundle bundle = new Bundle();
        // accountname is null until initdata succeeds; sending "" makes SetAccountNameActivity
        // open in its editable mode.
        if(accountname == null){
            accountname = "";
        }
        bundle.putString("accountname",accountname);
        intent.putExtras(bundle);
        // Request code 1 is the value onActivityResult checks for before it reloads the name.
        startActivityForResult(intent,1);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Fetches the name again only when the account-name screen set result 2 on success; a back
        // press returns a different code and reloads nothing.
        if(requestCode == 1 && resultCode == 2){
            initdata();
        }
        // 根据requestCode获取对应的SsoHandler
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

    }

    @OnClick(R.id.set_reset_password)
    public void resetPassword(View v) {
        Intent in = new Intent(this, SetPasswordActivity.class);
        startActivity(in);
    }

    @OnClick(R.id.set_bund_phone)
    public void bundPhone(View v) {
        Intent in = new Intent(this, BundPhoneActivity.class);
        startActivity(in);
    }




    @OnClick(R.id.top_menu_back)
    public void toBack(View v) {
        finish();
    }

}
