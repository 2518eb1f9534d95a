/*
 * Binds evaluation records (AppraisePojo) into list rows that show the order number, update time,
 * text, numeric score, a row of star icons and the other party's name and avatar. The signed-in
 * user's id, read from the "userId" cookie, decides whose identity is shown: if the user is the
 * record's listener the talker is shown, otherwise the listener. Avatars load asynchronously with
 * Picasso from URLs built by QiniuUtils, with the default avatar as placeholder.
 */
package com.priteno.qingqing.profile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priteno.core.ui.widget.RoundImageView;
import com.priteno.core.utils.CookieUtil;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.priteno.qingqing.profile.po.AppraisePojo;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
* @ClassName: AppraiseListAdapter
 */
public class AppraiseListAdapter extends BaseAdapter {

	private List<AppraisePojo> data =null;
	private Context context;
	public AppraiseListAdapter(List<AppraisePojo> data ,Context context){
		this.data = data;
		this.context = context;
	}
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int pos) {
		// Returns the position, not the AppraisePojo.
		return pos;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView ==null){
			holder =new ViewHolder();
			convertView =LayoutInflater.from(context).inflate(R.layout.appraise_item_layout, null);
			holder.orderNo =(TextView) convertView.findViewById(R.id.appraise_item_order_no);
			holder.addTime =(TextView) convertView.findViewById(R.id.appraise_item_addtime);
			holder.description =(TextView) convertView.findViewById(R.id.appraise_item_description);
			holder.score =(TextView) convertView.findViewById(R.id.appraise_item_score);
			holder.people =(TextView) convertView.findViewById(R.id.appraise_item_people);
			holder.headeImage =(RoundImageView) convertView.findViewById(R.id.appraise_user_heade);
			holder.scoreLinea  = (LinearLayout)convertView.findViewById(R.id.item_appraise_score_linea);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		holder.orderNo.setText("订单号："+data.get(pos).getOrderNo());
		holder.addTime.setText(data.get(pos).getUpdateTime());
		holder.description.setText(data.get(pos).getDescription());
		holder.score.setText("评分："+data.get(pos).getScore().toString()+"分");
		// The score string is parsed as a double and truncated to an int, so "4.5" draws four
		// stars; a non-numeric score throws NumberFormatException.
		addFullStarView((int) Double.parseDouble(data.get(pos).getScore()),holder.scoreLinea);
		// Both branches set the name and the avatar, so a recycled row never keeps the previous
		// record's person.
		if(data.get(pos).getListenerId().equals(CookieUtil.getCookieValue(context, "userId"))){
			holder.people.setText(data.get(pos).getTalkerName());
			String avatar =data.get(pos).getTalkerAvatar();
			Picasso.with(context)
			.load(QiniuUtils.getInstance().viewPreviewPic(avatar))
			.placeholder(R.drawable.default_avatar)
			.into(holder.headeImage);
		}else{
			holder.people.setText(data.get(pos).getListenerName());
			Picasso.with(context)
			.load(QiniuUtils.getInstance().viewPreviewPic(data.get(pos).getListenerAvatar()))
			.placeholder(R.drawable.default_avatar)
			.into(holder.headeImage);
		}
		return convertView;
	}
	
	private class ViewHolder{
		private TextView orderNo;
		private TextView addTime;
		private TextView score;
		private TextView description;
		private RoundImageView headeImage;
		private TextView people;
		private LinearLayout scoreLinea;
	}
	
	/**
	 * Draws viewNum full-star icons into the container. It first removes all children because a
	 * recycled row still holds the previous record's stars; a viewNum of zero or less leaves the
	 * container empty.
	 */
	private void addFullStarView(int viewNum,LinearLayout scoreLinea){
		scoreLinea.removeAllViews();
		for(int i=0;i<viewNum;i++){
			ImageView starView =new ImageView(context);
			// Each star is 40 by 40 raw pixels with a 5-pixel left gap; these values are not
			// scaled by screen density.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(40, 40);
			lp.setMargins(5, 0, 0, 0);
			starView.setImageDrawable(context.getResources().getDrawable(R.drawable.new_full_star_icon));
			starView.setLayoutParams(lp);
			scoreLinea.addView(starView);
		}
	}
}
