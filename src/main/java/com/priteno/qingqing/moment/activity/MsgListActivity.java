/*
 * Lists the comments the current user has received, twenty per page, in a pull-to-refresh
 * XListView, and opens a row's comment thread when it is tapped. getMsgList sends the paged GET:
 * queryType 0 (first load and pull refresh) replaces the list and toggles the empty-state view,
 * while queryType 1 (load more) appends. pageIndex is shared by onRefresh, onLoadMore and the
 * callbacks: refresh resets it to 1, and load-more raises it, lowering it again when that page is
 * empty or fails. The last refresh time is kept in SharedPreferences and shown in the list header.
 * dataLoaded decides whether leaving the screen reports RESULT_OK.
 */
package com.priteno.qingqing.moment.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.XListView;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.IntervalUtil;
import com.priteno.core.utils.JsonPluginsUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.moment.adapter.ReceivedCommentItemAdapter;
import com.priteno.qingqing.moment.po.ReceivedComment;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@ContentView(R.layout.activity_msg_list)
public class MsgListActivity extends BaseActivity implements XListView.IXListViewListener {

    @ViewInject(R.id.comment_list)
    private XListView commentList;

    /**
     * Untyped list shared with the adapter; getMsgList clears and refills it for a reload and
     * appends to it for a further page.
     */
    private List commentDataList = new ArrayList();

    private ReceivedCommentItemAdapter commentItemAdapter;

    private HttpUtils httpUtils;
    //页码
    private int pageIndex = 1;

    //no result linear.
    @ViewInject(R.id.no_result_tip_linear)
    private View noResultTipLinear;

    /**
     * Set to true after the first successful replacing query and never reset, so from then on both
     * back paths return RESULT_OK to the caller.
     */
    private boolean dataLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        // mShare has to be assigned here, before setRefreshTime below reads from it.
        mShare = getSharedPreferences("userinfo_share_prefrence", Activity.MODE_PRIVATE);

