/*
 * Shows a splash screen, starts a location fix, waits 3 seconds, then sends the user onward based
 * on login data saved in SharedPreferences. With a saved account and password, or a saved IM
 * password and token, it calls the token or the password login URL and adds the latest location if
 * one has arrived. On success it saves cookies, stores the location and logs into the chat SDK if
 * that is not already logged in, then opens MainActivity after another 3 seconds. With no saved
 * login and a network connection it opens BeforeLoginActivity; failed or rejected logins open
 * LoginActivity. The location listener writes lastLocation, and mShare must be set in
 * initPageState before any login step reads it.
 */
package com.priteno.qingqing.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.easemob.EMCallBack;
import com.easemob.applib.utils.CommonUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.priteno.core.adapter.ViewPageAdapter;
import com.priteno.core.configs.Constants;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.app.OcApplicationContext;
import com.priteno.qingqing.hxlib.OcHXSDKHelper;
import com.priteno.qingqing.pomeloClient.utils.PomeloUtils;
import com.priteno.qingqing.profile.util.BaiduMapLocUtil;
import com.squareup.picasso.Picasso;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首次启动时状态判断
 */
@ContentView(R.layout.splash_activity)
public class SplashActivity extends BaseActivity {


    /**
     * Filled by ViewUtils.inject in onCreate; stays hidden until initPageState loads the splash
     * asset into it and makes it visible.
     */
    @ViewInject(R.id.splash_bg)
    private ImageView bgImage;

    /**
     * Assigned only in initPageState, so toLogin, both login callbacks and connectEaseMobServer
     * depend on that having run first.
     */
    private SharedPreferences mShare;
    private ViewPageAdapter pageAdapter;

    /**
     * These five values are filled by toLogin from the preferences, and each missing key becomes
     * "".
     */
    private String loginName;

    private String loginPass;

    private String loginToken;

    private String loginIMpassword;

    private String loginUserId;

    /**
     * Kept as a field because CookieUtil.saveCookies reads the cookies from this same instance
     * after the login response arrives.
     */
    private HttpUtils http;

    /**
     * Passed to BaiduMapLocUtil.storeLocation when a login succeeds.
     */
    private DbUtils db;

    /** 定位 */
    public LocationClient mLocationClient = null;
    /**
     * Registered with the location client in startLocation; it writes each non-null fix into
     * lastLocation.
     */
    public BDLocationListener myListener = new MyLocationListener();
    /**
     * Stays null until the first non-null fix arrives; if none has come by the time a login
     * request is built, that request has no addrInfo.
     */
    BDLocation lastLocation=null;

    /**
     * Any message that arrives runs initPageState; neither the message's what value nor its
     * contents are checked.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
                initPageState();
        }
    };
    /**
     * Posted with a delay in onCreate; the 1 it sends has no effect, because handleMessage ignores
     * it.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any use of bgImage, which is null until it is injected.
        ViewUtils.inject(this);
        db = getDbUtils();


        //获取位置
        startLocation();

        // The 3000 ms delay gives the location client time to deliver a fix before initConnection
        // builds a login request; most routes then add another 3-second timer, so the splash lasts
        // about 6 seconds.
        mHandler.postDelayed(mRunnable, 3000);
    }

    /**
     * 开启定位
     */
    private void startLocation() {
        // The client is built on the application context, and the same instance is stopped again
        // in onPause and onDestroy.
        mLocationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
        mLocationClient.registerLocationListener(myListener); // 注册监听函数

        // Mode and interval settings have to be applied before start, which comes next.
        BaiduMapLocUtil.initLocation(mLocationClient); // 初始化定位(定位模式,时间等)
        mLocationClient.start(); // 开始定位
    }

    private void initPageState() {
        // These are the same preferences that connectEaseMobServer writes after a successful chat
        // login, so a later launch takes the logged-in branch.
        mShare = getSharedPreferences("userinfo_share_prefrence", MODE_PRIVATE);
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving the memory used by
        // the full-screen image.
        Picasso.with(this).load("file:///android_asset/splash.png").config(Bitmap.Config.RGB_565).into(bgImage);
        bgImage.setVisibility(View.VISIBLE);
        initConnection();
    }

