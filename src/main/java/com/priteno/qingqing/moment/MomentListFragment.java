/*
 * Shows a three-tab feed of moments (all, focus, hot) inside a pager, where each tab has its own
 * pull-to-refresh list, adapter, backing list, empty-result panel and stored refresh time. The
 * shared fields queryKind and pageIndex decide which tab every load, banner insert, cache read and
 * refresh label acts on, so they must be set (by switchTag or the handler) before those calls. A
 * paged GET returns Base64-encoded JSON, which is decoded and parsed into FreshNewsItem rows and
 * shown. On a first-page load the parsed rows are also written to the local database by a
 * background task, and loadData reads that cache back before going to the network. After a full
 * reload a list of recommended topics is inserted into the tab's list as one extra row. Detail
 * pages, delete and report confirmations and the unread-message panel are driven through mHandler,
 * which is handed to every adapter and to the plugin.
 */
package com.priteno.qingqing.moment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.easemob.applib.utils.CommonUtils;
import com.easemob.chat.EMChatManager;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.widget.IndexViewPager;
import com.priteno.core.ui.widget.XListView;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.IntervalUtil;
import com.priteno.core.utils.JsonPluginsUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.moment.activity.CommentListActivity;
import com.priteno.qingqing.moment.activity.CreateNewMomentActivity;
import com.priteno.qingqing.moment.activity.MsgListActivity;
import com.priteno.qingqing.moment.adapter.FreshNewsListItemAdapter;
import com.priteno.qingqing.moment.po.FreshNewsItem;
import com.priteno.qingqing.moment.po.MyAttitudeExtPojo;
import com.priteno.qingqing.moment.po.RecommendTopic;
import com.priteno.qingqing.moment.po.TalkAttitudeExtPojos;
import com.priteno.qingqing.moment.po.TalkExtPojo;
import com.priteno.qingqing.moment.po.TalkPicPojos;
import com.priteno.qingqing.pomeloClient.PomeloMsgManager;
import com.priteno.qingqing.record.adapter.ViewPagerAdapter;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.db.sqllite.Selector;
import com.valtano.xutils.db.sqllite.SqlInfo;
import com.valtano.xutils.db.table.TableUtils;
import com.valtano.xutils.exception.DbException;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * All three XListViews share this one fragment as their listener, so onRefresh and onLoadMore act
 * on the tab held in queryKind, not on whichever list fired the callback.
 */
@ContentView(R.layout.moment_list_layout)
public class MomentListFragment extends Fragment implements XListView.IXListViewListener {

    public static final String TAG = "MomentListFragment";

    /**
     * Request code for the create-moment page; a RESULT_OK result starts a pull refresh of the
     * all-tab list.
     */
    public static int REQUEST_PUBLISH_NEW_MOMENT = 1000;

    /**
     * Its value 1001 is also the literal request code the handler's case 100 uses, so results from
     * both launch paths reach onActivityResult under the same code and run both of its 1001
     * checks.
     */
    public static int REQUEST_VIEW_ALL_MESSAGE = 1001;

    /**
     * Request code for the comment page opened by an item click; a RESULT_OK result reloads the
     * current tab through loadData.
     */
    public static final int REQUEST_VIEW_DETAIL = 1003;

    /**
     * Index in a tab's backing list where the topic row goes. The all tab only receives it when
     * the list holds more than two entries; the other tabs use it only above six entries.
     */
    public static final int BANNER_POSITION = 2 ;

    /**
     * Message codes handled by mHandler: 10 refreshes the unread text, 11 starts a detail intent,
     * 12 and 13 ask for confirmation before a delete or a report. The handler also takes the
     * literal codes 0 and 100.
     */
    public static final int REFRESH_MSG_NUM_TIPS = 10;

    public static final int MSG_VIEW_DETAIL_PAGE = 11;

    public static final int REMOVE_INFO_TAG = 12;

    public static final int REPORT_INFO_TAG = 13;

    /**
     * The visibility of each header's second child (index 1) marks the selected tab; switchTag
     * shows it on one header and hides it on the other two.
     */
    @ViewInject(R.id.all_news_info_tag)
    private LinearLayout allNewsInfoTag;

    @ViewInject(R.id.focus_news_info_tag)
    private LinearLayout focusNewsInfoTag;

    @ViewInject(R.id.hot_news_info_tag)
    private LinearLayout hotNewsInfoTag;

    /**
     * Holds the three inflated pages in tab order, built once in initPageAdapter.
     */
    private ViewPagerAdapter pageAdapter;

    /**
     * Pager positions 0, 1 and 2 match queryKind 1, 2 and 3, which switchTag relies on when it
     * calls setCurrentItem.
     */
    @ViewInject(R.id.page_index_view)
    private IndexViewPager pageIndexViewer;

    @ViewInject(R.id.to_create_new_moment)
    private LinearLayout toCreateNewMoment;

    /**
     * Shown only when the unread moment-message count is above zero; the count is re-read in
     * onCreateView, onRefresh, the REFRESH_MSG_NUM_TIPS message and onHiddenChanged.
     */
    @ViewInject(R.id.un_read_linear)
    private LinearLayout unReadLinear;

    @ViewInject(R.id.un_read_msg_txt)
    private TextView unReadMsgTxt;

    private XListView allInfoListView;

    private XListView focusInfoListView;

    private XListView hotInfoListView;

    private FreshNewsListItemAdapter allInfoAdapter;

    /**
     * Each backing list is the same object handed to its adapter, so the code always mutates it in
     * place and calls notifyDataSetChanged. The lists are raw because they hold FreshNewsItem rows
     * plus, after loadBannerInfos, one List of RecommendTopic.
     */
    private List allInfoDataList;

    private FreshNewsListItemAdapter focusInfoAdapter;

    private List focusInfoDataList;

    private FreshNewsListItemAdapter hotInfoAdapter;

    private List hotInfoDataList;

