/*
 * Passes the strings, listener and width to its superclass, then sets focusability itself.
 */
package org.alrenor.ui.common;

import android.content.Context;
import android.widget.AdapterView;

/**
 * Drop-down list of plain strings opened from a button on the right; item clicks go to the given
 * listener. focusable says whether the popup takes focus (and the back key) while open.
 */
public class PopupDialogRight extends NewMiddleArrowPopDialog {

	public PopupDialogRight(Context context, String[] data,
			AdapterView.OnItemClickListener onItemClickListener, int popviewWidth, boolean focusable) {
		super(context, data, onItemClickListener, popviewWidth);
		// Runs after the superclass constructor, so this value replaces any focus setting made
		// there.
		setFocusable(focusable);
	}
}
