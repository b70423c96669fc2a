/*
 * Covers the teacher's homework detail screen (counts, submitters, copy to another class, delete,
 * menu visibility) and what the student sees after grading. It also supplies static helpers that
 * other tests in the package reuse. A typical flow publishes through HomeworkTeacherTest.publish,
 * submits as the student over the API, logs back in as the teacher, and walks from the list to the
 * detail and its popup menu. Every screen is built from the Intent captured by TestApp.nextStarted
 * and polled with waitFor. The login is global state that helpers such as studentSubmits change
 * and leave changed, so callers must log the teacher back in.
 */
package org.alrenor.ui.school.homework2;

import static org.alrenor.ui.school.homework2.HomeworkEvaluateTest.myWork;
import static org.alrenor.ui.school.homework2.HomeworkEvaluateTest.row;
import static org.alrenor.ui.school.homework2.HomeworkEvaluateTest.teacherList;
import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.SPACE;
import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.call;
import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.clickRow;
import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.space;
import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.ClazzBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Homework detail: counts, who submitted, copy to another class, delete; the evaluation the student then sees. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkDetailTest {

	/**
	 * Submits the student's answer straight through the API. It logs in as the student and leaves
	 * that login in place. The update is a POST carrying _method=PUT to the user work found by
	 * myWork, with an empty attachment.
	 */
	static void studentSubmits(String title, String answer) throws Exception {
		TestApp.login("13900000003", "student1");
		final String work = myWork(title);
		final RequestParams p = new RequestParams();
		p.put("_method", "PUT");
		p.put("content", answer);
		p.put("attachment", "");
		call(h -> AsyncHttpHelper.postUserwork(h, p, SPACE, work));
	}

	/**
	 * Builds the detail from any space bean, which lets a test choose the viewer. A non-empty
	 * title is taken as the sign that loading has finished.
	 */
	static HomeworkDetailActivity detail(ClazzBean bean, String id) {
		Intent i = new Intent().putExtra("bean", bean).putExtra("homeworkId", id);
		final HomeworkDetailActivity d = Robolectric.buildActivity(HomeworkDetailActivity.class, i).setup().get();
		waitFor(() -> ((TextView) d.findViewById(R.id.homework_title)).getText().length() > 0);
		return d;
	}

	@Test
	public void teacherSeesCountsAndWhoSubmittedThenDeletesTheHomework() throws Exception {
		TestApp.login("13900000001", "teacher1");
		final String id = HomeworkTeacherTest.publish("预习第五课", "五星制", "1");
		studentSubmits("预习第五课", "已预习");
		TestApp.login("13900000001", "teacher1");
		HomeworkTeacherActivity list = teacherList("预习第五课");
		ListView lv = ((PullToRefreshListView) list.findViewById(R.id.homework_teacher_list)).getRefreshableView();
		clickRow(lv, row(lv, "预习第五课"));
		Intent open = TestApp.nextStarted(list, HomeworkDetailActivity.class);
		final HomeworkDetailActivity d = Robolectric.buildActivity(HomeworkDetailActivity.class, open).setup().get();
		waitFor(() -> ((TextView) d.findViewById(R.id.homework_title)).getText().length() > 0);
		// After one submission, the test checks only that the submit-count label contains a 1.
		assertTrue(((TextView) d.findViewById(R.id.homework_submit_num)).getText().toString().contains("1"));

		// Tapping the count opens the per-user status list. Its rows are flattened to text with
		// text() so the student's name can be searched.
		d.findViewById(R.id.homework_submit_num).performClick();
		final HomeworkUserStatusActivity status = Robolectric.buildActivity(HomeworkUserStatusActivity.class,
				TestApp.nextStarted(d, HomeworkUserStatusActivity.class)).setup().get();
		final ListView users = (ListView) status.findViewById(R.id.listView);
		waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() > 0);
		assertTrue(text(users).contains("李雷"));

		// Among the menu positions these tests use, 3 deletes and 2 copies. Confirming with okBtn
		// finishes the detail with result code 514, and fetching the homework afterwards returns
		// null.
		menu(d, 3);
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.okBtn).performClick();
		waitFor(() -> d.isFinishing());
		assertEquals(514, shadowOf(d).getResultCode());
		assertNull(call(h -> AsyncHttpHelper.getHomework(h, new RequestParams(), SPACE, id)));
	}

	/** Opens the detail's menu and clicks its entry `pos`. */
	static void menu(HomeworkDetailActivity d, int pos) throws Exception {
		// The field is read after the right_1 click so that it holds the open popup. It is
		// private, hence the reflection, and getDeclaredField searches HomeworkDetailActivity
		// itself only.
		d.findViewById(R.id.right_1).performClick();
		java.lang.reflect.Field pop = HomeworkDetailActivity.class.getDeclaredField("popDialog");
		pop.setAccessible(true);
		clickRow((ListView) ((PopupWindow) pop.get(d)).getContentView().findViewById(R.id.listview), pos);
	}

	/** The teacher's homework list of a space, from the home tab, once it shows the homework of that title. */
	static HomeworkTeacherActivity fromHome(String space, String title) {
		// Logs in as the teacher through HomeworkTeacherTest.fromHome, so calling this also resets
		// the login. The wait ensures the title has loaded before any row lookup.
		HomeworkTeacherActivity list = HomeworkTeacherTest.fromHome("13900000001", "teacher1", space, R.id.rlo_homework,
				HomeworkTeacherActivity.class);
		ListView lv = ((PullToRefreshListView) list.findViewById(R.id.homework_teacher_list)).getRefreshableView();
		waitFor(() -> row(lv, title) >= 0);
		return list;
	}

	/** Taps the homework's row in the teacher's list and returns its loaded detail. */
	static HomeworkDetailActivity openRow(HomeworkTeacherActivity list, String title) {
		ListView lv = ((PullToRefreshListView) list.findViewById(R.id.homework_teacher_list)).getRefreshableView();
		// Relies on the list already showing the title, as fromHome ensures; otherwise row returns
		// -1.
		clickRow(lv, row(lv, title));
		HomeworkDetailActivity d = Robolectric.buildActivity(HomeworkDetailActivity.class,
				TestApp.nextStarted(list, HomeworkDetailActivity.class)).setup().get();
		waitFor(() -> ((TextView) d.findViewById(R.id.homework_title)).getText().length() > 0);
		return d;
	}

	@Test
	public void homeworkCopiedToAnotherClassGoesToThatClassesStudents() throws Exception {
		TestApp.login("13900000001", "teacher1");
		HomeworkTeacherTest.publish("抄写生字表", "五星制", "1");
		HomeworkDetailActivity d = openRow(fromHome("三年级一班", "抄写生字表"), "抄写生字表");
		menu(d, 2);
		final CopyHomeworkActivity copy = Robolectric.buildActivity(CopyHomeworkActivity.class,
				TestApp.nextStarted(d, CopyHomeworkActivity.class)).setup().get();
		// Picks the target class by its name and confirms. Only after the copy screen finishes
		// does the test open the other class.
		HomeworkTeacherTest.pickRow((ListView) copy.findViewById(R.id.class_list), "三年级七班");
		copy.findViewById(R.id.right_cancel).performClick();
		waitFor(copy::isFinishing);

		// in the other class, the copy waits for that class's student
		HomeworkDetailActivity other = openRow(fromHome("三年级七班", "抄写生字表"), "抄写生字表");
		other.findViewById(R.id.homework_submit_num).performClick();
		HomeworkUserStatusActivity status = Robolectric.buildActivity(HomeworkUserStatusActivity.class,
				TestApp.nextStarted(other, HomeworkUserStatusActivity.class)).setup().get();
		// Tapping rb_right changes which users the status list shows. Exactly one row, naming that
		// class's student, is then expected.
		status.findViewById(R.id.rb_right).performClick();
		ListView users = (ListView) status.findViewById(R.id.listView);
		waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 1);
		assertTrue(text(users).contains("刘洋"));
	}

	/**
	 * Renders every adapter row into a fresh view and concatenates all TextView texts, each
	 * followed by '|'. Assertions can then search row contents without knowing the row layout. An
	 * empty adapter gives an empty string.
	 */
	static String text(ListView lv) {
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			collect(lv.getAdapter().getView(i, null, lv), all);
		}
		return all.toString();
	}

	/**
	 * Walks the views depth-first. TextView subclasses such as Button and EditText are included
	 * too. A TextView's contents are never walked further, since it is not a ViewGroup.
	 */
	static void collect(View v, StringBuilder all) {
		if (v instanceof TextView) {
			all.append(((TextView) v).getText()).append('|');
		} else if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				collect(((android.view.ViewGroup) v).getChildAt(i), all);
			}
		}
	}

	@Test
	public void onlyThePublisherOrTheSpaceAdminGetsTheMenu() throws Exception {
		TestApp.login("13900000001", "teacher1");
		String id = HomeworkTeacherTest.publish("阅读打卡", "ABCD制", "0");
		// The same homework is opened with three space beans. u77777 with "1" gets no menu and
		// only right_cancel, u77777 with "6" gets the menu, and the publisher u10001 with "1" gets
		// it as well.
		HomeworkDetailActivity other = detail(space("u77777", "1"), id);
		assertEquals(View.GONE, other.findViewById(R.id.right_1).getVisibility());
		assertEquals(View.VISIBLE, other.findViewById(R.id.right_cancel).getVisibility());
		HomeworkDetailActivity admin = detail(space("u77777", "6"), id);
		assertEquals(View.VISIBLE, admin.findViewById(R.id.right_1).getVisibility());
		HomeworkDetailActivity own = detail(space("u10001", "1"), id);
		assertEquals(View.VISIBLE, own.findViewById(R.id.right_1).getVisibility());
	}

	@Test
	public void studentSeesOwnNameScoreAndTheTeachersRemark() throws Exception {
		TestApp.login("13900000001", "teacher1");
		// The 分值制 standard with "0" gives a homework graded offline in a batch. A score of 88 and
		// a remark go into the first row and are submitted, and then right_cancel opens the
		// summary screen.
		final String id = HomeworkTeacherTest.publish("周末练习册", "分值制", "0");
		HomeworkEvaluateOffLineActivity a = Robolectric.buildActivity(HomeworkEvaluateOffLineActivity.class,
				HomeworkEvaluateTest.evaluateButton(fromHome("三年级一班", "周末练习册"), "周末练习册",
						HomeworkEvaluateOffLineActivity.class)).setup().get();
		View row = HomeworkEvaluateTest.firstRow(a);
		((EditText) row.findViewById(R.id.stand_value)).setText("88");
		((EditText) row.findViewById(R.id.homework_evaluate_content)).setText("书写工整");
		a.findViewById(R.id.evaluate_offline_submit).performClick();
		a.findViewById(R.id.right_cancel).performClick();
		final HomeworkSummaryActivity sum = Robolectric.buildActivity(HomeworkSummaryActivity.class,
				TestApp.nextStarted(a, HomeworkSummaryActivity.class)).setup().get();
		((EditText) sum.findViewById(R.id.edt_summary)).setText("整体完成较好");
		sum.findViewById(R.id.right_cancel).performClick();
		waitFor(() -> sum.isFinishing());
		// Saving the summary is asynchronous, so the homework is polled until its summary field
		// matches the typed text.
		waitFor(() -> "整体完成较好".equals(new JSONObject(call(h -> AsyncHttpHelper.getHomework(h, new RequestParams(), SPACE, id)))
				.getString("summary")));

		final HomeworkStudentActivity list = HomeworkTeacherTest.fromHome("13900000003", "student1", "三年级一班",
				R.id.rlo_homework, HomeworkStudentActivity.class);
		final ListView lv = HomeworkStudentTest.rows(list);
		waitFor(() -> HomeworkStudentTest.rowOf(lv, "周末练习册") >= 0);
		clickRow(lv, HomeworkStudentTest.rowOf(lv, "周末练习册"));
		final HomeworkStudentDetailActivity d = Robolectric.buildActivity(HomeworkStudentDetailActivity.class,
				TestApp.nextStarted(list, HomeworkStudentDetailActivity.class)).setup().get();
		// The student's detail shows the per-row remark in evaluate_summary, not the class
		// summary, alongside the name and the 88 score the teacher entered.
		waitFor(() -> "书写工整".equals(((TextView) d.findViewById(R.id.evaluate_summary)).getText().toString()));
		assertEquals("李雷", ((TextView) d.findViewById(R.id.fullname)).getText().toString());
		assertEquals("88", ((TextView) d.findViewById(R.id.score)).getText().toString());
	}
}
