/*
 * Shows appointment notifications in two paged lists inside a view pager: tab 0 for received and
 * tab 1 for sent, each filled by a paged GET request whose queryType matches the tab. The fields
 * currentIndex, queryType and pageIndex decide which list a request serves. toggleTabBar sets them
 * and starts the first load for a tab that has not loaded yet, while pull-to-refresh and load-more
 * reuse the same request method, guarded by isLoading. Pushed appointments from a Pomelo listener
 * go through mHandler, which puts them at the top of the received list and in the local table.
 * Opening the screen marks every stored notification as read, and each tab's last refresh time is
 * kept in shared preferences.
 */
package com.priteno.qingqing.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.IndexViewPager;
import com.priteno.core.ui.widget.XListView;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.IntervalUtil;
import com.priteno.core.utils.JsonPluginsUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.app.OcApplicationContext;
import com.priteno.qingqing.pomeloClient.listener.PomeloNotifyListener;
import com.priteno.qingqing.record.adapter.ApplyNotifyAdapter;
import com.priteno.qingqing.record.adapter.ViewPagerAdapter;
import com.priteno.qingqing.record.po.ApplyNotify;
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
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预约通知Activity：收到的与发出的两个分页列表，数据同时存入本地数据库
 */
@ContentView(R.layout.apply_notify_list_layout)
@SuppressLint("NewApi")
public class NotifyActivity extends BaseActivity implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {

	/**
	 * Tab for the received list (index 0); toggleTabBar restyles it and casts its first child to a
	 * TextView, so the layout must keep a TextView there.
	 */
	@ViewInject(R.id.chat_tab)
	private RelativeLayout chatTab;

	/**
	 * Tab for the sent list (index 1), with the same first-child TextView rule as chatTab.
	 */
	@ViewInject(R.id.msg_tab)
	private RelativeLayout msgTab;

	/**
	 * Shown when a push arrives while the sent tab is visible; every tab switch hides it again.
	 */
	@ViewInject(R.id.red_dot)
	private ImageView redDot;

	// 带Cookie的HTTP客户端，延迟创建
	private HttpUtils httpUtils;

	// 数据拉取状态判断
	private boolean isLoading = false;

	/**
	 * Holds the two list pages; page 0 is received and page 1 is sent, the same numbering as
	 * currentIndex.
	 */
	@ViewInject(R.id.record_page_viewer)
	private IndexViewPager recordPageViewer;

	// 列表请求定位 0 => receiveList ; 1 => sendList
	private int currentIndex = 0;

	// 当前请求页码，按标签页分开
	private int[] pageIndex = { 1, 1 };

	// 列表
	private XListView receiverListView;
	private XListView sendListView;

	private ViewPagerAdapter pagerAdapter;
	private ApplyNotifyAdapter receiveNotifyAdapter;
	private ApplyNotifyAdapter sendNotifyAdapter;

	/**
	 * Both lists are cleared and refilled in place rather than reassigned, so the list object
	 * given to each adapter's constructor is the one that changes.
	 */
	private List<ApplyNotify> receiverDataList = new ArrayList<ApplyNotify>();
	private List<ApplyNotify> sendDataList = new ArrayList<ApplyNotify>();
	/**
	 * Either "0" or "1", kept equal to currentIndex by toggleTabBar and sent as the queryType
	 * request parameter.
	 */
	private String queryType = "0";
	/**
	 * Set after a successful first load or refresh of the received tab; while it is true,
	 * toggleTabBar no longer fetches that tab and keeps the list already loaded.
	 */
	private boolean receiverInit = false;
	private boolean sendInit = false;

	@ViewInject(R.id.top_menu_back)
	private LinearLayout backBtn;

	/**
	 * Stores each tab's last refresh time under RECEIVE_NOTIFY or SEND_NOTIFY.
	 */
	private SharedPreferences mShare;

