/*
 * Lets the user pick a topic from three sources: a server list of hot topics, the three most
 * recently used topics kept in a local database, or a new name typed in the search bar. Every
 * selection path goes through setActivityResult. It puts topicName and topicId in the result
 * intent and starts a StoreDataTask that writes the choice to the local database in the
 * background, after which the screen finishes. Typed names are returned with an empty topicId. The
 * HTTP and database helpers are created lazily and reused for the life of the activity.
 */
package com.priteno.qingqing.moment.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.easemob.applib.utils.CommonUtils;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.LinearListView.LinearListView;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.JsonPluginsUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.moment.adapter.TopicItemAdapter;
import com.priteno.qingqing.moment.po.RecentTopic;
import com.priteno.qingqing.moment.po.Topic;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 话题选择页面.
 */
@ContentView(R.layout.activity_topic)
public class TopicActivity extends BaseActivity {

    private HttpUtils httpUtils;

    /**
     * Backing list for the recent-topics view; loadRecentUsedTopics clears it and refills it from
     * the database.
     */
    private List<RecentTopic> recentTopicDataList;

    @ViewInject(R.id.recent_topic_list)
    private LinearListView recentListView;
    private TopicItemAdapter recentTopicAdapter;

    @ViewInject(R.id.hot_topic_list)
    private LinearListView hotTopicListView;
    private TopicItemAdapter hotTopicAdapter;

    /**
     * Backing list for the hot-topics view; loadHotTopics replaces its contents with the first
     * page from the server.
     */
    private List<Topic> hotTopicDataList;

    @ViewInject(R.id.search_bar)
    private EditText searchBarTxt;

    @ViewInject(R.id.top_menu_add_topic)
    private LinearLayout addTopicBtn;

