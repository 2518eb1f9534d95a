/*
 * Shows a paged, searchable list of either the people the current chat user follows or that user's
 * fans, chosen by the followType intent extra. onCreate wires the views and starts a first load.
 * Pull-to-refresh, the search key and the clear button all call loadUserList with null params to
 * reload page 1, while onLoadMore builds params for the next page. Each response is Base64-decoded
 * JSON whose rows are mapped to BaseUserInfo, saved to the local database, and then either replace
 * or are appended to userListData, the list behind the adapter. The pageIndex and isLoading fields
 * hold paging and request state across these calls.
 */
package com.priteno.qingqing.record.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.easemob.applib.domain.BaseUserInfo;
import com.easemob.applib.utils.CommonUtils;
import com.easemob.chat.EMChatManager;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.XListView;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.IntervalUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.activity.UserInfoActivity;
import com.priteno.qingqing.record.adapter.UserItemAdapter;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.ViewUtils;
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
import com.valtano.xutils.view.annotation.event.OnItemClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@ContentView(R.layout.user_list_layout)
public class UserListActivity extends BaseActivity implements XListView.IXListViewListener {
	

	@ViewInject(R.id.top_menu_back)
	private View backBtn;

	private UserItemAdapter userAdapter;

	/**
	 * 0 selects the following list, any other value the fans list; this choice picks the title,
	 * the request URL, the preference key for the total and the JSON field used as the user id.
	 */
	private int followType = 0;

	private List<BaseUserInfo> userListData = new ArrayList<BaseUserInfo>();

	private HttpUtils httpUtils;

	/**
	 * Set true in the request's onStart and cleared in both callbacks; loads are skipped while it
	 * is true.
	 */
	private boolean isLoading = false;

	@ViewInject(R.id.user_list_view)
	private XListView userListView;

	@ViewInject(R.id.query)
	private EditText queryEdit;
	
	@ViewInject(R.id.search_clear)
	private ImageButton clearSearch;

	private static final String USER_LIST_REFRESH_TIME = "user_list_refresh_time";

	private SharedPreferences mShare;

	/**
	 * Last page requested: reset to 1 on reload, raised by onLoadMore, and lowered again when a
	 * load-more request fails.
	 */
	private int pageIndex = 1;

	@ViewInject(R.id.user_list_title)
	private TextView titleTxt;
	
	@ViewInject(R.id.no_result_tip_linear)
	private LinearLayout noresultLinear;
	
	
	@Override
	public HttpUtils getHttpUtils() {

		// Built lazily and then reused, so every request shares the cookie store from CookieUtil
		// and the cache expiry of 3000.
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
			httpUtils.configCookieStore(CookieUtil.getCookies(this));
			httpUtils.configCurrentHttpCacheExpiry(3000);
		}

		return httpUtils;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		// Requires an Intent with extras; if the followType key is absent, getInt returns 0 and
		// the following list is shown.
		followType = this.getIntent().getExtras().getInt("followType");

		if (followType == 0) {
			titleTxt.setText("关注的人");
		} else {
			titleTxt.setText("我的粉丝");
		}

		mShare = getSharedPreferences("userinfo_share_prefrence", MODE_PRIVATE);

		userAdapter = new UserItemAdapter(this, userListData);
		userListView.setAdapter(userAdapter);
		
		userListView.setXListViewListener(this);

		userListView.setItemsCanFocus(false);
		userListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		userListView.setPullRefreshEnable(true);
		userListView.setPullLoadEnable(true);
		// false only shows the refresh label and does not record a new refresh time.
		setRefreshTime(false);
		loadUserList(null, 0);

		queryEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				/* 搜索并隐藏软键盘 */
				if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
					// event is null for a soft-keyboard action; a hardware Enter sends both a down
					// and an up event, so only the down event triggers the search, which loads
					// once.
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						loadUserList(null, 0);
						hideKeyboard(v);
					}
				}

				return false;
			}
		});
		
		queryEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				

				if(s.length() > 0) {
					clearSearch.setVisibility(View.VISIBLE);
				} else {
					clearSearch.setVisibility(View.INVISIBLE);
				}					
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}});
		
		
		clearSearch.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// The text is cleared first so the reload that follows sends no userName filter.
				queryEdit.getText().clear();
				loadUserList(null, 0);
				hideKeyboard(v);
				
			}});
		
	}

	/**
	 * 加载关注或粉丝列表
	 * 
	 * @param params
	 * @param type 0 重新加载第一页，1 加载下一页
	 */
	private void loadUserList(RequestParams params, final int type) {

		// A call made while a request is in flight is dropped without notice, including a refresh
		// or a search.
		if (!isLoading) {

			// A null params means a full reload. The page is reset to 1 and the search text is
			// applied. The load-more path builds its own params with the paging values and the
			// search text.
			if (params == null) {
				pageIndex = 1;
				params = new RequestParams();

				params.addQueryStringParameter("pageSize", "20");
				params.addQueryStringParameter("index", "1");

				if (!CommonUtils.isNullOrEmpty(queryEdit.getText().toString())) {
					params.addQueryStringParameter("userName", queryEdit.getText().toString());
				}
			}

			// Both the reload and the load-more paths add the current user and a newest-first
			// order.
			params.addQueryStringParameter("user", EMChatManager.getInstance().getCurrentUser());
			params.addQueryStringParameter("orderString", "addTime.desc");

			String url = null;

			if (followType == 0) {
				url = Urls.getInstance().viewAllFollwingUsers();
			} else {
				url = Urls.getInstance().viewAllFolledFans();
			}

			// The dialog is hidden in both onSuccess and onFailure.
			showProgressDialog("提示", "正在加载中，请稍后...", null);

			getHttpUtils().send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

				@Override
				public void onStart() {
					isLoading = true;
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					
					isLoading = false;
					hideAlertDialog();
					userListView.stopRefresh();
					userListView.stopLoadMore();

					// The response body is Base64-encoded JSON; a blank result is ignored and
					// leaves the list unchanged.
					String result = EncryptUtil.decryptBASE64(responseInfo.result);

					boolean notBlank = StringUtils.isNotBlank(result);

					try {

						if (notBlank) {

							JSONObject jsonObj = JSON.parseObject(result);

							if (jsonObj.getBoolean("success")) {

								JSONObject data = jsonObj.getJSONObject("data");
								JSONArray dataRows = data.getJSONArray("rows");

								// The server's total count is cached under a key for each list
								// type.
								if (followType == 0) {
									SharedPreferences.Editor edit = mShare.edit();
									edit.putInt("my_follwer_num", data.getIntValue("total"));
									edit.commit();
								} else {
									SharedPreferences.Editor edit = mShare.edit();
									edit.putInt("my_fans_num", data.getIntValue("total"));
									edit.commit();
								}

								// Load-more appends, e.g. 20 shown plus a page of 20 rows gives
								// 40; an empty page only shows the last-page toast.
								if (type == 1) {

									if (dataRows.size() > 0) {

										List<BaseUserInfo> tempList = new ArrayList<BaseUserInfo>();
										tempList.addAll(userListData);
										
										int listSize = 0;
										
										if(tempList.size() > 0) {
											listSize = tempList.size();
										}
										
										tempList.addAll(listSize, saveUserListToLocal(dataRows));
										userListData.clear();
										userListData.addAll(tempList);
										userAdapter.notifyDataSetChanged();
										tempList.clear();
										
									} else {
										showShortToast("已经是最后一页");
									}

								} else {
									// A reload replaces the whole list; an empty result hides the
									// list and shows the no-result view.
									List<BaseUserInfo> dataList = saveUserListToLocal(dataRows);
									userListData.clear();
									userListData.addAll(dataList);
									userAdapter.notifyDataSetChanged();
									
									if(dataList.size() > 0) {
										noresultLinear.setVisibility(View.GONE);
										userListView.setVisibility(View.VISIBLE);
									} else {
										noresultLinear.setVisibility(View.VISIBLE);
										userListView.setVisibility(View.GONE);
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					
					LogUtils.e(error.toString());
					LogUtils.e(msg);
					
					hideAlertDialog();
					
					isLoading = false;
					// Undoes the increment from onLoadMore, e.g. pageIndex 2 becomes 3, the
					// request fails, and it goes back to 2 so a retry asks for page 3 again.
					if (type == 1) {
						pageIndex--;
					}
					
					userListView.stopRefresh();
					userListView.stopLoadMore();
					
					showShortToast("网络连接错误");
				}
			});
		}
	}

	/**
	 * 用户列表项单击事件
	 * 
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	@OnItemClick(R.id.user_list_view)
	private void OnItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The adapter index is one less than the list position, so position 1 maps to the first
		// user.
		BaseUserInfo user = (BaseUserInfo) userAdapter.getItem(position-1);

		Intent i = new Intent(this, UserInfoActivity.class);
		i.putExtra("userId", user.getId());

		this.startActivity(i);
	}

	/**
	 * 用户列表存入本地
	 * 
	 * @param dataArray
	 * @return
	 */
	private List<BaseUserInfo> saveUserListToLocal(JSONArray dataArray) {

		List<BaseUserInfo> userList = new ArrayList<BaseUserInfo>();

		if (dataArray != null) {

			for (int i = 0; i < dataArray.size(); i++) {

				BaseUserInfo userInfo = new BaseUserInfo();

				// addTime is a nested object, and its time field is stored as a string.
				userInfo.setAddTime(dataArray.getJSONObject(i).getJSONObject("addTime").getString("time"));
				userInfo.setAge(dataArray.getJSONObject(i).getString("peerAge"));
				userInfo.setUserAvatar(dataArray.getJSONObject(i).getString("peerAvatar"));
				userInfo.setNick(dataArray.getJSONObject(i).getString("peerNick"));
				userInfo.setSex(dataArray.getJSONObject(i).getString("peerSex"));
				userInfo.setDesc(dataArray.getJSONObject(i).getString("peerDesp"));
				
				// In the following list the other user's id is in follow; in the fans list it is
				// in userId.
				if (followType == 0) {
					userInfo.setId(dataArray.getJSONObject(i).getString("follow"));
				} else {
					userInfo.setId(dataArray.getJSONObject(i).getString("userId"));
				}

				userList.add(userInfo);
			}
		}

		try {
			// The rows are saved to the local database; a database error is only printed, and the
			// mapped list is still returned for display.
			DbUtils.create(this).saveOrUpdateAll(userList);
		} catch (DbException e) {
			e.printStackTrace();
		}

		return userList;
	}

	/**
	 * 按键响应
	 * 
	 * @param v
	 */
	@OnClick({ R.id.top_menu_back, R.id.refresh_linear_btn })
	private void onClick(View v) {

		int vId = v.getId();

		if (vId == R.id.top_menu_back) {
			this.finish();
		}
		
		if (vId == R.id.refresh_linear_btn) {
			
			// Puts the list into its refresh state from the refresh button.
			userListView.startRefresh();
		}
	}

	@Override
	public void onRefresh() {
		
		// The label is set from the time stored by the previous refresh before the current time is
		// saved, so it shows how long ago the last refresh was.
		setRefreshTime(true);			
		loadUserList(null, 0);
	}

	private void setRefreshTime(boolean flag) {

		String refreshTime = mShare.getString(USER_LIST_REFRESH_TIME, "");
		// With no stored time, as on first use, the label reads 刚刚.
		if (StringUtils.isNotEmpty(refreshTime) && StringUtils.isNotBlank(refreshTime)) {
			userListView.setRefreshTime(IntervalUtil.getInterval(refreshTime, true));
		} else {
			userListView.setRefreshTime("刚刚");
		}

		
		if(flag) {
			// The time is stored in this format and read back through IntervalUtil to build the
			// label.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SharedPreferences.Editor editor = mShare.edit();
			editor.putString(USER_LIST_REFRESH_TIME, df.format(new Date()));
			editor.commit();
		}
	}

	@Override
	public void onLoadMore() {
		
		// Each call advances one page of 20, e.g. pageIndex 1 becomes 2 and index=2 is sent, and
		// the current search text is kept as the filter.
		if(!isLoading) {

			pageIndex++;
			
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("pageSize", "20");
			params.addQueryStringParameter("index", "" + pageIndex);
			if (!CommonUtils.isNullOrEmpty(queryEdit.getText().toString())) {
				params.addQueryStringParameter("userName", queryEdit.getText().toString());
			}
			
			loadUserList(params, 1);			
		}		
	}
}
