/*
 * Tests of the timetable screen. `cells` finds lesson cells by walking the view tree for views
 * tagged with a lesson's `JSONObject`. The parent test checks the current week of the block, a
 * lesson's detail dialog, the week chooser in `rightPopup` and the block chooser in `leftPopup`.
 * Another test reuses a detail row view to check that the adapter rebinds it. The teacher test
 * checks that only the teacher's own lessons appear.
 */
package org.alrenor.ui.school.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.model.MySchoolItem;
import org.alrenor.ui.school.School;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The timetable: the week's lessons from the server, other weeks, the semester blocks, a lesson's detail. */
@RunWith(RobolectricTestRunner.class)
public class CourseTest {

	/** The lesson cells (views tagged with their lesson) under the view. */
	static List<View> cells(View v, List<View> out) {
		// A view counts as a cell when its tag is a `JSONObject`. The search is depth-first in
		// child order, so element 0 is the first cell in layout order.
		if (v.getTag() instanceof JSONObject) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				cells(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	static ListView popupList(android.widget.PopupWindow popup) {
		return (ListView) popup.getContentView().findViewById(R.id.listview);
	}

	@Test
	public void parentSeesTheChildsWeekOtherWeeksAndALessonsDetail() throws Exception {
		final Course screen = School.start(School.openModule("13900000002", "parent1", MySchoolItem.COURSE));
		final View root = screen.findViewById(R.id.llo_root);
		School.until(() -> !cells(root, new ArrayList<View>()).isEmpty());
		// the server's block starts two weeks back: this is week 3, of seven days
		String today = new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date());
		// Passing the text as the message shows the actual week label if the check fails.
		assertTrue(screen.tvWeek.getText().toString(), screen.tvWeek.getText().toString().startsWith("Week 3"));
		assertEquals("Winter term 2026", screen.titleView.getText().toString());
		for (View cell : cells(root, new ArrayList<View>())) {
			JSONObject lesson = (JSONObject) cell.getTag();
			// Every cell's first lesson, as seen by the parent, belongs to the child's class.
			assertEquals("Grade 1 Class 1", lesson.getJSONArray("data").getJSONObject(0).getString("className"));
		}

		// a lesson's detail, with its time
		View cell = cells(root, new ArrayList<View>()).get(0);
		// The cell's tag also carries the lesson's start and end times, used to check the dialog
		// text.
		JSONObject time = ((JSONObject) cell.getTag()).getJSONObject("time");
		cell.performClick();
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(d instanceof CourseDetailDialog && d.isShowing());
		ListView rows = (ListView) d.findViewById(R.id.listview);
		String shown = ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.course_time)).getText().toString();
		// The dialog row must end with start and end joined by a hyphen, for example
		// "08:00-08:45".
		assertTrue(shown, shown.endsWith(time.getString("start") + "-" + time.getString("end")));
		d.dismiss();

		// the week chooser lists the four weeks of the block; choosing the first shows its dates
		screen.findViewById(R.id.right_2).performClick();
		ListView weeks = popupList(screen.rightPopup);
		assertEquals(4, weeks.getAdapter().getCount());
		String first = weeks.getAdapter().getItem(0).toString();
		// The label is "Week 1" followed by a start date in yyyy/MM/dd form and an end part in
		// brackets. The `(?!\1)` look-ahead requires the end part not to begin with the start
		// date, so the week spans more than one day.
		assertTrue(first, first.matches("Week 1 \\((\\d{4}/\\d\\d/\\d\\d) – (?!\\1).*\\)"));
		weeks.performItemClick(null, 0, 0);
		School.until(() -> screen.tvWeek.getText().toString().startsWith("Week 1"));

		// the semester block chooser: the exam weeks start this week
		screen.findViewById(R.id.llo_title).performClick();
		// There are two blocks, and the item at position 1 is the exam weeks.
		assertEquals(2, popupList(screen.leftPopup).getAdapter().getCount());
		popupList(screen.leftPopup).performItemClick(null, 1, 0);
		School.until(() -> "Exam weeks 2026".equals(screen.titleView.getText().toString())
				&& screen.tvWeek.getText().toString().startsWith("Week 1"));
	}

	@Test
	public void aRecycledDetailRowShowsItsOwnLesson() throws Exception {
		org.json.JSONArray lessons = new org.json.JSONArray();
		for (String clazz : new String[] { "Grade 1 Class 1", "Grade 1 Class 2" }) {
			lessons.put(new JSONObject().put("className", clazz).put("courseName", "Maths")
					.put("teacher", new org.json.JSONArray()).put("placeId", "0").put("start", "08:00").put("end", "08:45"));
		}
		CourseDetailAdapter adapter = new CourseDetailAdapter(org.robolectric.RuntimeEnvironment.getApplication(), lessons, 1, 1, 3);
		// The first row's view is passed back in for position 1. Its class text must equal that of
		// a freshly built row, so a recycled view shows its own lesson.
		View row = adapter.getView(0, null, null);
		String second = ((TextView) adapter.getView(1, null, null).findViewById(R.id.course_class)).getText().toString();
		assertEquals(second, ((TextView) adapter.getView(1, row, null).findViewById(R.id.course_class)).getText().toString());
	}

	@Test
	public void teacherSeesOnlyOwnLessons() throws Exception {
		final Course screen = School.start(School.openModule("13900000001", "teacher1", MySchoolItem.COURSE));
		final View root = screen.findViewById(R.id.llo_root);
		School.until(() -> !cells(root, new ArrayList<View>()).isEmpty());
		for (View cell : cells(root, new ArrayList<View>())) {
			// Every cell on the teacher's screen is taught by 王芳.
			JSONObject lesson = ((JSONObject) cell.getTag()).getJSONArray("data").getJSONObject(0);
			assertEquals("王芳", lesson.getJSONArray("teacher").getJSONObject(0).getString("fullName"));
		}
	}
}
