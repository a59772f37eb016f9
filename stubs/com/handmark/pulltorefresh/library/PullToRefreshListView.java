/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshListView of Chris Banes'
 * Android-PullToRefresh library (not served by Maven Central). Only the members that the app calls.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A ListView that can be pulled to refresh. It also reports, once scrolling stops, that the last
 * row of the list is on screen (OnLastItemVisibleListener), which the screens use to load more.
 * As in the library, the ListView holds one header view of its own, so the positions that its
 * item listeners get are one more than the adapter's (the screens subtract it).
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	private boolean mLastItemVisible;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		listView.setId(android.R.id.list);
		listView.addHeaderView(new FrameLayout(context), null, false);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && mLastItemVisible && mOnLastItemVisibleListener != null) {
					mOnLastItemVisibleListener.onLastItemVisible();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The row before the last counts too, as the last row may sit under the footer.
				mLastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
			}
		});
		return listView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView listView = getRefreshableView();
		Adapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (listView.getFirstVisiblePosition() > 0) {
			return false;
		}
		View first = listView.getChildAt(0);
		return first != null && first.getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView listView = getRefreshableView();
		Adapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		int lastPosition = listView.getCount() - 1;
		int lastVisible = listView.getLastVisiblePosition();
		if (lastVisible < lastPosition) {
			return false;
		}
		View last = listView.getChildAt(lastVisible - listView.getFirstVisiblePosition());
		return last != null && last.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}
}
