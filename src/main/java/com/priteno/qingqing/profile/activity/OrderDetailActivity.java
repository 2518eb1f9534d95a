/*
 * Shows one order passed in by the launching Intent. Each field gets a text label, and which
 * party's name is displayed depends on whether the viewer is the talker.
 */
package com.priteno.qingqing.profile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.utils.CookieUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.profile.po.OrderPojo;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.order_detail_layout)
public class OrderDetailActivity extends BaseActivity{

    // 头部返回按钮
    @ViewInject(R.id.top_menu_back)
    private LinearLayout backBtn;

    @ViewInject(R.id.order_detail_no)
    private TextView orderNo;

    @ViewInject(R.id.order_detail_addtime)
    private TextView addTime;

    @ViewInject(R.id.order_detail_people)
    private TextView people;

    @ViewInject(R.id.order_detail_time)
    private TextView time;

    @ViewInject(R.id.order_detail_price)
    private TextView price;

    @ViewInject(R.id.order_detail_unit_price)
    private TextView unitPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        // The Intent must carry a serializable OrderPojo under the key "order", since every line
        // below reads from it.
        OrderPojo order = (OrderPojo) getIntent().getSerializableExtra("order");
        orderNo.setText("订单号："+order.getOrderNo());
        addTime.setText("创建时间："+order.getAddTime());
        // If the order's talkerId equals the userId cookie, the viewer is the talker and sees the
        // listener's name; otherwise the talker's name is shown. E.g. a talkerId of "7" with a
        // userId cookie of "7" shows the listener.
        if (order.getTalkerId().equals(CookieUtil.getCookieValue(this,"userId"))) {
            people.setText("倾听者："+order.getListenerName());
        }else{
            people.setText("倾诉者："+order.getTalkerName());
        }
        // Service time is shown in minutes and the unit price per minute, each appended as the
        // order stores it.
        time.setText("时长："+order.getServiceTime()+"分钟");
        price.setText("总价："+order.getPrice()+" 元");
        unitPrice.setText("单价:"+order.getUnitPrice()+" 元/分钟");
    }

    @OnClick(value = R.id.top_menu_back)
    public void toBack(View v){
        finish();
    }

}
