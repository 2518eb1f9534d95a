/*
 * Shows appraisals on two swipeable pages, each an XListView with its own data list and adapter,
 * both fed by the same paged GET. selectedTabIndex is set when a page is selected. It decides the
 * query field (listenerId or talkerId, filled with the userId cookie) and which list a response
 * fills. Pull-to-refresh and page changes reset pageIndex to 1 and replace the current list;
 * load-more raises pageIndex and appends. The data lists are created once and only cleared and
 * refilled, so each adapter keeps pointing at the list it was built with.
 */
package com.priteno.qingqing.profile.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.IndexViewPager;
import com.priteno.core.ui.widget.XListView;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.JsonPluginsUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.profile.adapter.AppraiseListAdapter;
import com.priteno.qingqing.profile.adapter.AppraiseViewPagerAdapter;
import com.priteno.qingqing.profile.po.AppraisePojo;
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

@ContentView(R.layout.appraise_list_layout)
@SuppressLint("ResourceAsColor")
public class AppraiseListActivity extends BaseActivity implements XListView.IXListViewListener {
    /**
     * Index of the selected pager page, 0 or 1. It is read when a request is built and again when
     * its response arrives.
     */
    private int selectedTabIndex = 0;

    @ViewInject(R.id.mysend_tv)
    private TextView mysendtv;

    @ViewInject(R.id.mysend_bottom)
    private LinearLayout sendbottom;

    @ViewInject(R.id.myreceive_tv)
    private TextView myreceivetv;

    @ViewInject(R.id.recevie_bottom)
    private LinearLayout receviebottom;

    @ViewInject(R.id.appraise_page_viewer)
    private IndexViewPager appraisePageViewer;

    @ViewInject(R.id.appraise_sent)
    private LinearLayout sendAppraiseLinear;

    private XListView sendAppraiseList;
    @ViewInject(R.id.appraise_receviece)
    private LinearLayout receAppraiseLinear;

    private XListView receAppraiseList;

    @ViewInject(R.id.top_menu_back)
    private LinearLayout backBtn;
    /**
     * Allocated with the field so the adapters built in onCreate can wrap them; never reassigned
     * afterwards.
     */
    private List<AppraisePojo> receiveappraiseData = new ArrayList<AppraisePojo>();
    private List<AppraisePojo> sendappraiseData = new ArrayList<AppraisePojo>();

    private AppraiseListAdapter receiveadapter;
    private AppraiseListAdapter sendadapter;
    AppraiseViewPagerAdapter viewPagerAdapter;
    private HttpUtils httpUtils;
    /**
     * 1-based page number sent as index, with 20 rows per page.
     */
    private int pageIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        receiveadapter = new AppraiseListAdapter(receiveappraiseData, this);
        sendadapter = new AppraiseListAdapter(sendappraiseData, this);
        // Must run after both adapters exist, because it attaches them to the inflated lists.
        initAppraiseViewAdapter();