	private static final String RECEIVE_NOTIFY = "receive_notify";
	private static final String SEND_NOTIFY = "send_notify";

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				// Raw push JSON from addNotifyListener; the appointment sits under
				// body.appointment.
				case 0:
					JSONObject json = (JSONObject) msg.obj;
					// 在发出列表界面时显示红点提示
					if (currentIndex == 1) {
						redDot.setVisibility(View.VISIBLE);
					}
					try {
						// If body or appointment is missing, the JSONException is caught and
						// nothing is added, but the adapter is still notified below.
						ApplyNotify an = JsonPluginsUtil.jsonToBean(json
								.getJSONObject("body")
								.getJSONObject("appointment").toString(),
								ApplyNotify.class);

						saveApplyNotifyInfoToLocalDb(an);

						// Inserting at 0 keeps the newest entry on top, matching the addTime.desc
						// order of fetched pages.
						receiverDataList.add(0, an);

					} catch (JSONException e) {
						e.printStackTrace();
					}

					receiveNotifyAdapter.notifyDataSetChanged();
					break;
				// Map with keys "applyNotify" (an item of the received list) and "statu" (its new
				// status); both adapters were given mHandler.
				case 1:
					Map<String, Object> map = (Map<String, Object>) msg.obj;
					reDrawList(map);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fills the @ViewInject fields and binds @OnClick; every view field is null before this
		// call.
		ViewUtils.inject(this);

		mShare = getSharedPreferences("userinfo_share_prefrence", MODE_PRIVATE);
		// 拿到当前标签页
		currentIndex = getIntent().getIntExtra("currentIndex", 0);

		// Must run before setRefreshTime and toggleTabBar, which use the list views and the pager
		// built here.
		initPageViewers();

		readAllMsg();

		setRefreshTime(false);

		// Sets queryType for the starting tab and, since neither init flag is set yet, starts its
		// first load.
		toggleTabBar(currentIndex);

