package com.priteno.qingqing.profile.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Banner pager that moves to the next page every interval and wraps from the last page to the
 * first. getCurrentItem() is always a real page index.
 */
public class CycleView extends ViewPager {

	private int interval;

	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			PagerAdapter adapter = getAdapter();
			if (adapter != null && adapter.getCount() > 1) {
				setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
			}
			schedule();
		}
	};

	public CycleView(Context context) {
		super(context);
	}

	public CycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Starts or restarts the automatic paging with the given interval in milliseconds.
	 */
	public void start(int intervalMs) {
		interval = intervalMs;
		schedule();
	}

	private void schedule() {
		removeCallbacks(next);
		if (interval > 0) {
			postDelayed(next, interval);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		schedule();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(next);
		super.onDetachedFromWindow();
	}
}
