/*
 * Shows the user's orders in two swipeable lists: those where the id from the userId cookie is the
 * talker, and those where it is the listener. Each list loads page by page from the queryOrder
 * endpoint and is cached in the local database. onCreate builds both lists inside a ViewPager and
 * fetches the first talker page. The tab buttons switch pages and show the cached rows, going to
 * the server only when none are cached. Pull-to-refresh and load-more move a per-list page index
 * and call loadDataFromRemote, whose callback replaces or extends the shown list and rewrites the
 * cache, while a shared isLoading flag lets one request run at a time.
 */
package com.priteno.qingqing.profile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.IndexViewPager;
import com.priteno.core.ui.widget.XListView;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.IntervalUtil;
import com.priteno.core.utils.JsonPluginsUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.profile.adapter.UserOrderListAdapter;
import com.priteno.qingqing.profile.adapter.UserOrderVierPagerAdapter;
import com.priteno.qingqing.profile.po.OrderExtPojo;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.db.sqllite.Selector;
import com.valtano.xutils.db.sqllite.WhereBuilder;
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
 * Serves as the refresh, load-more and item-click listener for both lists; these callbacks choose
 * the target list from orderQueryType, not from which view fired.
 */
@ContentView(R.layout.activity_user_order_list)
public class UserOrderListActivity extends BaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
    /**
     * Compared with the tag on a row's is_appraised view in onItemClick; only this value can lead
     * to AppraisalCreateActivity, and any other value opens AppraiseResultActivity.
     */
    private static final String HAS_PAID = "4";
    private static final String TAG = UserOrderListActivity.class.getName();

    /**
     * Doubles as the ViewPager position of the talker list and as the type passed to its adapter,
     * so it must match the order in which initViewPager adds the pages.
     */
    private static final int TALKER_ORDER_TYPE = 0;

    /**
     * Position 1 in the pager, matching the listener list that initViewPager adds second.
     */
    private static final int LISTENER_ORDER_TYPE = 1;

    /**
     * Request code for AppraisalCreateActivity. Any result for it reloads the first page of the
     * talker orders from the server.
     */
    public static final int CREATE_APPRAISE = 2;
    /**
     * Created lazily by getHttpUtils with the user's cookies; each order query sets its cache
     * expiry to zero before sending.
     */
    private HttpUtils httpUtils;

    private DbUtils dbUtils;

    /**
     * Sent as talkerId or listenerId in the query, and used as the same column filter when reading
     * and replacing cached rows.
     */
    private String userId;

    @ViewInject(R.id.user_order_list_view_pager)
    private IndexViewPager viewPager;
    private UserOrderVierPagerAdapter viewPageAdapter;

    @ViewInject(R.id.listener_order_btn)
    private LinearLayout orderListenerList;

    @ViewInject(R.id.talker_order_btn)
    private LinearLayout orderTalkerList;

    @ViewInject(R.id.talker_blue_bottom)
    private LinearLayout talkerBlueBottom;

    @ViewInject(R.id.listener_blue_bottom)
    private LinearLayout listenerBlueBottom;

    @ViewInject(R.id.talker_tv)
    private TextView talkerTv;

    @ViewInject(R.id.listener_tv)
    private TextView listenerTv;

    /**
     * Overwritten in initViewPager by the main_xlist found in a freshly inflated layout, which is
     * the instance the pager actually shows.
     */
    @ViewInject(R.layout.xlistview_user_order)
    private XListView talkerOrderListView;
    /**
     * Made visible when the first talker page comes back empty, and hidden when it has rows.
     */
    private TextView talkerNoResult;

    @ViewInject(R.layout.xlistview_user_order)
    private XListView listenerOrderListView;
    private TextView listenerNoResult;

    @ViewInject(R.id.top_menu_back)
    private LinearLayout topMenuBack;

    private UserOrderListAdapter talkerOrderListAdapter;
    /**
     * Shared with the adapter and only changed in place with clear and addAll, so the adapter
     * keeps seeing the same object.
     */
    private List<OrderExtPojo> talkerOrderList = new ArrayList<OrderExtPojo>();

    private UserOrderListAdapter listenerOrderListAdapter;
    private List<OrderExtPojo> listenerOrderList = new ArrayList<OrderExtPojo>();

    /**
     * The current tab, set both by the buttons and by swiping; onRefresh, onLoadMore, onItemClick
     * and setRefreshTime all act on the list it names.
     */
    private int orderQueryType = TALKER_ORDER_TYPE;

    /**
     * Page numbers are 1-based and sent as index: onRefresh resets them to 1, onLoadMore adds one,
     * and a failed later page steps back one.
     */
    private int talkerPageIndex = 1;
    private int listenerPageIndex = 1;

    /**
     * Raised in the request's onStart and lowered when it ends, so refresh, load-more and tab
     * loads arriving meanwhile are dropped.
     */
    private boolean isLoading = false;

    private boolean isInit = false;
    /**
     * Holds each list's last refresh time under talkerOrderRefreshTime and
     * listenerOrderRefreshTime.
     */
    private SharedPreferences mShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isInit = true;
        // Binds the @ViewInject fields and @OnClick methods; it must run before initViewPager
        // touches viewPager.
        ViewUtils.inject(this);
        /**获取userId*/
        userId = CookieUtil.getCookieValue(this,"userId");

        mShare = getSharedPreferences("userinfo_share_prefrence", Context.MODE_PRIVATE);

        // Both getters are overridden below; because the fields are still null here, these calls
        // create the instances.
        httpUtils = getHttpUtils();
        dbUtils = getDbUtils();

        // The adapters are built before initViewPager, which attaches them to the list views.
        talkerOrderListAdapter = new UserOrderListAdapter(UserOrderListActivity.this, talkerOrderList,
                TALKER_ORDER_TYPE);
        listenerOrderListAdapter = new UserOrderListAdapter(UserOrderListActivity.this, listenerOrderList,
                LISTENER_ORDER_TYPE);

        initViewPager();

        // Starts with the first talker page from the server, matching the default orderQueryType
        // and pager position 0.
        loadUserOrderData(TALKER_ORDER_TYPE, true);
    }

    /**
     * Inflates the same list layout twice so each tab gets its own XListView and empty-result
     * label. It wires both to this activity and hands them to the pager in talker-then-listener
     * order.
     */
    private void initViewPager() {

        List<View> viewList = new ArrayList<View>();

        LayoutInflater mInflater = getLayoutInflater();
        View talkerListView = mInflater.inflate(R.layout.xlistview_user_order, null);
        View listenerListView = mInflater.inflate(R.layout.xlistview_user_order, null);

        /**
         * 用户订单查询中我邀请的列在这里设置
         * */
        talkerOrderListView = (XListView) talkerListView.findViewById(R.id.main_xlist);
        /**
         * 用户订单查询中我服务的列在这里设置
         * */
        listenerOrderListView = (XListView) listenerListView.findViewById(R.id.main_xlist);

        talkerNoResult=(TextView) talkerListView.findViewById(R.id.order_no_result);
        listenerNoResult=(TextView) listenerListView.findViewById(R.id.order_no_result);

        talkerOrderListView.setAdapter(talkerOrderListAdapter);
        talkerOrderListView.setXListViewListener(this);

        // With unfocusable children and single choice, a tap on a row reaches onItemClick.
        talkerOrderListView.setItemsCanFocus(false);
        talkerOrderListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        talkerOrderListView.setPullRefreshEnable(true);
        talkerOrderListView.setPullLoadEnable(true);
        talkerOrderListView.setOnItemClickListener(this);

        listenerOrderListView.setAdapter(listenerOrderListAdapter);
        listenerOrderListView.setXListViewListener(this);
        listenerOrderListView.setItemsCanFocus(false);
        listenerOrderListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listenerOrderListView.setPullRefreshEnable(true);
        listenerOrderListView.setPullLoadEnable(true);
        listenerOrderListView.setOnItemClickListener(this);

        // The order of these adds fixes the page positions: talker at 0 and listener at 1,
        // matching the two type constants.
        viewList.add(talkerListView);
        viewList.add(listenerListView);

        viewPageAdapter = new UserOrderVierPagerAdapter(viewList);

        viewPager.setAdapter(viewPageAdapter);
        // orderQueryType is still TALKER_ORDER_TYPE here, so the pager opens on the talker list.
        viewPager.setCurrentItem(orderQueryType);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping only changes which list later refreshes and clicks target; unlike the
                // buttons, it neither recolours the tabs nor loads data.
                orderQueryType = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Moves the pager to the chosen tab, highlights its label and underline, then shows that
     * list's cached orders.
     */
    @OnClick({R.id.talker_order_btn, R.id.listener_order_btn})
    private void toggleViewPager(View v) { //改变item的时候才开始查询数据
        if (v.getId() == R.id.talker_order_btn) {
            orderQueryType = TALKER_ORDER_TYPE;
            viewPager.setCurrentItem(orderQueryType);
            talkerTv.setTextColor(getResources().getColor(R.color.color_f7acb0));
            listenerTv.setTextColor(getResources().getColor(R.color.color_777777));
            talkerBlueBottom.setVisibility(View.VISIBLE);
            listenerBlueBottom.setVisibility(View.INVISIBLE);

        } else if (v.getId() == R.id.listener_order_btn) {
            orderQueryType = LISTENER_ORDER_TYPE;
            viewPager.setCurrentItem(LISTENER_ORDER_TYPE);
            talkerTv.setTextColor(getResources().getColor(R.color.color_777777));
            listenerTv.setTextColor(getResources().getColor(R.color.color_f7acb0));
            talkerBlueBottom.setVisibility(View.INVISIBLE);
            listenerBlueBottom.setVisibility(View.VISIBLE);
        }
        // Passes false, so cached rows are shown and the server is asked only when none are
        // cached; the page index is not reset.
        loadUserOrderData(orderQueryType, false);
    }

    /**
     * On the cached path, the list is replaced wholesale, and the page index and no-result label
     * are left untouched.
     */
    private void loadUserOrderData(int orderType, boolean isRefresh) {//参数表示talker或者listener的数据查询标记，是否从远程加载数据，false表示从本地数据库加载数据
        if (isRefresh) {
            loadDataFromRemote(orderType);
        } else {
            List<OrderExtPojo> orderList = loadDataFromLocal(orderType);
            if (orderList != null && orderList.size() > 0) {
                if (orderType == TALKER_ORDER_TYPE) {
                    talkerOrderList.clear();
                    talkerOrderList.addAll(orderList);
                    talkerOrderListAdapter.notifyDataSetChanged();
                } else {
                    listenerOrderList.clear();
                    listenerOrderList.addAll(orderList);
                    listenerOrderListAdapter.notifyDataSetChanged();
                }
            } else { // 本地数据库没有数据,直接从远程获取
                loadDataFromRemote(orderType);
            }
        }
    }

    /**
     * Sends one GET for a single page of the given list, or does nothing if a request is already
     * running. The callback uses the requested page number to decide between replacing the list
     * and appending to it.
     */
    private void loadDataFromRemote(int orderType) {
        /**
         * 异步并发加载，加个标记位
         * */
        if (!isLoading) {
            RequestParams params = new RequestParams();
            int queryIndex;
            if (orderType == TALKER_ORDER_TYPE) {
                params.addQueryStringParameter("talkerId", userId);
                queryIndex = talkerPageIndex;
            } else {
                params.addQueryStringParameter("listenerId", userId);
                queryIndex = listenerPageIndex;
            }
            // For example, the first load-more on the talker list raises talkerPageIndex from 1 to
            // 2, so index=2 is sent.
            params.addQueryStringParameter("index", queryIndex + "");
            // Captured so the callback works with the page that was asked for, even if the field
            // changes before the reply arrives.
            final int finalQueryIndex = queryIndex;

            /**
             * 不使用缓存，保证数据及时更新
             * */
            httpUtils.configCurrentHttpCacheExpiry(0L);

            // Kept for the toasts, because inside the callback "this" refers to the callback
            // itself.
            final Context activity = this;
            httpUtils.send(HttpRequest.HttpMethod.GET, Urls.getInstance().queryOrder(),
                    params, new RequestCallBack<String>() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            // Lowered again in stopOrderListViewAction, so the flag covers the
                            // whole request.
                            isLoading = true;
                        }

                        // Stops the spinners on both lists, since only one request runs at a time
                        // and either list may have started it.
                        private void stopOrderListViewAction() {
                            isLoading = false;
                            talkerOrderListView.stopRefresh();
                            talkerOrderListView.stopLoadMore();
                            listenerOrderListView.stopRefresh();
                            listenerOrderListView.stopLoadMore();
                        }

                        // A later page that was not shown is asked for again by the next load-more.
                        private void restorePageIndex() {
                            // For example, load-more raises talkerPageIndex from 2 to 3; if that
                            // request fails, the index returns to 2. Page 1 is left alone, because
                            // refresh always starts there.
                            if (finalQueryIndex > 1) {
                                if (orderType == TALKER_ORDER_TYPE) {
                                    talkerPageIndex = finalQueryIndex - 1;
                                } else {
                                    listenerPageIndex = finalQueryIndex - 1;
                                }
                            }
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // Runs first, so every outcome below ends the loading state.
                            stopOrderListViewAction();

                            String result = responseInfo.result;
                            // The body arrives Base64-encoded; if the decoded text is blank, it is
                            // handled as an error below.
                            result = EncryptUtil.decryptBASE64(result);
                            if (StringUtils.isNotBlank(result)) {
                                JSONObject jsonResult = JSON.parseObject(result);
                                // getBooleanValue reads a missing success field as false.
                                boolean success = jsonResult.getBooleanValue("success");
                                // When success is false, the rows stay and no message is shown.
                                if (success) {
                                    //得到data的json数据
                                    JSONArray rows = jsonResult.getJSONObject("data").getJSONArray("rows");
                                    /**
                                     * json格式化数据插入集合中
                                     * */
                                    if (finalQueryIndex == 1) { //第一页数据
                                        // Page 1 replaces both the shown list and the cache. An
                                        // empty first page only shows the no-result label and
                                        // leaves the older rows in place.
                                        if (rows.size() > 0) {
                                            List<OrderExtPojo> tempList = JsonPluginsUtil.jsonToBeanList(rows.toString(), OrderExtPojo.class);
                                            if (orderType == TALKER_ORDER_TYPE) {
                                                talkerNoResult.setVisibility(View.GONE);
                                                talkerOrderList.clear();
                                                talkerOrderList.addAll(tempList);
                                                talkerOrderListAdapter.notifyDataSetChanged();
                                            } else {
                                                listenerNoResult.setVisibility(View.GONE);
                                                listenerOrderList.clear();
                                                listenerOrderList.addAll(tempList);
                                                listenerOrderListAdapter.notifyDataSetChanged();
                                            }

                                            // 更新本地数据库
                                            saveOrderListToLocal(tempList, orderType);
                                            // The shown list already holds its own copy through
                                            // addAll, so clearing tempList after saving leaves it
                                            // intact.
                                            tempList.clear();
                                        } else {

                                            if (orderType == TALKER_ORDER_TYPE) {
                                                talkerNoResult.setVisibility(View.VISIBLE);
                                            }else {
                                                listenerNoResult.setVisibility(View.VISIBLE);
                                            }

                                        }
                                    } else {
                                        // Later pages build the shown rows plus the new ones, so
                                        // the cache rewrite stores everything loaded so far. For
                                        // example, 10 shown and 10 new rows means 20 rows are
                                        // saved.
                                        if (rows.size() > 0) {
                                            List<OrderExtPojo> tempList = null;
                                            if (orderType == TALKER_ORDER_TYPE) {
                                                tempList = new ArrayList<OrderExtPojo>(talkerOrderList);
                                                tempList.addAll(
                                                        JsonPluginsUtil.jsonToBeanList(rows.toString(), OrderExtPojo.class));
                                                talkerOrderList.clear();
                                                talkerOrderList.addAll(tempList);
                                                talkerOrderListAdapter.notifyDataSetChanged();
                                            } else {
                                                tempList = new ArrayList<OrderExtPojo>(listenerOrderList);
                                                tempList.addAll(
                                                        JsonPluginsUtil.jsonToBeanList(rows.toString(), OrderExtPojo.class));
                                                listenerOrderList.clear();
                                                listenerOrderList.addAll(tempList);
                                                listenerOrderListAdapter.notifyDataSetChanged();
                                            }

                                            // 更新本地数据库
                                            saveOrderListToLocal(tempList, orderType);
                                            tempList.clear();
                                        } else { // no more data to refresh
                                            // An empty later page keeps the raised page index, so
                                            // the next load-more asks for the page after it.
                                            Toast.makeText(activity, "无法加载到更多数据", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                } else {
                                    restorePageIndex();
                                }
                            } else {
                                restorePageIndex();
                                Toast.makeText(activity, "好像哪里出错了", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // On network or HTTP failure, the spinners stop and any load-more page
                            // is rolled back, with no message shown.
                            stopOrderListViewAction();
                            restorePageIndex();
                        }
                    });
        }
    }

    /**
     * Reads all cached orders where the user holds the given role, ordered by addTime. A
     * DbException is swallowed and leaves the empty list created above.
     */
    private List<OrderExtPojo> loadDataFromLocal(int orderType) { //从本地数据库加载订单数据
        List<OrderExtPojo> orderList = new ArrayList<OrderExtPojo>();
        try {
            //查询出本地数据库中talker类型的所有数据
            if (orderType == TALKER_ORDER_TYPE) {
                orderList = dbUtils.findAll(
                        Selector.from(OrderExtPojo.class).where("talkerId", "=", userId).orderBy("addTime", true));
            } else {
                orderList = dbUtils.findAll(
                        Selector.from(OrderExtPojo.class).where("listenerId", "=", userId).orderBy("addTime", true));
            }
        } catch (DbException e) {
        }
        return orderList;
    }

    /**
     * Replaces the user's cached orders for one list by deleting every row matching the user id in
     * that role, then saving the given list. Exceptions are swallowed, so if saveAll fails, the
     * deleted rows stay gone until the next successful load.
     */
    private void saveOrderListToLocal(List<OrderExtPojo> tempList, int orderType) {
        try {
            /**
             * 删除本地旧的订单数据后保存新数据
             * */
            if (orderType == TALKER_ORDER_TYPE) {
                dbUtils.delete(OrderExtPojo.class, WhereBuilder.b("talkerId", "=", userId));
            } else {
                dbUtils.delete(OrderExtPojo.class, WhereBuilder.b("listenerId", "=", userId));
            }
            dbUtils.saveAll(tempList);
        } catch (DbException e) {
        }
    }

    @OnClick(R.id.top_menu_back)
    private void goBack(View v) { //监听关闭按钮，finish
        finish();
    }

    /**
     * Reads the tapped order's state from tags on the row's views; a missing tag, or a
     * service_time tag that is not a whole number, throws. Only rows whose service_time tag is at
     * least 10 respond to a tap.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (adapterView.getId() == R.id.main_xlist) {
            TextView orderNoView = (TextView) view.findViewById(R.id.order_no);
            TextView appraiseStatus = (TextView) view.findViewById(R.id.is_appraised); // 评分状态
            TextView serviceTimeView = (TextView) view.findViewById(R.id.service_time); // 服务时间
            String orderNo = orderNoView.getText().toString();
            String isAppraised = appraiseStatus.getTag().toString();
            long servTime = Long.parseLong(serviceTimeView.getTag().toString());
            if (servTime >= 10) { //订单结束可以评价
                if (isAppraised.equals(HAS_PAID)) {
                    // Creating an appraisal is offered only on the talker tab; on the listener
                    // tab, such a row does nothing. The blank check reads the shown order number,
                    // while the extra that is sent is the view's tag.
                    if (StringUtils.isNotBlank(orderNo)) {
                        // 添加评价
                        if (orderQueryType == TALKER_ORDER_TYPE) {
                            Intent in = new Intent(this, AppraisalCreateActivity.class);
                            in.putExtra("orderNo", orderNoView.getTag().toString());
                            // Started for a result so that onActivityResult can reload the talker
                            // list afterwards.
                            startActivityForResult(in, CREATE_APPRAISE);
                        }
                    } else {
                        Toast.makeText(this, "啊，订单号为空", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Any is_appraised value other than HAS_PAID opens the existing appraisal
                    // result, on either tab.
                    Intent in = new Intent(this, AppraiseResultActivity.class);
                    in.putExtra("orderNo", orderNoView.getTag().toString());
                    startActivity(in);
                }
            }
        }
    }

    //下拉刷新的实现方法，辅助方法
    private void setRefreshTime(boolean isSave) {
        // Labels the current list with how long ago it was last refreshed, or 刚刚 when no time is
        // stored; with isSave set, it then stores now as that list's new time. The label is set
        // before the stored time is overwritten, so it reports the previous refresh.
        String lastTime = "";
        if (orderQueryType == TALKER_ORDER_TYPE) {
            lastTime = mShare.getString("talkerOrderRefreshTime", "");
        } else {
            lastTime = mShare.getString("listenerOrderRefreshTime", "");
        }
        if (StringUtils.isNotBlank(lastTime)) {
            if (orderQueryType == TALKER_ORDER_TYPE) {
                talkerOrderListView.setRefreshTime(IntervalUtil.getInterval(lastTime, true));
            } else {
                listenerOrderListView.setRefreshTime(IntervalUtil.getInterval(lastTime, true));
            }

        } else {
            if (orderQueryType == TALKER_ORDER_TYPE) {
                talkerOrderListView.setRefreshTime("刚刚");
            } else {
                listenerOrderListView.setRefreshTime("刚刚");
            }

        }
        if (isSave) {
            // The time is stored as yyyy-MM-dd HH:mm:ss text, which is what getInterval is given
            // on later calls.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SharedPreferences.Editor editor = mShare.edit();
            if (orderQueryType == TALKER_ORDER_TYPE) {
                editor.putString("talkerOrderRefreshTime", sdf.format(new Date()));
            } else {
                editor.putString("listenerOrderRefreshTime", sdf.format(new Date()));
            }
            editor.commit();
        }
    }

    @Override
    public void onRefresh() {
        /**
         * 检测到并发刷新的话，直接阻断事件传播进程
         * */
        if (!isLoading) {
            // Records the refresh time before loading, so it is saved even if the request then
            // fails.
            setRefreshTime(true);
            if (orderQueryType == TALKER_ORDER_TYPE) {
                // Resetting to 1 makes the callback replace the list rather than append to it.
                talkerPageIndex = 1;
            } else {
                listenerPageIndex = 1;
            }
            loadUserOrderData(orderQueryType, true);
        }
    }

    @Override
    public void onLoadMore() { // 加载更多
        if (!isLoading) {
            if (orderQueryType == TALKER_ORDER_TYPE) {
                // Raised before the request so that loadDataFromRemote sends the next page number.
                talkerPageIndex++;
            } else {
                listenerPageIndex++;
            }
            loadUserOrderData(orderQueryType, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == CREATE_APPRAISE) {
            // Reloads whatever the resultCode, from the first page.
            talkerPageIndex = 1;
            // Goes straight to the server; if another request is running, nothing is sent,
            // although the index has already been reset.
            loadDataFromRemote(TALKER_ORDER_TYPE);
            return;
        }
    }

    /**
     * Builds the client once with the user's cookie store and a 3000 ms cache expiry; order
     * queries set the expiry to zero before sending.
     */
    @Override
    public HttpUtils getHttpUtils() {
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
            httpUtils.configCookieStore(CookieUtil.getCookies(this));
            httpUtils.configCurrentHttpCacheExpiry(3000L);
        }
        return httpUtils;
    }

    /**
     * Creates the DbUtils once and reuses it for every cache read and write.
     */
    @Override
    public DbUtils getDbUtils() {
        if (dbUtils == null) {
            dbUtils = DbUtils.create(this);
        }
        return dbUtils;
    }

}
