/*
 * Maps chat usernames to BaseUserInfo profiles kept in a local database table. getUser returns
 * fixed in-memory entries for the two reserved notification names and looks any other name up by
 * id. loadRemoteUserInfo fetches, decodes and parses another user's details and passes them to
 * saveUserInfo, whose row later lookups read back. Database errors are printed and swallowed, so
 * callers get null, false or an empty map rather than an exception.
 */
package com.easemob.applib.db;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.easemob.applib.domain.BaseUserInfo;
import com.easemob.applib.utils.CommonUtils;
import com.priteno.core.configs.Constants;
import com.priteno.core.configs.Urls;
import com.priteno.core.utils.EncryptUtil;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.db.sqllite.Selector;
import com.valtano.xutils.exception.DbException;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.util.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UserManager {
	private static UserManager instance;

	public static UserManager getInstance() {
		if (instance == null) {
			instance = new UserManager();
		}
		return instance;
	}

	/**
	 * Returns null when no row matches or the query throws; the two reserved names never touch the
	 * database, so their entries are rebuilt on each call and never stored.
	 */
	public synchronized BaseUserInfo getUser(Context mContext, String username) {
		BaseUserInfo user;
		// The id "item_apply" here, and "item_notify" below, are the strings
		// UserUtils.setUserAvatar checks to pick each notification icon.
		if (Constants.HX_CONSTANTS.APPLY_USERNAME.equals(username)) {
			user = new BaseUserInfo();
			user.setId("item_apply");
			user.setNick("申请通知");
		} else if (Constants.HX_CONSTANTS.NOTIFY_MSG_USERNAME
				.equals(username)) {
			user = new BaseUserInfo();
			user.setId("item_notify");
			user.setNick("系统消息");
		} else {
			try {
				// The username is matched against the id column, which finds remote users because
				// loadRemoteUserInfo stores the same userId as both id and username.
				user = DbUtils
						.create(mContext)
						.findFirst(
								Selector.from(BaseUserInfo.class).where("id",
										"=", username));
			} catch (DbException e) {
				e.printStackTrace();
				user = null;
			}
		}
		return user;
	}

	/**
	 * saveOrUpdate keys on the primary key, so saving a user whose id already exists replaces that
	 * row rather than adding another.
	 */
	public synchronized void saveUserInfo(Context mContext, BaseUserInfo user) {
		try {
			DbUtils.create(mContext).saveOrUpdate(user);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns as soon as the GET is queued; the result only reaches the local table, so callers
	 * see it through a later getUser.
	 */
	public void loadRemoteUserInfo(final Context mContext,HttpUtils httpUtils,RequestParams parmas){
		httpUtils.send(HttpRequest.HttpMethod.GET, Urls.getInstance().getUserInfo(),parmas,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The body is Base64-encoded JSON, so it is decoded before parsing; a
						// blank result skips the rest.
						String userInfo = EncryptUtil.decryptBASE64(responseInfo.result);
						if(StringUtils.isNotBlank(userInfo)){
							try {
								JSONObject jsonObj = JSON.parseObject(userInfo);
								// Expected shape: a success flag, then data holding
								// userDetail.userId, userDetail.nickName, headPic and an optional
								// blockMe.
								if(jsonObj.getBoolean("success")){
									JSONObject jsonData = jsonObj.getJSONObject("data");
									BaseUserInfo user_temp = new BaseUserInfo();
									user_temp.setId(jsonData.getJSONObject("userDetail").getString("userId"));//将其他用户信息保存到本地
									user_temp.setNick(jsonData.getJSONObject("userDetail").getString("nickName"));
									user_temp.setUserAvatar(jsonData.getString("headPic"));
									user_temp.setUsername(jsonData.getJSONObject("userDetail").getString("userId"));
									// blockMe is read as a string and parsed, e.g. "1" becomes
									// isRejected 1; when absent or empty the field keeps its
									// BaseUserInfo default.
									if(!CommonUtils.isNullOrEmpty(jsonData.getString("blockMe"))){
										user_temp.setIsRejected(Integer.parseInt(jsonData.getString("blockMe")));
									}
									saveUserInfo(mContext, user_temp);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
							LogUtils.e(error.toString());
							LogUtils.e(msg);
						}
				});
		
	}

	/**
	 * 保存好友list
	 * 
	 * @param contactList
	 */
	public boolean saveContactList(Context mContext,
			List<BaseUserInfo> contactList) {
		boolean flag = false;
		try {
			DbUtils.create(mContext).saveOrUpdateAll(contactList);
			flag = true;
		} catch (DbException e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}
	
	public synchronized  Map<String, BaseUserInfo> getContactList(Context mContext) {
		Map<String, BaseUserInfo> users = new HashMap<String, BaseUserInfo>();
		try {
			List<BaseUserInfo> dataList = DbUtils.create(mContext).findAll(
					BaseUserInfo.class);
			// A null result becomes an empty map; entries are keyed by id, so a later row with the
			// same id would overwrite an earlier one.
			if (dataList != null) {
				for (int i = 0; i < dataList.size(); i++) {
					users.put(dataList.get(i).getId(),
							dataList.get(i));
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return users;
	}
}
