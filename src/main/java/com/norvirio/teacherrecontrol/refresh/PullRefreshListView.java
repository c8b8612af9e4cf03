/*
 * Supplies a ListView as RefreshLayout's refreshable view and tells it when the list sits at its
 * top or bottom. The scroll callback reports reaching the end so the layout can load more.
 */
package com.norvirio.teacherrecontrol.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * The ListView form of RefreshLayout: scroll-load fires when the last row comes into view.
 */
public class PullRefreshListView extends RefreshLayout implements AbsListView.OnScrollListener {

	public PullRefreshListView(Context context) {
		super(context);
	}

	public PullRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		// This runs from RefreshLayout's constructor, so the list reports its scrolls back to this
		// view from the start.
		listView.setOnScrollListener(this);
		return listView;
	}

	@Override
	public ListView getRefreshableView() {
		return (ListView) super.getRefreshableView();
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView listView = getRefreshableView();
		// An empty list counts as at the top. Otherwise position 0 must be shown with its top not
		// above the top padding: with padding 0, a top of 0 is ready and a top of -5 is not.
		return listView.getCount() == 0 || (listView.getFirstVisiblePosition() == 0
				&& listView.getChildCount() > 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView listView = getRefreshableView();
		int count = listView.getCount();
		// Mirrors the top test: the last adapter position must be visible, with its row's bottom
		// within the list's height.
		return count == 0 || (listView.getLastVisiblePosition() == count - 1 && listView.getChildCount() > 0
				&& listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight());
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// For example, rows 7 to 9 shown of 10 gives 7 + 3 >= 10. This fires on every later scroll
		// callback too, and RefreshLayout's loading flag keeps it to one load.
		if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			onReachEnd();
		}
	}
}
