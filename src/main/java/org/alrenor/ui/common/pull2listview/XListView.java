package org.alrenor.ui.common.pull2listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that refreshes when pulled down at its top and loads the next page when pulled up at
 * its bottom (or when its footer is tapped). Its own header always takes row 0, so rows of the
 * adapter start at position 1 plus the headers added by the caller.
 */
public class XListView extends ListView {

	/**
	 * Told when a refresh or a next page is asked for. The list shows a busy row until
	 * stopRefresh or stopLoadMore is called.
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** The pull distance is divided by this, so the header moves slower than the finger. */
	private static final float OFFSET_RADIO = 1.8f;
	/** Pixels the list must be pulled up at its end before letting go loads more. */
	private static final int PULL_LOAD_MORE_DELTA = 50;

	private final XListViewHeader headerView;
	private final XListViewFooter footerView;
	private IXListViewListener listener;
	private boolean enablePullRefresh = true;
	private boolean pullRefreshing;
	private boolean enablePullLoad;
	private boolean pullLoading;
	private boolean footerAdded;
	private float lastY = -1;
	private float pullUpDistance;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerView = new XListViewHeader(context);
		addHeaderView(headerView, null, false);
		footerView = new XListViewFooter(context);
		footerView.hide();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, before the first adapter, as older ListViews require.
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footerView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		headerView.setContentVisible(enable);
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		if (!enable) {
			footerView.hide();
			footerView.setOnClickListener(null);
		} else {
			pullLoading = false;
			footerView.show();
			footerView.setState(XListViewFooter.STATE_NORMAL);
			footerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	/** Closes the header after a refresh. */
	public void stopRefresh() {
		if (pullRefreshing) {
			pullRefreshing = false;
			headerView.setState(XListViewHeader.STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	/** Puts the footer back to "more" after a page has loaded. */
	public void stopLoadMore() {
		if (pullLoading) {
			pullLoading = false;
			footerView.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	/** Text shown in the header as the time of the last refresh. */
	public void setRefreshTime(String time) {
		headerView.setTime(time);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			pullUpDistance = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (enablePullRefresh && getFirstVisiblePosition() == 0
					&& (headerView.getVisibleHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (enablePullLoad && !pullLoading
					&& getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
				pullUpDistance -= deltaY;
				footerView.setState(pullUpDistance > PULL_LOAD_MORE_DELTA
						? XListViewFooter.STATE_READY : XListViewFooter.STATE_NORMAL);
			}
			break;
		default:
			lastY = -1;
			if (getFirstVisiblePosition() == 0 && headerView.getVisibleHeight() > 0) {
				if (enablePullRefresh && !pullRefreshing
						&& headerView.getVisibleHeight() > headerView.getContentHeight()) {
					pullRefreshing = true;
					headerView.setState(XListViewHeader.STATE_REFRESHING);
					resetHeaderHeight();
					if (listener != null) {
						listener.onRefresh();
					}
				} else {
					resetHeaderHeight();
				}
			}
			if (enablePullLoad && footerView.getState() == XListViewFooter.STATE_READY) {
				startLoadMore();
			}
			pullUpDistance = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void updateHeaderHeight(float delta) {
		headerView.setVisibleHeight((int) delta + headerView.getVisibleHeight());
		if (enablePullRefresh && !pullRefreshing) {
			headerView.setState(headerView.getVisibleHeight() > headerView.getContentHeight()
					? XListViewHeader.STATE_READY : XListViewHeader.STATE_NORMAL);
		}
		setSelection(0);
	}

	/** While refreshing the header stays fully open; otherwise it closes. */
	private void resetHeaderHeight() {
		headerView.setVisibleHeight(pullRefreshing ? headerView.getContentHeight() : 0);
	}

	private void startLoadMore() {
		if (pullLoading) {
			return;
		}
		pullLoading = true;
		footerView.setState(XListViewFooter.STATE_LOADING);
		if (listener != null) {
			listener.onLoadMore();
		}
	}
}
