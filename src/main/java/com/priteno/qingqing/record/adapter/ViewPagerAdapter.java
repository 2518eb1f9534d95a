/*
 * Adds nothing of its own and only passes the page view list on to ViewPageAdapter.
 */
package com.priteno.qingqing.record.adapter;

import android.view.View;

import com.priteno.core.adapter.ViewPageAdapter;

import java.util.List;

public class ViewPagerAdapter extends ViewPageAdapter {

	public ViewPagerAdapter(List<View> viewList) {
		super(viewList);
	}
}
