/*
 * Shows, in a grid, the users who liked one talk. onCreate reads the talk id from the launching
 * intent and binds an adapter over favourList. It then sends one GET, whose response is decoded
 * with EncryptUtil.decryptBASE64, parsed as JSON and appended to that same list. The HTTP client
 * is created lazily in getHttpUtils with the app's cookies. The progress dialog opened before the
 * request is closed in both the success and the failure callback.
 */
package com.priteno.qingqing.moment.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.JsonPluginsUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.moment.adapter.FavourAdapter;
import com.priteno.qingqing.moment.po.FavourUser;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 按赞的用户列表.
 */
@ContentView(R.layout.activity_favour_list)
public class FavourListActivity extends BaseActivity {

    @ViewInject(R.id.favorgridview)
    private GridView gridView;

    private HttpUtils httpUtils;

    FavourAdapter adapter;

    private String talkId;

    /**
     * Backing list for the grid: it is handed to the adapter once and afterwards only appended to
     * in place, which is why the adapter is notified after each change.
     */
    List<FavourUser> favourList = new ArrayList<FavourUser>();
    @ViewInject(R.id.top_menu_back)
    private LinearLayout toBackBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection fills gridView and toBackBtn from their annotations, so it has to run before
        // gridView is used on the following lines.
        ViewUtils.inject(this);
        talkId = getIntent().getStringExtra("talkId");
        adapter = new FavourAdapter(favourList,this);
        gridView.setAdapter(adapter);
        // Runs after the adapter is attached, so the response can be appended to favourList and
        // shown at once.
        loadhttpdata();
    }
    @OnClick({R.id.top_menu_back })
    private void onClickListener(View v) {
        if (v.getId() == R.id.top_menu_back)
            finish();

    }
    @Override
    protected HttpUtils getHttpUtils() {
        // Built on first use and then reused, so every request from this screen carries the same
        // cookie store taken from CookieUtil.
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
            httpUtils.configCookieStore(CookieUtil.getCookies(this));
            httpUtils.configCurrentHttpCacheExpiry(3 * 1000);
        }
        return httpUtils;
    }
    private void loadhttpdata(){
        showProgressDialog("提示", "加载中...",null);
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("talkId",talkId);
        getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().getfavourList(), params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                hideAlertDialog();
                String result = responseInfo.result;
                result = EncryptUtil.decryptBASE64(responseInfo.result);
                // A blank decoded body, a false success flag or malformed JSON all leave the grid
                // unchanged and show no message; only a transport failure reaches the toast in
                // onFailure.
                if (StringUtils.isNotBlank(result)) {
                    try {
                        JSONObject jsonObj = JSON.parseObject(result);
                        if (jsonObj.getBoolean("success")) {
                            JSONArray datalist = jsonObj.getJSONArray("data");
                            // The "data" array is converted to FavourUser beans and added after
                            // any existing entries, so each call of loadhttpdata adds its rows on
                            // top of what is already listed.
                            List<FavourUser> tempList = JsonPluginsUtil.jsonToBeanList(datalist.toString(), FavourUser.class);
                            FavourListActivity.this.favourList.addAll(tempList);
                            FavourListActivity.this.adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(HttpException error, String msg) {
                hideAlertDialog();
                Toast.makeText(FavourListActivity.this, "数据加载失败，请返回重新加载", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
