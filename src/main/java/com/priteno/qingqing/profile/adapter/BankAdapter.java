/*
 * Shows bank names as a single-choice list inside an AlertDialog on the cash-out screen. The
 * selection is kept in the states map, keyed by the position as a string. Clicking either the
 * radio button or the row marks only that position as selected, redraws the list, passes the bank
 * id and name to AccountGetCashActivity.setBankInfo and dismisses the dialog. setDialog has to be
 * called before any click, since both click handlers dismiss that dialog.
 */
package com.priteno.qingqing.profile.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.priteno.qingqing.R;
import com.priteno.qingqing.profile.activity.AccountGetCashActivity;
import com.priteno.qingqing.profile.po.BankPojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
* @ClassName: BankAdapter
 */
public class BankAdapter extends BaseAdapter{

	private LayoutInflater mInflater = null;
	private List<BankPojo> data = new ArrayList<BankPojo>();
	private Context context;
	private AlertDialog dialog;
	/**
	 * Maps a position string to its checked flag; position 0 is treated as selected until the user
	 * picks another bank.
	 */
	HashMap<String, Boolean> states = new HashMap<String, Boolean>();
	private AccountGetCashActivity accountGetCashActivity;
	
	public BankAdapter(List<BankPojo> data,Context context){
		this.data =data;
		this.context = context;
		// The constructor casts the context, so this adapter can only be built with an
		// AccountGetCashActivity.
		accountGetCashActivity =(AccountGetCashActivity)context;
	}
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int pos) {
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
			convertView = mInflater.from(context).inflate(
					R.layout.bank_item_layout, null);
			holder.name =(TextView)convertView.findViewById(R.id.bank_item_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(data.get(pos).getName());
		final String bankName =data.get(pos).getName();
		final String bankId = data.get(pos).getId()+"";
		// The radio button is looked up on every bind, not only when the row is inflated, and is
		// then stored in the holder.
		final RadioButton radio = (RadioButton)convertView.findViewById(R.id.bank_item_rb);
		holder.rb_bank =radio;
		if (states.get(String.valueOf(0)) == null)
			states.put(String.valueOf(0), true);
		
		holder.rb_bank.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting every known key to false before marking pos keeps at most one entry
				// true.
				for (String key : states.keySet()) {
					states.put(key, false);
				}
				states.put(String.valueOf(pos), radio.isChecked());
				BankAdapter.this.notifyDataSetChanged();
				accountGetCashActivity.setBankInfo(bankId,bankName);
				dialog.dismiss();
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (String key : states.keySet()) {
					states.put(key, false);
				}
				states.put(String.valueOf(pos), true);
				BankAdapter.this.notifyDataSetChanged();
				accountGetCashActivity.setBankInfo(bankId,bankName);
				dialog.dismiss();
			}
		});
		boolean res;
		// A missing or false entry unchecks the radio and is stored as false, so later clicks also
		// reset this key.
		if (states.get(String.valueOf(pos)) == null
				|| states.get(String.valueOf(pos)) == false) {
			res = false;
			states.put(String.valueOf(pos), false);
		} else
			res = true;
		holder.rb_bank.setChecked(res);
		return convertView;
	}
	
	public void setDialog(AlertDialog dialog){
		this.dialog =dialog;
	}
	private class ViewHolder{
		private RadioButton rb_bank;
		private TextView name;
	}

}
