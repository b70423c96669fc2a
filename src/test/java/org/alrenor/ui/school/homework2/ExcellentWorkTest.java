/*
 * Drives the excellent-work screens end to end under Robolectric against the seeded backend. Each
 * test logs in through TestApp, builds every activity by hand from the Intent captured with
 * TestApp.nextStarted, and polls with waitFor because loading is asynchronous. Checks are made on
 * widgets, on private fields read by reflection, or on stored JSON fetched directly through
 * AsyncHttpHelper. Results between screens are never delivered automatically; the test passes each
 * one back with receiveResult before the caller's widgets change. Shared helpers come from
 * HomeworkTeacherTest and the sibling tests, so these tests depend on their space, accounts and
 * data.
 */
package org.alrenor.ui.school.homework2;

import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.SPACE;
import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.call;
import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.clickRow;
import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.space;
import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.server.ExcellentData;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.ui.common.TipOffActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Excellent works of the seeded class space: publish, list, praise, comment, tip-off, delete. */
@RunWith(RobolectricTestRunner.class)
public class ExcellentWorkTest {

	/**
	 * Every excellent-work screen here, including the detail's comment list, uses the same
	 * R.id.listview id, and the cast assumes that view is a plain ListView.
	 */
	static ListView works(ExcellentWorkActivity a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	/**
	 * Scans linearly for the first row whose item is an ExcellentData with exactly that title. The
	 * instanceof check skips header, footer and other item types. When the title is duplicated,
	 * the lowest index wins. It returns -1 when the title is absent, and waitFor callers treat
	 * that as not loaded yet.
	 */
	static int rowOf(ListView lv, String title) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof ExcellentData && title.equals(((ExcellentData) o).title)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Looks the field up only on the activity's own runtime class, because getDeclaredField does
	 * not search superclasses. A field inherited from a base activity therefore throws
	 * NoSuchFieldException.
	 */
	static Object field(Activity a, String name) throws Exception {
		java.lang.reflect.Field f = a.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(a);
	}

	@Test
	public void teacherPublishesAnExcellentWorkWithStandardScoreAndStudent() throws Exception {
		// Logs in as the teacher and opens the list through the space section with the bean for
		// u10001 and "1". The test then expects right_1 to start ExcellentWorkPublishActivity.
		TestApp.login("13900000001", "teacher1");
		final ExcellentWorkActivity list = HomeworkTeacherTest.section(space("u10001", "1"), R.id.rlo_excellent_work,
				ExcellentWorkActivity.class);
		list.findViewById(R.id.right_1).performClick();
		Intent open = TestApp.nextStarted(list, ExcellentWorkPublishActivity.class);
		final ExcellentWorkPublishActivity pub = Robolectric.buildActivity(ExcellentWorkPublishActivity.class, open).setup().get();
		((EditText) pub.findViewById(R.id.name)).setText("优秀书法作品");
		((EditText) pub.findViewById(R.id.content)).setText("字迹工整");
		// The subject picker is a separate activity. Its choice reaches pub only after handBack,
		// so the subject assertion must follow that call.
		org.alrenor.ui.account.SelectItem sub = HomeworkTeacherTest.picker(pub, R.id.rll_subject, org.alrenor.ui.account.SelectItem.class);
		HomeworkTeacherTest.pickRow((ListView) sub.findViewById(R.id.listView), "语文");
		HomeworkTeacherTest.handBack(pub, sub);
		assertEquals("语文", ((TextView) pub.findViewById(R.id.subject)).getText().toString());
		pub.findViewById(R.id.rll_appraise).performClick();
		Intent stdOpen = TestApp.nextStarted(pub, HomeworkStandardActivity2.class);
		HomeworkStandardActivity2 std = Robolectric.buildActivity(HomeworkStandardActivity2.class, stdOpen).setup().get();
		final ListView stdList = (ListView) std.findViewById(R.id.homework_standard_list);
		// The standard list loads asynchronously and three rows are expected. Row 1 opens an alert
		// and its first item is chosen, which the later checks show yields standard ABCD制 with
		// score A.
		waitFor(() -> stdList.getAdapter().getCount() == 3);
		clickRow(stdList, 1);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		std.findViewById(R.id.right_cancel).performClick();
		// Robolectric does not return the standard screen's result by itself. Without this
		// hand-off the appraise field stays empty.
		shadowOf(pub).receiveResult(stdOpen, shadowOf(std).getResultCode(), shadowOf(std).getResultIntent());
		assertEquals("A", ((TextView) pub.findViewById(R.id.appraise)).getText().toString());
		HomeworkUserActivity2 who = HomeworkTeacherTest.picker(pub, R.id.rll_student, HomeworkUserActivity2.class);
		HomeworkTeacherTest.pickRow((ListView) who.findViewById(R.id.homework_user_group_list), "李雷");
		HomeworkTeacherTest.handBack(pub, who);
		assertEquals("李雷", ((TextView) pub.findViewById(R.id.student)).getText().toString());
		// right_cancel submits the form. The activity finishes only after the asynchronous post
		// and reports result code 107, which the test then hands to the list before waiting for
		// the new row.
		pub.findViewById(R.id.right_cancel).performClick();
		waitFor(() -> pub.isFinishing());
		assertEquals(107, shadowOf(pub).getResultCode());

		shadowOf(list).receiveResult(open, 107, null);
		waitFor(() -> rowOf(works(list), "优秀书法作品") >= 0);
		// The stored record shows how the UI picks map to ids: the picked student becomes userId
		// u10003 and the picked subject becomes sj1.
		ExcellentData w = (ExcellentData) works(list).getAdapter().getItem(rowOf(works(list), "优秀书法作品"));
		assertEquals("A", w.score);
		assertEquals("ABCD制", w.standard);
		assertEquals("u10003", w.userId);
		assertEquals("sj1", w.subjectId);
	}

	@Test
	public void studentPraisesAndCommentsTeacherReportsAndDeletesCommentAndWork() throws Exception {
		// The work is created over the API as the teacher, so the student part starts from a known
		// id. The empty attachment means no file is sent.
		TestApp.login("13900000001", "teacher1");
		final RequestParams p = new RequestParams();
		p.put("title", "数学小报");
		p.put("subjectId", "sj2");
		p.put("standard", "五星制");
		p.put("score", "5");
		p.put("attachment", "");
		p.put("reason", "版面清晰");
		p.put("toUserId", "u10003");
		// The id in the returned JSON identifies the work in every later direct API check and in
		// the teacher's detail Intent.
		final String id = new JSONObject(call(h -> AsyncHttpHelper.postHomeworkExcellents(h, p, SPACE))).getString("id");

		// Switches the login to the student, then opens the same section with the bean for u10003
		// and "4".
		TestApp.login("13900000003", "student1");
		final ExcellentWorkActivity list = HomeworkTeacherTest.section(space("u10003", "4"), R.id.rlo_excellent_work,
				ExcellentWorkActivity.class);
		waitFor(() -> rowOf(works(list), "数学小报") >= 0);
		clickRow(works(list), rowOf(works(list), "数学小报"));
		final ExcellentWorkDetailActivity d = Robolectric.buildActivity(ExcellentWorkDetailActivity.class,
				TestApp.nextStarted(list, ExcellentWorkDetailActivity.class)).setup().get();
		// headData stays null until the detail has loaded. Waiting for it keeps the praise and
		// comment actions from running before the load finishes.
		waitFor(() -> field(d, "headData") != null);
		d.findViewById(R.id.discuss).performClick();
		((PopupWindow) field(d, "popMenu")).getContentView().findViewById(R.id.llo_praise).performClick();
		((EditText) field(d, "content")).setText("向你学习");
		// Praise is chosen from popMenu and the typed text is sent with reply. Both go to the
		// server, so the comment endpoint is polled until exactly one comment and one praise
		// exist.
		d.findViewById(R.id.reply).performClick();
		// A one-element array lets the lambda hand the last fetched response to the assertion
		// below, since a lambda can only capture effectively final locals.
		final JSONObject[] talk = new JSONObject[1];
		waitFor(() -> {
			talk[0] = new JSONObject(call(h -> AsyncHttpHelper.getHomeworkExcellentComment(h, new RequestParams(), SPACE, id)));
			return talk[0].getJSONArray("commentData").length() == 1 && talk[0].getJSONArray("praiseData").length() == 1;
		});
		assertEquals("向你学习", talk[0].getJSONArray("commentData").getJSONObject(0).getString("content"));

		TestApp.login("13900000001", "teacher1");
		// Back as the teacher, the detail is built directly from an Intent carrying the space bean
		// and homeworkExcellentId, without going through the list.
		final ExcellentWorkDetailActivity t = Robolectric.buildActivity(ExcellentWorkDetailActivity.class,
				new Intent().putExtra("bean", space("u10001", "1")).putExtra("homeworkExcellentId", id)).setup().get();
		final ListView comments = (ListView) t.findViewById(R.id.listview);
		// The adapter is expected to show two rows. The long-press at position 1 targets the
		// student's comment, which the delete below removes from commentData.
		waitFor(() -> comments.getAdapter().getCount() == 2);
		// The listener is invoked directly rather than through a touch, with a null view and id 1.
		comments.getOnItemLongClickListener().onItemLongClick(comments, null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.tip_off).performClick();
		TipOffActivity tip = Robolectric.buildActivity(TipOffActivity.class, TestApp.nextStarted(t, TipOffActivity.class))
				.setup().get();
		// Picks the third tip-off reason and submits. The test only waits for the screen to finish
		// and does not check any stored report.
		clickRow((ListView) tip.findViewById(R.id.tipoff_list), 2);
		tip.findViewById(R.id.right_cancel).performClick();
		waitFor(() -> tip.isFinishing());

		// The same row is long-pressed again, this time choosing delete. The server is then polled
		// until commentData is empty.
		comments.getOnItemLongClickListener().onItemLongClick(comments, null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		waitFor(() -> new JSONObject(call(h -> AsyncHttpHelper.getHomeworkExcellentComment(h, new RequestParams(), SPACE, id)))
				.getJSONArray("commentData").length() == 0);
		// right_cancel on the teacher's detail opens a confirm dialog, and its btn1 deletes the
		// whole work. Afterwards, fetching the work by id through call returns null.
		t.findViewById(R.id.right_cancel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
		waitFor(() -> t.isFinishing());
		assertNull(call(h -> AsyncHttpHelper.getHomeworkExcellent(h, new RequestParams(), SPACE, id)));
	}

	@Test
	public void workMarkedExcellentWhileCorrectingOpensInTheStudentsView() throws Exception {
		// The "1" argument to publish gives a homework graded online. The student submits over the
		// API, and the teacher then opens online grading from the home tab.
		TestApp.login("13900000001", "teacher1");
		HomeworkTeacherTest.publish("古诗配画", "五星制", "1");
		HomeworkDetailTest.studentSubmits("古诗配画", "见图");
		HomeworkTeacherActivity list = HomeworkDetailTest.fromHome("三年级一班", "古诗配画");
		Intent open = HomeworkEvaluateTest.evaluateButton(list, "古诗配画", HomeworkEvaluateOnLineActivity.class);
		HomeworkEvaluateOnLineActivity online = Robolectric.buildActivity(HomeworkEvaluateOnLineActivity.class, open).setup().get();
		final ListView users = ((org.alrenor.ui.common.pulltorefresh.PullToRefreshListView) online
				.findViewById(R.id.evaluate_online_listview)).getRefreshableView();
		// Waits until the adapter holds more than its header and footer views, meaning at least
		// one submitted user. The first real row sits at index getHeaderViewsCount().
		waitFor(() -> users.getAdapter().getCount() > users.getHeaderViewsCount() + users.getFooterViewsCount());
		clickRow(users, users.getHeaderViewsCount());
		final HomeworkEvaluateDetailActivity d = Robolectric.buildActivity(HomeworkEvaluateDetailActivity.class,
				TestApp.nextStarted(online, HomeworkEvaluateDetailActivity.class)).setup().get();
		// stand_4star is waited for until it exists. Clicking it and then llo_excellent sets score
		// 4 and the excellent mark, and right_cancel submits both.
		waitFor(() -> d.findViewById(R.id.stand_4star) != null);
		d.findViewById(R.id.stand_4star).performClick();
		d.findViewById(R.id.llo_excellent).performClick();
		d.findViewById(R.id.right_cancel).performClick();
		waitFor(() -> d.isFinishing());

		// Opens the student's homework list as the student account. The detail must show both
		// right_cancel and isexcellent before right_cancel is clicked to open the excellent-work
		// view.
		final HomeworkStudentActivity mine = HomeworkTeacherTest.fromHome("13900000003", "student1", "三年级一班",
				R.id.rlo_homework, HomeworkStudentActivity.class);
		final ListView lv = HomeworkStudentTest.rows(mine);
		waitFor(() -> HomeworkStudentTest.rowOf(lv, "古诗配画") >= 0);
		clickRow(lv, HomeworkStudentTest.rowOf(lv, "古诗配画"));
		final HomeworkStudentDetailActivity sd = Robolectric.buildActivity(HomeworkStudentDetailActivity.class,
				TestApp.nextStarted(mine, HomeworkStudentDetailActivity.class)).setup().get();
		waitFor(() -> sd.findViewById(R.id.right_cancel).getVisibility() == android.view.View.VISIBLE
				&& sd.findViewById(R.id.isexcellent).getVisibility() == android.view.View.VISIBLE);
		sd.findViewById(R.id.right_cancel).performClick();
		final ExcellentWorkStuActivity ex = Robolectric.buildActivity(ExcellentWorkStuActivity.class,
				TestApp.nextStarted(sd, ExcellentWorkStuActivity.class)).setup().get();
		final ListView exList = (ListView) ex.findViewById(R.id.listview);
		waitFor(() -> exList.getAdapter().getCount() > exList.getHeaderViewsCount() + exList.getFooterViewsCount());
		// Items in this list are ExcellentData2, not ExcellentData. The first real row carries the
		// score 4 set while grading.
		org.alrenor.model.server.ExcellentData2 w = (org.alrenor.model.server.ExcellentData2) exList.getAdapter()
				.getItem(exList.getHeaderViewsCount());
		assertEquals("4", w.score);
		assertEquals("李雷", w.fullName);
		clickRow(exList, exList.getHeaderViewsCount());
		final ExcellentWorkDetailActivity detail = Robolectric.buildActivity(ExcellentWorkDetailActivity.class,
				TestApp.nextStarted(ex, ExcellentWorkDetailActivity.class)).setup().get();
		// headData carries the homework title and the student's submitted text, which ties the
		// excellent work back to that submission.
		waitFor(() -> field(detail, "headData") != null);
		assertEquals("古诗配画", ((org.alrenor.model.server.HeadData) field(detail, "headData")).title);
		assertEquals("见图", ((org.alrenor.model.server.HeadData) field(detail, "headData")).userContent);
	}
}
