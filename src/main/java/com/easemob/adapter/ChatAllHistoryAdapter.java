/*
 * Shows one row per chat conversation with the other side's name, avatar, last message and its
 * age. Nicknames come from UserManager; when one is missing, the profile is fetched once from the
 * server, stored, and the list is redrawn. The adapter keeps two lists. conversationList is the
 * visible list that ArrayAdapter itself holds. copyConversationList is the full master copy, which
 * the filter searches. The notifyByFilter flag decides whether a data-set change re-copies the
 * visible list into the master.
 */
package com.easemob.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.easemob.applib.db.UserManager;
import com.easemob.applib.domain.BaseUserInfo;
import com.easemob.applib.utils.CommonUtils;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.utils.SmileUtils;
import com.easemob.utils.UserUtils;
import com.priteno.core.configs.Constants;
import com.priteno.core.configs.Urls;
import com.priteno.core.utils.EncryptUtil;
import com.priteno.core.utils.IntervalUtil;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.squareup.picasso.Picasso;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.exception.DbException;
import com.valtano.xutils.exception.HttpException;
import com.valtano.xutils.http.RequestParams;
import com.valtano.xutils.http.ResponseInfo;
import com.valtano.xutils.http.callback.RequestCallBack;
import com.valtano.xutils.http.client.HttpRequest;
import com.valtano.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 会话列表：对方昵称、头像、最后一条消息和时间。申请通知和系统消息两行使用固定的名称和图标。
 */
public class ChatAllHistoryAdapter extends ArrayAdapter<EMConversation> {

	private final LayoutInflater inflater;
	/**
	 * The same list object passed to the superclass, so clearing and refilling it in
	 * publishResults changes what getItem and getCount return.
	 */
	private final List<EMConversation> conversationList;
	/**
	 * The full, unfiltered set of conversations. The filter thread reads it and the UI thread
	 * rewrites it, so every access locks on the list itself.
	 */
	private final List<EMConversation> copyConversationList = new ArrayList<EMConversation>();
	private final HttpUtils httpUtils;
	private final DbUtils dbUtils;
	/**
	 * Users whose profile request is in flight or has succeeded. A failed request removes its
	 * entry, so a later getView tries again.
	 */
	private final Set<String> requestedUsers = new HashSet<String>();
	private ConversationFilter conversationFilter;
	/**
	 * Set just before a change that must not overwrite the master copy (a filter result or a
	 * remove). notifyDataSetChanged reads it once and then clears it.
	 */
	private boolean notifyByFilter;

	public ChatAllHistoryAdapter(Context context, int resource, List<EMConversation> objects, HttpUtils httpUtils, DbUtils dbUtils) {
		super(context, resource, objects);
		this.inflater = LayoutInflater.from(context);
		this.conversationList = objects;
		this.copyConversationList.addAll(objects);
		this.httpUtils = httpUtils;
		this.dbUtils = dbUtils;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_chat_history, parent, false);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		EMConversation conversation = getItem(position);
		String username = conversation.getUserName();
		BaseUserInfo user = UserManager.getInstance().getUser(getContext(), username);
		holder.name.setText(getShownName(username, user));

