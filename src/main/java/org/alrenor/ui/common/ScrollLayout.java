/*
 * Lays its children out as full-size pages in one horizontal row. A drag moves the content with
 * the finger; on release a page is chosen from the fling speed or the nearest position, and a
 * Scroller animates there, advanced frame by frame in computeScroll. curScreen is the settled page
 * and only snapToScreen changes it, telling the listener.
 */
package org.alrenor.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages laid side by side, each as large as this view; a horizontal swipe moves to the next or
 * previous page and the listener is told the new page index.
 */
public class ScrollLayout extends ViewGroup {

	public interface OnViewChangeListener {
		void onViewChanged(int position);
	}

	/** A fling faster than this (pixels per second) turns the page whatever the distance. */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller scroller;
	private final int touchSlop;
	private VelocityTracker velocityTracker;
	private int curScreen;
	private float lastMotionX;
	private float downX;
	private boolean dragging;
	private OnViewChangeListener onViewChangeListener;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnViewChangeListener(OnViewChangeListener listener) {
		onViewChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Every child, gone or not, is forced to exactly this view's size, so a page always
			// fills the view.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				// Visible pages sit side by side at multiples of the width: at 480 px wide, three
				// pages start at 0, 480 and 960.
				child.layout(left, 0, left + width, b - t);
				left += width;
			}
		}
		if (changed) {
			// After a size change the scroll moves to the current page's new offset, so that page
			// stays in view.
			scrollTo(curScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastMotionX = ev.getX();
			// A touch during a running animation is taken at once, so the user can catch the page
			// mid-move.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Past the touch slop the gesture becomes a drag and is taken from the children;
			// lastMotionX restarts here so the page does not jump by the slop.
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
				lastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (lastMotionX - x);
			lastMotionX = x;
			int maxScroll = (getChildCount() - 1) * getWidth();
			// Clamped to the first and last page: with three 480 px pages, scrolling from 950 by
			// 30 stops at 960.
			int target = Math.max(0, Math.min(maxScroll, getScrollX() + deltaX));
			scrollTo(target, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity in pixels per second; positive means the finger moved right, toward the
			// previous page.
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			if (velocityX > SNAP_VELOCITY && curScreen > 0) {
				snapToScreen(curScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && curScreen < getChildCount() - 1) {
				snapToScreen(curScreen + 1);
			} else {
				// No fling: round to the nearest page. At width 480, scrollX 700 gives (700 + 240)
				// / 480 = 1 and scrollX 730 gives 2; max(1, ...) avoids dividing by a zero width.
				snapToScreen((getScrollX() + getWidth() / 2) / Math.max(1, getWidth()));
			}
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		}
		// Always consumes, so the rest of the gesture keeps arriving here even when no child took
		// the down event.
		return true;
	}

	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			// Duration equals the distance in pixels, so a 240 px snap lasts 240 ms.
			scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
			invalidate();
		}
		if (whichScreen != curScreen) {
			curScreen = whichScreen;
			if (onViewChangeListener != null) {
				onViewChangeListener.onViewChanged(curScreen);
			}
		}
	}
}
