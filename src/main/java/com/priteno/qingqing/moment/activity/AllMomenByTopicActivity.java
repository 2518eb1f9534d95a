/*
 * Shows a paged, pull-to-refresh list of posts filtered either by one user or by one topic, chosen
 * from the launching intent. onCreate reads the filter, binds the list to an adapter and loads
 * page 1. Pulling down calls onRefresh, which resets to page 1 and replaces the rows; pulling up
 * calls onLoadMore, which advances pageIndex and appends. Both go through loadHttpData, which
 * builds the query, decodes a Base64 JSON reply and turns each row into a FreshNewsItem via
 * paraseJsonToFreshNewsItemBean. pageIndex is the paging state these methods share, and the last
 * refresh time is kept in shared preferences.
 */
package com.priteno.qingqing.moment.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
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
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.XListView;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.IntervalUtil;
import com.priteno.core.utils.JsonPluginsUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.moment.adapter.FreshNewsListItemAdapter;
import com.priteno.qingqing.moment.po.FreshNewsItem;
import com.priteno.qingqing.moment.po.MyAttitudeExtPojo;
import com.priteno.qingqing.moment.po.TalkAttitudeExtPojos;
import com.priteno.qingqing.moment.po.TalkExtPojo;
import com.priteno.qingqing.moment.po.TalkPicPojos;
import com.valtano.gc.materialdesign.widgets.DropDownCategoryMenu;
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
import com.valtano.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@ContentView(R.layout.activity_all_momen_by_topic)
public class AllMomenByTopicActivity extends BaseActivity implements XListView.IXListViewListener{
	
	public final static String TAG = "AllMomenByTopicActivity";
	@ViewInject(R.id.info_list_view)
	private XListView allInfoListView;
	
	/**
	 * 下拉刷新时间
	 */
	public final static String MOMENT_LIST_REFRESH_TIME = "allMomentListWithTopicRefreshTime";
	
	private HttpUtils httpUtils = null;
	private DbUtils dbUtils = null;
	private SharedPreferences mShare;
	
	private List<FreshNewsItem> allInfoDataList;
	private FreshNewsListItemAdapter allInfoAdapter;
	
	/**
	 * Page number sent as "index"; it starts at 1, is reset to 1 on refresh, and is moved back by
	 * one when a load-more returns no rows or fails, so it tracks the last page appended.
	 */
	private int pageIndex = 1;
	
	/**
	 * Read from the "queryType" extra: 1 filters by userId, while any other value, including the
	 * default -1, filters by topicName and topicId.
	 */
	private int conditionType = -1;
	
	private String topicName;
	private String topicId;
	/**
	 * 热点话题标签
	 */
	@ViewInject(R.id.topic_title)
	private TextView topicTitle;

	@ViewInject(R.id.no_result_tip_linear)
	private LinearLayout noResultTipLinear;
	@ViewInject(R.id.to_create_new_moment)
	private LinearLayout toCreateNewMoment;
	
	
	@ViewInject(R.id.category_tag)
	private LinearLayout categoryTagBtn;
	
	
	private DropDownCategoryMenu dropdownMenu;
	private String userId;
	private String userName;
	
	/**
	 * 消息处理
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch(what) {
				case 100:
					Intent i = (Intent) msg.obj;
					startActivityForResult(i, 1001);
					break;
				default: 
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		mShare = getSharedPreferences("userinfo_share_prefrence", MODE_PRIVATE);
		//queryType为1时按用户查询新鲜事，否则按话题查询
		conditionType = getIntent().getIntExtra("queryType", -1);
		if (conditionType == 1) {
			userId = getIntent().getStringExtra("userId");
			userName = getIntent().getStringExtra("userName");
			topicTitle.setText(userName+"的小世界");
		}else{ 
			// Without a topicName extra, "热门话题" is used as the title, and loadHttpData sends an
			// empty topicName for exactly that value.
			topicName = getIntent().getStringExtra("topicName") == null ? "热门话题" : getIntent().getStringExtra("topicName")  ;
			topicId = getIntent().getStringExtra("topicId");
			topicTitle.setText(topicName);
			if(!CommonUtils.isNullOrEmpty(topicTitle)){
				// The title keeps the text as received, but the name used in queries has every '#'
				// removed, so "#abc#" is shown as is and queried as "abc".
				topicName = topicName.replaceAll("#", "");
			}else{
				Toast.makeText(AllMomenByTopicActivity.this, "系统错误", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		// The adapter must be bound before loadHttpData(0), because the success callback writes
		// into allInfoDataList and the list view.
		initInfoListAdapter();
		loadHttpData(0);
	}
	/**
	 * 点击事件处理
	 */
	@OnClick({
		R.id.top_menu_back,
		R.id.refresh_linear_btn
	})
	private void onClickListener(View v) {
		int vId = v.getId();
		if(vId == R.id.top_menu_back) {
			finish();
		}
		if(vId == R.id.refresh_linear_btn) {
			// The refresh button does not call onRefresh itself; it asks the list view to start
			// its own refresh.
			allInfoListView.startRefresh();
		}
	}

