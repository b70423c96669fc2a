/*
 * Passes the strings, click listener and popup width unchanged to its superclass and adds no
 * behaviour of its own.
 */
package org.alrenor.ui.common;

import android.content.Context;
import android.widget.AdapterView;

/**
 * Drop-down list of plain strings opened from the left side of a title bar; item clicks go to
 * the given listener.
 */
public class PopupDialogLeft extends NewMiddleArrowPopDialog {

	public PopupDialogLeft(Context context, String[] data,
			AdapterView.OnItemClickListener onItemClickListener, int popviewWidth) {
		super(context, data, onItemClickListener, popviewWidth);
	}
}