    /**
     * Preferences holding the three tabs' last refresh times as "yyyy-MM-dd HH:mm:ss" strings;
     * must be opened before initPageAdapter because setRefreshTime reads it.
     */
    private SharedPreferences mShare;

    /**
     * Set by switchTag after a tab's first selection so later selections skip the network load.
     * All three start false, so even the all tab, already filled by onCreateView, loads page 1
     * again the first time its header is clicked.
     */
    private boolean allInitFlag = false;

    private boolean focusInitFlag = false;

    private boolean hotInitFlag = false;

    /**
     * Selected tab, 1 for all, 2 for focus, 3 for hot. It is sent to the server as queryType,
     * stamped on cached talks of tabs 2 and 3, and picks the preference key and list in every
     * tab-specific method.
     */
    private int queryKind = 1;

    /**
     * 1-based page number of the current tab, reset to 1 by every full reload and raised by
     * onLoadMore.
     */
    private int pageIndex = 1;

    /**
     * Saved page number per tab, indexed by queryKind minus one; switchTag swaps pageIndex in and
     * out of it.
     */
    private int[] tabPageIndexes = {1, 1, 1};

    /**
     * One preference key per tab; setRefreshTime and getRefreshTimeGap choose among them by
     * queryKind, with anything other than 1 or 2 falling to the hot key.
     */
    public static final String MOMENT_LIST_REFRESH_TIME = "momentListRefreshTime";

    public static final String MOMENT_FOCUS_LIST_REFRESH_TIME = "momentFocusListRefreshTime";

    public static final String MOMENT_HOT_LIST_REFRESH_TIME = "momentHotListRefreshTime";

    /**
     * Empty-result panels of pages 0, 1 and 2; loadHttpData shows a panel in place of its list
     * when a full reload returns no rows.
     */
    public LinearLayout noresultLinear;

    public LinearLayout noresultLinear01;

    public LinearLayout noresultLinear02;

    /**
     * Supplies the HTTP and database helpers used by every request and cache call, and receives
     * mHandler and UI refresh requests.
     */
    private MomentPluginI momentPlugin;

    /**
     * The plugin must be non-null: initPageAdapter calls it for the helpers before any data is
     * loaded.
     */
    public MomentListFragment(MomentPluginI momentPlugin) {
        this.momentPlugin = momentPlugin;
    }

    /**
     * Inflates main_list once per tab, finds the list and empty panel in each page, pairs every
     * list with a fresh adapter over a new empty backing list, then gives the three pages to the
     * pager in tab order. It must run after view injection because it uses pageIndexViewer, and
     * before loadData because loads write into the lists created here.
     */
    private void initPageAdapter() {
        List<View> viewList = new ArrayList<View>();
        View v01 = LayoutInflater.from(getActivity()).inflate(R.layout.main_list, null);
        View v02 = LayoutInflater.from(getActivity()).inflate(R.layout.main_list, null);
        View v03 = LayoutInflater.from(getActivity()).inflate(R.layout.main_list, null);
        allInfoListView = (XListView) v01.findViewById(R.id.list_view);
        focusInfoListView = (XListView) v02.findViewById(R.id.list_view);
        hotInfoListView = (XListView) v03.findViewById(R.id.list_view);
        // Only the all list starts visible; switchTag toggles the three lists from then on.
        focusInfoListView.setVisibility(View.GONE);
        hotInfoListView.setVisibility(View.GONE);
        /**
         * 无数据提示框
         */
        noresultLinear = (LinearLayout) v01.findViewById(R.id.no_result_tip_linear);
        noresultLinear01 = (LinearLayout) v02.findViewById(R.id.no_result_tip_linear);
        noresultLinear02 = (LinearLayout) v03.findViewById(R.id.no_result_tip_linear);

        allInfoDataList = new ArrayList();
        focusInfoDataList = new ArrayList();
        hotInfoDataList = new ArrayList();
        // All three adapters get the same mHandler, so item actions raised inside rows come back
        // to this fragment's handler.
        allInfoAdapter = new FreshNewsListItemAdapter(getActivity(), allInfoDataList, momentPlugin.getHttpUtils(), momentPlugin.getDbUtils(), mHandler);
        focusInfoAdapter = new FreshNewsListItemAdapter(getActivity(), focusInfoDataList, momentPlugin.getHttpUtils(), momentPlugin.getDbUtils(), mHandler);
        hotInfoAdapter = new FreshNewsListItemAdapter(getActivity(), hotInfoDataList,  momentPlugin.getHttpUtils(), momentPlugin.getDbUtils(), mHandler);
        initXListView(allInfoListView, allInfoAdapter, noresultLinear.findViewById(R.id.refresh_linear_btn));
        initXListView(focusInfoListView, focusInfoAdapter, noresultLinear01.findViewById(R.id.refresh_linear_btn));
        initXListView(hotInfoListView, hotInfoAdapter, noresultLinear02.findViewById(R.id.refresh_linear_btn));

        // Labels only the current tab's list (the all list at start); the other lists get their
        // label when switchTag calls setRefreshTime after selecting them.
        setRefreshTime(false);

        viewList.add(v01);
        viewList.add(v02);
        viewList.add(v03);
        // Page order must stay all, focus, hot to match the pager positions used by switchTag.
        pageAdapter = new ViewPagerAdapter(viewList);
        pageIndexViewer.setAdapter(pageAdapter);
    }

