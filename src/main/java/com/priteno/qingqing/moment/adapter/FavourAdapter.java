/*
 * BaseAdapter that binds a list of FavourUser entries to grid cells showing an avatar and a
 * nickname. Tapping a cell opens UserInfoActivity with that user's id. The list is kept by
 * reference, so changes made to it appear once the caller notifies the adapter.
 */
package com.priteno.qingqing.moment.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priteno.core.ui.widget.RoundImageView;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.priteno.qingqing.activity.UserInfoActivity;
import com.priteno.qingqing.moment.po.FavourUser;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

/**
 * 按赞用户的网格适配器
 */
public class FavourAdapter extends BaseAdapter {

	private List<FavourUser> data;
	private Context context;

	public FavourAdapter(List<FavourUser> data, Context context) {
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
		// The position doubles as the id, so ids are not stable when the list changes.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new cell is inflated only when no recycled view is offered; otherwise the holder
		// stored in its tag is reused, which avoids repeated findViewById calls.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.favour_grid_item, parent, false);
			holder.avatar = (RoundImageView) convertView.findViewById(R.id.favour_user_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.favour_user_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final FavourUser user = data.get(pos);
		holder.name.setText(user.getNickName());
		if (StringUtils.isNotBlank(user.getPreviewPath())) {
			Picasso.with(context)
					.load(QiniuUtils.getInstance().viewPreviewPic(user.getPreviewPath()))
					.placeholder(R.drawable.default_avatar)
					.into(holder.avatar);
		} else {
			// A recycled cell may still show the previous user's avatar, so a blank preview path
			// explicitly resets it to the default image.
			holder.avatar.setImageResource(R.drawable.default_avatar);
		}
		// Set on every bind so that a recycled cell opens the user now at this position, not the
		// one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserInfoActivity.class);
				intent.putExtra("userId", user.getUserId());
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	private class ViewHolder {
		private RoundImageView avatar;
		private TextView name;
	}
}
