/*
 * Tests the teacher's grading paths. Online grading covers submitted work with an ABCD standard, a
 * canned remark and the excellent flag. Offline batch grading covers a stored score and the
 * refusal of an out-of-range one. Static helpers here are shared with the other homework tests:
 * myWork finds a student's work id over the API, teacherList and row locate a homework in the
 * teacher list, evaluateButton opens grading from a row, and offline, firstRow and graded support
 * the batch screen. Every outcome is checked against what the server stores, fetched directly
 * through AsyncHttpHelper.
 */
package org.alrenor.ui.school.homework2;

import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.SPACE;
import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.call;
import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.clickRow;
import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.space;
import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.HomeworkBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The teacher grades homework: online (submitted work) and offline (batch), with the standards. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkEvaluateTest {

	/** Setup: the logged-in student's work on the homework of that title. */
	static String myWork(String title) throws Exception {
		// Reads only page 0 of the logged-in user's homework list, so it must run while logged in
		// as the student and finds only homeworks on that page. The first matching title wins. A
		// missing title fails the test with an AssertionError rather than returning null.
		final RequestParams p = new RequestParams();
		p.put("pageNumber", "0");
		String answer = call(h -> AsyncHttpHelper.getHomeworks(h, p, SPACE));
		org.json.JSONArray data = new JSONObject(answer).getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			if (title.equals(data.getJSONObject(i).getString("title"))) {
				return data.getJSONObject(i).getString("userWorkId");
			}
		}
		throw new AssertionError("no homework " + title);
	}

	static HomeworkTeacherActivity teacherList(String title) {
		// Always opens with the bean for u10001 and "1", then waits until the homework's row
		// exists.
		final HomeworkTeacherActivity list = HomeworkTeacherTest.section(space("u10001", "1"), R.id.rlo_homework,
				HomeworkTeacherActivity.class);
		final ListView lv = ((PullToRefreshListView) list.findViewById(R.id.homework_teacher_list)).getRefreshableView();
		waitFor(() -> row(lv, title) >= 0);
		return list;
	}

	/**
	 * Same scan as ExcellentWorkTest.rowOf, but for HomeworkBean items compared through getTitle.
	 * It returns -1 when the title is missing.
	 */
	static int row(ListView lv, String title) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof HomeworkBean && title.equals(((HomeworkBean) o).getTitle())) {
				return i;
			}
		}
		return -1;
	}

	/** Clicks the evaluate button of the homework's row in the teacher's list. */
	static Intent evaluateButton(HomeworkTeacherActivity list, String title, Class<?> expected) {
		ListView lv = ((PullToRefreshListView) list.findViewById(R.id.homework_teacher_list)).getRefreshableView();
		// The row view is built fresh by the adapter's getView rather than taken from the screen,
		// so the click works only if the adapter sets the listener there. The visibility assertion
		// confirms the button is shown for this homework. The expected class states which grading
		// screen, online or offline, the homework must open.
		View rowView = lv.getAdapter().getView(row(lv, title), null, lv);
		View button = rowView.findViewById(R.id.evaluate);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		return TestApp.nextStarted(list, expected);
	}

	@Test
	public void teacherGradesSubmittedWorkOnlineWithAbcdRemarkAndExcellent() throws Exception {
		TestApp.login("13900000001", "teacher1");
		HomeworkTeacherTest.publish("作文：我的家乡", "ABCD制", "1");
		TestApp.login("13900000003", "student1");
		final String work = myWork("作文：我的家乡");
		final RequestParams p = new RequestParams();
		p.put("_method", "PUT");
		p.put("content", "我的家乡在江南");
		p.put("attachment", "");
		call(h -> AsyncHttpHelper.postUserwork(h, p, SPACE, work));

		TestApp.login("13900000001", "teacher1");
		HomeworkTeacherActivity list = teacherList("作文：我的家乡");
		Intent open = evaluateButton(list, "作文：我的家乡", HomeworkEvaluateOnLineActivity.class);
		final HomeworkEvaluateOnLineActivity online = Robolectric.buildActivity(HomeworkEvaluateOnLineActivity.class, open)
				.setup().get();
		final ListView users = ((PullToRefreshListView) online.findViewById(R.id.evaluate_online_listview)).getRefreshableView();
		waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() > users.getHeaderViewsCount() + users.getFooterViewsCount());
		clickRow(users, users.getHeaderViewsCount());
		Intent detailIntent = TestApp.nextStarted(online, HomeworkEvaluateDetailActivity.class);
		final HomeworkEvaluateDetailActivity detail = Robolectric.buildActivity(HomeworkEvaluateDetailActivity.class,
				detailIntent).setup().get();
		final android.widget.LinearLayout abcd = (android.widget.LinearLayout) detail.findViewById(R.id.llo_standard_abcd);
		// The ABCD standard shows four child views once loaded. Child 1 is the one stored as B
		// below.
		waitFor(() -> abcd.getChildCount() == 4);
		assertEquals("我的家乡在江南", ((TextView) detail.findViewById(R.id.content)).getText().toString());
		// a grade tapped off again leaves none, and the submit is refused
		abcd.getChildAt(1).performClick();
		abcd.getChildAt(1).performClick();
		detail.findViewById(R.id.right_cancel).performClick();
		assertEquals(detail.getString(R.string.tip_value_not_empty), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// B is selected again so that the real submit has a grade.
		abcd.getChildAt(1).performClick();
		// a canned remark from the remarks picker
		detail.findViewById(R.id.homework_remark).performClick();
		Intent remarkIntent = TestApp.nextStarted(detail, HomeworkRemarkActivity.class);
		final HomeworkRemarkActivity remarks = Robolectric.buildActivity(HomeworkRemarkActivity.class, remarkIntent).setup().get();
		final ListView rl = (ListView) remarks.findViewById(R.id.homework_remark_list);
		// At least three canned remarks must load. Row 1 is expected to be 书写认真 and reaches
		// evaluate_content only through the receiveResult hand-off.
		waitFor(() -> rl.getAdapter() != null && rl.getAdapter().getCount() >= 3);
		clickRow(rl, 1);
		shadowOf(detail).receiveResult(remarkIntent, shadowOf(remarks).getResultCode(), shadowOf(remarks).getResultIntent());
		assertEquals("书写认真", ((EditText) detail.findViewById(R.id.evaluate_content)).getText().toString());
		// llo_excellent toggles check_excellent, and the server later stores it as isExcellent
		// "1".
		detail.findViewById(R.id.llo_excellent).performClick();
		assertEquals(true, ((CheckBox) detail.findViewById(R.id.check_excellent)).isChecked());
		detail.findViewById(R.id.right_cancel).performClick();
		waitFor(() -> detail.isFinishing());

		// The stored evaluation is read back by work id to confirm score B, the remark and the
		// excellent flag.
		JSONObject stored = new JSONObject(call(h -> AsyncHttpHelper.getUserworkEvaluate(h, new RequestParams(), SPACE, work)));
		assertEquals("B", stored.getString("score"));
		assertEquals("书写认真", stored.getString("remark"));
		assertEquals("1", stored.getString("isExcellent"));
	}

	/** The offline grading screen of a homework published without online submission. */
	static HomeworkEvaluateOffLineActivity offline(String title) {
		// Needs a homework published with "0", because evaluateButton asserts that the offline
		// screen is the one started.
		HomeworkTeacherActivity list = teacherList(title);
		Intent open = evaluateButton(list, title, HomeworkEvaluateOffLineActivity.class);
		return Robolectric.buildActivity(HomeworkEvaluateOffLineActivity.class, open).setup().get();
	}

	static View firstRow(HomeworkEvaluateOffLineActivity a) {
		final ListView lv = ((PullToRefreshListView) a.findViewById(R.id.listView)).getRefreshableView();
		// Waits for at least one real row, then builds a detached view of it with getView. The
		// tests type into this view and expect the batch submit to pick the values up, so they
		// depend on the adapter keeping edits made in the views it hands out.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
		return lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
	}

	/**
	 * Fetches only evaluated entries (isEvaluate=1) for the homework, so the length of data counts
	 * graded works.
	 */
	static JSONObject graded(String homeworkId) throws Exception {
		final RequestParams p = new RequestParams();
		p.put("isEvaluate", "1");
		return new JSONObject(call(h -> AsyncHttpHelper.getOfflineEvaluate(h, p, SPACE, homeworkId)));
	}

	@Test
	public void teacherGradesOfflineHomeworkInABatchWithScoreAndRemark() throws Exception {
		TestApp.login("13900000001", "teacher1");
		String id = HomeworkTeacherTest.publish("课堂练习：分数加法", "分值制", "0");
		HomeworkEvaluateOffLineActivity a = offline("课堂练习：分数加法");
		View row = firstRow(a);
		((EditText) row.findViewById(R.id.stand_value)).setText("92");
		((EditText) row.findViewById(R.id.homework_evaluate_content)).setText("计算准确");
		a.findViewById(R.id.evaluate_offline_submit).performClick();
		// The batch submit is asynchronous, so the server is polled until exactly one graded entry
		// exists.
		waitFor(() -> graded(id).getJSONArray("data").length() == 1);
		JSONObject work = graded(id).getJSONArray("data").getJSONObject(0);
		assertEquals("92", work.getString("score"));
		assertEquals("计算准确", work.getString("remark"));
	}

	@Test
	public void aScoreOutsideTheStandardIsRefusedAndNothingIsStored() throws Exception {
		TestApp.login("13900000001", "teacher1");
		String id = HomeworkTeacherTest.publish("课堂练习：小数乘法", "分值制", "0");
		HomeworkEvaluateOffLineActivity a = offline("课堂练习：小数乘法");
		((EditText) firstRow(a).findViewById(R.id.stand_value)).setText("150");
		// 150 is a score the 分值制 standard refuses. The test waits for a toast naming the standard,
		// then checks that no graded entry was stored.
		a.findViewById(R.id.evaluate_offline_submit).performClick();
		waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null
				&& org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("分值制"));
		assertEquals(0, graded(id).getJSONArray("data").length());
	}
}
