/*
 * Adapter for the options of one filter menu. setCheckItem moves the highlight and redraws the
 * rows, and getView colors each row by comparing its position with the checked one.
 */
package org.alrenor.ui.school.homework2;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Options of one drop-down filter menu, one text row each; the checked option is highlighted.
 */
public class GirdDropDownAdapter extends BaseAdapter {

	private final Context context;
	private final List<String> list;
	/**
	 * Starts at 0, so the first option appears checked before the user makes any choice.
	 */
	private int checkItemPosition = 0;

	public GirdDropDownAdapter(Context context, List<String> list) {
		this.context = context;
		this.list = list;
	}

	/** Marks the option at position as the chosen one. */
	public void setCheckItem(int position) {
		checkItemPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are cast straight back to TextView, so every row must be a view built
		// below.
		TextView textView = (TextView) convertView;
		if (textView == null) {
			// 12 dp converted to pixels. At density 2.0 the padding is 24 px on each side.
			int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
			textView = new TextView(context);
			textView.setGravity(Gravity.CENTER);
			textView.setPadding(pad, pad, pad, pad);
		}
		textView.setText(list.get(position));
		// Both branches set the text color and the background, because a recycled row may still
		// carry the checked look from another position.
		if (position == checkItemPosition) {
			textView.setTextColor(Color.RED);
			textView.setBackgroundColor(Color.parseColor("#f2f2f2"));
		} else {
			textView.setTextColor(Color.DKGRAY);
			textView.setBackgroundColor(Color.WHITE);
		}
		return textView;
	}
}
