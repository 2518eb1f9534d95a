/*
 * Renders a user's orders as list rows. orderType decides whose avatar and name are shown. Missing
 * text fields show "--" and a blank avatar shows the default image. The appraisal label depends on
 * both the order status and the service time. serviceTime, orderNo, isAppraised and the other row
 * views carry their raw values as view tags.
 */
package com.priteno.qingqing.profile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easemob.applib.utils.CommonUtils;
import com.priteno.core.utils.QiniuUtils;
import com.priteno.qingqing.R;
import com.priteno.qingqing.profile.po.OrderExtPojo;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserOrderListAdapter extends BaseAdapter {

	private final static String TAG = UserOrderListAdapter.class.getName();

	/**
	 * Status 7 gives the label 已评价 (appraised), and any other status gives 未评价. getStatus must not
	 * be null, because intValue is called on it.
	 */
	private final static int HAS_APPRAISED = 7;

	private Context ctx;

	private List<OrderExtPojo> userOrderList;
	
	/** 1: show the talker's avatar and name, otherwise the listener's **/
	private int orderType;

	public UserOrderListAdapter(Context ctx, List<OrderExtPojo> userOrderList,
			int orderType) {
		this.ctx = ctx;
		this.userOrderList = userOrderList;
		this.orderType = orderType;
	}

	@Override
	public int getCount() {
		return userOrderList == null ? 0 : userOrderList.size();
	}

	@Override
	public Object getItem(int position) {
		return userOrderList == null ? null : userOrderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return userOrderList == null ? 0 : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		OrderExtPojo order = (OrderExtPojo) getItem(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflating against parent without attaching keeps the row layout's own layout
			// parameters.
			convertView = LayoutInflater.from(ctx).inflate(
					R.layout.item_user_order, parent, false);

			holder.userAvatar = (ImageView) convertView
					.findViewById(R.id.user_avatar);

			holder.nickName = (TextView) convertView
					.findViewById(R.id.nick_name);

			holder.serviceTime = (TextView) convertView
					.findViewById(R.id.service_time);

			holder.orderNo = (TextView) convertView
					.findViewById(R.id.order_no);

			holder.price = (TextView) convertView.findViewById(R.id.price);

			holder.addTime = (TextView) convertView.findViewById(R.id.add_time);

			holder.isAppraised = (TextView) convertView
					.findViewById(R.id.is_appraised);

			holder.imagePb = (ProgressBar) convertView
					.findViewById(R.id.img_pb);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String userAvatar = order.getListenerAvatar();
		String nickName = order.getListenerName();
		
		if (orderType==1) {
			userAvatar = order.getTalkerAvatar();
			nickName = order.getTalkerName();
		}
		
		// For a blank avatar, cancelling first stops an earlier Picasso load on this recycled
		// ImageView from later covering the default image.
		if (StringUtils.isNotBlank(userAvatar)) {
			Picasso.with(ctx)
					.load(QiniuUtils.getInstance().viewPreviewPic(
							userAvatar))
					.placeholder(R.drawable.default_avatar)
					.into(holder.userAvatar);
		} else {
			Picasso.with(ctx).cancelRequest(holder.userAvatar);
			holder.userAvatar.setImageResource(R.drawable.default_avatar);
		}

		holder.nickName.setText(StringUtils.isNotBlank(nickName) ? nickName
				: "--");
		// A service time of 30 shows 时长：30分钟, and null shows 时长：--分钟.
		holder.serviceTime.setText("时长："
				+ (order.getServiceTime() == null ? "--" : order
						.getServiceTime()) + "分钟");
		holder.serviceTime.setTag(order.getServiceTime());

		holder.orderNo.setText(order.getOrderNo());
		holder.orderNo.setTag(order.getOrderNo());

		// intValue drops any fraction of the price, and a null price shows 倾币：0.
		holder.price.setText("倾币："
				+ (order.getPrice() == null ? 0 : order.getPrice().intValue()));

		holder.addTime
				.setText(StringUtils.isNotBlank(order.getAddTime()) ? order
						.getAddTime() : "--");
		
		String isAppraiseText = "已评价";
		if (order.getStatus().intValue() != HAS_APPRAISED) {
			isAppraiseText = "未评价";
		}
		// no appraisal text for orders without a service time or shorter than 10 minutes
		if ((!CommonUtils.isNullOrEmpty(order.getServiceTime())&&order.getServiceTime()<10)||CommonUtils.isNullOrEmpty(order.getServiceTime())) {
			isAppraiseText = "";
		}
		// The label is blank when serviceTime is empty or under 10. With 8 it is blank, and with
		// 10 it keeps the status text.
		holder.isAppraised.setText(isAppraiseText);
		holder.isAppraised.setTag(order.getStatus());

		return convertView;
	}

	/**
	 * Filled once per inflated row. Every field except imagePb is written on each getView call.
	 */
	private class ViewHolder {

		private ImageView userAvatar;

		private TextView nickName;

		private TextView serviceTime;

		private TextView orderNo;

		private TextView price;

		private TextView addTime;

		private TextView isAppraised;

		private ProgressBar imagePb;
	}

}
