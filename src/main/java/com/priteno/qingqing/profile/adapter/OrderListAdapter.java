/*
 * Lists the user's orders, one row per OrderPojo, with the order number, time, evaluation status,
 * counterpart, service length in minutes and price in yuan. The "userId" cookie decides which side
 * the user is on: as the listener they see the talker's name and get no evaluate button. Tapping
 * the evaluate button opens AppraisalCreateActivity with the order number, and tapping the row
 * opens OrderDetailActivity with the whole order.
 */
package com.priteno.qingqing.profile.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.priteno.core.utils.CookieUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.profile.activity.AppraisalCreateActivity;
import com.priteno.qingqing.profile.activity.OrderDetailActivity;
import com.priteno.qingqing.profile.po.OrderPojo;

import java.util.List;

/**
* @ClassName: OrderListAdapter
*/
public class OrderListAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private List<OrderPojo> data = null;
	private Context context;
	public OrderListAdapter(List<OrderPojo> data, Context context) {
		this.data = data;
		this.context = context;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int pos) {
		// Returns the position, not the OrderPojo.
		return pos;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// LayoutInflater.from is static, so calling it through the unassigned mInflater field
			// still works.
			convertView = mInflater.from(context).inflate(
					R.layout.order_item_layout, null);
			holder.orderNo = (TextView) convertView
					.findViewById(R.id.order_item_no);
			holder.orderTime = (TextView) convertView
					.findViewById(R.id.order_item_time);
			holder.orderType = (TextView) convertView
					.findViewById(R.id.order_item_type);
			holder.orderPeople = (TextView) convertView
					.findViewById(R.id.order_item_people);
			holder.orderServiceTime = (TextView) convertView
					.findViewById(R.id.order_item_service_time);
			holder.orderPrice = (TextView) convertView
					.findViewById(R.id.order_item_price);
			holder.appraiseBtn = (Button) convertView
					.findViewById(R.id.order_item_appraise);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.orderNo.setText("订单号："+ data.get(pos).getOrderNo());
		holder.orderTime.setText("订单时间："
				+ data.get(pos).getAddTime());
		// Status "7" is the evaluated state; any other value shows 暂未评价.
		String status =data.get(pos).getStatus().toString();
		if(status.equals("7")){
			holder.orderType.setText("已评价");
			holder.appraiseBtn.setVisibility(View.GONE);
		}else{
			holder.orderType.setText("暂未评价");
		}
		// The button shows only when the order is not yet evaluated and the current user is not
		// its listener. Visibility is set in both branches because a recycled row keeps its
		// previous state.
		if(status.equals("7") || data.get(pos).getListenerId().
				equals(CookieUtil.getCookieValue(context, "userId"))){
			holder.appraiseBtn.setVisibility(View.GONE);
		}else{
			holder.appraiseBtn.setVisibility(View.VISIBLE);
		}
		if (data.get(pos).getListenerId().equals(CookieUtil.getCookieValue(context, "userId"))) {
			holder.orderPeople.setText("倾诉者:" + data.get(pos).getTalkerName());
		} else {
			holder.orderPeople.setText("倾听者:"
					+ data.get(pos).getListenerName());
		}
		holder.orderServiceTime.setText("服务时长："
				+ data.get(pos).getServiceTime() + "分钟");
		holder.orderPrice.setText("价格：" + data.get(pos).getPrice() + " 元");
		// These final values are captured again on every bind, so a recycled row's listeners
		// always act on the order currently shown.
		final String orderNo =data.get(pos).getOrderNo();
		holder.appraiseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(context,AppraisalCreateActivity.class);
				in.putExtra("orderNo", orderNo);
				context.startActivity(in);
			}
			
		});
		// The order is passed to the detail screen as a Serializable extra under the key "order".
		final OrderPojo order = data.get(pos);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(context ,OrderDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("order", order);
				in.putExtras(bundle);
				context.startActivity(in);
			}
		});
		return convertView;
	}

	private class ViewHolder {
		private TextView orderNo;
		private TextView orderTime;
		private TextView orderType;
		private TextView orderPeople;
		private TextView orderServiceTime;
		private TextView orderPrice;
		private Button appraiseBtn;
	}

}
