/*
 * Touch handling works from where the gesture started. onInterceptTouchEvent records the down
 * position and takes a move only when the child is at the matching edge. onTouchEvent then updates
 * the header during the move and, on release, starts a refresh or a load. refreshing and loading
 * stay true until the owner calls stopRefresh or stopLoadMore, and block another start meanwhile;
 * hasMoreData false blocks loading until it is set back.
 */
package com.norvirio.teacherrecontrol.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout of a header, the refreshable view and a footer. Pulling the refreshable view
 * down from its top past the header's height and letting go calls onRefresh; pulling it up from its
 * bottom does the same for onLoadMore when pull-load is enabled. Subclasses make the refreshable
 * view and tell when it is at its top or bottom.
 */
public abstract class RefreshLayout extends LinearLayout {

	public interface RefreshListener {
		void onRefresh(RefreshLayout refreshLayout);

		void onLoadMore(RefreshLayout refreshLayout);
	}

	private TextView headerView;
	private TextView footerView;
	private View refreshableView;
	private RefreshListener listener;
	private boolean pullLoadEnabled = false;
	private boolean scrollLoadEnabled = false;
	private boolean hasMoreData = true;
	private boolean refreshing = false;
	private boolean loading = false;
	private String lastUpdatedLabel = "";
	/**
	 * -1 marks that no gesture is in progress; it is reset on up or cancel.
	 */
	private float downY = -1;
	private final int pullDistance;

	public RefreshLayout(Context context) {
		this(context, null);
	}

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// This is 60 dp in pixels, e.g. 120 at density 2; a pull must pass it for the release to
		// trigger anything.
		pullDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
		headerView = new TextView(context);
		headerView.setVisibility(GONE);
		footerView = new TextView(context);
		footerView.setVisibility(GONE);
		// This is called while this constructor runs, before any subclass field initializer, so an
		// override must not rely on its own fields.
		refreshableView = createRefreshableView(context, attrs);
		addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public RefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	protected abstract View createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public View getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(RefreshListener listener) {
		this.listener = listener;
	}

	public void setPullLoadEnabled(boolean enabled) {
		pullLoadEnabled = enabled;
	}

	public void setScrollLoadEnabled(boolean enabled) {
		scrollLoadEnabled = enabled;
	}

	public void setHasMoreData(boolean hasMoreData) {
		this.hasMoreData = hasMoreData;
		// While there is no more data, the footer stays visible with the end text and stopLoadMore
		// leaves it there; turning it back on hides the footer only if no load is running.
		if (!hasMoreData) {
			footerView.setText("没有更多数据了");
			footerView.setVisibility(VISIBLE);
		} else if (!loading) {
			footerView.setVisibility(GONE);
		}
	}

	public void setLastUpdatedLabel(CharSequence label) {
		lastUpdatedLabel = label == null ? "" : label.toString();
		setHeaderText(refreshing ? "正在刷新..." : "下拉刷新");
	}

	public void stopRefresh() {
		refreshing = false;
		headerView.setVisibility(GONE);
	}

	public void stopLoadMore() {
		loading = false;
		if (hasMoreData) {
			footerView.setVisibility(GONE);
		}
	}

	/** Called by subclasses when the last row comes into view. */
	protected void onReachEnd() {
		if (scrollLoadEnabled) {
			startLoadMore();
		}
	}

	private void startRefresh() {
		// A pull released during a refresh, or with no listener set, only hides the header.
		if (refreshing || listener == null) {
			headerView.setVisibility(GONE);
			return;
		}
		refreshing = true;
		setHeaderText("正在刷新...");
		listener.onRefresh(this);
	}

	private void startLoadMore() {
		if (loading || !hasMoreData || listener == null) {
			return;
		}
		loading = true;
		footerView.setText("正在加载...");
		footerView.setVisibility(VISIBLE);
		listener.onLoadMore(this);
	}

	private void setHeaderText(String state) {
		headerView.setText(state + "\n最后更新：" + lastUpdatedLabel);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			return false;
		}
		// A move with no recorded down is never taken. The sign of dy picks the edge: positive for
		// refresh at the top, negative for load at the bottom.
		if (ev.getAction() == MotionEvent.ACTION_MOVE && downY >= 0) {
			float dy = ev.getY() - downY;
			return (dy > 0 && isReadyForPullDown()) || (dy < 0 && pullLoadEnabled && isReadyForPullUp());
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dy = ev.getY() - downY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// The header text flips once the pull passes pullDistance, showing that letting go
			// will refresh.
			if (dy > 0 && !refreshing) {
				setHeaderText(dy > pullDistance ? "松开刷新" : "下拉刷新");
				headerView.setVisibility(VISIBLE);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			// Only ACTION_UP triggers; a cancel just resets. Refresh wins when dy passes
			// pullDistance downward; load needs pull-load enabled and the same distance upward.
			if (ev.getAction() == MotionEvent.ACTION_UP && dy > pullDistance) {
				startRefresh();
			} else if (ev.getAction() == MotionEvent.ACTION_UP && pullLoadEnabled && -dy > pullDistance) {
				startLoadMore();
			} else if (!refreshing) {
				headerView.setVisibility(GONE);
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