    /**
     * Wires one tab's list: its adapter, this fragment as refresh and load-more listener, single
     * choice, both pull directions enabled, an item-click handler that opens the comment page, and
     * the empty panel's refresh button, which starts this same list's refresh.
     */
    private void initXListView(XListView listView, FreshNewsListItemAdapter adapter, View refreshBtn) {
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position is shifted down by one before indexing the adapter. The banner
                // row holds a list of topics and opens nothing here.
                if (!(adapter.getItem(i - 1) instanceof FreshNewsItem)) {
                    return;
                }
                // The talk id goes into the intent as "talkId", and the intent is posted to
                // mHandler as MSG_VIEW_DETAIL_PAGE instead of being started here, so it is
                // launched with REQUEST_VIEW_DETAIL and its result reaches onActivityResult.
                FreshNewsItem item = (FreshNewsItem) adapter.getItem(i - 1);
                Intent intent = new Intent(getActivity(), CommentListActivity.class);
                intent.putExtra("talkId", item.getTalkExtPojo().getId());
                Message msg = new Message();
                msg.what = MSG_VIEW_DETAIL_PAGE;
                msg.obj = intent;
                mHandler.sendMessage(msg);
            }
        });
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.startRefresh();
            }
        });
    }

    /**
     * i is 1 for all, 2 for focus and 3 for anything else (hot), the same mapping queryKind uses
     * everywhere. Each tab loads from the network only on its first selection; later selections
     * keep its list. Each tab keeps its own pageIndex in tabPageIndexes.
     */
    private void switchTag(int i) {
        // The outgoing tab's page must be saved before queryKind changes. Example: on the all tab
        // at page 3, selecting hot stores 3 in tabPageIndexes[0] and reads tabPageIndexes[2],
        // which is 1 if hot was never paged.
        tabPageIndexes[queryKind - 1] = pageIndex;
        queryKind = i;
        pageIndex = tabPageIndexes[i - 1];
        // Every branch marks its header, moves the pager, shows only its own list, and loads page
        // 1 on the tab's first selection.
        if (i == 1) {
            allNewsInfoTag.getChildAt(1).setVisibility(View.VISIBLE);
            focusNewsInfoTag.getChildAt(1).setVisibility(View.INVISIBLE);
            hotNewsInfoTag.getChildAt(1).setVisibility(View.INVISIBLE);
            pageIndexViewer.setCurrentItem(0);
            allInfoListView.setVisibility(View.VISIBLE);
            focusInfoListView.setVisibility(View.GONE);
            hotInfoListView.setVisibility(View.GONE);
            if (!allInitFlag) {
                loadHttpData(0);
            }
            allInitFlag = true;
        } else if (i == 2){
            allNewsInfoTag.getChildAt(1).setVisibility(View.INVISIBLE);
            focusNewsInfoTag.getChildAt(1).setVisibility(View.VISIBLE);
            hotNewsInfoTag.getChildAt(1).setVisibility(View.INVISIBLE);
            pageIndexViewer.setCurrentItem(1);
            allInfoListView.setVisibility(View.GONE);
            focusInfoListView.setVisibility(View.VISIBLE);
            hotInfoListView.setVisibility(View.GONE);
            if (!focusInitFlag) {
                loadHttpData(0);
            }
            focusInitFlag = true;
        } else {
            allNewsInfoTag.getChildAt(1).setVisibility(View.INVISIBLE);
            focusNewsInfoTag.getChildAt(1).setVisibility(View.INVISIBLE);
            hotNewsInfoTag.getChildAt(1).setVisibility(View.VISIBLE);
            pageIndexViewer.setCurrentItem(2);
            allInfoListView.setVisibility(View.GONE);
            focusInfoListView.setVisibility(View.GONE);
            hotInfoListView.setVisibility(View.VISIBLE);
            if (!hotInitFlag) {
                loadHttpData(0);
            }
            hotInitFlag = true;
        }
        // Updates the newly selected list's label without storing a new time, because the flag is
        // false.
        setRefreshTime(false);
    }

    /**
     * POSTs the current chat user as reporter, the talk's author and the talk id. The response is
     * Base64-decoded JSON whose "success" field picks the toast, with the server's "msg" logged on
     * failure; a blank or unparsable response shows nothing.
     */
    private void reportIllegalTalk(final FreshNewsItem item) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("reporterId", EMChatManager.getInstance().getCurrentUser());
        params.addBodyParameter("wrongdoerId", item.getTalkExtPojo().getUserId());
        params.addBodyParameter("talkId", item.getTalkExtPojo().getId());
        momentPlugin.getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().reportIllegalTalk(), params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = EncryptUtil.decryptBASE64(responseInfo.result);
                if (StringUtils.isNotBlank(result)) {
                    try {
                        JSONObject jsonObj = JSON.parseObject(result);
                        if (jsonObj.getBoolean("success")) {
                            Toast.makeText(getActivity(), "举报成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "举报失败", Toast.LENGTH_SHORT).show();
                            Log.e(TAG, jsonObj.getString("msg"));
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Log.e("erro",msg);
            }
        });
    }

    /**
     * POSTs the talk id and, on success, drops the talk from the local tables and rebuilds the
     * current tab through loadData.
     */
    private void deleteTalk(final FreshNewsItem item) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("id", item.getTalkExtPojo().getId());
        momentPlugin.getHttpUtils().send(HttpRequest.HttpMethod.POST, Urls.getInstance().deleteTalk(), params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = EncryptUtil.decryptBASE64(responseInfo.result);
                if (StringUtils.isNotBlank(result)) {
                    try {
                        JSONObject jsonObj = JSON.parseObject(result);
                        if (jsonObj.getBoolean("success")) {
                            // The local delete must come before loadData, which reads the cache;
                            // otherwise the deleted talk would be read back into the list. If the
                            // cache is empty afterwards, loadData loads page 1 from the network
                            // instead.
                            removeTalkFromLocal(item.getTalkExtPojo().getId());
                            loadData();
                            Toast.makeText(getActivity(), "删除动态成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "删除动态失败", Toast.LENGTH_SHORT).show();
                            Log.e(TAG, jsonObj.getString("msg"));
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Log.e("erro", msg);
            }
        });
    }

    /**
     * Runs four parameterized deletes bound to the talk id: its attitudes, the talk row (matched
     * on id), its pictures and the current user's attitude. A DbException skips whichever deletes
     * come after the one that failed.
     */
    private void removeTalkFromLocal(String talkId) {
        String removeTalkAttitudesSql = "";
        try {
            removeTalkAttitudesSql = "delete from " + TableUtils.getTableName(TalkAttitudeExtPojos.class) + " where talkId=?";
            String removeTalkSql = "delete from " + TableUtils.getTableName(TalkExtPojo.class) + " where id=?";
            String removeTalkPicsSql = "delete from " + TableUtils.getTableName(TalkPicPojos.class) + " where talkId=?";
            String removeMyAttitudeExtSql = "delete from " + TableUtils.getTableName(MyAttitudeExtPojo.class) + " where talkId=?";
            momentPlugin.getDbUtils().execNonQuery(new SqlInfo(removeTalkAttitudesSql, talkId));
            momentPlugin.getDbUtils().execNonQuery(new SqlInfo(removeTalkSql, talkId));
            momentPlugin.getDbUtils().execNonQuery(new SqlInfo(removeTalkPicsSql, talkId));
            momentPlugin.getDbUtils().execNonQuery(new SqlInfo(removeMyAttitudeExtSql, talkId));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates and injects the layout, opens the preferences, builds the three pages, fills the
     * current tab, shows the unread count, then lets the plugin refresh and registers mHandler
     * with it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.moment_list_layout, null);
        ViewUtils.inject(this, mView);
        mShare = getActivity().getSharedPreferences("userinfo_share_prefrence", Context.MODE_PRIVATE);
        //设置适配器
        initPageAdapter();
        //加载数据
        loadData();
        // Example: a count of 3 shows "3条新消息" and the panel; a count of 0 hides the panel.
        int unReadMsgCount = PomeloMsgManager.getInstance().getTotalUnReadDongtaiMsgCount(getActivity());
        if (unReadMsgCount > 0) {
            unReadMsgTxt.setText(unReadMsgCount + "条新消息");
            unReadLinear.setVisibility(View.VISIBLE);
        } else {
            unReadLinear.setVisibility(View.GONE);
        }
        momentPlugin.refreshUI();
        // onHiddenChanged hands null to the plugin when the fragment is hidden and registers
        // mHandler again when it is shown.
        momentPlugin.setHandler(mHandler);
        return mView;
    }

    /**
     * Fills the current tab from the local cache and adds the banner. Only an empty cache triggers
     * a network load, so a cached tab is not refreshed here. Either way the tab holds page 1 again.
     */
    private void loadData() {
        pageIndex = 1;
        // loadLocalNewsList returns null both when no rows are cached and after a database error,
        // so either case falls through to a network load of page 1.
        List<FreshNewsItem> dataList = loadLocalNewsList();
        if (dataList != null && dataList.size() > 0) {
            if (queryKind == 1) {
                // Clearing and refilling keeps the same list object the adapter was built with;
                // assigning a new list to the field would leave the adapter showing the old one.
                allInfoDataList.clear();
                allInfoDataList.addAll(dataList);
                allInfoAdapter.notifyDataSetChanged();
                loadBannerInfos();
            } else if (queryKind == 2) {
                focusInfoDataList.clear();
                focusInfoDataList.addAll(dataList);
                focusInfoAdapter.notifyDataSetChanged();
                loadBannerInfos();
            } else {
                hotInfoDataList.clear();
                hotInfoDataList.addAll(dataList);
                hotInfoAdapter.notifyDataSetChanged();
                loadBannerInfos();
            }
        } else {
            loadHttpData(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PUBLISH_NEW_MOMENT && resultCode == Activity.RESULT_OK) {
            allInfoListView.startRefresh();
        }
        // The checks are independent ifs. A RESULT_OK under 1001 matches both this check and the
        // REQUEST_VIEW_ALL_MESSAGE one below, so it reloads the tab and also clears the unread
        // messages.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            loadData();
        }
        if (requestCode == REQUEST_VIEW_DETAIL && resultCode == Activity.RESULT_OK) {
            loadData();
        }
        if (requestCode == REQUEST_VIEW_ALL_MESSAGE && resultCode == Activity.RESULT_OK) {
            unReadLinear.setVisibility(View.GONE);
            // Once the message page returns OK, the stored moment messages are deleted and the
            // plugin is asked to refresh, matching the hidden panel.
            PomeloMsgManager.getInstance().deleteDongtaiMsgs(getActivity());//删除动态消息
            momentPlugin.refreshUI();
        }
    }

    /**
     * Bound by annotation to five views: the create and message buttons open pages for a result,
     * and the three headers call switchTag with 1, 2 and 3.
     */
    @OnClick({R.id.to_create_new_moment, R.id.un_read_msg_txt, R.id.all_news_info_tag, R.id.focus_news_info_tag, R.id.hot_news_info_tag})
    private void onClickListener(View v) {
        int vId = v.getId();
        if (vId == R.id.to_create_new_moment) {
            Intent i = new Intent(getActivity(), CreateNewMomentActivity.class);
            startActivityForResult(i, REQUEST_PUBLISH_NEW_MOMENT);
        }
        if (vId == R.id.un_read_msg_txt) {
            Intent i = new Intent(getActivity(), MsgListActivity.class);
            startActivityForResult(i, REQUEST_VIEW_ALL_MESSAGE);
        }
        if (vId == R.id.all_news_info_tag) {
            switchTag(1);
        }
        if (vId == R.id.focus_news_info_tag) {
            switchTag(2);
        }
        if (vId == R.id.hot_news_info_tag) {
            switchTag(3);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void loadHttpData(int queryType) {
        // Example: onLoadMore raises pageIndex from 2 to 3 and passes 1, so index=3 is sent; a
        // refresh passes 0, so pageIndex becomes 1 and index=1 is sent, with pageSize fixed at 20.
        if (queryType != 1) {
            pageIndex = 1;
        }
        RequestParams params = new RequestParams();
        // The server's "queryType" parameter carries queryKind, the selected tab; the method
        // argument only picks the path below: 1 appends a page, any other value replaces the list
        // with page 1.
        params.addQueryStringParameter("queryType", "" + queryKind);
        params.addQueryStringParameter("pageSize", "20");
        params.addQueryStringParameter("index", "" + pageIndex);
        momentPlugin.getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().getTalks(), params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = EncryptUtil.decryptBASE64(responseInfo.result);
                // Indicators stop before the body is checked, so pull spinners also end on a
                // blank, unsuccessful or unparsable response.
                stopAllIndicators();
                if (StringUtils.isNotBlank(result)) {
                    try {
                        JSONObject jsonObj = JSON.parseObject(result);
                        Log.i(TAG, jsonObj.toString());
                        if (jsonObj.getBoolean("success")) {
                            JSONArray dataRows = jsonObj.getJSONObject("data").getJSONArray("rows");
                            if (queryType == 1) {
                                //上滑的时候，只有一种可能。就是从返回的服务器端获得数据，再执行这个逻辑
                                if (dataRows.size() > 0) {
                                    // Load-more pages are parsed with both flags false, so only
                                    // first pages are ever written to the cache.
                                    List<FreshNewsItem> dataList = paraseJsonToFreshNewsItemBean(dataRows, false, false);
                                    if (queryKind == 1) {
                                        // Appends at the end. Example: 20 rows plus the topic row
                                        // make 21 entries, so the next 20 rows go in from index 21
                                        // onward.
                                        allInfoDataList.addAll(allInfoDataList.size(), dataList);
                                        allInfoAdapter.notifyDataSetChanged();
                                    } else if (queryKind == 2) {
                                        focusInfoDataList.addAll(focusInfoDataList.size(), dataList);
                                        focusInfoAdapter.notifyDataSetChanged();
                                    } else {
                                        hotInfoDataList.addAll(hotInfoDataList.size(), dataList);
                                        hotInfoAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    // An empty page steps pageIndex back, so the next load-more
                                    // asks for the same page again.
                                    pageIndex--;
                                    Toast.makeText(getActivity(), "已经是最后一页", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // A full reload parses with both flags true: in the background the
                                // cache tables are cleared and rewritten with this page's rows,
                                // but only for tables that receive at least one row.
                                List<FreshNewsItem> dataList = paraseJsonToFreshNewsItemBean(dataRows, true, true);
                                if (queryKind == 1) {
                                    allInfoDataList.clear();
                                    allInfoDataList.addAll(dataList);
                                    allInfoAdapter.notifyDataSetChanged();
                                    // An empty result hides the list and shows the empty panel; a
                                    // non-empty result reverses this, so a later refresh that
                                    // finds rows shows the list again.
                                    if (dataList.size() == 0) {
                                        noresultLinear.setVisibility(View.VISIBLE);
                                        allInfoListView.setVisibility(View.GONE);
                                    } else {
                                        noresultLinear.setVisibility(View.GONE);
                                        allInfoListView.setVisibility(View.VISIBLE);
                                    }
                                } else if (queryKind == 2) {
                                    focusInfoDataList.clear();
                                    focusInfoDataList.addAll(dataList);
                                    focusInfoAdapter.notifyDataSetChanged();
                                    if (dataList.size() == 0) {
                                        noresultLinear01.setVisibility(View.VISIBLE);
                                        focusInfoListView.setVisibility(View.GONE);
                                    } else {
                                        noresultLinear01.setVisibility(View.GONE);
                                        focusInfoListView.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    hotInfoDataList.clear();
                                    hotInfoDataList.addAll(dataList);
                                    hotInfoAdapter.notifyDataSetChanged();
                                    if (dataList.size() == 0) {
                                        noresultLinear02.setVisibility(View.VISIBLE);
                                        hotInfoListView.setVisibility(View.GONE);
                                    } else {
                                        noresultLinear02.setVisibility(View.GONE);
                                        hotInfoListView.setVisibility(View.VISIBLE);
                                    }
                                }
                                // Topics are fetched only after the list is refilled, because
                                // their insert position depends on the list's current size.
                                loadBannerInfos();
                            }
                        } else {
                            Log.e(TAG, "data error");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Only a load-more steps pageIndex back; a full reload already set it to 1.
                stopAllIndicators();
                if (queryType == 1) {
                    pageIndex--;
                }
            }
        });
    }

    /**
     * Stops all six indicators, not just the current tab's, so whichever list started a request is
     * released even if queryKind changed while it was pending.
     */
    private void stopAllIndicators() {
        allInfoListView.stopLoadMore();
        allInfoListView.stopRefresh();
        focusInfoListView.stopLoadMore();
        focusInfoListView.stopRefresh();
        hotInfoListView.stopLoadMore();
        hotInfoListView.stopRefresh();
    }

    /**
     * GETs the recommended topics, parses the "data" array into RecommendTopic beans and inserts
     * that whole list as one row into the tab in queryKind at response time. A blank, unsuccessful
     * or unparsable response leaves the list unchanged.
     */
    private void loadBannerInfos() {
        momentPlugin.getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().queryRecommendTopics(), null, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = EncryptUtil.decryptBASE64(responseInfo.result);
                if (StringUtils.isNotBlank(result)) {
                    try {
                        JSONObject jsonObj = JSON.parseObject(result);
                        Log.i(TAG, jsonObj.toString());
                        if (jsonObj.getBoolean("success")) {
                            JSONArray dataRows = jsonObj.getJSONArray("data");
                            List<RecommendTopic> dataList = JsonPluginsUtil.jsonToBeanList(dataRows.toJSONString(), RecommendTopic.class);
                            if (queryKind == 1) {
                                // The all tab needs more than BANNER_POSITION entries. An
                                // ArrayList already at index 2 is taken to be an earlier topic row
                                // and replaced. Example: 20 rows give a topic row at index 2 and
                                // 21 entries; a second call swaps it, keeping 21.
                                if (allInfoDataList != null && allInfoDataList.size() > 0 && allInfoDataList.size() > BANNER_POSITION) {
                                    Object bannerList = allInfoDataList.get(BANNER_POSITION);
                                    if (bannerList instanceof java.util.ArrayList) {
                                        //如果是已存在的RecommendTopic列表，先将其移除，再添加数据
                                        allInfoDataList.remove(BANNER_POSITION);
                                    }
                                    allInfoDataList.add(BANNER_POSITION, dataList);
                                }
                                allInfoAdapter.notifyDataSetChanged();
                            } else if (queryKind == 2) {
                                if (focusInfoDataList != null && focusInfoDataList.size() > 0) {
                                    // Focus and hot insert at index 2 only above six entries;
                                    // otherwise before the last row. Example: 4 rows give index 3,
                                    // so the topic row becomes the fourth of five entries.
                                    if (focusInfoDataList.size() > 6){
                                        focusInfoDataList.add(BANNER_POSITION, dataList);
                                    }else {
                                        int index = focusInfoDataList.size() > 0 ? focusInfoDataList.size() - 1 : 0;
                                        focusInfoDataList.add(index, dataList);
                                    }
                                }
                                focusInfoAdapter.notifyDataSetChanged();
                            } else {
                                if (hotInfoDataList != null && hotInfoDataList.size() > 0) {
                                    if (hotInfoDataList.size() > 6){
                                        hotInfoDataList.add(BANNER_POSITION, dataList);
                                    }else{
                                        int index = hotInfoDataList.size() > 0 ? hotInfoDataList.size() - 1 : 0;
                                        hotInfoDataList.add(index, dataList);
                                    }
                                }
                                hotInfoAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Log.e(TAG, "data error");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A failed request is ignored and the list stays without a topic row.
            @Override
            public void onFailure(HttpException error, String msg) {
            }
        });
    }

    /**
     * Returns true when the current tab's stored refresh time is at least ten whole minutes old,
     * or when none is stored or it fails to parse. Example: stored 12:00:00 and now 12:09:59 gives
     * 599999 ms, divided down to 9 minutes, so false; at 12:10:00 it is 10, so true.
     */
    private boolean getRefreshTimeGap() {
        String storeTag = "";
        if (queryKind == 1){
            storeTag = MOMENT_LIST_REFRESH_TIME;
        }else if (queryKind == 2){
            storeTag = MOMENT_FOCUS_LIST_REFRESH_TIME;
        }else{
            storeTag = MOMENT_HOT_LIST_REFRESH_TIME;
        }
        String storeTime = mShare.getString(storeTag, "");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        boolean result;
        try {
            Date storeDate = df.parse(storeTime);
            Date currentDate = new Date();
            long diff = (currentDate.getTime() - storeDate.getTime()) / (60 * 1000);
            if (diff >= 10) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            result = true;
            Log.e(TAG, e.toString());
        }
        return result;
    }

    /**
     * Sets the current tab's list label from its stored time through IntervalUtil, or to "刚刚" when
     * nothing is stored, and only then, when flag is true, stores the current time. As a result
     * onRefresh shows the time of the previous refresh while it saves the new one.
     */
    private void setRefreshTime(boolean flag){
        String storeTag = "";
        if (queryKind == 1){
            storeTag = MOMENT_LIST_REFRESH_TIME;
        }else if (queryKind == 2){
            storeTag = MOMENT_FOCUS_LIST_REFRESH_TIME;
        }else{
            storeTag = MOMENT_HOT_LIST_REFRESH_TIME;
        }
        String refreshTime = mShare.getString(storeTag, "");
        if(StringUtils.isNotEmpty(refreshTime) && StringUtils.isNotBlank(refreshTime)){
            if (queryKind == 1){
                allInfoListView.setRefreshTime(IntervalUtil.getInterval(refreshTime, true));
            }else if (queryKind == 2){
                focusInfoListView.setRefreshTime(IntervalUtil.getInterval(refreshTime, true));
            }else{
                hotInfoListView.setRefreshTime(IntervalUtil.getInterval(refreshTime, true));
            }
        }else{
            if (queryKind == 1){
                allInfoListView.setRefreshTime("刚刚");
            }else if (queryKind == 2){
                focusInfoListView.setRefreshTime("刚刚");
            }else{
                hotInfoListView.setRefreshTime("刚刚");
            }
        }
        if (flag){
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SharedPreferences.Editor editor = mShare.edit();
            editor.putString(storeTag, df.format(new Date()));
            // commit writes the preference synchronously before returning.
            editor.commit();
        }
    }

    /**
     * Builds one FreshNewsItem per row from its "talkExtPojo" object, its optional
     * "myAttitudeExtPojo" object and its "talkPicPojos" and "talkAttitudeExtPojos" arrays. Every
     * piece is also gathered into four flat lists, which go to StoreDataTask when saveFlag is set.
     * Null or empty rows give an empty result, and the task then receives empty lists.
     */
    private List<FreshNewsItem> paraseJsonToFreshNewsItemBean(JSONArray rows, boolean delFlag, boolean saveFlag) {
        List<FreshNewsItem> dataList = new ArrayList<FreshNewsItem>();
        List<TalkPicPojos> allLocalTalkPicPojosDatas = new ArrayList<TalkPicPojos>();
        List<TalkAttitudeExtPojos> allLocalTalkAttitudeExtPojosDatas = new ArrayList<TalkAttitudeExtPojos>();
        List<TalkExtPojo> allLocalTalkExtPojoDatas = new ArrayList<TalkExtPojo>();
        List<MyAttitudeExtPojo> allLocalMyAttitudeExtPojoDatas = new ArrayList<MyAttitudeExtPojo>();
        if (rows != null && rows.size() > 0) {
            for (int i = 0; i < rows.size(); i++) {
                FreshNewsItem fni = new FreshNewsItem();
                TalkExtPojo tep = new TalkExtPojo();
                List<TalkPicPojos> tppList = new ArrayList<TalkPicPojos>();
                List<TalkAttitudeExtPojos> taepList = new ArrayList<TalkAttitudeExtPojos>();

                tep = JsonPluginsUtil.jsonToBean(rows.getJSONObject(i).getJSONObject("talkExtPojo").toString(), TalkExtPojo.class);
                // The attitude object is read only when the key is present and the object is not
                // null or empty, so items without it keep a null attitude.
                if (rows.getJSONObject(i).containsKey("myAttitudeExtPojo") && !CommonUtils.isNullOrEmpty(rows.getJSONObject(i).getJSONObject("myAttitudeExtPojo"))) {
                    MyAttitudeExtPojo maep = JsonPluginsUtil.jsonToBean(rows.getJSONObject(i).getJSONObject("myAttitudeExtPojo").toString(), MyAttitudeExtPojo.class);
                    fni.setMyAttitudeExtPojo(maep);
                    //保留一份正在被查看的列表的数据
                    allLocalMyAttitudeExtPojoDatas.add(maep);
                }
                //talkPicPojos
                tppList = JsonPluginsUtil.jsonToBeanList(rows.getJSONObject(i).getJSONArray("talkPicPojos").toString(), TalkPicPojos.class);
                //talkAttitudeExtPojos
                taepList = JsonPluginsUtil.jsonToBeanList(rows.getJSONObject(i).getJSONArray("talkAttitudeExtPojos").toString(), TalkAttitudeExtPojos.class);
                // Talks of tabs 2 and 3 are stamped with their tab, which loadLocalNewsList
                // filters on for those tabs; all-tab talks keep the parsed value.
                if (queryKind != 1) {
                    tep.setQueryKind(queryKind);
                }
                //保留一份正在被查看的列表的数据
                allLocalTalkPicPojosDatas.addAll(tppList);
                allLocalTalkAttitudeExtPojosDatas.addAll(taepList);
                allLocalTalkExtPojoDatas.add(tep);
                // Stamped with the current chat user so cache reads return only this user's rows.
                tep.setCurrentUserId(EMChatManager.getInstance().getCurrentUser());
                fni.setTalkExtPojo(tep);
                fni.setTalkPicPojosList(tppList);
                fni.setTalkAttitudeList(taepList);
                dataList.add(fni);
            }
        }
        if (saveFlag){
            StoreDataTask storeDataTask = new StoreDataTask(allLocalTalkExtPojoDatas, allLocalTalkPicPojosDatas, allLocalTalkAttitudeExtPojosDatas, allLocalMyAttitudeExtPojoDatas, delFlag);
            storeDataTask.execute();
        }
        return dataList;
    }

    /**
     * Writes one parsed page to the database off the main thread, saving pictures, attitudes,
     * talks and the user's own attitudes in that order. It reads only the four lists gathered by
     * paraseJsonToFreshNewsItemBean for this page.
     */
    private class StoreDataTask extends AsyncTask <String, Integer, String> {

        private List<TalkExtPojo> allLocalTalkExtPojoDatas;

        private List<TalkPicPojos> allLocalTalkPicPojosDatas;

        private List<TalkAttitudeExtPojos> allLocalTalkAttitudeExtPojosDatas;

        private List<MyAttitudeExtPojo> allLocalMyAttitudeExtPojoDatas;

        /**
         * When true, each table is cleared before this page's rows are written.
         */
        private boolean delFlag = false;

        public StoreDataTask(List<TalkExtPojo> allLocalTalkExtPojoDatas, List<TalkPicPojos> allLocalTalkPicPojosDatas, List<TalkAttitudeExtPojos> allLocalTalkAttitudeExtPojosDatas, List<MyAttitudeExtPojo> allLocalMyAttitudeExtPojoDatas, boolean delFlag){
            this.allLocalMyAttitudeExtPojoDatas = allLocalMyAttitudeExtPojoDatas;
            this.allLocalTalkExtPojoDatas = allLocalTalkExtPojoDatas;
            this.allLocalTalkAttitudeExtPojosDatas = allLocalTalkAttitudeExtPojosDatas;
            this.allLocalTalkPicPojosDatas = allLocalTalkPicPojosDatas;
            this.delFlag = delFlag;
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute() called");
        }

        @Override
        protected String doInBackground(String... params) {
            Log.i(TAG, "doInBackground(Params... params) called");
            // Each save catches its own DbException, so a failure in one table is logged and the
            // later saves still run.
            saveDataToLocal4TalkPics(allLocalTalkPicPojosDatas, delFlag);
            saveDataToLocal4TalkAttitude(allLocalTalkAttitudeExtPojosDatas, delFlag);
            saveDataToLocal4TalkInfos(allLocalTalkExtPojoDatas, delFlag);
            saveDataToLocal4MyAttitudeExtPojo(allLocalMyAttitudeExtPojoDatas, delFlag);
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

    /**
     * Null or empty input skips the whole method, so the table is never cleared without new rows.
     * deleteAll clears the entire picture table, not only the current tab's rows.
     */
    private void saveDataToLocal4TalkPics(List<TalkPicPojos> tppList, boolean delFlag) {
        if (tppList != null && tppList.size() > 0) {
            try {
                if (delFlag){
                    momentPlugin.getDbUtils().deleteAll(TalkPicPojos.class);
                }
                momentPlugin.getDbUtils().saveOrUpdateAll(tppList);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same rule as the picture save: the attitude table is cleared, across all tabs, only when the
     * list has rows.
     */
    private void saveDataToLocal4TalkAttitude(List<TalkAttitudeExtPojos> taepList, boolean delFlag) {
        if (taepList != null && taepList.size() > 0) {
            try {
                if (delFlag){
                    momentPlugin.getDbUtils().deleteAll(TalkAttitudeExtPojos.class);
                }
                momentPlugin.getDbUtils().saveOrUpdateAll(taepList);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the whole talk table when delFlag is set and rows exist, so cached talks stamped with
     * other tabs or users are removed too.
     */
    private void saveDataToLocal4TalkInfos(List<TalkExtPojo> tepList, boolean delFlag) {
        if (tepList != null && tepList.size() > 0) {
            try {
                if (delFlag){
                    momentPlugin.getDbUtils().deleteAll(TalkExtPojo.class);
                }
                momentPlugin.getDbUtils().saveOrUpdateAll(tepList);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The user's own attitudes are gathered only for rows that carried a non-empty attitude, so a
     * page without any leaves this table untouched.
     */
    private void saveDataToLocal4MyAttitudeExtPojo(List<MyAttitudeExtPojo> myaepList, boolean delFlag) {
        if (myaepList != null && myaepList.size() > 0) {
            try {
                if (delFlag){
                    momentPlugin.getDbUtils().deleteAll(MyAttitudeExtPojo.class);
                }
                momentPlugin.getDbUtils().saveOrUpdateAll(myaepList);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads up to 20 cached talks of the current user ordered by addTime, filtered by queryKind
     * only on tabs 2 and 3, then runs three lookups per talk for its own attitude, attitudes and
     * pictures. Example: 20 talks cost 61 queries. Returns null when nothing matches or on a
     * DbException.
     */
    private List<FreshNewsItem> loadLocalNewsList() {
        List<FreshNewsItem> list;
        List<TalkExtPojo> talkList;
        try {
            if (queryKind != 1) {
                talkList = momentPlugin.getDbUtils().findAll(Selector.from(TalkExtPojo.class).where("currentUserId", "=", EMChatManager.getInstance().getCurrentUser()).and("queryKind", "=", queryKind).offset(0).limit(20).orderBy("addTime", true));
            } else {
                talkList = momentPlugin.getDbUtils().findAll(Selector.from(TalkExtPojo.class).where("currentUserId", "=", EMChatManager.getInstance().getCurrentUser()).offset(0).limit(20).orderBy("addTime", true));
            }
            if (talkList != null && talkList.size() > 0) {
                list = new ArrayList<FreshNewsItem>();
                for (int i = 0; i < talkList.size(); i++) {
                    FreshNewsItem newsItem = new FreshNewsItem();
                    newsItem.setTalkExtPojo(talkList.get(i));
                    MyAttitudeExtPojo maep = momentPlugin.getDbUtils().findFirst(Selector.from(MyAttitudeExtPojo.class).where("talkId", "=", talkList.get(i).getId()));
                    newsItem.setMyAttitudeExtPojo(maep);
                    List<TalkAttitudeExtPojos> taepList = momentPlugin.getDbUtils().findAll(Selector.from(TalkAttitudeExtPojos.class).where("talkId", "=", talkList.get(i).getId()));
                    newsItem.setTalkAttitudeList(taepList);
                    List<TalkPicPojos> tppList = momentPlugin.getDbUtils().findAll(Selector.from(TalkPicPojos.class).where("talkId", "=", talkList.get(i).getId()));
                    newsItem.setTalkPicPojosList(tppList);
                    list.add(newsItem);
                }
                return list;
            }

        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resets to page 1, stores the refresh time after labelling the list with the previous one,
     * reloads page 1, then re-reads the unread count.
     */
    @Override
    public void onRefresh() {
        pageIndex = 1;
        setRefreshTime(true);
        loadHttpData(0);
        int unReadMsgCount = PomeloMsgManager.getInstance().getTotalUnReadDongtaiMsgCount(getActivity());
        if (unReadMsgCount > 0) {
            unReadMsgTxt.setText(unReadMsgCount + "条新消息");
            unReadLinear.setVisibility(View.VISIBLE);
        } else {
            unReadLinear.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadMore() {
        // pageIndex is advanced before the request; an empty page or a failed request steps it
        // back in loadHttpData. It belongs to the current tab (see switchTag).
        pageIndex++;
        loadHttpData(1);
    }

    /**
     * Created as a field initializer, so it is bound to the looper of the thread that constructs
     * the fragment.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Unlike switchTag, this changes queryKind without saving pageIndex into
                    // tabPageIndexes and without changing headers or the visible list, then
                    // reloads page 1 for the new value; msg.obj must be an Integer.
                    queryKind = (Integer) msg.obj;
                    loadHttpData(0);
                    break;
                case 100:
                    Intent i = (Intent) msg.obj;
                    // Starts the posted intent with 1001, the same code as
                    // REQUEST_VIEW_ALL_MESSAGE, so onActivityResult treats its result as both a
                    // reload and a message-page return.
                    startActivityForResult(i, 1001);
                    break;
                case REFRESH_MSG_NUM_TIPS:
                    int unReadMsgCount = PomeloMsgManager.getInstance().getTotalUnReadDongtaiMsgCount(getActivity());
                    if (unReadMsgCount > 0) {
                        unReadMsgTxt.setText(unReadMsgCount + "条新消息");
                        unReadLinear.setVisibility(View.VISIBLE);
                    } else {
                        unReadLinear.setVisibility(View.GONE);
                    }
                    break;
                case MSG_VIEW_DETAIL_PAGE:
                    Intent intent = (Intent) msg.obj;
                    startActivityForResult(intent, REQUEST_VIEW_DETAIL);
                    break;
                case REMOVE_INFO_TAG:
                    final FreshNewsItem item = (FreshNewsItem) msg.obj;
                    // Only the OK button sends the delete request; cancel just dismisses the
                    // dialog.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("确认删除该动态吗")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteTalk(item);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                    break;
                case REPORT_INFO_TAG:
                    final FreshNewsItem reportitem = (FreshNewsItem) msg.obj;
                    // Only the OK button sends the report request; cancel just dismisses the
                    // dialog.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("确认举报该动态吗")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    reportIllegalTalk(reportitem);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (unReadMsgTxt != null) {
                int unReadMsgCount = PomeloMsgManager.getInstance().getTotalUnReadDongtaiMsgCount(getActivity());
                if (unReadMsgCount > 0) {
                    unReadMsgTxt.setText(unReadMsgCount + "条新消息");
                    unReadLinear.setVisibility(View.VISIBLE);
                } else {
                    unReadLinear.setVisibility(View.GONE);
                }
            }
            momentPlugin.refreshUI();
            momentPlugin.setHandler(mHandler);
        }else{
            momentPlugin.setHandler(null);
        }
    }

}
