/*
 * Lets the user pick a profile status from a server-backed list or add a custom one. onCreate
 * wires the list to an adapter over statusData, then getData calls getSelectedStatusData. That
 * request's response puts the current status at the head of the list and chains into
 * getDefaultStatusData, which appends the server defaults minus the current one. Row clicks post
 * the chosen status, and the add button posts a custom name under statusId 99. One lazily created
 * HttpUtils carries the stored cookies on every request, and both back paths return
 * STATUS_EDIT_RESULT to the caller.
 */
package com.priteno.qingqing.profile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.priteno.core.ui.widget.XListView;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.JsonPluginsUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.profile.adapter.StatusListAdapter;
import com.priteno.qingqing.profile.po.StatusPojo;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.exception.DbException;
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
 * @title 状态选择，可选择预设状态，也可以添加新状态
 */
@ContentView(R.layout.status_select_layout)
public class StatusSelectActivity extends BaseActivity implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {
	/**
	 * Backing list shared by reference with the adapter; callbacks change it in place and then
	 * call notifyDataSetChanged.
	 */
	private List<StatusPojo> statusData = new ArrayList<>();
	private StatusListAdapter adapter;
	/** 本地数据库 **/
	private DbUtils db;
	/** 服务器发送请求辅助类 **/
	private HttpUtils httpUtils;
	/**
	 * Holds the current status list from the last selected-status response and is used to filter
	 * defaults; while still empty, defaults are appended unfiltered.
	 */
	private List<StatusPojo> tempData = new ArrayList<>();
	@ViewInject(R.id.top_menu_back)
	private LinearLayout backBtn;
	@ViewInject(R.id.status_list)
	private XListView statusList;
	@ViewInject(R.id.status_add_ET)
	private EditText userStatus;
	@ViewInject(R.id.status_add_btn)
	private Button addBtn;

	/**
	 * Result code set by both toBack and onBackPressed so the caller can tell the status screen
	 * was left.
	 */
	public static final int STATUS_EDIT_RESULT = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any use of statusList or the other injected views, which are null until
		// injected.
		ViewUtils.inject(this);
		db = getDbUtils();
		adapter = new StatusListAdapter(StatusSelectActivity.this, statusData);
		statusList.setAdapter(adapter);
		statusList.setXListViewListener(this);
		statusList.setItemsCanFocus(false);
		statusList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		statusList.setPullRefreshEnable(true);
		statusList.setPullLoadEnable(true);
		statusList.setOnItemClickListener(this);

