/*
 * Adapter that lists circle courses, each showing its name and its short name, the latter on a
 * background chosen from the course name. In delete mode, entered through setDeleteMode, courses
 * for which selfDefine() is true show a checkbox. The box is checked when the course is in the
 * caller's selection list.
 */
package org.alrenor.ui.qz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.controller.QzController;
import org.alrenor.model.QzCourseBean;

/**
 * Qz课程列表Adapter
 *
 */
public class QzCourseAdapter extends BaseAdapter {
	
	private boolean canDelete;//是否处于删除模式
	/**
	 * Held by reference, so the caller's changes to the list appear after notifyDataSetChanged.
	 */
	private List<QzCourseBean> courses;
	private List<QzCourseBean> selectedCourses;
	private Context context;
	
	public QzCourseAdapter(List<QzCourseBean> data, Context cxt) {
		this.courses = data;
		this.context = cxt;
	}
	
	/**
	 * 设置删除模式
	 * @param canDelete 是否处于删除模式
	 * @param deleteMembers 需要删除的成员
	 */
	public void setDeleteMode(boolean canDelete, List<QzCourseBean> deleteMembers) {
		// The list is kept by reference, not copied, so the caller can add or remove courses and
		// call notifyDataSetChanged to refresh the checks. When canDelete is true the list must be
		// non-null, since getView calls contains on it.
		this.selectedCourses = deleteMembers;
		this.canDelete = canDelete;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return courses == null ? 0 : courses.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.qz_course_manage_list_item, null);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.descView = (TextView) convertView.findViewById(R.id.desc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		QzCourseBean bean = courses.get(position);
		
		holder.nameView.setText(bean.getCourseName());
		holder.descView.setText(bean.getShortName());
		holder.descView.setBackgroundResource(QzController.getCourseBgResId(bean.getCourseName()));
		
		// Other courses hide the checkbox even in delete mode; GONE also clears any box left
		// visible on a recycled row.
		if(canDelete && bean.selfDefine()) {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(selectedCourses.contains(bean));
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	class ViewHolder {
		TextView descView;
		TextView nameView;
		CheckBox checkBox;
	}
}
