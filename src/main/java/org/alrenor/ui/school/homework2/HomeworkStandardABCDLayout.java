/*
 * Container that wires one shared click listener onto every child as the child is added. Buttons
 * from the XML and buttons added in code therefore all report to the single listener set here.
 */
package org.alrenor.ui.school.homework2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Row of grade buttons (A, B, C, D...) of the ABCD standard. A tap on any button added to it goes
 * to the listener with that button; the listener marks the selection.
 */
public class HomeworkStandardABCDLayout extends LinearLayout {

	public interface OnChangeABCDStatusListener {
		void onChangeStatus(View view);
	}

	private OnChangeABCDStatusListener listener;

	/**
	 * Shared by all children. While no listener is set, taps do nothing.
	 */
	private final OnClickListener childClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onChangeStatus(v);
			}
		}
	};

	public HomeworkStandardABCDLayout(Context context) {
		super(context);
	}

	public HomeworkStandardABCDLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChangeABCDStatusListener(OnChangeABCDStatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// The other addView overloads end in this one, so children from inflation and from code
		// alike get the listener. It replaces any click listener the child had before.
		super.addView(child, index, params);
		child.setOnClickListener(childClickListener);
	}
}
