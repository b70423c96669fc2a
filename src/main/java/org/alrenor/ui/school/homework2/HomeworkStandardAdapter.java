/*
 * Shows marking standards as rows for a single-choice picker. Each row shows the standard's name
 * and either its values or a five-star layout. A checkmark appears on every row whose name equals
 * the name set through setSelectedStandard. The caller sets that name and then calls
 * notifyDataSetChanged for the rows to redraw.
 */
package org.alrenor.ui.school.homework2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.HomeworkStandard;

public class HomeworkStandardAdapter extends BaseAdapter {

	private List<HomeworkStandard> standards;
	/**
	 * Holds a standard name, not a position. Null marks no row.
	 */
	private String selectedStandard;
	private Context context;

	public HomeworkStandardAdapter(Context context, List<HomeworkStandard> datas) {
		this.context = context;
		standards = datas;
	}

	@Override
	public int getCount() {
		return standards == null ? 0 : standards.size();
	}

	@Override
	public Object getItem(int position) {
		return standards == null ? null : standards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The child views are looked up once per inflated row and kept in its tag, so recycled
		// rows skip findViewById.
		ViewHolder holder = null;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.homework_standard_item, null);
			holder.contentView = (TextView) view
					.findViewById(R.id.homework_standard_content);
			holder.valueView = (TextView) view
					.findViewById(R.id.homework_standard_value);
			holder.selectedIcon = (ImageView) view
					.findViewById(R.id.standard_selected);
			holder.scoreLayout = (LinearLayout) view
					.findViewById(R.id.llo_score);
			holder.fiveStarLayout = (LinearLayout) view
					.findViewById(R.id.llo_five_star);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		HomeworkStandard item = (HomeworkStandard) getItem(position);
		holder.contentView.setText(item.getName());

		// Only a row whose name equals this exact literal shows the five-star layout in place of
		// its values text.
		if ("五星制".equals(item.getName())) {
			holder.fiveStarLayout.setVisibility(View.VISIBLE);
			holder.valueView.setVisibility(View.GONE);
		} else {
			holder.fiveStarLayout.setVisibility(View.GONE);
			holder.valueView.setVisibility(View.VISIBLE);
			holder.valueView.setText(item.getValues());
		}
		// The score area is hidden on every row in this adapter.
		holder.scoreLayout.setVisibility(View.GONE);

		// Rows are matched by name, so two standards with the same name are both marked. getName
		// must not return null, or this call fails.
		if (item.getName().equals(selectedStandard)) {
			holder.selectedIcon.setVisibility(View.VISIBLE);
		} else {
			holder.selectedIcon.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Does not redraw the list. The caller must call notifyDataSetChanged afterwards.
	 */
	public void setSelectedStandard(String selectedStandard) {
		this.selectedStandard = selectedStandard;
	}

	private class ViewHolder {
		public TextView contentView;
		public TextView valueView;
		public ImageView selectedIcon;
		public LinearLayout scoreLayout;
		public LinearLayout fiveStarLayout;
	}
}
