/*
 * Adapts a list of BlockUser records to block_user_row rows. The list is held by reference, so a
 * caller changing it must call notifyDataSetChanged.
 */
package com.priteno.qingqing.profile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priteno.qingqing.R;
import com.priteno.qingqing.profile.po.BlockUser;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

/**
 * 黑名单列表的适配器
 */
public class BlockUserListAdapter extends BaseAdapter {

	private List<BlockUser> data;
	private Context context;

	public BlockUserListAdapter(List<BlockUser> data, Context context) {
		this.data = data;
		this.context = context;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int pos) {
		return data.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		TextView name;
		// A recycled row is reused when one is given; the label view is looked up again either
		// way.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.block_user_row, parent, false);
		}
		name = (TextView) convertView.findViewById(R.id.block_user_item);
		BlockUser blockUser = data.get(pos);
		String nick = blockUser.getBlockUserNick();
		// Falls back to the raw blockUser value when the nick is blank. The tag always carries
		// blockUser, even when a nick is shown.
		name.setText(StringUtils.isNotBlank(nick) ? nick : blockUser.getBlockUser());
		name.setTag(blockUser.getBlockUser());
		return convertView;
	}
}
