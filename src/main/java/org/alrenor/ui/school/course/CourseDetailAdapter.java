/*
 * Supplies rows for the course detail list, one per entry in the given JSONArray. Each row shows a
 * title built from week, day title and lesson, then class, course, teachers, place and time, each
 * prefixed by the label text its view held when inflated. getItem and getView both read entries
 * through getCourseAt.
 */
package org.alrenor.ui.school.course;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.alrenor.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseDetailAdapter extends BaseAdapter {

	private Context context;
	private JSONArray courseArray;
	private String[] titles;
	private int dayIndex;
	private int lessonIndex;
	private int weekIndex;

	@Override
	public Object getItem(int i) {
		return getCourseAt(i);
	}

	public CourseDetailAdapter(Context cxt, JSONArray jsa, int day,
			int lesson, int week) {
		// Day names from courseViewTitle, indexed by dayIndex for the row title.
		this.titles = cxt.getResources().getStringArray(R.array.courseViewTitle);
		this.courseArray = jsa;
		this.context = cxt;
		
		dayIndex = day;
		lessonIndex = lesson;
		weekIndex = week;
	}

	@Override
	public int getCount() {
		// A null array gives an empty list.
		return courseArray == null ? 0 : courseArray.length();

	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup arg2) {

		// Views are looked up only when a row is inflated. A recycled view is refilled for its
		// new position.
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.layout_course_dialog_item, null);
			holder.tvTitle = (TextView) view.findViewById(R.id.title);
			holder.tvClass = (TextView) view.findViewById(R.id.course_class);
			holder.tvCourse = (TextView) view.findViewById(R.id.course_course);
			holder.tvTeacher = (TextView) view.findViewById(R.id.course_teacher);
			holder.tvPlace = (TextView) view.findViewById(R.id.course_place);
			holder.tvTime = (TextView) view.findViewById(R.id.course_time);
			// Labels are saved once, so a refilled view prepends the original label instead of
			// text set for an earlier row.
			holder.lbClass = holder.tvClass.getText();
			holder.lbCourse = holder.tvCourse.getText();
			holder.lbTeacher = holder.tvTeacher.getText();
			holder.lbPlace = holder.tvPlace.getText();
			holder.lbTime = holder.tvTime.getText();
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
			

			JSONObject jso = getCourseAt(pos);
			try {
				// The title depends only on constructor values, so it is the same on every row.
				String s = String.format(context.getString(R.string.course_title), weekIndex,titles[dayIndex],lessonIndex);
				holder.tvTitle.setText(""+s);
				holder.tvClass.setText(holder.lbClass+jso.getString("className"));
				holder.tvCourse.setText(holder.lbCourse+jso.getString("courseName"));
			
				JSONArray jsa_teacher = jso.getJSONArray("teacher");
				StringBuilder text = new StringBuilder();
				// Teacher names are joined with commas and no comma goes before the first; an
				// empty array leaves only the label.
				for(int j=0;j<jsa_teacher.length();j++){
					if(!TextUtils.isEmpty(text))text.append(",");
					text.append(jsa_teacher.getJSONObject(j).getString("fullName"));
				}
				
				holder.tvTeacher.setText(holder.lbTeacher+text.toString());
				
				String place = "";
				// A placeId of "0" shows the place label with nothing after it.
				if(!"0".equals(jso.getString("placeId"))){
					place = jso.getString("placeName");
				}
				holder.tvPlace.setText(holder.lbPlace+place);
				
				String startTime = jso.getString("start");
				String endTime = jso.getString("end");
				StringBuilder sb_time = new StringBuilder();
				sb_time.append(startTime).append("-").append(endTime);
				holder.tvTime.setText(holder.lbTime+sb_time.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		return view;
	}

	private static class ViewHolder {
		public TextView tvTitle, tvClass,tvCourse,tvTeacher,tvPlace,tvTime;
		public CharSequence lbClass, lbCourse, lbTeacher, lbPlace, lbTime;
	}

	/**
	 * Returns null when the array is null or the entry at pos is not an object.
	 */
	public JSONObject getCourseAt(int pos) {
		JSONObject jso = null;
		try {
			if (courseArray != null)
				jso = courseArray.getJSONObject(pos);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jso;
	}

}
