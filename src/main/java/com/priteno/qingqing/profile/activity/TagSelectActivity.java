/*
 * Shows the user's tags followed by the default tags still free to pick, in a pull-to-refresh
 * list, and syncs each change with the server. onCreate starts a chain: getSelectedTagData loads
 * the user's tags into tagData and tempData and then calls getDefaultTagData, which appends
 * defaults not already chosen. A row click either posts a selection or posts a delete, based on
 * whether the row's selected icon is hidden. The add button posts a custom tag and puts it at the
 * top of the list. Every response goes through EncryptUtil.decryptBASE64 before JSON parsing. All
 * requests share one lazily built HttpUtils.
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
import com.priteno.qingqing.profile.adapter.TagListAdapter;
import com.priteno.qingqing.profile.po.TagPojo;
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
 * @brief 用户标签选择
 */
@ContentView(R.layout.tag_select_layout)
public class TagSelectActivity extends BaseActivity implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {

	// 标签列表数据
	private List<TagPojo> tagData = new ArrayList<TagPojo>();
	/**
	 * Replaced by the selected-tags result list itself, not filled from it; getDefaultTagData
	 * compares default ids against the tagId values held here.
	 */
	private List<TagPojo> tempData = new ArrayList<TagPojo>();// 用于剔除已选的标签

	/**
	 * Built over tagData; every change to tagData in this class is followed by
	 * notifyDataSetChanged.
	 */
	private TagListAdapter adapter;

	/**
	 * Set in onCreate and used only by delloadLocalTageData to remove a cached TagPojo row by id.
	 */
	private DbUtils db;
	/**
	 * Shared by every request; getHttpUtils creates it once with the stored cookies, and each
	 * caller still resets the cache expiry to 0 so responses are not served from cache.
	 */
	private HttpUtils httpUtils;
	private String deleteId = null;// 临时删除id

	@ViewInject(R.id.top_menu_back)
	private LinearLayout backBtn;// 返回按钮

	@ViewInject(R.id.tag_add_btn)
	private Button addBtn;// 添加标签按钮

	@ViewInject(R.id.tag_add_ET)
	private EditText userTag; // 用户添加标签

	@ViewInject(R.id.tag_list)
	private XListView tagList;// 用户标签

	/**
	 * Result code returned by both toBack and onBackPressed, always with extra TAG_EDIT set to
	 * "YES", whether or not any tag changed.
	 */
	public static final int TAG_EDIT_RESULT = 3;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fills the @ViewInject fields and binds the @OnClick handlers; the tagList calls below
		// would hit null fields without it.
		ViewUtils.inject(this);
		this.db = this.getDbUtils();
		adapter = new TagListAdapter(
				TagSelectActivity.this, tagData);

		// 标签列表
		tagList.setAdapter(adapter);
		tagList.setXListViewListener(TagSelectActivity.this);
		tagList.setItemsCanFocus(false);
		tagList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Both gestures are enabled, but onRefresh and onLoadMore only stop the indicators, so
		// pulling never refetches data.
		tagList.setPullRefreshEnable(true);
		tagList.setPullLoadEnable(true);
		tagList.setOnItemClickListener(TagSelectActivity.this);
		this.loadLocalData();

