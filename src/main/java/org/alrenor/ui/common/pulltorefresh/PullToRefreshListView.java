/*
 * Tells a pull-to-refresh container when its ListView has reached an edge and may be pulled.
 * PullToRefreshBase calls createRefreshableView once to get the list. It then asks
 * isReadyForPullStart and isReadyForPullEnd whether the list is at its top or bottom edge. The
 * header row added here shifts every adapter position by one.
 */
package org.alrenor.ui.common.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that refreshes when pulled down from its first row or up from its last row. Its list
 * holds an empty header row, so item positions start at 1, as the callers read them.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView list = new ListView(context);
		// Position 0 is this header, so the adapter's first item sits at position 1; the null data
		// and false keep the header from being selected or clicked.
		list.addHeaderView(new View(context), null, false);
		return list;
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView list = getRefreshableView();
		// With no rows laid out the list is at both edges, so either pull may start.
		if (list.getChildCount() == 0) {
			return true;
		}
		// Ready only when position 0, the header row, is on screen and its top has not scrolled
		// above the top padding.
		return list.getFirstVisiblePosition() == 0
				&& list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView list = getRefreshableView();
		int count = list.getChildCount();
		if (count == 0) {
			return true;
		}
		View last = list.getChildAt(count - 1);
		// getCount includes the header, so with 5 items it is 6 and the last position is 5; the
		// last row must be visible and its bottom must sit at or above the bottom padding.
		return list.getLastVisiblePosition() >= list.getCount() - 1
				&& last.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}
}
