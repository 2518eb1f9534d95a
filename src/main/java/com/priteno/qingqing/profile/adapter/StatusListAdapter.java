/*
 * Lists status labels from the caller's own StatusPojo list. Each row shows a colored label and a
 * check icon when its entry's isSelected is true. clearOtherSelect writes false into every entry
 * and then refreshes the list.
 */
package com.priteno.qingqing.profile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priteno.qingqing.R;
import com.priteno.qingqing.profile.po.StatusPojo;
import com.priteno.qingqing.profile.util.wxapi.TagUtil;

import java.util.List;

public class StatusListAdapter extends BaseAdapter {
	private Context context;
	private List<StatusPojo> data;

	public StatusListAdapter(Context statusSelectActivity,
			List<StatusPojo> data) {
		this.context = statusSelectActivity;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data == null ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return data == null ? 0 : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_status, null);
			holder.statusName = (TextView) convertView
					.findViewById(R.id.status_select_item_name);
			holder.selectedIcon = (ImageView) convertView
					.findViewById(R.id.status_selected_icon);
			holder.emptyIcon = (ImageView) convertView
					.findViewById(R.id.status_empty_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
	
		// The label shows name unless it is null or empty, and in that case it falls back to
		// statusName.
		String defaultStatusName = data.get(position).getName();
		String userStatusName = data.get(position).getStatusName();
		holder.statusName
				.setText(defaultStatusName == null
						|| defaultStatusName.equals("") ? userStatusName
						: defaultStatusName);

		// 初始化 给一个随机的颜色背景
		if (holder.statusName.getTag() == null)
			holder.statusName.setBackgroundResource(TagUtil
					.getRandomColorRect(position % 5));

		// A non-null tag means this TextView already has a color. A recycled row therefore keeps
		// its first background, picked by position % 5, so position 7 uses rect 2. The tag holds
		// statusId, or id when statusId is null.
		holder.statusName
				.setTag(data.get(position).getStatusId() == null ? data.get(
						position).getId() : data.get(position).getStatusId());

		// 选中的标签
		if (data.get(position).getIsSelected() != null
				&& data.get(position).getIsSelected()) {
			// The icon carries the entry's id, but only in the selected branch, so a hidden icon
			// keeps whatever tag it had before.
			holder.selectedIcon.setVisibility(View.VISIBLE);
			// 添加id
			holder.selectedIcon.setTag(data.get(position).getId());

		} else {
			holder.selectedIcon.setVisibility(View.GONE);
		}
		return convertView;
	}

	// 撤销所有项的选中状态
	public void clearOtherSelect() {
		// The entries are the caller's objects, so the caller's list sees every isSelected flag
		// cleared.
		for (int i = 0; i < data.size(); i++) {
			data.get(i).setIsSelected(false);
		}
		this.notifyDataSetChanged();
	}

	
	/**
	 * Filled once per inflated row and kept in the row's tag so that recycled rows skip
	 * findViewById.
	 */
	private class ViewHolder {
		private TextView statusName;
		private ImageView selectedIcon;
		private ImageView emptyIcon;
	}
}
