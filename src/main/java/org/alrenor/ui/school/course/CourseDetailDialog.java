/*
 * Builds a dialog listing the courses of one timetable cell. It reads day, lesson, selectWeek and
 * the data array from the given JSONObject and hands them to CourseDetailAdapter for the list.
 */
package org.alrenor.ui.school.course;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import org.alrenor.R;
import org.alrenor.ui.common.BaseDialog;
import org.alrenor.utils.LogUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseDetailDialog extends BaseDialog {


	private String tag = "CourseDetailDialog";
	String[] titles;

	public CourseDetailDialog(Activity cxt, JSONObject jso) {
		super(cxt);
        LogUtils.debug(tag, "jso=" + jso.toString());
        titles = cxt.getResources().getStringArray(R.array.courseViewTitle);
        View view = LayoutInflater.from(cxt).inflate(
                R.layout.layout_course_dialog, null, false);

        // If any key is missing, no adapter is set, and the dialog still opens with an empty list.
        try {
        	int day = jso.getInt("day");
        	int lesson = jso.getInt("lesson");
        	int week = jso.getInt("selectWeek");
        	JSONArray jsa = jso.getJSONArray("data");

        	ListView listview = (ListView) view.findViewById(R.id.listview);
        	CourseDetailAdapter adapter = new CourseDetailAdapter(cxt,jsa,day,lesson,week);
			listview.setAdapter(adapter);
        	
        } catch (JSONException e) {
        	e.printStackTrace();
        }
        // Tapping outside closes the dialog.
        setCanceledOnTouchOutside(true);
        setContentView(view);
	}
}