    private void initConnection() {
        // Either pair is enough. Example: account "a" with an empty password, but a token and an
        // IM password both set, still counts as logged in; toLogin then picks the token route
        // because the token is not empty.
        if ((StringUtils.isNotBlank(mShare.getString("userAccount_share", "")) && StringUtils.isNotBlank(mShare.getString("userPass_share", ""))) ||
                (StringUtils.isNotBlank(mShare.getString("userAccount_impassword", "")) && StringUtils.isNotBlank(mShare.getString("userAccount_token", "")))) {
            // 用户已经登陆.
            toLogin();
        } else {// 用户首次打开App
            // 检查网络
            if (CommonUtils.isNetWorkConnected(SplashActivity.this)) {
                // A userId cookie can be left over from an earlier session, so the block list and
                // server time are loaded even though no saved login was found.
                String uid = CookieUtil.getCookieValue(SplashActivity.this, "userId");
                if (!CommonUtils.isNullOrEmpty(uid)) {
                    // 加载黑名单
                    PomeloUtils.getInstance().loadBlockUserList(this, uid);
                    // 加载服务器系统时间
                    PomeloUtils.getInstance().loadSeverTime(this);
                }
                // A java.util.Timer runs its task on its own thread after 3000 ms.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        openActivity(BeforeLoginActivity.class, null, R.anim.scale_fade_in, R.anim.scale_fade_out);
                        finish();
                    }
                }, 3000);
            } else {
                // Without a network connection only the toast appears; nothing else is scheduled,
                // so the splash screen stays open.
                Toast.makeText(SplashActivity.this, "未连接网络", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause so the analytics library can track the
        // session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        // Location updates stop whenever the screen leaves the foreground; onDestroy stops the
        // client again.
        if (null != mLocationClient) {
            mLocationClient.stop();
        }
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        if (null != mLocationClient) {
            mLocationClient.stop();
        }
        super.onDestroy();
    }

    /**
     * 利用SharedPreferences获取用户账户登录信息
     */
    private void toLogin() {
        loginName = mShare.getString("userAccount_share", "");
        loginPass = mShare.getString("userPass_share", "");
        loginToken = mShare.getString("userAccount_token", "");
        loginIMpassword = mShare.getString("userAccount_impassword", "");
        loginUserId = mShare.getString("userAccount_ID", "");

        // Only an exactly empty token selects the password route; any other token, even one that
        // is only whitespace, goes to loginWithToken.
        if (loginToken.equals("")) {
            // 没有token登陆
            loginNoTkoen();
        } else {
            // 有token 登陆
            loginWithToken();
        }
    }

    /**
     * Posts userId and loginToken to the token login URL. The response handling is the same as in
     * loginNoTkoen.
     */
    private void loginWithToken() {
        // 建立连接
        http = new HttpUtils();

        // 传递参数
        RequestParams params = new RequestParams();
        // The body is built with org.json and then reparsed into a fastjson object, the type
        // passed to addBodyParameter.
        JSONObject obj = new JSONObject();
        JSONObject addrObj=new JSONObject();
        try {
            obj.put("userId",loginUserId);
            obj.put("loginToken",loginToken);
            if(lastLocation!=null) {
                addrObj.put("addr", lastLocation.getAddrStr());
                addrObj.put("street", lastLocation.getStreet());
                addrObj.put("city", lastLocation.getCity());
                addrObj.put("cityId", lastLocation.getCityCode());
                addrObj.put("province", lastLocation.getProvince());
                addrObj.put("latitude", lastLocation.getLatitude());
                // The key spelling here and in loginNoTkoen forms part of the request body;
                // changing it changes what the server receives.
                addrObj.put("longtitude", lastLocation.getLongitude());
                addrObj.put("district", lastLocation.getDistrict());
                // The address object is filled whenever a fix exists, but it is attached only when
                // the fix has a city code; otherwise it is dropped.
                if(lastLocation.getCityCode()!=null){
                    obj.put("addrInfo",addrObj);
                }
            }
            params.addBodyParameter(com.alibaba.fastjson.JSONObject.parseObject(obj.toString()));
        } catch (JSONException e) {
            // If a put throws, the body parameter is never added and the request is still sent.
            e.printStackTrace();
        }


        http.send(HttpRequest.HttpMethod.POST, Urls.getInstance().getLoginUrlByToken(), params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // 获取分析Json数据

                        try {

                            // The response is Base64-decoded before it is parsed; a blank result
                            // skips every branch, so no navigation happens.
                            String result = EncryptUtil.decryptBASE64(responseInfo.result);

                            if (StringUtils.isNotBlank(result)) {
                                com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
                                if (jsonObj.getBoolean("success")) {
                                    // 登陆成功
                                    // 存Cookie
                                    CookieUtil.saveCookies(SplashActivity.this, http);
                                    //存储位置信息位数据库
                                    BaiduMapLocUtil.storeLocation(CookieUtil.getCookieValue(SplashActivity.this,"userId"),lastLocation,db);

                                    // If the chat SDK is already logged in, this only loads the
                                    // cached groups and conversations; otherwise it first logs in
                                    // with the saved IM password.
                                    if (OcHXSDKHelper.getInstance().isLogined()) {
                                        EMGroupManager.getInstance().loadAllGroups();
                                        EMChatManager.getInstance().loadAllConversations();
                                        loginSuccess();
                                    } else {
                                        connectEaseMobServer(loginIMpassword);
                                    }

                                    String uid = CookieUtil.getCookieValue(SplashActivity.this, "userId");
                                    if (!CommonUtils.isNullOrEmpty(uid)) {
                                        // 加载黑名单
                                        PomeloUtils.getInstance().loadBlockUserList(SplashActivity.this, uid);
                                        // 加载服务器系统时间
                                        PomeloUtils.getInstance().loadSeverTime(SplashActivity.this);
                                    }
                                } else {
                                    // 登陆失败
                                    String lgoinFailedTip = getString(R.string.login_err_tip);

                                    // The server's msg is preferred, and the string resource is
                                    // used when msg is blank or missing.
                                    String toastMsg = StringUtils.isNotBlank(jsonObj.getString("msg")) ?
                                            jsonObj.getString("msg") : lgoinFailedTip;

                                    // 设置Toast提示
                                    Toast.makeText(SplashActivity.this, toastMsg, Toast.LENGTH_SHORT).show();

                                    SharedPreferences.Editor userInfoSharedinor = mShare.edit();
                                    // Records that the last login failed; the saved credentials
                                    // themselves are left in place.
                                    userInfoSharedinor.putBoolean("user_login_result", false);
                                    userInfoSharedinor.commit();

                                    Timer timer = new Timer();
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            //重新登录
                                            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                                            // The requestCode extra tells LoginActivity it was
                                            // opened from the splash; the activity then finishes
                                            // at once, so no result comes back here.
                                            intent.putExtra("requestCode", Constants.ACTIVITY_REQUEST.SPLASH_LOGIN);
                                            startActivityForResult(intent, 10000);
                                            overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                                            finish();
                                        }
                                    }, 3000);

                                }
                            }
                        } catch (com.alibaba.fastjson.JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, final String msg) {
                        // On any network failure, after 3 seconds the cookies are cleared and
                        // LoginActivity opens in place of the splash.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                showShortToast("网络连接超时");
                                //重新登录
                                CookieUtil.clearCookies(SplashActivity.this);
                                openActivity(LoginActivity.class, null, R.anim.scale_fade_in, R.anim.scale_fade_out);
                                finish();
                            }
                        }, 3000);
                    }
                });
    }

    /**
     * Same as loginWithToken except that it sends userAccount and password to the password login
     * URL.
     */
    private void loginNoTkoen() {
        // 建立连接
        http = new HttpUtils();
        // 传递参数
        RequestParams params = new RequestParams();

        JSONObject obj = new JSONObject();
        JSONObject addrObj=new JSONObject();
        try {
            obj.put("userAccount",loginName);
            obj.put("password",loginPass);
            if(lastLocation!=null) {
                addrObj.put("addr", lastLocation.getAddrStr());
                addrObj.put("street", lastLocation.getStreet());
                addrObj.put("city", lastLocation.getCity());
                addrObj.put("cityId", lastLocation.getCityCode());
                addrObj.put("province", lastLocation.getProvince());
                addrObj.put("latitude", lastLocation.getLatitude());
                addrObj.put("longtitude", lastLocation.getLongitude());
                addrObj.put("district", lastLocation.getDistrict());
                if(lastLocation.getCityCode()!=null){
                    obj.put("addrInfo",addrObj);
                }
            }
            params.addBodyParameter(com.alibaba.fastjson.JSONObject.parseObject(obj.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        http.send(HttpRequest.HttpMethod.POST, Urls.getInstance().getLoginUrl(), params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // 获取分析Json数据

                        try {

                            String result = EncryptUtil.decryptBASE64(responseInfo.result);

                            if (StringUtils.isNotBlank(result)) {
                                com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
                                if (jsonObj.getBoolean("success")) {
                                    // 登陆成功
                                    // 存Cookie
                                    CookieUtil.saveCookies(SplashActivity.this, http);
                                    //存储位置信息位数据库
                                    BaiduMapLocUtil.storeLocation(CookieUtil.getCookieValue(SplashActivity.this,"userId"),lastLocation,db);

                                    if (OcHXSDKHelper.getInstance().isLogined()) {
                                        EMGroupManager.getInstance().loadAllGroups();
                                        EMChatManager.getInstance().loadAllConversations();
                                        loginSuccess();
                                    } else {
                                        connectEaseMobServer(loginIMpassword);
                                    }

                                    String uid = CookieUtil.getCookieValue(SplashActivity.this, "userId");
                                    if (!CommonUtils.isNullOrEmpty(uid)) {
                                        // 加载黑名单
                                        PomeloUtils.getInstance().loadBlockUserList(SplashActivity.this, uid);
                                        // 加载服务器系统时间
                                        PomeloUtils.getInstance().loadSeverTime(SplashActivity.this);
                                    }
                                } else {
                                    // 登陆失败
                                    String lgoinFailedTip = getString(R.string.login_err_tip);

                                    String toastMsg = StringUtils.isNotBlank(jsonObj.getString("msg")) ?
                                            jsonObj.getString("msg") : lgoinFailedTip;

                                    // 设置Toast提示
                                    Toast.makeText(SplashActivity.this, toastMsg, Toast.LENGTH_SHORT).show();

                                    SharedPreferences.Editor userInfoSharedinor = mShare.edit();
                                    userInfoSharedinor.putBoolean("user_login_result", false);
                                    userInfoSharedinor.commit();

                                    Timer timer = new Timer();
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            //重新登录
                                            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                                            intent.putExtra("requestCode", Constants.ACTIVITY_REQUEST.SPLASH_LOGIN);
                                            startActivityForResult(intent, 10000);
                                            overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                                            finish();
                                        }
                                    }, 3000);

                                }
                            }
                        } catch (com.alibaba.fastjson.JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, final String msg) {
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                showShortToast("网络连接超时");
                                //重新登录
                                CookieUtil.clearCookies(SplashActivity.this);
                                openActivity(LoginActivity.class, null, R.anim.scale_fade_in, R.anim.scale_fade_out);
                                finish();
                            }
                        }, 3000);
                    }
                });
    }


    /**
     * 登录成功
     */
    private void loginSuccess() {
        String loginSuccess = getString(R.string.login_success_tip);
        showShortToast(loginSuccess);
        // The caller receives the requestCode extra as the result code (0 if that extra is
        // missing), with loginResult set to true.
        int requestCode = getIntent().getIntExtra("requestCode", 0);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("loginResult", true);
        setResult(requestCode, resultIntent);
        // The 3-second delay lets the success toast show before MainActivity opens and the splash
        // finishes.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // 进入主界面
                openActivity(MainActivity.class, R.anim.fade_enter, R.anim.fade_exit);
                finish();
            }
        }, 3000);
    }

    private void connectEaseMobServer(String IMPassword) {
        String uid = CookieUtil.getCookieValue(SplashActivity.this, "userId");
        // An empty stored IM password is derived from the login password. Example: loginPass "abc"
        // and uid "42" give MD5("abc42"), then that digest plus the fixed suffix goes through
        // SHA1. On the token route loginPass may be "", so only the uid feeds the hash.
        final String password = IMPassword.equals("") ?
                EncryptUtil.SHA1(EncryptUtil.MD5(loginPass + uid) + "iPriteno") : IMPassword;
        // UI work in the failure paths is posted with runOnUiThread before it touches views.
        EMChatManager.getInstance().login(uid, password, new EMCallBack() {

            @Override
            public void onSuccess() {
                hideAlertDialog();
                // 存入SharedPrefrence
                SharedPreferences.Editor userInfoSharedinor = mShare.edit();
                userInfoSharedinor.putString("userAccount_share", loginName);
                userInfoSharedinor.putString("userPass_share", loginPass);
                userInfoSharedinor.putBoolean("user_login_result", true);

                userInfoSharedinor.putString("userAccount_ID", CookieUtil.getCookieValue
                        (SplashActivity.this, "userId"));

                userInfoSharedinor.putString("user_login_name", CookieUtil.getCookieValue
                        (SplashActivity.this, "userAccount"));
                userInfoSharedinor.commit();

                OcApplicationContext.currentUserNick = CookieUtil.getCookieValue(SplashActivity.this, "userAccount");
                String uid = CookieUtil.getCookieValue(SplashActivity.this, "userId");
                // 设置 UserName 给 AppContext
                OcApplicationContext.getInstance().setUserName(uid);
                // The password stored in the app context is the one actually used for the chat
                // login, whether it was derived or saved.
                OcApplicationContext.getInstance().setPassword(password);
                // ** 在这里需要加载聊天信息
                try {
                    // ** 第一次登录或者之前logout后，加载所有本地群和回话
                    // ** manually load all local groups and
                    // conversations in case we are auto login
                    EMGroupManager.getInstance().loadAllGroups();
                    // If loading throws, the code logs out, clears cookies, opens LoginActivity,
                    // and returns so that loginSuccess is never reached.
                    EMChatManager.getInstance().loadAllConversations();
                } catch (Exception e) {
                    // 退出
                    e.printStackTrace();
                    // ** 出现异常出现退出操作
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // 退出登录
                            // 设置Api为退出状态
                            OcApplicationContext.getInstance().logout( null);
                            showShortToast("登录失败");
                            //重新登录
                            CookieUtil.clearCookies(SplashActivity.this);
                            openActivity(LoginActivity.class, null, R.anim.scale_fade_in, R.anim.scale_fade_out);
                            finish();
                        }
                    });
                    return;
                }
                // 更新当前用户的nickname
                boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(OcApplicationContext
                        .currentUserNick.trim());
                // A failed nickname update is only logged; the login still goes ahead.
                if (!updatenick) {
                    Log.e("LoginActivity", "update current user nick fail");
                }


                //进入主页面
                loginSuccess();
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String message) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showShortToast("登录失败");
                        //重新登录
                        CookieUtil.clearCookies(SplashActivity.this);
                        openActivity(LoginActivity.class, null, R.anim.scale_fade_in, R.anim.scale_fade_out);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including the ones inside timer tasks, ends with the fade transition.
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {

            // Receive Location
            if (location != null) {
                // Each non-null fix replaces the previous one; null fixes keep the last known
                // location.
                SplashActivity.this.lastLocation=location;
            }
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }
}
