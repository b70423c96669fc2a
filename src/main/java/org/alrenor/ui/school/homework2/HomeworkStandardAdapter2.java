/*
 * Shows marking standards with at most one selected row, for a picker where a score is entered per
 * standard. Each row shows the name followed by the values. Only the row at selectedPosition shows
 * the checkmark and the score area filled with that standard's score. Row views come from a
 * ButterKnife-bound holder kept in each row's tag.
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

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.HomeworkStandard;

public class HomeworkStandardAdapter2 extends BaseAdapter {

	private List<HomeworkStandard> standards;
	private Context context;
	/**
	 * -1 matches no position, so no row is marked until setSelectedPosition is called.
	 */
	private int selectedPosition = -1;

	public HomeworkStandardAdapter2(Context context, List<HomeworkStandard> datas) {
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
		ViewHolder holder = null;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.homework_standard_item2, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		HomeworkStandard item = (HomeworkStandard) getItem(position);
		// Name and values are joined with no separator, for example "Grade" and "A,B" give
		// "GradeA,B".
		holder.homework_standard_content.setText(item.getName()
				+ item.getValues());
		// A recycled row is reset in the else branch, so a row that was selected earlier does not
		// keep its mark or score.
		if (selectedPosition == position) {
			holder.standard_selected.setVisibility(View.VISIBLE);
			holder.llo_score.setVisibility(View.VISIBLE);
			holder.score.setText(item.getScore());
		} else {
			holder.standard_selected.setVisibility(View.GONE);
			holder.llo_score.setVisibility(View.GONE);
		}

		return view;
	}

	class ViewHolder {
		@InjectView(R.id.score)
		TextView score;
		@InjectView(R.id.homework_standard_content)
		TextView homework_standard_content;
		@InjectView(R.id.standard_selected)
		ImageView standard_selected;
		@InjectView(R.id.llo_score)
		LinearLayout llo_score;

		/**
		 * Fills the annotated fields from the row view, which fails if any of the four ids is
		 * missing from the row layout.
		 */
		public ViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}

	/**
	 * Redraws the list itself, unlike the name setter in the other standard adapter.
	 */
	public void setSelectedPosition(int selectedStandard) {
		this.selectedPosition = selectedStandard;
		notifyDataSetChanged();
	}
}