        // First load: page 1 for tab 0, replacing the empty list.
        getData(0);
    }

    private void initAppraiseViewAdapter() {
        List<View> viewList = new ArrayList<View>();
        LayoutInflater mInflater = getLayoutInflater();
        // The same row layout is inflated twice, giving two separate XListViews that share the id
        // main_xlist. v1 becomes page 0 and v2 page 1.
        View v1 = mInflater.inflate(R.layout.appraise_list_item_layout, null);
        View v2 = mInflater.inflate(R.layout.appraise_list_item_layout, null);

        receAppraiseList = (XListView) v2.findViewById(R.id.main_xlist);
        // Page 0 holds sendAppraiseList, backed by sendappraiseData, which tab index 0 fills.
        sendAppraiseList = (XListView) v1.findViewById(R.id.main_xlist);

        receAppraiseList.setAdapter(receiveadapter);
        // This activity listens to both lists. onRefresh and onLoadMore therefore act on whichever
        // tab selectedTabIndex names, not on the list that raised the event.
        receAppraiseList.setXListViewListener(this);
        receAppraiseList.setItemsCanFocus(false);
        receAppraiseList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        receAppraiseList.setPullRefreshEnable(true);
        receAppraiseList.setPullLoadEnable(true);

        sendAppraiseList.setAdapter(sendadapter);
        sendAppraiseList.setXListViewListener(this);
        sendAppraiseList.setItemsCanFocus(false);
        sendAppraiseList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        sendAppraiseList.setPullRefreshEnable(true);
        sendAppraiseList.setPullLoadEnable(true);

        viewList.add(v1);
        viewList.add(v2);
        viewPagerAdapter = new AppraiseViewPagerAdapter(viewList);
        appraisePageViewer.setAdapter(viewPagerAdapter);
        appraisePageViewer.setScanScroll(true);
        appraisePageViewer.setCurrentItem(0);
        appraisePageViewer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                // selectedTabIndex must be updated before toggleTab runs, because getData reads it
                // to pick the query field and the target list.
                selectedTabIndex = index;
                toggleTab(index);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * queryType 0 replaces the selected tab's rows, and 1 appends a page for load-more. The rows
     * reach the screen only through the callback below, not through the returned list.
     */
    private List<AppraisePojo> getData(final int queryType) {
        final List<AppraisePojo> list = new ArrayList<AppraisePojo>();
        RequestParams params = new RequestParams();
        // Tab 0 filters by listenerId and tab 1 by talkerId; both take the userId cookie value.
        if (selectedTabIndex == 0) {
            params.addQueryStringParameter("listenerId", CookieUtil.getCookieValue(this, "userId"));
        } else {
            params.addQueryStringParameter("talkerId", CookieUtil.getCookieValue(this, "userId"));
        }
        params.addQueryStringParameter("pageSize", "20");
        params.addQueryStringParameter("index", "" + pageIndex);
        httpUtils = getHttpUtils();
        // Sets expiry to 0 on the shared instance, overriding the 3000 set in getHttpUtils, before
        // every list request.
        httpUtils.configCurrentHttpCacheExpiry(0L);
        httpUtils.send(HttpRequest.HttpMethod.GET, Urls.getInstance().queryAppraise(), params,
                new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                String result = EncryptUtil.decryptBASE64(responseInfo.result);
                Log.i("response", result);
                // All four indicators are stopped whichever tab sent the request, so neither list
                // is left in its loading state.
                sendAppraiseList.stopLoadMore();
                sendAppraiseList.stopRefresh();
                receAppraiseList.stopLoadMore();
                receAppraiseList.stopRefresh();
                if (StringUtils.isNotBlank(result)) {
                    try {
                        JSONObject jsonObj = JSON.parseObject(result);
                        if (jsonObj.getBoolean("success")) {
                            Log.i("appraise list", "ok");
                            JSONArray dataRows = jsonObj.getJSONObject("data").getJSONArray("rows");
                            // Load-more path. The target list is chosen by selectedTabIndex as it
                            // stands when the response arrives.
                            if (queryType == 1) {
                                if (dataRows.size() > 0) {
                                    List<AppraisePojo> tempList = new ArrayList<AppraisePojo>();
                                    tempList.clear();
                                    if (selectedTabIndex == 0) {
                                        // tempList copies the current rows, and the new page is
                                        // added at its end. For example, 20 shown rows plus a
                                        // 20-row page 2 gives 40. size equals tempList.size() in
                                        // both branches, including 0 when the list is empty.
                                        tempList.addAll(sendappraiseData);
                                        int size = 0;
                                        if (tempList.size() > 0) {
                                            size = tempList.size();
                                        }
                                        tempList.addAll(size, JsonPluginsUtil.jsonToBeanList(dataRows.toJSONString(),
                                                AppraisePojo.class));
                                        // Refilled in place so sendadapter, which holds this list,
                                        // sees the merged rows.
                                        sendappraiseData.clear();
                                        sendappraiseData.addAll(tempList);
                                        tempList.clear();
                                        sendadapter.notifyDataSetChanged();
                                    } else {
                                        tempList.addAll(receiveappraiseData);
                                        int size = 0;
                                        if (tempList.size() > 0) {
                                            size = tempList.size();
                                        }
                                        tempList.addAll(size, JsonPluginsUtil.jsonToBeanList(dataRows.toJSONString(),
                                                AppraisePojo.class));
                                        receiveappraiseData.clear();
                                        receiveappraiseData.addAll(tempList);
                                        tempList.clear();
                                        receiveadapter.notifyDataSetChanged();
                                    }
                                } else {
                                    // An empty page only shows the last-page toast. pageIndex
                                    // keeps its incremented value, because only onFailure steps it
                                    // back.
                                    Toast.makeText(AppraiseListActivity.this, "已经是最后一页", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            } else {
                                // Refresh path: the page replaces the tab's rows outright, so an
                                // empty rows array clears the list.
                                List<AppraisePojo> dataList = JsonPluginsUtil.jsonToBeanList(dataRows.toJSONString(),
                                        AppraisePojo.class);
                                if (selectedTabIndex == 0) {
                                    sendappraiseData.clear();
                                    sendappraiseData.addAll(dataList);
                                    sendadapter.notifyDataSetChanged();
                                } else {
                                    receiveappraiseData.clear();
                                    receiveappraiseData.addAll(dataList);
                                    receiveadapter.notifyDataSetChanged();
                                }

                            }
                        } else {
                            Log.e("appraise list", "data error");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                sendAppraiseList.stopLoadMore();
                sendAppraiseList.stopRefresh();
                receAppraiseList.stopLoadMore();
                receAppraiseList.stopRefresh();
                // Undoes onLoadMore's increment so the next load-more asks for the same page. For
                // example, pageIndex 3 fails and drops to 2, and the retry requests 3 again.
                if (queryType == 1) {
                    pageIndex--;
                }
                Toast.makeText(AppraiseListActivity.this, R.string.oc_net_error, Toast.LENGTH_SHORT).show();
            }
        });

        return list;
    }

    @Override
    protected HttpUtils getHttpUtils() {
        // Created once with the stored cookies; getData later sets its expiry to 0 on every call.
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
            httpUtils.configCookieStore(CookieUtil.getCookies(this));
            httpUtils.configCurrentHttpCacheExpiry(3000L);
        }

        return httpUtils;
    }

    @OnClick(R.id.top_menu_back)
    public void toBack(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        // Back to page 1 before the replace-mode load.
        pageIndex = 1;
        getData(0);
    }

    @Override
    public void onLoadMore() {
        // Incremented before the request, because getData sends this value as index.
        pageIndex++;
        getData(1);
    }

    @OnClick({R.id.appraise_receviece, R.id.appraise_sent})
    private void toggleTab(View view) {
        // A tap on appraise_receviece selects page 0 and a tap on appraise_sent selects page 1.
        // The page change listener then restyles the tabs and reloads.
        if (R.id.appraise_receviece == view.getId()) {
            appraisePageViewer.setCurrentItem(0);
        } else {
            appraisePageViewer.setCurrentItem(1);
        }
    }

    // 切换标签样式并重新加载第一页数据
    private void toggleTab(int index) {
        // Every switch restarts at page 1 and replaces the list, dropping any later pages loaded
        // earlier for that tab.
        pageIndex = 1;
        if (index == 0) {
            // Index 0 highlights myreceivetv and shows its underline bar, and index 1 does the
            // same for mysendtv.
            myreceivetv.setTextColor(getResources().getColor(R.color.color_e6652e));
            mysendtv.setTextColor(getResources().getColor(R.color.color_999999));
            receviebottom.setVisibility(View.VISIBLE);
            sendbottom.setVisibility(View.INVISIBLE);

            getData(0);
        } else {
            mysendtv.setTextColor(getResources().getColor(R.color.color_e6652e));
            myreceivetv.setTextColor(getResources().getColor(R.color.color_999999));
            receviebottom.setVisibility(View.INVISIBLE);
            sendbottom.setVisibility(View.VISIBLE);
            getData(0);
        }

    }
}
