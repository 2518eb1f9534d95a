/*
 * Shows the calendar layout with a back button; onCreate only injects the annotated views and
 * click handlers, and toBack closes the screen.
 */
package com.priteno.qingqing.profile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.qingqing.R;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.me_info_calendar_layout)
public class CalendarActivity extends BaseActivity{

    // 头部返回按钮
    @ViewInject(R.id.top_menu_back)
    private LinearLayout backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
    }

    @OnClick(value = R.id.top_menu_back)
    public void toBack(View v){
        finish();
    }

}
