/*
 * Shows a welcome screen with a swipeable pager of four full-screen background images, a circle
 * indicator, and two areas that open RegisterActivity or LoginActivity. onCreate binds the
 * annotated views, builds the pager pages, then registers the activity with the shared
 * CloseActivityClass instance.
 */
package com.priteno.qingqing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.priteno.core.adapter.ViewPageAdapter;
import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.ui.widget.IndexViewPager;
import com.priteno.core.ui.widget.viewpagerindicator.CirclePageIndicator;
import com.priteno.qingqing.R;
import com.priteno.qingqing.profile.util.CloseActivityClass;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 登录和注册引导界面
 * @file BeforeLoginActivity.java
 */
@ContentView(R.layout.before_login_layout)
public class BeforeLoginActivity extends BaseActivity {
	@ViewInject(R.id.to_login_linear)
	private LinearLayout loginLinea;
	@ViewInject(R.id.to_register_linear)
	private LinearLayout registerLinea;
	@ViewInject(R.id.to_login_btn)
	private Button loginbtn;
	@ViewInject(R.id.to_register_btn)
	private Button registerbtn;
	@ViewInject(R.id.nav_circle_page_indicator)
	private CirclePageIndicator circleIndicator;
	@ViewInject(R.id.background_view_pager)
	private IndexViewPager bgGroundPager;
	private ViewPageAdapter bgGroundPageAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initViewPager, which reads the injected bgGroundPager and
		// circleIndicator fields.
		ViewUtils.inject(this);
		initViewPager();
		CloseActivityClass.getinstance().addOtherActivity(this);
	}

	private void initViewPager() {
		// Page order follows this array. Each drawable gets its own inflated base_image_view, so
		// there are four pages, and the drawable becomes the background of the page's base_image
		// container, not an image source.
		int[] bg = { R.drawable.nav_bg_find, R.drawable.nav_bg_world,
				R.drawable.nav_bg_info, R.drawable.nav_bg_money };
		List<View> imageList = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		for (int drawbledStr : bg) {
			// Inflated with no parent, so the root's layout params from the XML are not applied.
			View v = mInflater.inflate(R.layout.base_image_view, null);
			LinearLayout imageV = (LinearLayout) v
					.findViewById(R.id.base_image);
			imageV.setBackgroundResource(drawbledStr);
			imageList.add(v);
		}
		bgGroundPageAdapter = new ViewPageAdapter(imageList);
		bgGroundPager.setAdapter(bgGroundPageAdapter);
		bgGroundPager.setScanScroll(true);
		// Attached after the adapter is set, so the indicator follows a pager that already holds
		// its pages.
		circleIndicator.setViewPager(bgGroundPager);
	}

	@OnClick(R.id.to_register_linear)
	public void toRegister(View view) {
		Intent in = new Intent(this, RegisterActivity.class);
		startActivity(in);
	}

	@OnClick(R.id.to_login_linear)
	public void toLogin(View view) {
		Intent in = new Intent(this, LoginActivity.class);
		startActivity(in);
	}

}
