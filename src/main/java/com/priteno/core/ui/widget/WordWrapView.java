/*
 * Flows children into rows. onMeasure and onLayout walk the visible children with the same
 * row-breaking rule: measure adds up row heights and the widest row, and layout places each child.
 * Both walks use spacing between children in a row and between rows, so a change to one walk must
 * be made in the other too.
 */
package com.priteno.core.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.priteno.qingqing.R;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit.
 */
public class WordWrapView extends ViewGroup {

	/**
	 * Gap in pixels, read from a dimension resource, put after each child in a row and between
	 * rows.
	 */
	private int spacing;

	public WordWrapView(Context context) {
		super(context);
		init();
	}

	public WordWrapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WordWrapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		spacing = getResources().getDimensionPixelSize(R.dimen.word_wrap_spacing);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With UNSPECIFIED width there is no limit, so innerWidth becomes MAX_VALUE and no child
		// ever wraps.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec);
		int innerWidth = maxWidth == Integer.MAX_VALUE ? Integer.MAX_VALUE
				: maxWidth - getPaddingLeft() - getPaddingRight();

		int x = 0;
		int rowHeight = 0;
		int height = 0;
		int widest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// measureChild takes this view's padding out of the specs it gives each child.
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			// The x > 0 test keeps the first child of a row in place even when it is wider than
			// innerWidth, so it gets a row to itself. Example with innerWidth 100, spacing 10 and
			// three children 40 wide: x goes 0→50, then 50+40=90 fits and x becomes 100, then
			// 100+40 > 100 starts a second row.
			if (x > 0 && x + cw > innerWidth) {
				height += rowHeight + spacing;
				x = 0;
				rowHeight = 0;
			}
			x += cw;
			// widest is taken before spacing is added, so trailing spacing never counts toward the
			// width.
			widest = Math.max(widest, x);
			x += spacing;
			rowHeight = Math.max(rowHeight, ch);
		}
		// The last row is added without spacing after it. With no visible children the content
		// height is 0.
		height += rowHeight;

		// EXACTLY uses the given width. Otherwise the width is the widest row plus padding, capped
		// at the size given.
		int width = widthMode == MeasureSpec.EXACTLY ? maxWidth
				: Math.min(maxWidth, widest + getPaddingLeft() + getPaddingRight());
		setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int innerRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			// Same break rule as onMeasure, but in positions that start at the left padding and
			// end at the width actually assigned.
			if (x > getPaddingLeft() && x + cw > innerRight) {
				y += rowHeight + spacing;
				x = getPaddingLeft();
				rowHeight = 0;
			}
			child.layout(x, y, x + cw, y + ch);
			x += cw + spacing;
			rowHeight = Math.max(rowHeight, ch);
		}
	}
}