		// The selected-status request runs first; default statuses are only requested from its
		// response.
		loadLocalData();
		getData();

	}

	private void loadLocalData() {

	}

	/**
	 * 请求最新的服务器状态
	 */

	private void getData() {
		getSelectedStatusData(0);
	}

	/**
	 * 返回按钮
	 * 
	 * @param view
	 */
	@OnClick(R.id.top_menu_back)
	public void toBack(View view) {
		Intent in = new Intent();
		in.putExtra("STATUS_EDIT", "YES");
		this.setResult(STATUS_EDIT_RESULT, in);
		finish();
	}

	/**
	 * 添加新的状态栏标签
	 * 
	 * @param view
	 */
	@OnClick(R.id.status_add_btn)
	public void addUserStatus(View view) {
		// Input rules: empty text shows a prompt, and more than 10 chars is refused, counted per
		// Java char, so 10 Chinese characters or 10 letters both pass.
		if (userStatus.getText().toString().equals("")) {
			Toast.makeText(StatusSelectActivity.this, "请填写添加标签名",
					Toast.LENGTH_SHORT).show();
		} else if (userStatus.getText().toString().length() > 10) {
			Toast.makeText(StatusSelectActivity.this, "最多输入十个汉字或字符",
					Toast.LENGTH_SHORT).show();
		} else {
			final String statusNameAdd = userStatus.getText().toString();

			httpUtils = getHttpUtils();

			httpUtils.configCurrentHttpCacheExpiry(0);
			RequestParams param = new RequestParams();
			// Custom statuses are posted under statusId 99, and the local row built on success
			// uses the same id.
			param.addBodyParameter("statusId", "99");
			param.addBodyParameter("statusName", statusNameAdd);
			httpUtils.send(HttpRequest.HttpMethod.POST, Urls.getInstance().updateStatus(),
					param, new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = EncryptUtil
									.decryptBASE64(responseInfo.result);
							Log.i("response", result);
							if (StringUtils.isNotBlank(result)) {
								try {
									JSONObject jsonObj = JSON
											.parseObject(result);
									if (jsonObj.getBoolean("success")) {
										Log.i("add status", "ok");
										// Clears existing selection marks so the new row, inserted
										// selected at index 0, is the only selected one.
										adapter.clearOtherSelect();
										jsonObj.getInteger("data");
										StatusPojo statusAdded = new StatusPojo();
										// Id stays null because no server id is read for the new
										// entry.
										statusAdded.setId(null);
										statusAdded.setStatusId(Integer
												.parseInt("99"));
										statusAdded.setStatusName(statusNameAdd);
										statusAdded.setIsSelected(true);
										statusData.add(0, statusAdded);
										adapter.notifyDataSetChanged();
									} else {
										Log.e("add status", " error");
										Toast.makeText(
												StatusSelectActivity.this,
												jsonObj.getString("msg"),
												Toast.LENGTH_SHORT).show();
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
	}

	/**
	 * 请求服务器默认状态列表，去掉已选中的状态后追加到列表
	 * 
	 * @param queryType
	 *            为 1 时忽略返回数据
	 */
	private void getDefaultStatusData(int queryType) {
		// Response data is an array of StatusPojo; the queryType argument only controls whether it
		// is used.
		httpUtils = getHttpUtils();

		httpUtils.configCurrentHttpCacheExpiry(0);
		httpUtils.send(HttpRequest.HttpMethod.GET, Urls.getInstance().getStatuList(), null,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = EncryptUtil
								.decryptBASE64(responseInfo.result);
						Log.i("response", result);
						statusList.stopLoadMore();
						statusList.stopRefresh();
						statusList.stopLoadMore();
						statusList.stopRefresh();
						if (StringUtils.isNotBlank(result)) {
							try {
								JSONObject jsonObj = JSON.parseObject(result);
								if (jsonObj.getBoolean("success")) {
									Log.i("status list default", "ok");
									JSONArray dataRows = jsonObj
											.getJSONArray("data");

									// A queryType of 1 still stops the list indicators but leaves
									// the list untouched.
									if (queryType != 1) {
										List<StatusPojo> dataList = JsonPluginsUtil
												.jsonToBeanList(
														dataRows.toJSONString(),
														StatusPojo.class);

										// tempDefaultData refers to the same list object as
										// dataList, not a copy.
										List<StatusPojo> tempDefaultData = dataList;
										// Drops any default whose id equals the current status's
										// statusId; e.g. current statusId 3 and default ids 1, 3,
										// 5 leave 1 and 5 to append.
										for (int j = 0; j < tempData.size(); j++) {
											for (int k = 0; k < dataList.size(); k++) {
												if (dataList
														.get(k)
														.getId()
														.equals(tempData.get(j)
																.getStatusId())) {
													tempDefaultData.remove(k);
													Log.e("s", k + "");
												}
											}
										}
										// Appended after the current status placed by
										// getSelectedStatusData, so the selected entry stays on
										// top.
										statusData.addAll(tempDefaultData);
										
										Log.e("tempDefaultData",
												tempDefaultData.size() + "");
										Log.e("tempData", tempData.size() + "");
										Log.e("statusData", statusData.size()
												+ "");
										adapter.notifyDataSetChanged();
									}

								} else {
									Log.e("status list", "data error");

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
	 * 请求服务器当前选中的状态
	 * 
	 * @param queryType
	 *            为 1 时忽略返回数据
	 */
	private void getSelectedStatusData(int queryType) {
		// Response data is a single status object, the one currently set for the user.
		httpUtils = getHttpUtils();

		httpUtils.configCurrentHttpCacheExpiry(0);
		httpUtils.send(HttpRequest.HttpMethod.GET, Urls.getInstance()
				.getLastestStatuUrl(), null, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = EncryptUtil.decryptBASE64(responseInfo.result);
				Log.i("response", result);
				statusList.stopLoadMore();
				statusList.stopRefresh();
				statusList.stopLoadMore();
				statusList.stopRefresh();
				if (StringUtils.isNotBlank(result)) {
					try {
						JSONObject jsonObj = JSON.parseObject(result);
						if (jsonObj.getBoolean("success")) {
							Log.i("status list", "ok");
							JSONObject data = jsonObj.getJSONObject("data");
							if (queryType != 1) {
								StatusPojo status = JsonPluginsUtil.jsonToBean(
										data.toJSONString(), StatusPojo.class);
								// Marks the entry selected so the adapter shows its selected icon.
								status.setIsSelected(true);
								List<StatusPojo> dataList = new ArrayList<>();
								dataList.add(status);
								// Clearing first stops a repeated load from stacking a second
								// current status above the old list.
								statusData.clear();
								statusData.addAll(dataList);
								// Set before the defaults request so its filter sees the current
								// status.
								tempData=dataList;
								getDefaultStatusData(0);
							}

						} else {
							Log.e("block user list", "data error");
							// When success is false, defaults are still loaded, filtered against
							// whatever tempData already holds.
							getDefaultStatusData(0);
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

	@Override
	protected HttpUtils getHttpUtils() {
		// Created once and reused by every request here; the cookie store from CookieUtil makes
		// each call carry the user's session.
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
			httpUtils.configCookieStore(CookieUtil.getCookies(this));
			httpUtils.configCurrentHttpCacheExpiry(0);
		}
		return httpUtils;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			final int position, long id) {
		// Clears selection marks in the adapter before the tapped row is handled.
		adapter.clearOtherSelect();

		final TextView nameText = (TextView) view
				.findViewById(R.id.status_select_item_name);
		final ImageView icon = (ImageView) view
				.findViewById(R.id.status_selected_icon);
		final ImageView emptyIcon = (ImageView) view
				.findViewById(R.id.status_empty_icon);
		// The status id comes from the tag the adapter set on the name view, and the name comes
		// from its text.
		final String statusId = nameText.getTag().toString();
		final String statusName = nameText.getText().toString();
		// Posts only when the row's selected icon is hidden, so tapping the already-selected row
		// sends nothing.
		if (icon.getVisibility() == View.GONE) {
			final RequestParams param = new RequestParams();
			param.addBodyParameter("statusId", statusId);
			param.addBodyParameter("statusName", statusName);
			httpUtils = getHttpUtils();

			httpUtils.configCurrentHttpCacheExpiry(0);
			httpUtils.send(HttpRequest.HttpMethod.POST, Urls.getInstance()
					.submitSelecteStatu(), param, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = EncryptUtil
							.decryptBASE64(responseInfo.result);
					Log.i("response", result);
					if (StringUtils.isNotBlank(result)) {
						try {
							JSONObject jsonObj = JSON.parseObject(result);
							if (jsonObj.getBoolean("success")) {
								Log.i("status select", "ok");
								// The tapped row's icons change only after the server confirms; on
								// a false success the server's msg is shown instead.
								icon.setVisibility(View.VISIBLE);
								emptyIcon.setVisibility(View.GONE);
							} else {
								Log.e("status select", " error");
								Toast.makeText(StatusSelectActivity.this,
										jsonObj.getString("msg"),
										Toast.LENGTH_SHORT).show();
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
	}

	/**
	 * 根据id删除本地状态历史记录
	 * 
	 * @param deleteId
	 *            要删除的记录id
	 */
	protected void delloadLocalStatuseData(String deleteId) {
		try {
			// Deletes the local StatusPojo row whose primary key is deleteId; a DbException is
			// only printed.
			db.deleteById(StatusPojo.class, deleteId);
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onRefresh() {
		statusList.stopLoadMore();
		statusList.stopRefresh();
		statusList.stopLoadMore();
		statusList.stopRefresh();

	}

	@Override
	public void onLoadMore() {
		// Load-more is handled the same way as refresh: indicators stop and no data is requested.
		statusList.stopLoadMore();
		statusList.stopRefresh();
		statusList.stopLoadMore();
		statusList.stopRefresh();

	}

	@Override
	public void onBackPressed() {
		// Same result as the top back button, so the system back key and the menu button end alike
		// for the caller.
		Intent in = new Intent();
		in.putExtra("STATUS_EDIT", "YES");
		this.setResult(STATUS_EDIT_RESULT, in);
		finish();
	}
}
