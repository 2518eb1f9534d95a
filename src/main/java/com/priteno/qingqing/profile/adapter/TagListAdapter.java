/*
 * Lists tag labels from the caller's TagPojo list, following the same text, color and tag steps as
 * the status list. Each row shows either a filled or an empty check icon, depending on isSelected.
 * setSelect, getTagId, setTagId, setTagTbId and getTagTbId take a one-based position and subtract
 * one, so position 1 means entry 0. getView, by contrast, uses zero-based positions.
 */
package com.priteno.qingqing.profile.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priteno.qingqing.R;
import com.priteno.qingqing.profile.po.TagPojo;
import com.priteno.qingqing.profile.util.wxapi.TagUtil;

import java.util.List;

public class TagListAdapter extends BaseAdapter {
	private Context context;
	private List<TagPojo> data;
	private Integer[] tagUserIdList;

	public TagListAdapter(Context tagSelectActivity, List<TagPojo> data) {
		this.context = tagSelectActivity;
		this.data = data;
		// data must not be null here because its size is read, even though getCount handles null.
		tagUserIdList= new Integer[data.size()];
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
	
	public void setSelect(int position, boolean isSelect) {
		// Marks the entry at position - 1 and refreshes the list, so its icon swaps on the next
		// getView.
		data.get(position - 1).setIsSelected(isSelect);
		this.notifyDataSetChanged();
	}
	
	public String getTagId(int position) {
		
		Log.e("tagId", data.get(position -1).getId()+"");
		// Returns the id by string concatenation, so a null id comes back as the text "null". The
		// same holds for getTagTbId.
		return data.get(position - 1).getId()+"";
	}
	
	public void setTagId(int position, Integer id) {
		data.get(position-1).setId(id);
	}
	
	public void setTagTbId(int position, Integer tagTbId) {
		data.get(position-1).setTagUserId(tagTbId);
	}
	
	public String getTagTbId(int position) {
		Log.e("tagId", ""+data.get(position-1).getTagUserId());
		return data.get(position-1).getTagUserId()+"";
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_tag, null);
			holder.tagName = (TextView) convertView
					.findViewById(R.id.tag_select_item_name);
			holder.selectedIcon = (ImageView) convertView
					.findViewById(R.id.tag_selected_icon);
			holder.emptyIcon = (ImageView) convertView
					.findViewById(R.id.tag_empty_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		String defaultTagName = data.get(position).getName();
		String userTagName = data.get(position).getTagName();
		// The label shows name unless it is null or empty, and in that case it falls back to
		// tagName.
		holder.tagName
				.setText(defaultTagName == null || defaultTagName.equals("") ? userTagName
						: defaultTagName);

		// 初始化 给一个随机的颜色背景
		if (holder.tagName.getTag() == null)
			holder.tagName.setBackgroundResource(TagUtil.getRandomColorRect(position%5));

		// A non-null tag keeps a recycled row's first color. The tag holds tagId, or id when tagId
		// is null.
		holder.tagName
				.setTag(data.get(position).getTagId() == null ? data.get(
						position).getId() : data.get(position).getTagId());

		// 选中的标签
		if (data.get(position).getIsSelected() != null
				&& data.get(position).getIsSelected()) {
			Log.e("visable", ""+position);
			// In the selected state only the filled icon shows. The else branch shows only the
			// empty icon, and both branches set the same id tag so a recycled row never keeps a
			// tag from another entry.
			holder.selectedIcon.setVisibility(View.VISIBLE);
			holder.selectedIcon.setImageResource(R.drawable.tag_select_selected_icon);
			// 添加id
			holder.selectedIcon.setTag(data.get(position).getId());
			holder.emptyIcon.setVisibility(View.GONE);
		} else {
			Log.e("gong", ""+position);
			holder.selectedIcon.setImageResource(R.drawable.tag_select_empty_icon);
		
			holder.selectedIcon.setVisibility(View.GONE);
			holder.selectedIcon.setTag(data.get(position).getId());
			holder.emptyIcon.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	private class ViewHolder {
		private TextView tagName;
		private ImageView selectedIcon;
		private ImageView emptyIcon;
	}
}
