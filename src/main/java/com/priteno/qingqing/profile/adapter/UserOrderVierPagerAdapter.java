/*
 * Passes its page views unchanged to ViewPageAdapter and adds no behavior of its own.
 */
package com.priteno.qingqing.profile.adapter;

import android.view.View;

import com.priteno.core.adapter.ViewPageAdapter;

import java.util.List;

public class UserOrderVierPagerAdapter extends ViewPageAdapter {

	public UserOrderVierPagerAdapter(List<View> viewList) {
		super(viewList);
	}
}