		// A recycled row may still have a pending load for another user's avatar, which would
		// otherwise land on this row later.
		Picasso.with(getContext()).cancelRequest(holder.avatar);
		if (isSystemRow(username)) {
			UserUtils.setUserAvatar(getContext(), username, holder.avatar);
		} else if (user != null && !CommonUtils.isNullOrEmpty(user.getUserAvatar())) {
			Picasso.with(getContext()).load(QiniuUtils.getInstance().viewPreviewPic(user.getUserAvatar()))
					.config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_avatar).into(holder.avatar);
		} else {
			holder.avatar.setImageResource(R.drawable.default_avatar);
		}
		// Only one-to-one chats that are not system rows and have no nickname stored trigger a
		// profile fetch.
		if (!isSystemRow(username) && !conversation.isGroup() && (user == null || CommonUtils.isNullOrEmpty(user.getNick()))) {
			loadRemoteUser(username, user);
		}

		EMMessage lastMessage = conversation.getLastMessage();
		if (lastMessage != null) {
			// getMessageDigest returns text only for text messages, "[文件]" for files and an empty
			// string for other types, so such rows show no preview.
			holder.message.setText(SmileUtils.getSmiledText(getContext(), CommonUtils.getMessageDigest(lastMessage, getContext())));
			holder.time.setText(IntervalUtil.getInterval(lastMessage.getMsgTime(), true));
		} else {
			holder.message.setText("");
			holder.time.setText("");
		}
		return convertView;
	}

	/**
	 * Drops the conversation from the master copy too, so clearing a filter does not bring it
	 * back. The flag stops the notifyDataSetChanged that ArrayAdapter.remove triggers from
	 * re-copying the list.
	 */
	@Override
	public void remove(EMConversation object) {
		synchronized (copyConversationList) {
			copyConversationList.remove(object);
		}
		notifyByFilter = true;
		super.remove(object);
	}

	/**
	 * Example: a filter leaves 2 of 10 conversations visible and sets the flag, so the copy keeps
	 * all 10. A plain notify without the flag would re-copy the visible list into the master copy.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (!notifyByFilter) {
			synchronized (copyConversationList) {
				copyConversationList.clear();
				copyConversationList.addAll(conversationList);
			}
		}
		notifyByFilter = false;
	}

	@Override
	public Filter getFilter() {
		if (conversationFilter == null) {
			conversationFilter = new ConversationFilter();
		}
		return conversationFilter;
	}

	private String getShownName(String username, BaseUserInfo user) {
		if (user != null && !CommonUtils.isNullOrEmpty(user.getNick())) {
			return user.getNick();
		}
		return username;
	}

	private static boolean isSystemRow(String username) {
		return Constants.HX_CONSTANTS.APPLY_USERNAME.equals(username) || Constants.HX_CONSTANTS.NOTIFY_MSG_USERNAME.equals(username);
	}

	/**
	 * 本地没有对方昵称时从服务器取一次，保存后刷新列表。
	 */
	private void loadRemoteUser(final String username, final BaseUserInfo localUser) {
		// Set.add returns false when the user is already present, which limits each user to one
		// outstanding or successful request per adapter.
		if (httpUtils == null || !requestedUsers.add(username)) {
			return;
		}
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("queryUserId", username);
		httpUtils.send(HttpRequest.HttpMethod.GET, Urls.getInstance().getUserInfo(), params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// A blank body, or a response whose success field is not true, ends the handler
				// and leaves the user in requestedUsers, so no retry follows.
				String result = EncryptUtil.decryptBASE64(responseInfo.result);
				if (StringUtils.isBlank(result)) {
					return;
				}
				try {
					JSONObject jsonObj = JSON.parseObject(result);
					if (!Boolean.TRUE.equals(jsonObj.getBoolean("success"))) {
						return;
					}
					JSONObject data = jsonObj.getJSONObject("data");
					JSONObject detail = data.getJSONObject("userDetail");
					// Reusing the local record keeps any fields the server response does not set.
					BaseUserInfo user = localUser != null ? localUser : new BaseUserInfo();
					user.setId(username);
					user.setUsername(username);
					user.setNick(detail.getString("nickName"));
					user.setUserAvatar(data.getString("headPic"));
					// A non-numeric blockMe throws NumberFormatException, which the
					// RuntimeException branch logs, and the user is not saved. A missing data or
					// userDetail object ends the same way.
					if (!CommonUtils.isNullOrEmpty(data.getString("blockMe"))) {
						user.setIsRejected(Integer.parseInt(data.getString("blockMe")));
					}
					if (dbUtils != null) {
						dbUtils.saveOrUpdate(user);
					} else {
						UserManager.getInstance().saveUserInfo(getContext(), user);
					}
					// Redraws the rows so getView now finds the stored nickname and avatar.
					notifyDataSetChanged();
				} catch (DbException e) {
					LogUtils.e(e.toString());
				} catch (RuntimeException e) {
					LogUtils.e(e.toString());
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				requestedUsers.remove(username);
				LogUtils.e(msg);
			}
		});
	}

	private class ConversationFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			List<EMConversation> source;
			// Works on a snapshot, so a concurrent remove on the UI thread cannot change the list
			// while it is being iterated.
			synchronized (copyConversationList) {
				source = new ArrayList<EMConversation>(copyConversationList);
			}
			List<EMConversation> matched = new ArrayList<EMConversation>();
			if (prefix == null || prefix.length() == 0) {
				matched.addAll(source);
			} else {
				String key = prefix.toString().toLowerCase();
				for (EMConversation conversation : source) {
					String username = conversation.getUserName();
					String name = getShownName(username, UserManager.getInstance().getUser(getContext(), username));
					// Case-insensitive substring match on either the shown name or the username.
					// For example, prefix "Li" matches nick "Alice" because "alice" contains "li".
					if (name.toLowerCase().contains(key) || username.toLowerCase().contains(key)) {
						matched.add(conversation);
					}
				}
			}
			FilterResults results = new FilterResults();
			results.values = matched;
			results.count = matched.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			conversationList.clear();
			conversationList.addAll((List<EMConversation>) results.values);
			// Keeps the full master copy intact while the visible list holds only the matches.
			notifyByFilter = true;
			notifyDataSetChanged();
		}
	}

	private static class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView message;
		TextView time;
	}
}