        initAdapter();
        // Loads page 1 (pageIndex starts at 1) as a replacing query; setRefreshTime(false) then
        // only displays the stored time without overwriting it.
        getMsgList(0);
        setRefreshTime(false);
    }

    private void initAdapter() {
        commentItemAdapter = new ReceivedCommentItemAdapter(this,commentDataList);
        commentList.setAdapter(commentItemAdapter);
        commentList.setXListViewListener(this);
        commentList.setItemsCanFocus(false);
        commentList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        commentList.setPullRefreshEnable(true);
        commentList.setPullLoadEnable(true);
        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The tapped position is reduced by one before it is used as the adapter index;
                // that item's talkId is handed to CommentListActivity.
                ReceivedComment item = (ReceivedComment)commentItemAdapter.getItem(position - 1);
                Intent intent = new Intent(MsgListActivity.this, CommentListActivity.class);
                intent.putExtra("talkId", item.getTalkId());
                startActivity(intent);
            }
        });
    }

    @OnClick({ R.id.top_menu_back,R.id.refresh_linear_btn })
    private void onClickListener(View v) {
        int vId = v.getId();
        if (vId == R.id.top_menu_back) {
                if(dataLoaded) setResult(RESULT_OK);
                finish();
        }
        if(vId == R.id.refresh_linear_btn){
            // Triggers the list's own refresh instead of calling getMsgList directly.
            commentList.startRefresh();
        }

    }

    //处理返回按键的方法
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if(dataLoaded) setResult(RESULT_OK);
            this.finish();
            // Back is handled entirely here: the result is set only once data has loaded, and the
            // key event is not passed on to the superclass.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 接收到的评论数据.
     */
    private void getMsgList(final int queryType){
        showProgressDialog("提示", "加载中...", null);
        RequestParams params = new RequestParams();
        // Page size is fixed at 20, and the page number is read from pageIndex, which the caller
        // has already adjusted before this call.
        params.addQueryStringParameter("pageSize", "20");
        params.addQueryStringParameter("index", ""+pageIndex);
        getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().queryAllMessageList(), params, new RequestCallBack<String>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Both the refresh and the load-more indicators are stopped regardless of
                // queryType, so neither keeps spinning after any response.
                commentList.stopRefresh();
                commentList.stopLoadMore();
                hideAlertDialog();
                String result = responseInfo.result;
                result = EncryptUtil.decryptBASE64(responseInfo.result);
                if (StringUtils.isNotBlank(result)) {
                    JSONObject jsonObj = JSON.parseObject(result);
                    if (jsonObj.getBoolean("success")) {
                        JSONArray dataRows = jsonObj.getJSONObject("data").getJSONArray("rows");
                        // For a further page, an empty "rows" array marks the end, and pageIndex
                        // is rolled back so the next load-more asks for the same page again. For
                        // example, after a refresh pageIndex is 1; onLoadMore raises it to 2; if
                        // page 2 is empty it returns to 1, so the next attempt requests index 2
                        // again.
                        if(queryType == 1){
                            if(dataRows.size() > 0){
                                List<ReceivedComment> dataList = JsonPluginsUtil.jsonToBeanList(dataRows.toJSONString(), ReceivedComment.class);
                                commentDataList.addAll(dataList);
                                commentItemAdapter.notifyDataSetChanged();

                            }else{
                                pageIndex--;
                                Toast.makeText(MsgListActivity.this, "已经是最后一页", Toast.LENGTH_SHORT).show();
                            }

                        }else {
                            // A replacing query swaps the whole list for page 1, then shows either
                            // the list or the no-result view depending on whether any rows came
                            // back.
                            dataLoaded = true;
                            List<ReceivedComment> dataList = JsonPluginsUtil.jsonToBeanList(dataRows.toJSONString(), ReceivedComment.class);
                            commentDataList.clear();
                            commentDataList.addAll(dataList);
                            commentItemAdapter.notifyDataSetChanged();
                            if(dataList.size() > 0) {
                                noResultTipLinear.setVisibility(View.GONE);
                                commentList.setVisibility(View.VISIBLE);
                            }else{
                                noResultTipLinear.setVisibility(View.VISIBLE);
                                commentList.setVisibility(View.GONE);
                            }
                        }

                    }else{
                        // A false success flag only shows the error toast; the list, the empty
                        // view and pageIndex stay as they were.
                        Toast.makeText(MsgListActivity.this,"获取信息错误",Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                LogUtils.e(msg);
                commentList.stopRefresh();
                commentList.stopLoadMore();
                hideAlertDialog();
                // Only a load-more raised pageIndex before sending, so only that case is rolled
                // back when the request fails.
                if(queryType == 1){
                    pageIndex--;
                }
                Toast.makeText(MsgListActivity.this,"获取信息错误",Toast.LENGTH_SHORT).show();
            }
        });
    }
    private static String MESSAGE_LIST_REFRESH_TIME = "msg_list_fresh_time";
    private SharedPreferences mShare;
    /**
     * 设置刷新时间
     */
    private void setRefreshTime(boolean flag){
        // The stored value is read before any new time is written, so after a pull refresh the
        // header shows the time of the previous refresh. When nothing is stored yet, it shows the
        // fixed "just now" text.
        String refreshTime = mShare.getString(MESSAGE_LIST_REFRESH_TIME,"");
        if(StringUtils.isNotEmpty(refreshTime) && StringUtils.isNotBlank(refreshTime)){
            commentList.setRefreshTime(IntervalUtil.getInterval(refreshTime, true));
        }else{
            commentList.setRefreshTime("刚刚");
        }
        if(flag) {
            //将刷新时间存入SharePreference
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
            SharedPreferences.Editor editor = mShare.edit();//获取编辑器
            editor.putString(MESSAGE_LIST_REFRESH_TIME, df.format(new java.util.Date()));
            editor.commit();//提交修改
        }
    }

    @Override
    protected HttpUtils getHttpUtils() {
        // Built once with the app's cookie store, so all page requests share one client.
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
            httpUtils.configCookieStore(CookieUtil.getCookies(this));
            httpUtils.configCurrentHttpCacheExpiry(3 * 1000);
        }
        return httpUtils;
    }

    @Override
    public void onRefresh() {
       // A refresh always restarts from page 1 and replaces the list, then records the current
       // time as the latest refresh.
       pageIndex = 1;
       getMsgList(0);
       setRefreshTime(true);
    }

    @Override
    public void onLoadMore() {
        // Incremented before requesting and rolled back if the page comes back empty or the
        // request fails.
        pageIndex++;
        getMsgList(1);
    }

}
