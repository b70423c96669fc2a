/*
 * Shows or hides a clear icon in the right compound-drawable slot by rewriting that slot whenever
 * focus or text changes. A tap released over that slot empties the text.
 */
package org.alrenor.ui.common;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear icon at its right end, shown while it has focus and text; tapping the
 * icon empties the field.
 */
public class ClearEditText extends EditText {

	private Drawable mClearDrawable;

	public ClearEditText(Context context) {
		super(context);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// A drawableRight given in layout XML becomes the clear icon; otherwise the platform's
		// clear icon is used.
		Drawable right = getCompoundDrawables()[2];
		setmClearDrawable(right != null ? right
				: getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
	}

	/** Sets the clear icon; null removes it for good. */
	public void setmClearDrawable(Drawable drawable) {
		mClearDrawable = drawable;
		if (drawable != null) {
			// setCompoundDrawables draws with the drawable's own bounds, so without these the icon
			// would have no size.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
		updateClearIcon();
	}

	private void updateClearIcon() {
		Drawable[] drawables = getCompoundDrawables();
		boolean show = mClearDrawable != null && isFocused() && length() > 0;
		setCompoundDrawables(drawables[0], drawables[1], show ? mClearDrawable : null, drawables[3]);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClearIcon();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Also called from the TextView constructor, before this class has set its icon.
		if (mClearDrawable != null) {
			updateClearIcon();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mClearDrawable != null
				&& getCompoundDrawables()[2] == mClearDrawable) {
			int left = getWidth() - getTotalPaddingRight();
			// The hit area spans the icon plus its drawable padding. With a width of 300, right
			// padding of 10 and 48 px of icon and padding, an x from 252 to 290 clears the text.
			if (event.getX() >= left && event.getX() <= getWidth() - getPaddingRight()) {
				setText("");
			}
		}
		return super.onTouchEvent(event);
	}
}
