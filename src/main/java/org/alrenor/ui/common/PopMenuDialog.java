/*
 * Builds a popup window in code: a dark horizontal bar with a praise entry and a comment entry.
 * Both entries send their clicks to the one caller listener, which tells them apart by view id;
 * the popup does not dismiss itself on a click.
 */
package org.alrenor.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.alrenor.R;

/**
 * Small praise / comment menu shown next to a post. Taps on either entry go to the given
 * listener with the entry's id, R.id.llo_praise or R.id.llo_reply. When the user has already
 * praised, the praise entry reads as withdrawing it.
 */
public class PopMenuDialog extends PopupWindow {

	public PopMenuDialog(Context context, View.OnClickListener listener, boolean isSupport) {
		super(context);
		// Pixels per dp, used to turn the 150 dp width into pixels; at density 2 the popup is 300
		// px wide.
		float density = context.getResources().getDisplayMetrics().density;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBackgroundColor(Color.DKGRAY);
		// Width 0 with weight 1 on both entries splits the bar evenly, so each entry gets half the
		// width whatever its label length.
		layout.addView(createEntry(context, R.id.llo_praise, context.getString(isSupport ? R.string.cancel : R.string.like), listener),
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(createEntry(context, R.id.llo_reply, context.getString(R.string.comment), listener),
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		// A non-null background, with focusable and outside-touchable set, lets a touch outside
		// the popup or the back key close it.
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		// A fixed width, so callers can place the menu with getWidth() before it is shown.
		setWidth((int) (150 * density));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(layout);
	}

	private static LinearLayout createEntry(Context context, int id, String text,
			View.OnClickListener listener) {
		// Padding of 10 dp on every side, converted with the screen density; at density 3 that is
		// 30 px.
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		LinearLayout entry = new LinearLayout(context);
		entry.setId(id);
		entry.setGravity(Gravity.CENTER);
		entry.setPadding(pad, pad, pad, pad);
		TextView label = new TextView(context);
		label.setText(text);
		label.setTextColor(Color.WHITE);
		entry.addView(label);
		entry.setOnClickListener(listener);
		return entry;
	}
}
