/*
 * Adds pull-to-refresh and load-more to a ListView. init inflates a non-selectable header and
 * keeps its container, whose layout height is the visible pull distance. It also inflates a
 * footer, which setAdapter adds once. A downward drag at the top grows the header by the finger
 * distance / OFFSET_RADIO, and letting go past headerHeight calls startRefresh, which reports
 * onRefresh. Tapping the footer or stopping a scroll at the last row calls startLoadMore, which
 * reports onLoadMore. The refreshing and loadingMore flags block repeat calls until the client
 * calls stopRefresh or stopLoadMore.
 */
package com.priteno.core.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priteno.qingqing.R;

/**
 * ListView with pull-to-refresh and load-more. It always holds exactly one header row, so item
 * positions given to listeners are one more than adapter positions.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Damps the pull: a 90 px finger move grows the header by 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * May be null. The flags and header or footer state still change, but nobody is told.
	 */
	private IXListViewListener listViewListener;

	private View headerContainer;
	private TextView headerHint;
	private TextView headerTime;
	private View headerTimeLinear;
	private ProgressBar headerProgress;
	/**
	 * A pull past this height triggers a refresh, and the header is held at this height while
	 * refreshing.
	 */
	private int headerHeight;

	private View footerView;
	private View footerContent;
	private TextView footerHint;
	private ProgressBar footerProgress;
	/**
	 * Keeps repeated setAdapter calls from adding the footer more than once.
	 */
	private boolean footerAdded = false;

	private boolean enablePullRefresh = true;
	private boolean enablePullLoad = true;
	private boolean refreshing = false;
	private boolean loadingMore = false;
	/**
	 * -1 means no gesture is being tracked.
	 */
	private float lastY = -1;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Registers the view as its own scroll listener so that onScrollStateChanged can detect a
		// stop at the end of the list.
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		headerContainer = header.findViewById(R.id.xlistview_header_container);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		headerTimeLinear = header.findViewById(R.id.xlistview_header_time_linear);
		headerProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		headerHeight = getResources().getDimensionPixelSize(R.dimen.xlistview_header_height);
		// Added as not selectable, and at height 0 until pulled or refreshing.
		addHeaderView(header, null, false);

		footerView = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
		// Tapping the footer goes through the same guard as automatic load-more.
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer is added before the adapter is set, so ListView's wrapped adapter includes
		// it.
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footerView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		listViewListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		// Turning pull-refresh off collapses the header unless a refresh is running. In that case
		// the header stays until stopRefresh.
		if (!enable && !refreshing) {
			setVisibleHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		if (enable) {
			footerContent.setVisibility(View.VISIBLE);
			// On re-enable, the footer shows the loading state if a load is still running.
			setFooterLoading(loadingMore);
		} else {
			footerContent.setVisibility(View.GONE);
		}
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	public void setRefreshTimeInVisible(boolean invisible) {
		headerTimeLinear.setVisibility(invisible ? View.GONE : View.VISIBLE);
	}

	public void startRefresh() {
		// While refreshing, repeat calls return at once and onRefresh is not reported again.
		if (refreshing) {
			return;
		}
		refreshing = true;
		setVisibleHeight(headerHeight);
		headerHint.setText(R.string.xlistview_header_hint_loading);
		headerProgress.setVisibility(View.VISIBLE);
		// Scrolls to the top so the expanded header is on screen.
		setSelection(0);
		if (listViewListener != null) {
			listViewListener.onRefresh();
		}
	}

	/**
	 * The client calls this once its refresh work ends. It unlocks pulling and collapses the
	 * header.
	 */
	public void stopRefresh() {
		refreshing = false;
		headerHint.setText(R.string.xlistview_header_hint_normal);
		headerProgress.setVisibility(View.GONE);
		setVisibleHeight(0);
	}

	public void stopLoadMore() {
		loadingMore = false;
		setFooterLoading(false);
	}

	private void startLoadMore() {
		// No-op while load-more is disabled or a load is running, so onLoadMore fires once until
		// stopLoadMore.
		if (!enablePullLoad || loadingMore) {
			return;
		}
		loadingMore = true;
		setFooterLoading(true);
		if (listViewListener != null) {
			listViewListener.onLoadMore();
		}
	}

	private void setFooterLoading(boolean loading) {
		footerProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		footerHint.setText(loading ? R.string.xlistview_footer_hint_loading : R.string.xlistview_footer_hint_normal);
	}

	/**
	 * Reads the header container's layout height, which setVisibleHeight keeps at 0 or above.
	 */
	private int getVisibleHeight() {
		return headerContainer.getLayoutParams().height;
	}

	private void setVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
		// Clamped at 0 because a negative height would be read as MATCH_PARENT (-1) or
		// WRAP_CONTENT (-2).
		lp.height = Math.max(0, height);
		headerContainer.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen coordinates are used for tracking the finger.
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// If a MOVE arrives without a tracked DOWN, tracking starts here, so the first delta
			// is 0.
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Pulling works only at the top of the list. Once the header is open, upward moves
			// (negative delta) shrink it.
			if (enablePullRefresh && !refreshing && getFirstVisiblePosition() == 0
					&& (getVisibleHeight() > 0 || deltaY > 0)) {
				// Example: a header at 30 px and a 36 px downward move give 30 + 36/1.8 = 50 px.
				setVisibleHeight((int) (getVisibleHeight() + deltaY / OFFSET_RADIO));
				headerHint.setText(getVisibleHeight() > headerHeight
						? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
				// Keeps the list pinned to the header while it is being pulled.
				setSelection(0);
			}
			break;
		// UP, CANCEL and any other action end the gesture.
		default:
			lastY = -1;
			if (enablePullRefresh && !refreshing && getVisibleHeight() > 0) {
				// Letting go past headerHeight starts a refresh, and startRefresh sets the header
				// back to headerHeight. A shorter pull just collapses the header.
				if (getVisibleHeight() > headerHeight) {
					startRefresh();
				} else {
					setVisibleHeight(0);
					headerHint.setText(R.string.xlistview_header_hint_normal);
				}
			}
			break;
		}
		// The event always goes on to ListView, so normal scrolling and item clicks still work.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getAdapter returns the wrapped adapter that counts the header and footer. A last visible
		// position of count - 1 means the footer is showing, and count > headers + footers means
		// there is at least one data row.
		if (scrollState == SCROLL_STATE_IDLE && getAdapter() != null
				&& getLastVisiblePosition() >= getAdapter().getCount() - 1
				&& getAdapter().getCount() > getHeaderViewsCount() + getFooterViewsCount()) {
			startLoadMore();
		}
	}

	/**
	 * Left empty on purpose. Only scroll state changes matter.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