    //获取数据库工具类
    private DbUtils dbUtils;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);

        // The adapters and lists must exist before the two loaders run, because both loaders write
        // into the lists and notify these adapters. Recent topics are read synchronously here,
        // while hot topics arrive later in a callback.
        initAdapter();
        loadHotTopics();
        loadRecentUsedTopics();
        searchBarTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean handle = false;
                // Only the Done action is consumed. With an empty search text the keyboard is
                // still hidden, but the screen stays open and no result is set.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    handle = true;
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService( Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制隐藏键盘
                    if(!CommonUtils.isNullOrEmpty(searchBarTxt.getText().toString())){
                        // A typed topic has no server id, so an empty topicId is returned, and
                        // saveLocalUsedTopic stores that record under its name instead.
                        setActivityResult(true, searchBarTxt.getText().toString(), "");
                        finish();
                    }
                }
                return handle;
            }
        });
    }

    @Override
    protected HttpUtils getHttpUtils() {
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
            httpUtils.configCookieStore(CookieUtil.getCookies(this));
            httpUtils.configCurrentHttpCacheExpiry(3 * 1000);
        }

        return httpUtils;
    }

    @OnClick({ R.id.top_menu_back , R.id.top_menu_add_topic})
    private void onClickListener(View v) {
        int vId = v.getId();
        // Behaves like pressing Done in the search bar: a non-empty text is returned as a new
        // topic with an empty id.
        if (vId == R.id.top_menu_add_topic) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService( Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制隐藏键盘
                if(!CommonUtils.isNullOrEmpty(searchBarTxt.getText().toString())){
                    setActivityResult(true, searchBarTxt.getText().toString(), "");
                    finish();
                }
        }
        if (vId == R.id.top_menu_back) {
            finish();
        }
    }

    /**
     * With valid false, the caller gets RESULT_CANCELED and an intent with no extras, and nothing
     * is stored. With valid true, the result is RESULT_OK and the topic is also saved as recently
     * used.
     */
    private void setActivityResult(boolean valid, String topicName, String topicId){
        int resultCode = RESULT_CANCELED;
        Intent resultIntent = new Intent();
        if(valid){
            resultCode = RESULT_OK;
            resultIntent.putExtra("topicName",topicName);
            resultIntent.putExtra("topicId",topicId);
            StoreDataTask sdt = new StoreDataTask(topicName, topicId);
            // The database write runs in doInBackground, off the UI thread, so the result is set
            // and the activity may finish before the record is saved.
            sdt.execute();
        }
        setResult(resultCode,resultIntent);
    }

    private void initAdapter() {
        hotTopicDataList = new ArrayList<Topic>();
        hotTopicAdapter = new TopicItemAdapter(this,hotTopicDataList);
        hotTopicListView.setAdapter(hotTopicAdapter);
        hotTopicListView.setOnItemClickListener(new LinearListView.OnItemClickListener() {
            @Override
            public void onItemClick(LinearListView parent, View view, int position, long id) {
                // Hot topics come from the server with their server id, which is returned as
                // topicId.
                Topic topic = (Topic)hotTopicAdapter.getItem(position);
                setActivityResult(true, topic.getName(), topic.getId());
                finish();
            }
        });

        recentTopicDataList = new ArrayList<RecentTopic>();
        recentTopicAdapter = new TopicItemAdapter(this,recentTopicDataList);
        recentListView.setAdapter(recentTopicAdapter);
        recentListView.setOnItemClickListener(new LinearListView.OnItemClickListener() {
            @Override
            public void onItemClick(LinearListView parent, View view, int position, long id) {
                // Recent topics keep the server id in topicId, separate from their database id, so
                // that stored id (possibly empty) is what gets returned.
                RecentTopic topic = (RecentTopic)recentTopicAdapter.getItem(position);
                setActivityResult(true, topic.getName(), topic.getTopicId());
                finish();
            }
        });
    }

    private List<RecentTopic> loadRecentUsedTopics(){
        List<RecentTopic> dataList = null;
        try {
            // Selects at most three records ordered by addTime with the descending flag set.
            // addTime is written as fixed-width yyyyMMddHHmmss digits, so string order matches
            // time order and the latest picks come first.
            dataList = getDbUtils().findAll(Selector.from(RecentTopic.class).orderBy("addTime",true).limit(3));
            // On a null result or a database error the list keeps its previous contents; the
            // method returns the query result, or null if the query threw.
            if(dataList != null){
                recentTopicDataList.clear();
                recentTopicDataList.addAll(dataList);
                recentTopicAdapter.notifyDataSetChanged();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return dataList;
    }

    private void loadHotTopics(){
        RequestParams params = new RequestParams();
        // Only the first page of 20 hot topics is requested; this screen has no paging.
        params.addQueryStringParameter("index", "1");
        params.addQueryStringParameter("pageSize", "20");
        getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().getHotTopics(), params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                hideAlertDialog();
                String result = responseInfo.result;
                result = EncryptUtil.decryptBASE64(responseInfo.result);
                Log.i("response",result);
                if (StringUtils.isNotBlank(result)) {
                    try {
                        JSONObject jsonObj = JSON.parseObject(result);
                        // When success is false, the server's "msg" text is shown as a toast; a
                        // blank body produces nothing, and malformed JSON is only printed as a
                        // stack trace.
                        if (jsonObj.getBoolean("success")) {
                            hotTopicDataList.clear();
                            hotTopicDataList.addAll(JsonPluginsUtil.jsonToBeanList(jsonObj.getJSONObject("data").getJSONArray("rows").toString(), Topic.class));
                            hotTopicAdapter.notifyDataSetChanged();
                        }else{
                            Toast.makeText(TopicActivity.this,jsonObj.getString("msg"),Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                hideAlertDialog();
            }
        });
    }

    @Override
    protected DbUtils getDbUtils(){
        // Created on first use and shared by the recent-topic query and the background save.
        if(dbUtils == null){
            dbUtils = DbUtils.create(this);
        }
        return dbUtils;
    }

    private void saveLocalUsedTopic(String topicName, String topicId){
        RecentTopic topic = new RecentTopic();
        topic.setName(topicName);
        // The database id is the server id when there is one, and otherwise the name. Picking the
        // same topic again therefore reuses the same id in saveOrUpdate, with a fresh addTime; for
        // example, a typed name "abc" is stored with id "abc" and topicId "".
        topic.setId(!CommonUtils.isNullOrEmpty(topicId) ? topicId : topicName);
        topic.setTopicId(topicId);
        SimpleDateFormat normalSd = new SimpleDateFormat("yyyyMMddHHmmss");
        String normalDateStr = normalSd.format(new java.util.Date());
        topic.setAddTime(normalDateStr);
        try {
            getDbUtils().saveOrUpdate(topic);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries one selection to a background thread. The name and id are captured at construction,
     * and execute is called with no arguments, which doInBackground does not read.
     */
    private class StoreDataTask extends AsyncTask<String, Integer, String> {
        private String topicName, topicId;
        public StoreDataTask(String topicName,String topicId){
            this.topicName = topicName;
            this.topicId = topicId;
        }
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {
            saveLocalUsedTopic(topicName,topicId);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onCancelled() {
        }
    }

}
