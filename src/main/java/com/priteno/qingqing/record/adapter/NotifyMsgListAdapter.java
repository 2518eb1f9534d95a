/*
 * Shows follow and gift notifications in a list. getItemViewType picks a row kind from each item's
 * msgContent string, and createViewByMessage inflates the row. getView fills it from the JSON
 * object string in msgAttr, reading userNickName, userAvatar and, for gifts, amount. It then wires
 * the user area to open the profile of the id stored in the row tag, taken from the item's source.
 */
package com.priteno.qingqing.record.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priteno.core.ui.widget.RoundImageView;
import com.priteno.core.utils.IntervalUtil;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.priteno.qingqing.activity.UserInfoActivity;
import com.priteno.qingqing.app.po.BaseNotifyInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyMsgListAdapter extends BaseAdapter {
    private Context mContext;

	private List<BaseNotifyInfo> msgList;
	
	public NotifyMsgListAdapter(Context mContext, List<BaseNotifyInfo> msgList) {
		this.mContext = mContext;
		this.msgList = msgList;
	}
	
	@Override
	public int getCount() {
		return msgList!=null?msgList.size():0;
	}

	@Override
	public Object getItem(int position) {
		return msgList!=null?msgList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Row kinds returned by getItemViewType; any content other than the two known strings maps to
	 * 0.
	 */
	public static final int SEND_FOLLOW_MSG_VIEW = 10000001; //关注消息
	
	public static final int SEND_GIFT_MSG_VIEW = 10000002; //赠送礼物
	

	@Override
	public int getItemViewType(int position) {
		BaseNotifyInfo notifyInfo = (BaseNotifyInfo)getItem(position);
		if("send_follow_msg".equals(notifyInfo.getMsgContent())){
			return SEND_FOLLOW_MSG_VIEW;
		}else if("send_gift_msg".equals(notifyInfo.getMsgContent())){
			return SEND_GIFT_MSG_VIEW;
		}else{
			return 0;
		}
	}
	
	public View createViewByMessage(int position){
		// All three kinds inflate the same layout, so the ViewHolder lookups in getView succeed
		// for a view of any kind.
		View view = null;
		switch (getItemViewType(position)){
		case SEND_FOLLOW_MSG_VIEW:
			view = LayoutInflater.from(mContext).inflate(R.layout.notify_msg_item, null);
			break;
		case SEND_GIFT_MSG_VIEW:
			view = LayoutInflater.from(mContext).inflate(R.layout.notify_msg_item, null);
			break;
		default:
			view = LayoutInflater.from(mContext).inflate(R.layout.notify_msg_item, null);
			break;
		}
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseNotifyInfo notifyInfo = (BaseNotifyInfo)getItem(position);
		ViewHolder holder = null;
		
		if(convertView==null){
			convertView = createViewByMessage(position);
			holder = new ViewHolder();
			holder.userName = (TextView)convertView.findViewById(R.id.user_name);
			holder.timeTxt = (TextView)convertView.findViewById(R.id.time_span);
			holder.desc = (TextView)convertView.findViewById(R.id.notify_des);
			holder.userInfoLinear =  convertView.findViewById(R.id.user_info_area);
			holder.avatar = (RoundImageView)convertView.findViewById(R.id.user_avatar);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		// Rows whose content matches neither known kind get no fields set here.
		switch (getItemViewType(position)){
		case SEND_FOLLOW_MSG_VIEW:
			try {
				// msgAttr must parse as a JSON object. getString throws on a missing key, and
				// since the exception is only logged, any fields after that point in this row stay
				// unset.
				JSONObject attrs = new JSONObject(notifyInfo.getMsgAttr());
				holder.userName.setText(attrs.getString("userNickName"));
				holder.timeTxt.setText(IntervalUtil.getInterval(notifyInfo.getAddTime(),false));
				holder.desc.setText(attrs.getString("userNickName") + "关注了您");
				// The notification's source is stored in the tag as the user id that the profile
				// click passes on.
				holder.userInfoLinear.setTag(notifyInfo.getSource());
				Picasso.with(mContext)
				.load(QiniuUtils.getInstance().viewPreviewPic(attrs.getString("userAvatar")))
				.config(Bitmap.Config.RGB_565)
				.placeholder(R.drawable.default_avatar)
				.into(holder.avatar);
				holder.userInfoLinear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String userId = (String)v.getTag();
						Intent i = new Intent(mContext, UserInfoActivity.class);
						i.putExtra("userId", userId);
						mContext.startActivity(i);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case SEND_GIFT_MSG_VIEW:
			try {
				JSONObject attrs = new JSONObject(notifyInfo.getMsgAttr());
				holder.userName.setText(attrs.getString("userNickName"));
				holder.timeTxt.setText(IntervalUtil.getInterval(notifyInfo.getAddTime(),false));
				// Joins the nick, a fixed gift phrase, the amount and a currency word without
				// spaces; for example, a nick A and amount 5 give A, the phrase, then 5 and the
				// word.
				holder.desc.setText(attrs.getString("userNickName") + "赠送给您" + attrs.getString("amount") + "倾币");
				holder.userInfoLinear.setTag(notifyInfo.getSource());
				Picasso.with(mContext)
				.load(QiniuUtils.getInstance().viewPreviewPic(attrs.getString("userAvatar")))
				.config(Bitmap.Config.RGB_565)
				.placeholder(R.drawable.default_avatar)
				.into(holder.avatar);
				holder.userInfoLinear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String userId = (String)v.getTag();
						Intent i = new Intent(mContext, UserInfoActivity.class);
						i.putExtra("userId", userId);
						mContext.startActivity(i);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
		return convertView;
	}
	private class ViewHolder{
		private TextView userName;
		private TextView timeTxt;
        private TextView desc;
        private View userInfoLinear;
        private RoundImageView avatar;
	}
}
