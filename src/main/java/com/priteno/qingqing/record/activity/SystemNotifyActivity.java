/*
 * Shows system notifications from the local database in a pull-to-refresh list, newest first, 20
 * rows per page. On creation it registers a push listener and shows the first stored page. Pulling
 * down saves the refresh time, fetches unread notices from the server, stores them and reloads the
 * first page. Pulling up appends the next stored page. A push message or a successful fetch goes
 * back through the first-page reload, which also marks every stored notice as read.
 */
package com.priteno.qingqing.record.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.easemob.chat.EMChatManager;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.XListView;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.IntervalUtil;
import com.priteno.core.utils.JsonPluginsUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.app.OcApplicationContext;
import com.priteno.qingqing.app.po.BaseNotifyInfo;
import com.priteno.qingqing.pomeloClient.listener.PomeloNotifyListener;
import com.priteno.qingqing.record.adapter.NotifyMsgListAdapter;
import com.valtano.netease.pomelo.DataEvent;
import com.valtano.xutils.HttpUtils;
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
import com.valtano.xutils.util.LogUtils;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@ContentView(R.layout.system_notify_list_layout)
public class SystemNotifyActivity extends BaseActivity implements XListView.IXListViewListener{
	@ViewInject(R.id.top_menu_back)
	private LinearLayout backBtn;
	@ViewInject(R.id.notify_list_view)
	private XListView msgListView;
	/**
	 * The adapter holds this same list, so it is changed in place and followed by
	 * notifyDataSetChanged rather than replaced.
	 */
	private List<BaseNotifyInfo> msgDataList = new ArrayList<BaseNotifyInfo>();
	private NotifyMsgListAdapter msgAdapter;
	private HttpUtils httpUtils;
	/**
	 * Set in onStart and cleared in both onSuccess and onFailure, so a refresh pulled while a
	 * request is pending does not send a second one.
	 */
	private boolean isLoading = false;
	/**
	 * Counts the local pages already shown minus one. The first-page load resets it to 0, and each
	 * load-more raises it before the query.
	 */
	private int pageIndex = 1;
	private int pageSize = 20 ;
	private SharedPreferences mShare;
	private static final String SYSTEM_NOTIFY_REFRESH_TIME = "system_notify_refresh_time";
	
	@Override
	public HttpUtils getHttpUtils() {
		// Built once and reused, with the saved cookies and a 3000 ms cache expiry for identical
		// GETs.
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
			httpUtils.configCookieStore(CookieUtil.getCookies(this));
			httpUtils.configCurrentHttpCacheExpiry(3000l);
		}

