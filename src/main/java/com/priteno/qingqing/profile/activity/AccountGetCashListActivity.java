/*
 * Menu screen for picking a withdrawal method: the bank card row opens AccountGetCashActivity and
 * the zhifubao row opens AccountGetCashZhifubaoActivity, each started on top while this screen
 * stays open underneath, and the back button finishes it.
 */
package com.priteno.qingqing.profile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.qingqing.R;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.account_get_cash_list_layout)
public class AccountGetCashListActivity extends BaseActivity{
	
	@ViewInject(R.id.get_cash_bankcard_linea)
	private LinearLayout bankBtn;
	
	@ViewInject(R.id.get_cash_zhifubao_linear)
	private LinearLayout zhifubaoBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection binds the two rows and wires the @OnClick handlers below; without it the taps
		// do nothing.
		ViewUtils.inject(this);
	}
	
	@OnClick(R.id.top_menu_back)
	public void toBack(View v){
		finish();
	}
	
	@OnClick(R.id.get_cash_bankcard_linea)
	public void toBank(View v){
		Intent in = new Intent(this, AccountGetCashActivity.class);
		startActivity(in);
	}
	
	@OnClick(R.id.get_cash_zhifubao_linear)
	public void toZhifubao(View v){
		Intent in = new Intent(this, AccountGetCashZhifubaoActivity.class);
		startActivity(in);
	}
	
	
}
