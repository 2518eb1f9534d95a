/*
 * Loads user data from the server and answers questions about it from the local xUtils database. A
 * lazily created shared instance keeps one HttpUtils for all its requests. Each response is
 * Base64-decoded, parsed with fastjson and used only when its success flag is true; the database
 * writes then run in AsyncTasks off the main thread. loadBlockUserList replaces the stored
 * BlockUser table and also starts loading the user's info, which is stored as a BaseUserInfo row
 * that isRejectByTarget and getCurrentUser later read. loadSeverTime hands the server time to
 * TimeUtil. Errors are printed or logged, and callers get no result back.
 */
package com.priteno.qingqing.pomeloClient.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.easemob.applib.domain.BaseUserInfo;
import com.easemob.applib.utils.CommonUtils;
import com.priteno.core.configs.Urls;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.JsonPluginsUtil;
import com.priteno.core.utils.TimeUtil;
import com.priteno.qingqing.profile.po.BlockUser;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.db.sqllite.Selector;
import com.valtano.xutils.db.sqllite.WhereBuilder;
import com.valtano.xutils.exception.DbException;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.util.LogUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PomeloUtils {

    public static final String TAG = "PomeloUtils";

    private static PomeloUtils instance;
    private HttpUtils httpUtils;

    public static PomeloUtils getInstance() {
        if (instance == null) {
            instance = new PomeloUtils();
        }
        return instance;
    }

    /**
     * The cookie store and cache expiry are set only when the client is first built, so later
     * calls reuse that setup, whatever Context they pass.
     */
    private HttpUtils getHttpUtils(Context mContext) {
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
            httpUtils.configCookieStore(CookieUtil.getCookies(mContext));
            // Cached GET responses expire after 3000 milliseconds.
            httpUtils.configCurrentHttpCacheExpiry(3000);
        }
        return httpUtils;
    }

    /**
     * True when any BlockUser row has blockUser equal to username; no match or a database error
     * gives false.
     */
    public boolean isBlockedTarget(Context mContext, String username) {
        BlockUser blockUser;
        try {
            blockUser = DbUtils
                    .create(mContext)
                    .findFirst(
                            Selector.from(BlockUser.class).where("blockUser",
                                    "=", username));
            if (blockUser != null) {
                return true;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断是否被该用户拒绝接受消息
     */
    public boolean isRejectByTarget(Context mContext, String targetId) {
        try {
            BaseUserInfo user = DbUtils.create(mContext).findFirst(
                    Selector.from(BaseUserInfo.class).where("id", "=", targetId));
            // Only an isRejected value of exactly 1 counts; a missing user, any other value or a
            // DbException leads to false.
            if (user != null && user.getIsRejected() == 1)
                return true;
        } catch (DbException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void loadBlockUserList(Context mContext, String userName) {
        // One request for page index 1 of size 100, so only that page of rows is fetched and
        // stored.
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("index", "1");
        params.addQueryStringParameter("pageSize", "100");
        params.addQueryStringParameter("queryType", "1");
        params.addQueryStringParameter("user", userName);
        httpUtils = getHttpUtils(mContext);
        httpUtils.send(HttpRequest.HttpMethod.GET, Urls.getInstance().queryBlockUserList(), params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The body arrives Base64-encoded; a blank result after decoding is
                        // ignored without a log.
                        String result = EncryptUtil.decryptBASE64(responseInfo.result);

                        if (StringUtils.isNotBlank(result)) {
                            try {
                                JSONObject jsonObj = JSON.parseObject(result);
                                if (jsonObj.getBoolean("success")) {
                                    JSONArray dataRows = jsonObj.getJSONObject("data").getJSONArray("rows");
                                    // The rows are handed to an AsyncTask so the table rewrite
                                    // runs on a background thread, not in the network callback.
                                    StoreDataTask sdt = new StoreDataTask(dataRows);
                                    sdt.execute();

                                } else {
                                    Log.e("block user list", "data error");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }


                    // On failure nothing happens, and the stored block list stays as it was.
                    @Override
                    public void onFailure(HttpException error, String msg) {

                    }

                    // Local task class: only doInBackground does work; the other overrides just
                    // log each stage.
                    class StoreDataTask extends AsyncTask<String, Integer, String> {
                        private JSONArray dataRows;

                        public StoreDataTask(JSONArray data) {
                            this.dataRows = data;
                        }

                        @Override
                        protected void onPreExecute() {
                            Log.i(TAG, "onPreExecute() called");
                        }

                        @Override
                        protected String doInBackground(String... params) {
                            Log.i(TAG, "doInBackground(Params... params) called");
                            // The rows are turned back into JSON text so JsonPluginsUtil can map
                            // them into BlockUser objects for the outer storeData.
                            storeData(mContext, JsonPluginsUtil.jsonToBeanList(dataRows.toJSONString(), BlockUser.class));
                            return null;
                        }

                        @Override
                        protected void onProgressUpdate(Integer... progresses) {
                            Log.i(TAG, "onProgressUpdate(Progress... progresses) called");
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            Log.i(TAG, "onPostExecute(Result result) called");
                        }

                        @Override
                        protected void onCancelled() {
                            Log.i(TAG, "onCancelled() called");
                        }
                    }
                });

        // Sent right after the block-list request, without waiting for it, so the two responses
        // may arrive in either order.
        loadUserInfoData(mContext);
    }

    /**
     * Fetches the server time and, on success, sets TimeUtil's base time; a failure or a false
     * success flag leaves the base time untouched.
     */
    public void loadSeverTime(Context mContext) {
        httpUtils = getHttpUtils(mContext);
        httpUtils.send(HttpRequest.HttpMethod.GET, Urls.getInstance().queryServerTime(), null,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String result = EncryptUtil.decryptBASE64(responseInfo.result);

                        if (StringUtils.isNotBlank(result)) {
                            try {
                                JSONObject jsonObj = JSON.parseObject(result);
                                if (jsonObj.getBoolean("success")) {
                                    JSONObject dataObj = jsonObj.getJSONObject("data");
                                    String serverTime = dataObj.getString("time");
                                    // The zone ID sits in a nested timeZone object inside data,
                                    // beside the time string.
                                    String timeZoneId = dataObj.getJSONObject("timeZone").getString("ID");
                                    TimeUtil.getInstance().setBaseTime(serverTime, timeZoneId);
                                } else {
                                    Log.e("serverTime", "data error");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }


                    @Override
                    public void onFailure(HttpException error, String msg) {

                    }
                });
    }

    /**
     * Looks up the BaseUserInfo whose id equals the userId cookie; null when no row matches or the
     * query fails.
     */
    public BaseUserInfo getCurrentUser(Context mContext) {
        String userId = CookieUtil.getCookieValue(mContext, "userId");
        try {
            return DbUtils.create(mContext).findFirst(Selector.from(BaseUserInfo.class).where(WhereBuilder.b("id", "=", userId)));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void loadUserInfoData(Context mContext) {
        httpUtils = getHttpUtils(mContext);
        httpUtils.send(HttpRequest.HttpMethod.GET, Urls.getInstance().getUserData(), null,
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        LogUtils.i("start load userinfo");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String result = EncryptUtil.decryptBASE64(responseInfo.result);

                        if (StringUtils.isNotBlank(result)) {
                            try {
                                JSONObject jsonObj = JSON.parseObject(result);
                                // A false success flag is dropped silently here, unlike the
                                // block-list call, which logs it.
                                if (jsonObj.getBoolean("success")) {
                                    JSONObject data = jsonObj.getJSONObject("data");
                                    StoreDataTask st = new StoreDataTask(data);
                                    st.execute();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }


                    @Override
                    public void onFailure(HttpException error, String msg) {
                        LogUtils.e(msg);
                    }

                    class StoreDataTask extends AsyncTask<String, Integer, String> {
                        private JSONObject data;

                        public StoreDataTask(JSONObject data) {
                            this.data = data;
                        }

                        @Override
                        protected void onPreExecute() {
                            Log.i(TAG, "onPreExecute() called");
                        }

                        @Override
                        protected String doInBackground(String... params) {
                            Log.i(TAG, "doInBackground(Params... params) called");
                            // Runs the task's own storeData, which maps the response object to one
                            // BaseUserInfo row.
                            storeData(data);
                            return null;
                        }

                        @Override
                        protected void onProgressUpdate(Integer... progresses) {
                            Log.i(TAG, "onProgressUpdate(Progress... progresses) called");
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            Log.i(TAG, "onPostExecute(Result result) called");
                        }

                        @Override
                        protected void onCancelled() {
                            Log.i(TAG, "onCancelled() called");
                        }

                        /**
                         * id and username both come from userDetail.userId, nick from
                         * userDetail.nickName, and the avatar from the top-level headPic. A
                         * blockMe of "1" stores isRejected 1, the value isRejectByTarget checks
                         * for.
                         */
                        private void storeData(JSONObject data) {
                            JSONObject userData = data.getJSONObject("userDetail");
                            String picUrl = data.getString("headPic");
                            BaseUserInfo userInfo = new BaseUserInfo();
                            userInfo.setId(userData.getString("userId"));
                            userInfo.setNick(userData.getString("nickName"));
                            userInfo.setUsername(userData.getString("userId"));
                            // If blockMe is missing or empty, isRejected is left at whatever
                            // BaseUserInfo starts with.
                            if (!CommonUtils.isNullOrEmpty(data.getString("blockMe"))) {
                                userInfo.setIsRejected(Integer.parseInt(data.getString("blockMe")));
                            }
                            userInfo.setUserAvatar(picUrl);

                            try {
                                // saveOrUpdate writes a new row or updates the existing one for
                                // the same key, so repeated loads don't add duplicates.
                                DbUtils.create(mContext).saveOrUpdate(userInfo);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
    }

    /**
     * Deletes every BlockUser row before saving, so the server's list replaces the local one
     * completely, and an empty list clears it.
     */
    private void storeData(Context mContext, List<BlockUser> tempList) {
        try {
            Log.e("list", tempList.size() + "");
            DbUtils.create(mContext).deleteAll(BlockUser.class);
            DbUtils.create(mContext).saveOrUpdateAll(tempList);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

}