	/**
	 * 将全部信息列表与adapter绑定
	 */
	private void initInfoListAdapter() {
		allInfoDataList = new ArrayList<FreshNewsItem>();
		// The adapter wraps allInfoDataList itself, so the screen updates when that list is
		// changed and notifyDataSetChanged is called.
		allInfoAdapter = new FreshNewsListItemAdapter(AllMomenByTopicActivity.this, allInfoDataList, getHttpUtils(), getDbUtils(),mHandler);
		allInfoListView.setAdapter(allInfoAdapter);
		allInfoListView.setXListViewListener(this);
		allInfoListView.setItemsCanFocus(false);
		allInfoListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		allInfoListView.setPullRefreshEnable(true);
		allInfoListView.setPullLoadEnable(true);
		allInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The clicked position is reduced by one before the lookup, so position 1 maps to
				// the first post at index 0.
				FreshNewsItem item = (FreshNewsItem) allInfoAdapter.getItem(i-1);
				Intent intent = new Intent(AllMomenByTopicActivity.this,CommentListActivity.class);
				// Opens CommentListActivity with the post's id under the extra "talkId".
				intent.putExtra("talkId", item.getTalkExtPojo().getId());
				startActivity(intent);
			}
		});
		// With false, the stored refresh time is only displayed, not updated.
		setRefreshTime(false);
	}
	
	/**
	 * 单例获取HttpUtils
	 */
	protected HttpUtils getHttpUtils() {
		// Created on first use with the app's saved cookies and a cache expiry of 3000, then
		// reused by every request from this activity and by the adapter.
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
			httpUtils.configCookieStore(CookieUtil.getCookies(this));
			httpUtils.configCurrentHttpCacheExpiry(3000);
		}
		return httpUtils;
	}
	
	/**
	 * A null or empty array yields an empty list. Every row must contain talkExtPojo, talkPicPojos
	 * and talkAttitudeExtPojos, while myAttitudeExtPojo is attached only when present and
	 * non-empty.
	 */
	private List<FreshNewsItem> paraseJsonToFreshNewsItemBean(JSONArray rows,boolean delFalg) {
		List<FreshNewsItem> dataList = new ArrayList<FreshNewsItem>();
		List<TalkPicPojos> allLocalTalkPicPojosDatas = new ArrayList<TalkPicPojos>();
		List<TalkAttitudeExtPojos> allLocalTalkAttitudeExtPojosDatas = new ArrayList<TalkAttitudeExtPojos>();
		List<TalkExtPojo> allLocalTalkExtPojoDatas = new ArrayList<TalkExtPojo>();
		List<MyAttitudeExtPojo> allLocalMyAttitudeExtPojoDatas = new ArrayList<MyAttitudeExtPojo>();
		if(rows != null && rows.size() > 0) {
			for(int i = 0, iSize = rows.size(); i < iSize; i++) {
				FreshNewsItem fni = new FreshNewsItem();
				TalkExtPojo tep = new TalkExtPojo();
				List<TalkPicPojos> tppList = new ArrayList<TalkPicPojos>();
				List<TalkAttitudeExtPojos> taepList = new ArrayList<TalkAttitudeExtPojos>();
				
				//extPojo
				tep = JsonPluginsUtil.jsonToBean(rows.getJSONObject(i).getJSONObject("talkExtPojo").toString(), TalkExtPojo.class);
				//myattitude
				if( rows.getJSONObject(i).containsKey("myAttitudeExtPojo") 
						&&  !CommonUtils.isNullOrEmpty(rows.getJSONObject(i).getJSONObject("myAttitudeExtPojo"))
						){
					MyAttitudeExtPojo maep = JsonPluginsUtil.jsonToBean(rows.getJSONObject(i).getJSONObject("myAttitudeExtPojo").toString(), MyAttitudeExtPojo.class);
					fni.setMyAttitudeExtPojo(maep);
					allLocalMyAttitudeExtPojoDatas.add(maep);
				}
				//pictures
				tppList = JsonPluginsUtil.jsonToBeanList(rows.getJSONObject(i).getJSONArray("talkPicPojos").toString(), TalkPicPojos.class);
				//attitude
				taepList = JsonPluginsUtil.jsonToBeanList(rows.getJSONObject(i).getJSONArray("talkAttitudeExtPojos").toString(), TalkAttitudeExtPojos.class);
				
				allLocalTalkPicPojosDatas.addAll(tppList);
				allLocalTalkAttitudeExtPojosDatas.addAll(taepList);
				allLocalTalkExtPojoDatas.add(tep); 
				
				// The chat SDK's current user is copied into every TalkExtPojo built here.
				tep.setCurrentUserId(EMChatManager.getInstance().getCurrentUser());
				
				fni.setTalkExtPojo(tep);
				fni.setTalkPicPojosList(tppList);
				fni.setTalkAttitudeList(taepList);
				dataList.add(fni);
			}//for
		}
		return dataList;
	}
	
	public DbUtils getDbUtils() {
		// Created once with DbUtils.create and then reused, in the same way as getHttpUtils.
		if (dbUtils == null) {
			dbUtils = DbUtils.create(this);
		}
		return dbUtils;
	}
	
	/**
	 * 设置刷新时间
	 * @param flag 是否需要更新时间
	 */
	private void setRefreshTime(boolean flag) {
		// An empty or blank stored value shows "刚刚" instead of an interval since the last refresh.
		String refreshTime = mShare.getString(MOMENT_LIST_REFRESH_TIME, "");

		if(StringUtils.isNotEmpty(refreshTime) && StringUtils.isNotBlank(refreshTime)) {
			allInfoListView.setRefreshTime(IntervalUtil.getInterval(refreshTime, true));
		} else {
			allInfoListView.setRefreshTime("刚刚");
		}
		
		// The new time is saved only after the label is set, so a pull-down shows the previous
		// refresh time. The "yyyy-MM-dd HH:mm:ss" string stored here is what
		// IntervalUtil.getInterval receives on the next call.
		if(flag) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SharedPreferences.Editor editor = mShare.edit();
			editor.putString(MOMENT_LIST_REFRESH_TIME, df.format(new Date()));
			editor.commit();
		}
	}
	
	/**
	 * http 走网络请求获取新鲜事数据
	 */
	private void loadHttpData(final int queryType) {
		RequestParams params = new RequestParams();
		// The server's "queryType" is always "1" and the page size is fixed at 20; the method's
		// own queryType argument only decides whether results are appended (1) or replace the list
		// (anything else).
		params.addQueryStringParameter("queryType", "1");
		params.addQueryStringParameter("pageSize", "20");
		params.addQueryStringParameter("index", pageIndex+"");
		// User mode sends talkUserId; topic mode with the default title sends an empty topicName,
		// and sends an empty topicId when no topicId extra was given.
		if (conditionType == 1) {
			params.addQueryStringParameter("talkUserId", userId);
		}else{
			params.addQueryStringParameter("topicName", topicName.equals("热门话题") ? "" : topicName);
			params.addQueryStringParameter("topicId", topicId == null ? "" : topicId);
		}
		showProgressDialog("提示", "加载中...", null);
		getHttpUtils().send(HttpRequest.HttpMethod.GET, Urls.getInstance().getTalks(), params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The reply is Base64-decoded before parsing, and the dialog and both list
				// spinners are stopped first, so they close even when the body is blank or not
				// valid JSON.
				String result = EncryptUtil.decryptBASE64(responseInfo.result);
				hideAlertDialog();
				allInfoListView.stopLoadMore();
				allInfoListView.stopRefresh();
				if(StringUtils.isNotBlank(result)) {
					try {
						JSONObject jsonObj = JSON.parseObject(result);
						Log.i(TAG, jsonObj.toString());
						if(jsonObj.getBoolean("success")) {
							JSONArray dataRows = jsonObj.getJSONObject("data").getJSONArray("rows");
							//列表底部刷新更新数据
							if(queryType == 1) {
								// If page 3 comes back with no rows, pageIndex returns to 2, so
								// the next pull-up requests page 3 again.
								if(dataRows.size() > 0) {
									List<FreshNewsItem> dataList = paraseJsonToFreshNewsItemBean(dataRows,false);
									allInfoDataList.addAll(allInfoDataList.size(),dataList);
									allInfoAdapter.notifyDataSetChanged();
								} else {
									pageIndex--;
									Toast.makeText(AllMomenByTopicActivity.this, "已经是最后一页", Toast.LENGTH_SHORT).show();
								}
							} else{ //列表头部刷新更新数据
								// A refresh replaces every row, then shows either the list or the
								// empty-result tip depending on whether any rows came back.
								List<FreshNewsItem> dataList = paraseJsonToFreshNewsItemBean(dataRows,true);
								allInfoDataList.clear();
								allInfoDataList.addAll(dataList);
								allInfoAdapter.notifyDataSetChanged();
								
								if (dataList.size()>0) {
									noResultTipLinear.setVisibility(View.GONE);
									allInfoListView.setVisibility(View.VISIBLE);
								}else{
									noResultTipLinear.setVisibility(View.VISIBLE);
									allInfoListView.setVisibility(View.GONE);
								}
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
				hideAlertDialog();
				allInfoListView.stopLoadMore();
				allInfoListView.stopRefresh();
				// Only a failed load-more rolls pageIndex back; a failed refresh keeps pageIndex
				// at 1 and leaves the current rows on screen.
				if(queryType == 1) {
					pageIndex--;
				}
			}
		});
		
	}

	@Override
	public void onRefresh() {
		// Reset before loading so that page 1 is fetched; setRefreshTime(true) shows the last
		// refresh time and then saves the current one.
		pageIndex = 1;
		setRefreshTime(true);
		loadHttpData(0);
	}

	@Override
	public void onLoadMore() {
		// Incremented first so the request asks for the next page. loadHttpData rolls it back if
		// that page is empty or the request fails.
		pageIndex++;
		loadHttpData(1);
	}
	
}
