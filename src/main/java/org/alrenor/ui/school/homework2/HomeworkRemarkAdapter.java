/*
 * Feeds a list of homework remarks into an Android list view, one row per remark showing only its
 * content text. The adapter keeps the list it was given, so a caller that changes that list and
 * calls notifyDataSetChanged sees the rows update.
 */
package org.alrenor.ui.school.homework2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.HomeworkRemarkBean;

public class HomeworkRemarkAdapter extends BaseAdapter {

	private List<HomeworkRemarkBean> remarks;
	private Context context;

	public HomeworkRemarkAdapter(Context context, List<HomeworkRemarkBean> datas) {
		this.context = context;
		remarks = datas;

	}

	@Override
	public int getCount() {

		// A null list is treated as empty, so the list view shows no rows instead of failing.
		return remarks == null ? 0 : remarks.size();
	}

	@Override
	public Object getItem(int position) {

		return remarks == null ? null : remarks.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		if (view == null) {
			// A recycled row is reused as is. Only a missing row is inflated.
			view = LayoutInflater.from(context).inflate(
					R.layout.homework_remark_item, null);
		}
		// The row's root view is cast straight to TextView, so the remark layout's root must be a
		// TextView.
		HomeworkRemarkBean item = (HomeworkRemarkBean) getItem(position);
		((TextView) view).setText(item.getContent());

		return view;
	}

}
