/*
 * Renders account history records, one row per AccountLogPojo, in a list view. getView reuses
 * recycled rows through a ViewHolder. It maps each record's numeric type to a Chinese label with
 * getType, then uses that label to pick the row icon and build the amount text.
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
import com.priteno.qingqing.profile.po.AccountLogPojo;

import java.util.List;

/**
 * 账户历史记录adapter 
 */
public class AccountLogAdapter extends BaseAdapter {

	/**
	 * Never assigned. LayoutInflater.from is static, so the call made through this field in
	 * getView does not read the field's value.
	 */
	private LayoutInflater mInflater = null;
	private List<AccountLogPojo> data =null;
	private Context context ;
	public AccountLogAdapter(Context context,List<AccountLogPojo> accoungLogData){
		this.data = accoungLogData;
		this.context = context;
		
	}
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int pos) {
		// Returns the position itself rather than the AccountLogPojo, so callers that need the
		// record must read it from the list they passed in.
		return pos;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.from(context).inflate(
					R.layout.account_log_item_layout, null);
			holder.accountIcon = (ImageView) convertView.findViewById(R.id.account_histroy_icon);
			holder.addtime =(TextView) convertView.findViewById(R.id.account_log_addtime);
			holder.amount =(TextView) convertView.findViewById(R.id.account_log_amount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String amount = data.get(pos).getAmount();
		String type  = getType(data.get(pos).getType());
		// Choose the icon by label; any label other than the three tested here gets the spending
		// icon.
		if(type.equals("收入")){
			holder.accountIcon.setImageResource(R.drawable.account_histroy_shoulu_icon);
		}else if(type.equals("充值")){
			holder.accountIcon.setImageResource(R.drawable.account_histroy_chongzhi_icon);
		}else if(type.equals("提现")){
			holder.accountIcon.setImageResource(R.drawable.account_histroy_tixian_icon);
		}else{
			holder.accountIcon.setImageResource(R.drawable.account_histroy_xiaofei);
		}
		// For example, type 10 with amount "50" shows "充值金额:50倾币".
		holder.amount.setText(type+"金额:"+amount+"倾币");
		holder.addtime.setText("订单时间    " + data.get(pos).getAddTime());
		String [] strs =data.get(pos).getDescription().split("，");
		return convertView;
	}
	
	/**
	 * Maps type codes 10, 11, 20 and 21 to 充值, 收入, 提现 and 消费; any other code leaves str as null.
	 */
	private String getType(int type){
		String str =null;
		switch(type){
			case 10:
				str ="充值";
				break;
			case 11:
				str ="收入";
				break;
			case 20:
				str ="提现";
				break;
			case 21:
				str ="消费";
				break;
		}
		return str;
	}
	
	private class ViewHolder{
		private ImageView  accountIcon;
		private TextView amount;
		private TextView addtime;
		
	}
}
