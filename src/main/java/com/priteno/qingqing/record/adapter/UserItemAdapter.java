/*
 * Binds BaseUserInfo profiles to list rows showing nick, avatar, description and age, plus a
 * sex-dependent icon and background. getView reuses recycled views and caches child lookups in a
 * ViewHolder stored as the view's tag.
 */
package com.priteno.qingqing.record.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.applib.domain.BaseUserInfo;
import com.priteno.core.ui.widget.RoundImageView;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class UserItemAdapter extends BaseAdapter {
    private Context mContext;

	private List<BaseUserInfo> userList;
	
	public UserItemAdapter(Context mContext, List<BaseUserInfo> userList) {
		this.mContext = mContext;
		this.userList = userList;
	}
	
	@Override
	public int getCount() {
		return userList!=null?userList.size():0;
	}

	@Override
	public Object getItem(int position) {
		return userList!=null?userList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseUserInfo user = (BaseUserInfo)getItem(position);
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.user_item, null);
		}
		// The holder is found by tag rather than by the convertView null check, so any view whose
		// tag is still empty gets a holder built here.
		ViewHolder holder = (ViewHolder)convertView.getTag();
		if(holder == null){
			holder = new ViewHolder();
			holder.list_item_layout = (RelativeLayout) convertView.findViewById(R.id.list_item_layout);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.avatar = (RoundImageView) convertView.findViewById(R.id.avatar);
			holder.age = (TextView) convertView.findViewById(R.id.user_age);
			holder.userDesc = (TextView) convertView.findViewById(R.id.user_desc);
			holder.sexLinear = (LinearLayout)convertView.findViewById(R.id.user_age_area);
			convertView.setTag(holder);
		}
		holder.name.setText(user.getNick());
		Picasso.with(mContext)
		.load(QiniuUtils.getInstance().viewPreviewPic(user.getUserAvatar()))
		.config(Bitmap.Config.RGB_565)
		.placeholder(R.drawable.default_avatar)
		.into(holder.avatar);
		holder.userDesc.setText(user.getDesc());
		// Age gets a unit suffix; an age of 25 becomes 25 followed by the year character.
		holder.age.setText(user.getAge()+"岁");
		// Sex "1" picks the male icon and blue background; any other value, including null, gets
		// the female icon and pink background.
		if("1".equals(user.getSex())){
			Drawable leftIcon = mContext.getResources().getDrawable(R.drawable.small_male_icon);
			// setCompoundDrawables draws with the drawable's current bounds, so they are set to
			// its minimum size first; with empty bounds the icon would not show.
			leftIcon.setBounds(0, 0, leftIcon.getMinimumWidth(), leftIcon.getMinimumHeight());
			holder.age.setCompoundDrawables(leftIcon, null, null, null);
			holder.sexLinear.setBackgroundResource(R.drawable.blue_button_style);
		}else{
			Drawable leftIcon = mContext.getResources().getDrawable(R.drawable.small_female_icon);
			leftIcon.setBounds(0, 0, leftIcon.getMinimumWidth(), leftIcon.getMinimumHeight());
			holder.age.setCompoundDrawables(leftIcon, null, null, null);
			holder.sexLinear.setBackgroundResource(R.drawable.pink_button_style);
		}
		return convertView;
	}
	/**
	 * Child views looked up once per inflated row.
	 */
	private class ViewHolder{
		 private RelativeLayout list_item_layout;
         private TextView name;
         private RoundImageView avatar;
         private TextView age;
         private TextView userDesc;
         private LinearLayout sexLinear;
	}
}