		return httpUtils;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		mShare = getSharedPreferences("userinfo_share_prefrence", MODE_PRIVATE);
		initListView();
		addNotifyListener();
		// Flag 0 shows the first stored page before any network call.
		loadLocalMsgListData(0);
	}
	
	private void initListView(){
		msgAdapter = new NotifyMsgListAdapter(this, msgDataList);
		msgListView.setXListViewListener(this);
		msgListView.setItemsCanFocus(false);
		msgListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		msgListView.setPullRefreshEnable(true);
		msgListView.setPullLoadEnable(true);
		msgListView.setAdapter(msgAdapter);
	}
	
	private void loadRemoteNotifyMsgListData() {

		if (!isLoading) {
			RequestParams params = new RequestParams();
			// Always asks for the first 100 unread notices for the signed-in chat user, newest
			// first; older stored pages come only from the local database.
			params.addQueryStringParameter("pageSize", "100");
			params.addQueryStringParameter("target", EMChatManager.getInstance().getCurrentUser());
			params.addQueryStringParameter("index", "1");
			params.addQueryStringParameter("readFlag", "0");
			params.addQueryStringParameter("orderString", "addTime.desc");

			showProgressDialog("提示", "正在加载中，请稍后...", null);
			getHttpUtils().send(HttpRequest.HttpMethod.GET,
					Urls.getInstance().getNotifyMsgList(), params,
					new RequestCallBack<String>() {

						@Override
						public void onStart() {
							isLoading = true;
						}

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							isLoading = false;
							hideAlertDialog();
							msgListView.stopRefresh();
							msgListView.stopLoadMore();
							// The body is Base64 text that is decoded before JSON parsing; a blank
							// result ends here with the dialog already hidden.
							String text = EncryptUtil.decryptBASE64(responseInfo.result);
							if (StringUtils.isNotBlank(text)) {
								try {
									JSONObject jsonObj = JSON.parseObject(text);
									if (jsonObj.getBoolean("success")) {
										JSONArray dataRows = jsonObj
												.getJSONObject("data")
												.getJSONArray("rows");
										if (dataRows.size() > 0) {
											List<BaseNotifyInfo> dataList = JsonPluginsUtil
													.jsonToBeanList(
															dataRows.toJSONString(),
															BaseNotifyInfo.class);
											// Stored first and then re-read, so the list shows
											// database order and the reload marks the new notices
											// as read.
											saveNotifyListToLocalDb(dataList);
											loadLocalMsgListData(0);
										}else{
											showShortToast("已经是最新消息");
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}

						@Override
						public void onFailure(HttpException error,
								String msg) {
							LogUtils.e(error.toString());
							LogUtils.e(msg);
							hideAlertDialog();
							isLoading = false;
							msgListView.stopRefresh();
							msgListView.stopLoadMore();
							showShortToast("网络连接错误");
						}
					});
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the listener added in onCreate so push messages stop reaching this finished
		// activity.
		OcApplicationContext.getInstance().getPomeloHelper().unRegisterPomeloNotifyListener();
	}
	
	private void readAllMsg(){
		try {
			String tableName = TableUtils.getTableName(BaseNotifyInfo.class);
			// No WHERE clause: every stored notice is marked read, including ones on pages not yet
			// shown.
			SqlInfo sql = new SqlInfo("update "+tableName+" set readFlag=1");
			getDbUtils().execNonQuery(sql);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Flag 1 appends the page after those already shown; any other value replaces the list with
	 * the first page.
	 */
	private void loadLocalMsgListData(int flag){
		try {
			if (flag == 1) {
				// Offset is pageIndex * pageSize, so with pageIndex 2 and 20 per page it reads
				// rows 40 to 59.
				List<BaseNotifyInfo> dataList = getDbUtils().findAll(Selector.from(BaseNotifyInfo.class).orderBy("addTime", true).limit(pageSize).offset(pageIndex * pageSize));
				msgListView.stopLoadMore();
				if (dataList != null && dataList.size() > 0) {
					msgDataList.addAll(msgDataList.size(), dataList);
					msgAdapter.notifyDataSetChanged();
					
				}else{
					// Undoes the increment from onLoadMore so the next pull asks for the same
					// offset again.
					pageIndex--;
					showShortToast("已经是最后一条数据");
				}
			}else{
				List<BaseNotifyInfo> dataList =getDbUtils().findAll(Selector.from(BaseNotifyInfo.class).orderBy("addTime", true).limit(pageSize));
				if (dataList!=null) {
					// Reset to 0 so the next onLoadMore raises it to 1 and reads from offset 20.
					pageIndex = 0;
					msgDataList.clear();
					msgDataList.addAll(dataList);
					msgAdapter.notifyDataSetChanged();
					readAllMsg();
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	private void saveNotifyListToLocalDb(List<BaseNotifyInfo> dataList){
		try {
			// Inserts or updates every fetched notice in one call; a failure is only printed, and
			// the caller still reloads from the database.
			getDbUtils().saveOrUpdateAll(dataList);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	private void addNotifyListener(){
		PomeloNotifyListener pomeloNotifyListener = new PomeloNotifyListener() {
			
			@Override
			public void onNewMsg(org.json.JSONObject msg) {
				// Only posts a message, so the reload runs in mHandler's handleMessage rather than
				// in the listener callback.
				mHandler.sendEmptyMessage(0);
			}
			
			@Override
			public void onCreateAppointment(DataEvent event) {
				
			}
		};
		OcApplicationContext.getInstance().getPomeloHelper().registerPomeloNotifyListern(pomeloNotifyListener);
	}
	
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * handleMessage runs there and can touch the list.
	 */
	private Handler mHandler  = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			loadLocalMsgListData(0);
		};
	};
	
	@OnClick(R.id.top_menu_back)
	private void onClick(View v){
		finish();
	}

	private void setRefreshTime(boolean isNeedSave){
		// The stored text is read before this call saves the new time, so the label shows the
		// interval since the previous refresh.
		String lastUpdateTime = mShare.getString(SYSTEM_NOTIFY_REFRESH_TIME, "");
		if (StringUtils.isNotEmpty(lastUpdateTime) && StringUtils.isNotBlank(lastUpdateTime)) {
			msgListView.setRefreshTime(IntervalUtil.getInterval(lastUpdateTime, true));
		}else{
			// First refresh, with no saved time, shows "刚刚".
			msgListView.setRefreshTime("刚刚");
		}
		
		if (isNeedSave) {
			// Saved as "yyyy-MM-dd HH:mm:ss" text, the form later passed to
			// IntervalUtil.getInterval.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SharedPreferences.Editor mEditor = mShare.edit();
			mEditor.putString(SYSTEM_NOTIFY_REFRESH_TIME, df.format(new Date()));
			mEditor.commit();
		}
	}

	@Override
	public void onRefresh() {
		setRefreshTime(true);
		loadRemoteNotifyMsgListData();
	}

	@Override
	public void onLoadMore() {
		// Raised before the query; loadLocalMsgListData(1) lowers it again if that page is empty.
		++pageIndex;
		loadLocalMsgListData(1);
		
	}
}
