/*
 * Shows the current user's blocked users in a pull-to-refresh XListView, hosted as the single page
 * of an IndexViewPager. onCreate first shows rows cached in the local database for the user id
 * from the cookies, then requests server data through loadHttpData. A queryType of 0 (first load,
 * refresh, page switch) replaces the list, while 1 (load more) appends the next page. In both
 * cases storeData then overwrites the cached table with the resulting list. pageIndex is shared by
 * onRefresh, onLoadMore and the failure callback, which rolls it back, and tapping a row opens
 * UserInfoActivity for the user id in the row's tag.
 */
package com.priteno.qingqing.profile.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.easemob.chat.EMChatManager;
import com.priteno.core.configs.Urls;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.IndexViewPager;
import com.priteno.core.ui.widget.XListView;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.JsonPluginsUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.activity.UserInfoActivity;
import com.priteno.qingqing.profile.adapter.BlockUserListAdapter;
import com.priteno.qingqing.profile.adapter.BlockUserViewPagerAdapter;
import com.priteno.qingqing.profile.po.BlockUser;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 黑名单列表
 */
@SuppressLint("ResourceAsColor")
@ContentView(R.layout.block_user_list_layout)
public class BlockUserListActivity extends BaseActivity implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {

	@ViewInject(R.id.top_menu_back)
	private LinearLayout backBtn;

	@ViewInject(R.id.block_user_page_viewer)
	private IndexViewPager blockUserPageViewer;

	BlockUserViewPagerAdapter viewPagerAdapter;

	// 当前所选项卡的索引
	private int selectedTabIndex = 0;

	private HttpUtils httpUtils;

	private String userId;

	private BlockUserListAdapter blockUseradapter;

	private DbUtils db;

	/**
	 * Shared with blockUseradapter; it is only cleared and refilled in place so the adapter's
	 * reference stays valid.
	 */
	private List<BlockUser> blockUserData = new ArrayList<BlockUser>();

	private XListView blockUserList;

	/**
	 * 1-based page number sent as index; onRefresh resets it, onLoadMore advances it and a failed
	 * load-more steps it back.
	 */
	private int pageIndex = 1;

