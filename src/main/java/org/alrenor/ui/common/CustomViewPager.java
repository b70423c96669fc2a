/*
 * A ViewPager whose swiping can be switched off: while touchScrollEnabled is false, it neither
 * intercepts nor handles touches, so pages change only through code.
 */
package org.alrenor.ui.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
	/**
	 * Starts false, so a new pager ignores swipes until setTouchScrollEnabled(true) is called.
	 */
	private boolean touchScrollEnabled;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomViewPager(Context context) {
		super(context);
	}

	public void setTouchScrollEnabled(boolean touchScrollEnabled) {
		this.touchScrollEnabled = touchScrollEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false also lets child views receive the touches instead of the pager.
		return this.touchScrollEnabled ? super.onInterceptTouchEvent(event)
				: false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.touchScrollEnabled ? super.onTouchEvent(event) : false;
	}

}
