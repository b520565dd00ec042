/*
 * onScroll records whether the last row is on screen, and onScrollStateChanged acts on that, so
 * one page request fires per scroll that ends at the bottom. mRefreshing blocks further requests
 * until the owner calls onRefreshComplete.
 */
package cn.ixdator.com.c88.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list that asks its listener for the next page when the user's scroll comes to rest at its
 * last row, while it is refreshable and not loading already.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener mListener;
	private boolean mRefreshable = true;
	private boolean mRefreshing;
	private boolean mAtEnd;

	public RefreshListView(Context context) {
		this(context, null);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The list is its own scroll listener; a later setOnScrollListener from outside replaces
		// it and stops paging.
		setOnScrollListener(this);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setRefreshable(boolean refreshable) {
		mRefreshable = refreshable;
	}

	public void onRefreshComplete() {
		// Must follow every onRefresh, or no further page is ever requested.
		mRefreshing = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A first visible row of 10 plus 5 visible rows reaches a total of 15, which counts as the
		// end; an empty list never does.
		mAtEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
	}

	/** A scroll that comes to rest at the last row loads the next page. */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && mAtEnd && mRefreshable && !mRefreshing && mListener != null) {
			mRefreshing = true;
			mListener.onRefresh();
		}
	}
}
