/*
 * Supplies ViewPager pages straight from a list of ready-made views, each page keyed by its own
 * view.
 */
package com.priteno.qingqing.profile.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over a caller-owned list of views. The list is read live, so after changing it the
 * caller calls notifyDataSetChanged().
 */
public class CycleViewAdapter extends PagerAdapter {

	private final List<View> views;

	public CycleViewAdapter(Context context, List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		// A null list gives an empty pager rather than an exception.
		return views == null ? 0 : views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// A view can have only one parent, so a view still attached elsewhere is detached first;
		// otherwise addView would throw.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager discard and rebuild its pages on notifyDataSetChanged, so
		// replaced views show up.
		return POSITION_NONE;
	}
}