		// Starts the request chain; the list stays empty until the selected-tags response arrives.
		this.getData();// 从服务获取最新数据
	}

	private void loadLocalData() {
	}

	// 从服务器重新获取数据
	private void getData() {
		// queryType 0 lets the callback fill the list; a value of 1 would skip the list update.
		this.getSelectedTagData(0);
	}

	@OnClick(R.id.top_menu_back)
	public void toBack(View v) {
		Intent in = new Intent();
		in.putExtra("TAG_EDIT", "YES");
		setResult(TAG_EDIT_RESULT, in);
		this.finish();
	}

	@OnClick(R.id.tag_add_btn)
	public void addUserTag(View v) {

		// Blank input is rejected first. The next check counts Java chars, so "你好" is 2 and
		// passes, while an 11-letter word is rejected.
		if (userTag.getText().toString().equals("")) {
			Toast.makeText(TagSelectActivity.this, "请填写添加标签名",
					Toast.LENGTH_SHORT).show();
		} else if (userTag.getText().toString().length() > 10) {
			Toast.makeText(TagSelectActivity.this, "最多输入十个汉字或字符",
					Toast.LENGTH_SHORT).show();
		} else {
			// 添加标签
			final String tagNameAdd = userTag.getText().toString();

			httpUtils = getHttpUtils();
			httpUtils.configCurrentHttpCacheExpiry(0);

			// 设置请求附带参数

			final RequestParams param = new RequestParams();
			// A custom tag is sent to the same endpoint used for picking an existing tag, told
			// apart only by tagId "99".
			param.addBodyParameter("tagId", "99");// 自定义标签的tagId为"99"
			param.addBodyParameter("tagName", tagNameAdd);

			httpUtils.send(HttpRequest.HttpMethod.POST,
					Urls.getInstance().setServiceTagChoosed(), param,
					new RequestCallBack<String>() {

						@SuppressWarnings("unused")
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = EncryptUtil
									.decryptBASE64(responseInfo.result);
							Log.i("response", result);

							if (StringUtils.isNotBlank(result)) {
								try {
									JSONObject jsonObj = JSON
											.parseObject(result);
									// Only a true success flag changes the list; otherwise the
									// server's msg text is shown in a toast.
									if (jsonObj.getBoolean("success")) {
										Log.i("add tag", "ok");

										// 交互返回标签id
										Integer id = jsonObj.getInteger("data");

										// 新添加标签添加如adapter
										TagPojo tagAdded = new TagPojo();
										// The id returned in data is stored both as the row id and
										// as tagUserId, matching how getSelectedTagData fills
										// fetched rows.
										tagAdded.setId(id);
										tagAdded.setTagId(Integer.parseInt("99"));// 99为自定义标签
										tagAdded.setTagName(tagNameAdd);
										tagAdded.setIsSelected(true);// 默认标签已选择
										tagAdded.setTagUserId(id);// 交互返回的标签id
										// Index 0 puts the new tag above the existing ones; it is
										// not added to tempData.
										tagData.add(0, tagAdded);
										adapter.notifyDataSetChanged();
									} else {
										Log.e("add tag", " error");
										Toast.makeText(TagSelectActivity.this,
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

	// 默认标签取值
	@SuppressWarnings("unused")
	private void getDefaultTagData(final int queryType) {

		httpUtils = getHttpUtils();
		httpUtils.configCurrentHttpCacheExpiry(0);

		httpUtils.send(HttpRequest.HttpMethod.GET, Urls.getInstance().queryTagList(), null,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						String result = EncryptUtil
								.decryptBASE64(responseInfo.result);
						Log.i("response", result);

						// Clears both pull indicators before parsing, so they stop even when the
						// body is blank or marked unsuccessful.
						tagList.stopLoadMore();
						tagList.stopRefresh();
						tagList.stopLoadMore();
						tagList.stopRefresh();

						if (StringUtils.isNotBlank(result)) {
							try {
								JSONObject jsonObj = JSON.parseObject(result);
								if (jsonObj.getBoolean("success")) {
									Log.i("tag list default", "ok");
									JSONArray dataRows = jsonObj
											.getJSONArray("data");

									// Same queryType rule as getSelectedTagData: only values other
									// than 1 touch the list.
									if (queryType != 1) {
										List<TagPojo> dataList = JsonPluginsUtil
												.jsonToBeanList(
														dataRows.toJSONString(),
														TagPojo.class);

										// 剔除已选择的备选项
										List<TagPojo> tempDefaultData = dataList;
										// Drops each default whose id equals a selected tag's
										// tagId; for example, a selected tag with tagId 5 removes
										// the default with id 5. tempDefaultData is the same list
										// object as dataList, so removing from it also shrinks
										// dataList within this loop.
										for (int i = 0; i < tempData.size(); i++) {
											for (int j = 0; j < dataList.size(); j++) {
												if (dataList
														.get(j)
														.getId()
														.equals(tempData.get(i)
																.getTagId())) {
													tempDefaultData.remove(j);
													Log.e("s", "" + j);
												}
											}
										}

										// Appended after the selected tags, so chosen tags appear
										// first in the list.
										tagData.addAll(tempDefaultData);
										Log.e("tempDefaultData", ""
												+ tempDefaultData.size());
										Log.e("tempData", "" + tempData.size());
										Log.e("tagData", "" + tagData.size());
										adapter.notifyDataSetChanged();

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

					}
				});
	}

	/**
	 * @brief ：用户拥有的标签
	 */
	private void getSelectedTagData(final int queryType) {

		httpUtils = getHttpUtils();
		httpUtils.configCurrentHttpCacheExpiry(0);

		httpUtils.send(HttpRequest.HttpMethod.GET, Urls.getInstance()
				.queryTagSelectedList(), null, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				String result = EncryptUtil.decryptBASE64(responseInfo.result);
				Log.i("response", result);

				tagList.stopLoadMore();
				tagList.stopRefresh();
				tagList.stopLoadMore();
				tagList.stopRefresh();

				if (StringUtils.isNotBlank(result)) {
					try {
						JSONObject jsonObj = JSON.parseObject(result);
						if (jsonObj.getBoolean("success")) {
							Log.i("tag list", "ok");
							JSONArray dataRows = jsonObj.getJSONArray("data");

							if (queryType != 1) {
								List<TagPojo> dataList = JsonPluginsUtil
										.jsonToBeanList(
												dataRows.toJSONString(),
												TagPojo.class);

								// Every fetched tag is marked selected, and its own id is copied
								// into tagUserId.
								for (int i = 0; i < dataList.size(); i++) {
									dataList.get(i).setIsSelected(true);
									dataList.get(i).setTagUserId(
											dataList.get(i).getId());
								}

								// Clearing before addAll makes repeated calls replace the list
								// instead of duplicating rows.
								tagData.clear();

								tagData.addAll(dataList);
								// tempData用于剔除已选择项
								tempData = dataList;

								// The defaults are fetched only after the selected tags are known.
								// On an unsuccessful response below, they are still fetched, and
								// the earlier tempData stays in place.
								getDefaultTagData(0);
							}
						} else {
							Log.e("block user list", "data error");
							getDefaultTagData(0);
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
		// The client is built on first use only, with the cookies from CookieUtil and no HTTP
		// cache.
		if (this.httpUtils == null) {
			httpUtils = new HttpUtils();
			httpUtils.configCookieStore(CookieUtil.getCookies(this));
			httpUtils.configCurrentHttpCacheExpiry(0);
		}
		return httpUtils;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			final int position, long id) {
		TextView nameText = (TextView) view
				.findViewById(R.id.tag_select_item_name);
		final ImageView icon = (ImageView) view
				.findViewById(R.id.tag_selected_icon);
		final ImageView emptyIcon = (ImageView) view
				.findViewById(R.id.tag_empty_icon);
		// The tag id to send is read from the name view's tag object, not from the adapter's list.
		final String tagId = nameText.getTag().toString();
		final String tagName = nameText.getText().toString();
		Log.e("icon", icon.getTag().toString());
		// A hidden selected icon marks the row as unselected, so the click selects it; a visible
		// icon sends a delete instead.
		if (icon.getVisibility() == View.GONE) {
			// 请求附加参数param
			final RequestParams param = new RequestParams();
			param.addBodyParameter("tagId", tagId);
			param.addBodyParameter("tagName", tagName);

			httpUtils = getHttpUtils();
			httpUtils.configCurrentHttpCacheExpiry(0);
			httpUtils.send(HttpRequest.HttpMethod.POST, Urls.getInstance()
					.setServiceTagChoosed(), param,
					new RequestCallBack<String>() {

						@SuppressWarnings("unused")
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
										Log.e("add positon", position + "");
										// The adapter and the clicked row's views are both
										// updated. The id returned in data is kept in the adapter
										// for a later delete and also in the icon's tag.
										adapter.setSelect(position, true);
										adapter.setTagTbId(position,
												jsonObj.getInteger("data"));
										icon.setVisibility(View.VISIBLE);
										icon.setTag(jsonObj.getInteger("data"));
										Log.e("icon add", icon.getTag()
												.toString());
										emptyIcon.setVisibility(View.GONE);

									} else {
										Log.e("tag select", " error");
										Toast.makeText(TagSelectActivity.this,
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
		} else {

			Log.e("icon del", icon.getTag().toString());

			RequestParams param = new RequestParams();
			// The delete uses the table id that the adapter stored when this row was selected.
			param.addBodyParameter("id", adapter.getTagTbId(position));

			httpUtils = getHttpUtils();
			httpUtils.configCurrentHttpCacheExpiry(0);
			httpUtils.send(HttpRequest.HttpMethod.POST, Urls.getInstance().deleteTag(),
					param, new RequestCallBack<String>() {

						@SuppressWarnings("unused")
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
										Log.i("tag delete", "ok");
										// Clearing the stored id and hiding the icon makes the
										// next click on this row take the select branch again.
										adapter.setTagTbId(position, null);// 删除标签表id
										icon.setVisibility(View.GONE);
										emptyIcon.setVisibility(View.VISIBLE);
										Log.e("delete positon", position + "");
										adapter.setSelect(position, false);

										// The local cache row is keyed by the id kept in the
										// icon's tag; if that tag was never set, null is passed.
										delloadLocalTageData(icon.getTag() == null ? null
												: icon.getTag().toString());// 删除本地

									} else {
										Log.e("tag delete", " error");
										Toast.makeText(TagSelectActivity.this,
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
	 * A DbException is printed and swallowed, so a failed local delete does not undo the
	 * server-side delete already shown in the list.
	 */
	protected void delloadLocalTageData(String deleteId) {
		try {
			this.db.deleteById(TagPojo.class, deleteId);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		// Only stops the indicators started by the pull gesture; no request is made.
		tagList.stopLoadMore();
		tagList.stopRefresh();
		tagList.stopLoadMore();
		tagList.stopRefresh();
	}

	@Override
	public void onLoadMore() {
		tagList.stopLoadMore();
		tagList.stopRefresh();
		tagList.stopLoadMore();
		tagList.stopRefresh();
	}

	@Override
	public void onBackPressed() {
		// Same result as toBack, so the system back key and the on-screen back button report the
		// same way to the caller.
		Intent in = new Intent();
		in.putExtra("TAG_EDIT", "YES");
		setResult(TAG_EDIT_RESULT, in);
		this.finish();
	}
}
