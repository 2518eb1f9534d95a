/*
 * Shows ReceivedComment objects as rows of list_received_comment_item, inflating a row and its
 * ViewHolder only when no recycled view is passed in. Each bind sets the commenter's name, avatar,
 * time text from IntervalUtil and comment text. It also sets a source preview: an image when the
 * talk has a preview download path, otherwise the talk's preview text.
 */
package com.priteno.qingqing.moment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.applib.utils.CommonUtils;
import com.priteno.core.ui.widget.RoundImageView;
import com.priteno.core.utils.IntervalUtil;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.priteno.qingqing.moment.po.ReceivedComment;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ReceivedCommentItemAdapter extends BaseAdapter {

	/**
	 * The list may be null, in which case the adapter reports zero rows.
	 */
	private List commentList;
	private Context mContext;
	
	public ReceivedCommentItemAdapter(Context context,List datalist) {
		mContext = context;
		commentList = datalist;
	}
	
	@Override
	public int getCount() {
		if(commentList != null){
			return commentList.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int i) {
		if(commentList != null){
			return commentList.get(i);
		}
		return null;
	}
	
	@Override
	public long getItemId(int i) {
		return i;
	}
	
	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		
		ViewHolder holder = null;
		
		// The item is cast before the view is prepared, so every element must be a
		// ReceivedComment.
		final ReceivedComment commentItem = (ReceivedComment)getItem(i);
		if(view == null){
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.list_received_comment_item, null);
			
			holder.userName = (TextView)view.findViewById(R.id.user_name);
			holder.sourceContent = (TextView)view.findViewById(R.id.source_info_txt);
			holder.userAvatar = (RoundImageView)view.findViewById(R.id.user_avatar);
			holder.timeSpan = (TextView)view.findViewById(R.id.time_span);		
			holder.content = (TextView)view.findViewById(R.id.comment_content);
			holder.sourceImg = (ImageView)view.findViewById(R.id.source_info_pic);
			
			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}
		holder.userName.setText(commentItem.getUserNickName());
		// Exactly one of sourceImg and sourceContent ends up visible, and both are set on every
		// bind so a recycled row never shows the previous row's choice.
		if(!CommonUtils.isNullOrEmpty(commentItem.getTalkPreviewPathDownload())){
			holder.sourceImg.setVisibility(View.VISIBLE);
			holder.sourceContent.setVisibility(View.GONE);
			//显示来源图片
			Picasso.with(mContext).load(
					commentItem.getTalkPreviewPathDownload())
					.config(Bitmap.Config.RGB_565).into(
							holder.sourceImg);
		}else{
			holder.sourceImg.setVisibility(View.GONE);
			holder.sourceContent.setVisibility(View.VISIBLE);
			holder.sourceContent.setText(commentItem.getTalkPreviewContent());
		}
		
		//初始化头像
		Picasso.with(mContext).load(
				QiniuUtils.getInstance().viewPreviewPic(commentItem.getUserPreviewPath()))
				.config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_avatar).into(
				holder.userAvatar);
		
		holder.timeSpan.setText(IntervalUtil.getInterval(
				commentItem.getAddTime(), false));
		holder.content.setText(commentItem.getContent());
		
		return view;
	}

	/**
	 * Caches the row's views so findViewById runs only when a row is inflated.
	 */
	private class ViewHolder{
		
		TextView userName;
		TextView sourceContent;
		ImageView sourceImg;
		TextView timeSpan;
		RoundImageView userAvatar;
		TextView content;
		
	}
	
}
