/*
 * The view clears linkHit before each event and lets its movement method run;
 * LocalLinkMovementMethod sets the flag on the view when the touch lands on a span. With that
 * method only span hits count as handled, so other touches fall through to the parent row; with
 * any other method the platform result stands.
 */
package org.alrenor.ui.common;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView with clickable spans inside a list row: a tap on a span runs the span, while a tap
 * elsewhere in the text is left to the row, so the row's own click still works.
 */
public class TextViewFixTouchConsume extends TextView {

	private boolean linkHit;

	public TextViewFixTouchConsume(Context context) {
		super(context);
	}

	public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reset per event so a span hit on one event does not mark later ones.
		linkHit = false;
		boolean handled = super.onTouchEvent(event);
		if (getMovementMethod() instanceof LocalLinkMovementMethod) {
			// A down event outside any span returns false, so the rest of that gesture goes to the
			// parent instead.
			return linkHit;
		}
		return handled;
	}

	/**
	 * Movement method that runs a touched ClickableSpan and reports whether a span was hit.
	 */
	public static class LocalLinkMovementMethod extends LinkMovementMethod {

		private static LocalLinkMovementMethod instance;

		public static LocalLinkMovementMethod getInstance() {
			if (instance == null) {
				instance = new LocalLinkMovementMethod();
			}
			return instance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
				// Converts the touch to layout coordinates by removing padding and adding scroll,
				// then finds the character offset there.
				int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
				int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);
				ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
				if (links.length != 0) {
					// Down only highlights the span's text; up runs its onClick.
					if (action == MotionEvent.ACTION_UP) {
						links[0].onClick(widget);
					} else {
						Selection.setSelection(buffer, buffer.getSpanStart(links[0]),
								buffer.getSpanEnd(links[0]));
					}
					if (widget instanceof TextViewFixTouchConsume) {
						((TextViewFixTouchConsume) widget).linkHit = true;
					}
					return true;
				}
				// No span here, so any highlight left from the down event is cleared.
				Selection.removeSelection(buffer);
			}
			return false;
		}
	}
}
