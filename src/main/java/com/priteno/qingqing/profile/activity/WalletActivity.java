/*
 * Shows the wallet balance passed in the launching intent and sends its buttons to the cash-out,
 * transaction-history and top-up screens, or back. ViewUtils.inject in onCreate binds all the
 * views and click handlers, and it must run before the balance is written to its view.
 */
package com.priteno.qingqing.profile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.qingqing.R;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.me_info_wallet_layout)
public class WalletActivity extends BaseActivity {
    /**
     * 提现的按钮
     * */
    @ViewInject(R.id.wallet_account_get_linea)
    private LinearLayout getCashBtn;
    /***
     * 点击跳转充值的activity
     */
    @ViewInject(R.id.to_charge_linear)
    private LinearLayout chargeLinear;
    /**
     * 显示的资金余额
     * */
    @ViewInject(R.id.my_info_wallet_balance)
    private TextView balanceTV;

    /**
     * 返回按钮
     * */
    @ViewInject(R.id.top_menu_back)
    private LinearLayout backBtn;

    /**
     * 金钱交易记录
     * */
    @ViewInject(R.id.wallet_account_change_linea)
    private LinearLayout historyBtn;
    /**
     * 余额
     * */
    private int balanceValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);

        /**
         * 获取余额
         * */
        balanceValue = getIntent().getIntExtra("balanceValue",0);
        // The balance is shown as plain digits from the int extra, which is 0 when the launcher
        // passes none.
        balanceTV.setText(balanceValue +"");
    }

    /**
     * 响应按钮提现
     * */
    @OnClick(R.id.wallet_account_get_linea)
    public void getCash(View v){
        Intent getCashIntent = new Intent(this, AccountGetCashListActivity.class);
        startActivity(getCashIntent);


    }

    /**
     * 响应按钮交易记录
     * */
    @OnClick(R.id.wallet_account_change_linea)
    public void getHistory(View v){
        Intent getHistoryIntent = new Intent(this,AccountLogActivity.class);
        startActivity(getHistoryIntent);
    }

    /**
     * 点击返回上一级
     * */
    @OnClick(R.id.top_menu_back)
    public void toBack(View v){
        finish();
    }

    /***
     *点击余额的跳转
     */
    @OnClick(R.id.to_charge_linear)
    private void toChagePage(View v){
        // Uses BaseActivity's openActivity helper rather than building an Intent here, unlike the
        // other buttons.
        openActivity(PayPagActivity.class);
    }

}