		addNotifyListener();
	}

	@Override
	public HttpUtils getHttpUtils() {
		// Built once, with the cookie store from CookieUtil so requests carry the stored cookies,
		// and an HTTP cache expiry of 3000.
		if (this.httpUtils == null) {
			this.httpUtils = new HttpUtils();
			httpUtils.configCookieStore(CookieUtil.getCookies(this));
			httpUtils.configCurrentHttpCacheExpiry(3000);
		}
		return this.httpUtils;
	}

	/**
	 * The UPDATE has no WHERE clause, so it marks every stored row read, received and sent alike.
	 */
	private void readAllMsg() {
		try {
			String sql = "update " + TableUtils.getTableName(ApplyNotify.class)
					+ " set isRead=1";
			SqlInfo sqlInfo = new SqlInfo(sql);
			getDbUtils().execNonQuery(sqlInfo);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Views are only touched in mHandler, so the push callback just wraps the JSON in a what=0
	 * message; onNewMsg does nothing here.
	 */
	private void addNotifyListener() {
		PomeloNotifyListener listner = new PomeloNotifyListener() {

			@Override
			public void onNewMsg(JSONObject ob) {
			}

			@Override
			public void onCreateAppointment(DataEvent param) {
				JSONObject message = param.getMessage();// 取出推送的内容
				Message msg = new Message();
				msg.what = 0;
				msg.obj = message;
				mHandler.sendMessage(msg);
			}
		};
		OcApplicationContext.getInstance().getPomeloHelper()
				.registerPomeloNotifyListern(listner);// 注册回调方法
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the listener registered in addNotifyListener, so pushes stop reaching this
		// activity's handler after it is destroyed.
		OcApplicationContext.getInstance().getPomeloHelper()
				.unRegisterPomeloNotifyListener();
	}

	private void initPageViewers() {
		List<View> viewList = new ArrayList<View>();
		// 获取布局
		LayoutInflater mInflater = getLayoutInflater();

		// Both pages inflate the same layout, but each findViewById below searches its own root,
		// so the two XListViews are distinct.
		View v1 = mInflater.inflate(R.layout.base_list_page, null);
		View v2 = mInflater.inflate(R.layout.base_list_page, null);

		// Each adapter gets its backing list, its tab index (0 or 1) and mHandler.
		receiveNotifyAdapter = new ApplyNotifyAdapter(this, receiverDataList, 0,
				mHandler);
		sendNotifyAdapter = new ApplyNotifyAdapter(this, sendDataList, 1,
				mHandler);

		receiverListView = (XListView) v1.findViewById(R.id.main_xlist);
		sendListView = (XListView) v2.findViewById(R.id.main_xlist);

		receiverListView.setXListViewListener(this);
		receiverListView.setItemsCanFocus(false);
		// 设置列表项可单击
		receiverListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// 显示刷新
		receiverListView.setPullRefreshEnable(true);
		receiverListView.setPullLoadEnable(true);
		receiverListView.setOnItemClickListener(this);
		receiverListView.setAdapter(receiveNotifyAdapter);

		// 列表2
		sendListView.setXListViewListener(this);
		sendListView.setItemsCanFocus(false);
		// 设置列表项可单击
		sendListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// 显示刷新
		sendListView.setPullRefreshEnable(true);
		sendListView.setPullLoadEnable(true);
		sendListView.setOnItemClickListener(this);
		sendListView.setAdapter(sendNotifyAdapter);

		// Adding v1 first makes pager page 0 the received list, in line with currentIndex.
		viewList.add(v1);
		viewList.add(v2);
		pagerAdapter = new ViewPagerAdapter(viewList);

		recordPageViewer.setAdapter(pagerAdapter);

	}

	/**
	 * Replaces the item with itself at the same position after setting its status. For example,
	 * updating B in [A, B, C] finds index 1, removes it to give [A, C], then reinserts at 1 to
	 * give [A, B', C]. Only the received list is handled.
	 */
	private void reDrawList(Map<String, Object> map) {
		ApplyNotify updateData = (ApplyNotify) map.get("applyNotify");
		String statu = (String) map.get("statu");
		int dataIndex = receiverDataList.indexOf(updateData);
		updateData.setStatus(statu);
		receiverDataList.remove(dataIndex);

		List<ApplyNotify> tempList = new ArrayList<ApplyNotify>();

		tempList.addAll(receiverDataList);
		tempList.add(dataIndex, updateData);
		receiverDataList.clear();
		receiverDataList.addAll(tempList);

		receiveNotifyAdapter.notifyDataSetChanged();

		tempList.clear();
	}

	/**
	 * 加载约会列表
	 * 
	 * @param params
	 * @param flag
	 *            0 init 1 load more
	 */
	private void loadRemoteAppointmentListData(RequestParams params,
			final int flag) {
		// tab is captured when the request starts, so the reply fills the list that asked for it
		// even if the user has switched tabs since.
		if (!isLoading) {
			final int tab = currentIndex;

			// Null params means a first-page request: page 1, 20 rows, the current queryType;
			// orderString is added in both cases.
			if (params == null) {
				params = new RequestParams();
				params.addQueryStringParameter("pageSize", "20");
				params.addQueryStringParameter("index", "1");
				params.addQueryStringParameter("queryType", queryType);
			}
			params.addQueryStringParameter("orderString", "addTime.desc");
			showProgressDialog("提示", "正在加载中，请稍后...", null);
			getHttpUtils().send(HttpRequest.HttpMethod.GET,
					Urls.getInstance().getAppointmentList(), params,
					new RequestCallBack<String>() {
						@Override
						public void onStart() {
							// isLoading turns true only when the request starts, and both
							// callbacks reset it.
							isLoading = true;
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							isLoading = false;
							hideAlertDialog();
							// Both lists stop their indicators, whichever tab made the request.
							receiverListView.stopRefresh();
							receiverListView.stopLoadMore();
							sendListView.stopRefresh();
							sendListView.stopLoadMore();
							String result = responseInfo.result;
							// 解码Base64响应
							result = EncryptUtil.decryptBASE64(result);

							if (StringUtils.isNotBlank(result)) {
								// 解析json
								com.alibaba.fastjson.JSONObject jsonObj;
								try {
									jsonObj = JSON.parseObject(result);
									Boolean success = jsonObj
											.getBoolean("success");

									if (success) {
										JSONArray dataRows = jsonObj
												.getJSONObject("data")
												.getJSONArray("rows");
										// Load-more (flag 1) appends to the list of the requesting
										// tab and does not touch the local database. An empty page
										// only shows a toast.
										if (flag == 1) {
											if (dataRows.size() > 0) {

												List<ApplyNotify> tempList = new ArrayList<ApplyNotify>();

												if (tab == 0) {

													tempList.addAll(receiverDataList);

													// start always equals the current size, so the new
													// rows are appended; with 20 rows loaded, the next
													// page is inserted from position 20.
													int start = 0;
													if (tempList.size() > 0) {
														start = tempList.size();
													}
													tempList.addAll(
															start,
															JsonPluginsUtil
																	.jsonToBeanList(
																			dataRows.toJSONString(),
																			ApplyNotify.class));

													receiverDataList.clear();
													receiverDataList
															.addAll(tempList);
													receiveNotifyAdapter
															.notifyDataSetChanged();
													tempList.clear();
												} else {
													tempList.addAll(sendDataList);
													int start = 0;
													if (tempList.size() > 0) {
														start = tempList.size();
													}
													tempList.addAll(
															start,
															JsonPluginsUtil
																	.jsonToBeanList(
																			dataRows.toJSONString(),
																			ApplyNotify.class));

													sendDataList.clear();
													sendDataList
															.addAll(tempList);
													sendNotifyAdapter
															.notifyDataSetChanged();
													tempList.clear();
												}

											} else {
												showShortToast("已经是最后一页");
											}
										} else {
											// 转换jsonarray为list
											if (tab == 0) {
												// First load or refresh (flag 0) replaces both the
												// in-memory list and the stored rows for the requesting
												// tab's queryType.
												receiverInit = true;
												List<ApplyNotify> dataList = JsonPluginsUtil
														.jsonToBeanList(
																dataRows.toJSONString(),
																ApplyNotify.class);
												// "" + tab gives "0" or "1", the same values used as
												// queryType, so stored rows are keyed the same way
												// as requests.
												saveApplyNotifyListToLocalDb(dataList, "" + tab);

												receiverDataList.clear();
												receiverDataList
														.addAll(dataList);

												receiveNotifyAdapter
														.notifyDataSetChanged();
											} else {
												sendInit = true;
												List<ApplyNotify> dataList = JsonPluginsUtil
														.jsonToBeanList(
																dataRows.toJSONString(),
																ApplyNotify.class);
												saveApplyNotifyListToLocalDb(dataList, "" + tab);
												sendDataList.clear();
												sendDataList.addAll(dataList);
												sendNotifyAdapter
														.notifyDataSetChanged();
											}

										}

									}
								} catch (com.alibaba.fastjson.JSONException e) {
									e.printStackTrace();
								}
							}
							// A tab switch during loading had its own load skipped by the
							// isLoading guard, so toggleTabBar is run again for the visible tab,
							// which loads it if its init flag is still false.
							if (tab != currentIndex) {
								toggleTabBar(currentIndex);
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							LogUtils.e(error.toString());
							LogUtils.e(msg);
							hideAlertDialog();
							isLoading = false;
							sendListView.stopRefresh();
							sendListView.stopLoadMore();
							receiverListView.stopRefresh();
							receiverListView.stopLoadMore();
							if (flag == 1) {
								// Undoes the increment from onLoadMore so the next attempt asks
								// for the same page; a failed page 2 drops the counter back to 1,
								// and the next load-more asks for 2 again.
								pageIndex[tab]--;
							}
							showShortToast("网络连接错误");
							if (tab != currentIndex) {
								toggleTabBar(currentIndex);
							}
						}
					});
		}
	}

	@OnClick({ R.id.top_menu_back, R.id.chat_tab, R.id.msg_tab })
	private void onClick(View v) {
		// Separate if checks; each id matches at most one branch.
		int vId = v.getId();
		if (vId == R.id.top_menu_back) {
			finish();
		}
		if (vId == R.id.chat_tab) {
			toggleTabBar(0);
		}
		if (vId == R.id.msg_tab) {
			toggleTabBar(1);
		}
	}

	private void toggleTabBar(int index) {
		// currentIndex is set before any load so that loadRemoteAppointmentListData captures the
		// new tab.
		this.currentIndex = index;
		// 清除收件箱提示
		redDot.setVisibility(View.GONE);
		if (index == 0) {
			this.queryType = "0";
			msgTab.setBackgroundResource(R.drawable.tab_right_bg);
			((TextView) msgTab.getChildAt(0)).setTextColor(getResources()
					.getColor(R.color.white));

			chatTab.setBackgroundResource(R.drawable.tab_selected_left_bg);
			((TextView) chatTab.getChildAt(0)).setTextColor(getResources()
					.getColor(R.color.color_ff6666));

			if (!receiverInit) {
				// A tab that has not loaded yet always starts again from page 1.
				pageIndex[index] = 1;
				loadRemoteAppointmentListData(null, 0);
			}
		} else {
			this.queryType = "1";
			chatTab.setBackgroundResource(R.drawable.tab_left_bg);
			((TextView) chatTab.getChildAt(0)).setTextColor(getResources()
					.getColor(R.color.white));

			msgTab.setBackgroundResource(R.drawable.tab_selected_right_bg);
			((TextView) msgTab.getChildAt(0)).setTextColor(getResources()
					.getColor(R.color.color_ff6666));
			if (!sendInit) {
				pageIndex[index] = 1;
				loadRemoteAppointmentListData(null, 0);
			}
		}
		// Runs last, after styling and any load has been started, so the visible page follows the
		// selected tab.
		recordPageViewer.setCurrentItem(index);
	}

	/**
	 * 将申请列表预约信息保存与本地数据库中
	 */
	private void saveApplyNotifyListToLocalDb(List<ApplyNotify> dataList, String type) {
		// Receive and send rows share one table and are told apart by queryType. Only rows of the
		// given type are replaced, and each new row is tagged with that type before saving.
		try {

			// delete
			getDbUtils().deleteAll(
					getDbUtils().findAll(
							Selector.from(ApplyNotify.class).where("queryType",
									"=", type)));
			// Every row is tagged with the type, so the next call for the same type can find and
			// delete these rows.
			if (dataList != null && dataList.size() > 0) {
				for (int i = 0; i < dataList.size(); i++) {
					dataList.get(i).setQueryType(type);
				}
			}
			getDbUtils().saveAll(dataList);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the single pushed item without deleting other rows, unlike the list save above.
	 */
	private void saveApplyNotifyInfoToLocalDb(ApplyNotify data) {
		try {
			// A pushed appointment is always a received one.
			data.setQueryType("0");
			getDbUtils().save(data);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Item clicks are accepted but do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onRefresh() {
		if (!isLoading) {
			setRefreshTime(true);
			// Only the current tab's page counter is reset; the other tab keeps its position.
			pageIndex[currentIndex] = 1;
			loadRemoteAppointmentListData(null, 0);
		}
	}

	@Override
	public void onLoadMore() {
		if (!isLoading) {
			// Each tab keeps its own page. For example, after two load-mores from page 1 the
			// request asks for index=3 with pageSize 20, which is rows 41 to 60.
			pageIndex[currentIndex]++;
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("pageSize", "20");
			params.addQueryStringParameter("index", "" + pageIndex[currentIndex]);
			params.addQueryStringParameter("queryType", this.queryType);
			loadRemoteAppointmentListData(params, 1);
		}
	}

	private void setRefreshTime(boolean flag) {
		String refreshTime;
		// The label shows the time since the stored value, read before any new value is written,
		// so a refresh displays the previous refresh time.
		if (currentIndex == 0) {
			refreshTime = mShare.getString(RECEIVE_NOTIFY, "");
		} else {
			refreshTime = mShare.getString(SEND_NOTIFY, "");
		}

		if (StringUtils.isNotEmpty(refreshTime)
				&& StringUtils.isNotBlank(refreshTime)) {

			if (currentIndex == 0) {
				receiverListView.setRefreshTime(IntervalUtil.getInterval(
						refreshTime, true));
			} else {
				sendListView.setRefreshTime(IntervalUtil.getInterval(
						refreshTime, true));
			}
		} else {
			// With no stored time yet, the label shows the fixed text "刚刚".
			if (currentIndex == 0) {
				receiverListView.setRefreshTime("刚刚");
			} else {
				sendListView.setRefreshTime("刚刚");
			}
		}

		if (flag) {
			// The saved string is what IntervalUtil.getInterval reads back on the next call.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SharedPreferences.Editor editor = mShare.edit();
			if (currentIndex == 0) {
				editor.putString(RECEIVE_NOTIFY, df.format(new Date()));
			} else {
				editor.putString(SEND_NOTIFY, df.format(new Date()));
			}
			// commit writes the preferences right away, before the request is sent.
			editor.commit();
		}
	}
}