	private int pageSize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		// The adapter must exist before initBlockUserViewAdapter attaches it to the list and
		// before loadLocalData notifies it.
		blockUseradapter = new BlockUserListAdapter(blockUserData, this);
		db = getDbUtils();
		initBlockUserViewAdapter();
		// Read before loadLocalData because the local query filters on this id.
		userId = CookieUtil.getCookieValue(this, "userId");
		loadLocalData();
		loadHttpData(0);
	}

	private void loadLocalData() {
		// Selects rows whose optUser is the logged-in user, ordered by id with the descending flag
		// set.
		Selector selector = Selector.from(BlockUser.class)
				.where(WhereBuilder.b("optUser", "=", userId))
				.orderBy("id", true);
		try {
			List<BlockUser> blockUser = db.findAll(selector);
			// When the query returns null the list keeps its current contents.
			if (blockUser != null) {
				Log.e("local data size", blockUser.size() + "");
				List<BlockUser> tempList = new ArrayList<BlockUser>();
				tempList.addAll(blockUser);
				blockUserData.clear();
				blockUserData.addAll(tempList);
				blockUseradapter.notifyDataSetChanged();
				tempList.clear();
			}
		} catch (DbException e1) {
			e1.printStackTrace();
		}
	}

	private void initBlockUserViewAdapter() {
		List<View> viewList = new ArrayList<View>();
		// The single pager page is inflated here, and its XListView becomes blockUserList, which
		// the HTTP callbacks later stop and refresh.
		View v1 = getLayoutInflater().inflate(
				R.layout.block_user_list_item_layout, null);
		blockUserList = ((XListView) v1.findViewById(R.id.main_xlist));
		blockUserList.setAdapter(blockUseradapter);
		blockUserList.setXListViewListener(this);
		blockUserList.setItemsCanFocus(false);
		blockUserList.setChoiceMode(XListView.CHOICE_MODE_SINGLE);
		blockUserList.setPullRefreshEnable(true);
		blockUserList.setPullLoadEnable(true);
		blockUserList.setOnItemClickListener(this);
		viewList.add(v1);

		viewPagerAdapter = new BlockUserViewPagerAdapter(viewList);
		blockUserPageViewer.setAdapter(viewPagerAdapter);

		blockUserPageViewer.setScanScroll(true);
		blockUserPageViewer.setCurrentItem(0);
		blockUserPageViewer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				selectedTabIndex = position;
				// Switching pages reloads in replace mode with the current pageIndex; it is not
				// reset here.
				loadHttpData(0);
			}
		});
	}

	private List<BlockUser> loadHttpData(int queryType) {
		List<BlockUser> list = new ArrayList<BlockUser>();
		RequestParams params = new RequestParams();
		// The server-side queryType is always sent as 1; the method argument only decides locally
		// between appending and replacing.
		params.addQueryStringParameter("queryType", "1");
		params.addQueryStringParameter("index", pageIndex + "");
		params.addQueryStringParameter("pageSize", pageSize + "");
		// The user is identified by the chat SDK's current user, while the local cache is keyed by
		// the cookie userId.
		params.addQueryStringParameter("user", EMChatManager.getInstance()
				.getCurrentUser());

		httpUtils = getHttpUtils();
		// Cache expiry is set to 0 so refreshes and page loads always reach the server.
		httpUtils.configCurrentHttpCacheExpiry(0);
		httpUtils.send(HttpRequest.HttpMethod.GET, Urls.getInstance().queryBlockUserList(),
				params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = EncryptUtil
								.decryptBASE64(responseInfo.result);
						Log.i("response", result);
						// The refresh and load-more indicators are stopped before the body is
						// checked, so they end even when the result is blank or fails to parse.
						blockUserList.stopLoadMore();
						blockUserList.stopRefresh();
						blockUserList.stopLoadMore();
						blockUserList.stopRefresh();
						if (StringUtils.isNotBlank(result)) {
							try {
								JSONObject jsonObj = JSON.parseObject(result);

								Boolean chekResult = jsonObj
										.getBoolean("success");
								if (chekResult) {
									Log.i("appraise list", "ok");

									JSONArray dataRows = jsonObj.getJSONObject(
											"data").getJSONArray("rows");
									// Append mode, e.g. 10 rows on screen and page 2 returning 4
									// gives 14 rows shown, and all 14 are written to the database.
									if (queryType == 1) {
										if (dataRows.size() > 0) {
											List<BlockUser> tempList = new ArrayList<BlockUser>();
											tempList.clear();
											tempList.addAll(blockUserData);
											int listSize = 0;
											if (tempList.size() > 0) {
												listSize = tempList.size();
											}
											// listSize equals the copy's size, so the new rows are
											// inserted at the end.
											tempList.addAll(
													listSize,
													JsonPluginsUtil.jsonToBeanList(
															dataRows.toJSONString(),
															BlockUser.class));
											blockUserData.clear();
											blockUserData.addAll(tempList);
											blockUseradapter
													.notifyDataSetChanged();
											storeData(tempList);
											tempList.clear();
										} else {
											// An empty next page only shows a last-page toast; the
											// list and the database are left unchanged.
											Toast.makeText(
													BlockUserListActivity.this,
													"已经是最后一页", Toast.LENGTH_SHORT)
													.show();
										}
									} else {
										// Replace mode: the decoded rows become the whole list and
										// the whole cached table, so an empty result empties both.
										List<BlockUser> dataList = JsonPluginsUtil
												.jsonToBeanList(dataRows
														.toJSONString(),
														BlockUser.class);
										storeData(dataList);
										blockUserData.clear();
										blockUserData.addAll(dataList);
										blockUseradapter.notifyDataSetChanged();
									}

								} else {
									Log.e("block user list", "data error");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						blockUserList.stopLoadMore();
						blockUserList.stopRefresh();
						// Undoes the increment from onLoadMore, so the next load-more asks for the
						// same page again: a failed page 3 puts pageIndex back to 2.
						if (queryType == 1) {
							pageIndex--;
						}
						Toast.makeText(BlockUserListActivity.this, R.string.oc_net_error, Toast.LENGTH_SHORT).show();
					}
				});
		return list;

	}

	/**
	 * Wipes the BlockUser table and saves the given list so the cache mirrors the list on screen;
	 * the delete covers every row of the table whatever its optUser.
	 */
	protected void storeData(List<BlockUser> tempList) {
		try {
			Log.e("list", tempList.size() + "");
			db.deleteAll(BlockUser.class);
			db.saveOrUpdateAll(tempList);
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected HttpUtils getHttpUtils() {
		// Created lazily with the user's cookies; loadHttpData overrides its 3000 cache expiry
		// with 0 on each call.
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
			httpUtils.configCookieStore(CookieUtil.getCookies(this));
			httpUtils.configCurrentHttpCacheExpiry(3000);
		}
		return httpUtils;
	}

	@OnClick(R.id.top_menu_back)
	public void toBack(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh starts again from the first page and replaces the list.
		pageIndex=1;
		loadHttpData(0);
	}

	@Override
	public void onLoadMore() {
		// The page number is advanced before the request; onFailure steps it back if the request
		// fails.
		pageIndex++;
		loadHttpData(1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only taps on the blocked-user XListView open a profile; the row's block_user_item
		// TextView must carry the user id as a non-null tag.
		if (parent.getId() == R.id.main_xlist) {
			TextView blockUser = (TextView) view
					.findViewById(R.id.block_user_item);

			Intent in = new Intent(this, UserInfoActivity.class);
			in.putExtra("userId", blockUser.getTag().toString());
			startActivity(in);
		}
	}

}
