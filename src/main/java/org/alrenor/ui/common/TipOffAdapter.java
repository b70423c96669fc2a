/*
 * Shows the report reasons as a single-choice list of rows, each a checkbox beside the reason
 * text. The adapter reads the list it was handed, so items the activity adds later appear after
 * notifyDataSetChanged. Only one row, selectedPosition, is drawn checked. Each row's views are
 * bound once into a holder, which is kept in the row's tag for reuse.
 */
package org.alrenor.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.List;

import org.alrenor.R;

public class TipOffAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The same list object the activity fills, not a copy, so its later adds reach this adapter.
	 */
	private List<String> reasons;
	/**
	 * -1 means no row is selected, so every checkbox starts unchecked.
	 */
	private int selectedPosition = -1;

	public TipOffAdapter(Context context, List<String> datas) {
		this.context = context;
		this.reasons = datas;
	}

	@Override
	public int getCount() {
		return reasons == null ? 0 : reasons.size();
	}

	@Override
	public Object getItem(int position) {
		return reasons == null ? null : reasons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	/**
	 * Reused rows keep their holder in the tag, and every call resets the checkbox. For example,
	 * with selectedPosition 2, row 2 is checked and rows 0, 1 and 3 are cleared, so no stale tick
	 * survives recycling.
	 */
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHodler viewHodler;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.activity_tipoff_item, null, false);
			viewHodler = new ViewHodler(view);
			view.setTag(viewHodler);
		} else {
			viewHodler = (ViewHodler) view.getTag();
		}
		// 初始化数据
		String reason = (String) getItem(position);
		viewHodler.reason.setText(reason);
		if (selectedPosition == position) {
			viewHodler.checkBox.setChecked(true);
		} else {
			viewHodler.checkBox.setChecked(false);
		}
		return view;
	}

	static class ViewHodler {

		public ViewHodler(View view) {
			ButterKnife.inject(this, view);
		}

		@InjectView(R.id.tipoff_reason)
		TextView reason;
		@InjectView(R.id.tipoff_check)
		CheckBox checkBox;
	}
}
