/*
 * Backs the school list on the first page of GetBackPwd, showing each AreaBean's name with a radio
 * button. The host's selectedSchool decides which row is checked. setSchools swaps in a new list
 * and refreshes, and getSchools returns that same list, which the host indexes by click position
 * and searches when scrolling.
 */
package org.alrenor.ui.account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.AreaBean;

public class GetbackPwdSchoolAdapter extends BaseAdapter {

	private List<AreaBean> schoolList = null;
	/**
	 * Used both to inflate rows and to read selectedSchool at bind time, so a row's check state
	 * follows the host rather than the ListView's own choice state.
	 */
	private GetBackPwd host;

	public GetbackPwdSchoolAdapter(GetBackPwd mContext, List<AreaBean> list) {
		this.host = mContext;
		this.schoolList = list;
	}

	public void setSchools(List<AreaBean> list) {
		this.schoolList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return schoolList.size();
	}

	@Override
	public Object getItem(int position) {
		return schoolList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id, so ids are not stable after setSchools replaces the
		// list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		// Rows are recycled. A new row is inflated only when there is no convertView, and its two
		// views are cached in a ViewHolder stored as the row's tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(host).inflate(R.layout.item_choose_school, null);
			viewHolder = new ViewHolder();

			viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
			viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.btn);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		AreaBean bean = schoolList.get(position);
		viewHolder.nameText.setText(bean.getAreaName());
		// The check state is set again on every bind, so a recycled row can't keep the check from
		// the school it showed before.
		viewHolder.radioButton.setChecked(bean.equals(host.selectedSchool));
		return convertView;
	}

	static class ViewHolder {
		TextView nameText;
		RadioButton radioButton;
	}

	public List<AreaBean> getSchools() {
		return schoolList;
	}

}
