/*
 * Tests the teacher's handling of submitted homework: the submitted and not-submitted lists, one
 * student's work and its grading, and what the student sees once the work is graded. The static
 * helpers are shared with the other homework tests. teacherDetail logs in as the teacher, waits
 * for the list to show the given homework first and opens its detail. submitted counts a submit
 * list's rows and tolerates a list not yet loaded. The student must submit before the teacher
 * opens the lists, so each list holds exactly the expected row.
 */
package org.alrenor.ui.school.homework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.controller.QzController;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.common.fragment.CircleListTest;
import org.alrenor.ui.qz.QzMemberDetail;
import org.alrenor.ui.school.homework.model.HomeworkListModel;
import org.alrenor.ui.school.homework.model.HomeworkSubmitListModel;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The teacher's side of submitted work: from HomeworkDetail the list of who submitted
 * (HomeworkSubmitList), one student's work (HomeworkDetailStudentForTea) and its correction
 * (HomeworkApprove); the student then sees the homework as graded.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeworkCorrectionTest {

	@Before
	public void useThisTestsApplication() {
		HomeworkTeacherTest.freshHttpTools();
	}

	/** The teacher's HomeworkDetail of the newest homework, opened through the push and the list. */
	static HomeworkDetail teacherDetail(final String content) {
		// Logging in as teacher1 and faking a homework push yields the Intent the notification
		// would open, which starts the teacher's list.
		Intent open = HomeworkTeacherTest.homeworkPush("13900000001", "teacher1");
		final HomeworkListTeacher list = Robolectric.buildActivity(HomeworkListTeacher.class, open).setup().get();
		// Publishing and loading are asynchronous and the shared server may list older homework,
		// so the wait holds until item 0 carries exactly this content before its row is clicked.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListAdapter a = HomeworkTeacherTest.items(list);
				return a.getCount() > 0 && content.equals(((HomeworkListModel) a.getItem(0)).getContent());
			}
		});
		ListView lv = HomeworkTeacherTest.list(list);
		// Child and position 1 skip the pull-to-refresh header, so the click opens the newest
		// homework confirmed above.
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		return Robolectric.buildActivity(HomeworkDetail.class, TestApp.nextStarted(list, HomeworkDetail.class))
				.setup().get();
	}

	/** The rows of a HomeworkSubmitList (none until its first load). */
	static int submitted(Activity a) {
		// Until the first load the ListView has no adapter, and items() would fail on the cast, so
		// 0 is returned; after that the header-free count is used.
		return HomeworkTeacherTest.list(a).getAdapter() == null ? 0 : HomeworkTeacherTest.items(a).getCount();
	}

	@Test
	public void teacherGradesTheSubmittedWorkWhichTheStudentSeesWithTheComprehensiveAssessment() {
		final String content = "Poem " + System.nanoTime();
		// Mark index 1 picks the grades scheme; the approve screen later shows this scheme's
		// label, the one the trailing comment gives, as its score type.
		HomeworkTeacherTest.publish(Robolectric.buildActivity(HomeworkListTeacher.class,
				HomeworkTeacherTest.homeworkPush("13900000001", "teacher1")).setup().get(), content, null, 1); // 等级
		HomeworkListStudent studentList = Robolectric.buildActivity(HomeworkListStudent.class,
				HomeworkTeacherTest.homeworkPush("13900000003", "student1")).setup().get();
		HomeworkStudentTest.first(studentList, content);
		// The student submits before the teacher opens anything, so the submitted list below must
		// have exactly one row.
		HomeworkStudentTest.submitFirst(studentList, "Roses are red");

		HomeworkDetail detail = teacherDetail(content);
		// llo_detail1 opens HomeworkSubmitList with the students who submitted; the last test uses
		// llo_detail2 for those who have not.
		detail.findViewById(R.id.llo_detail1).performClick();
		final HomeworkSubmitList who = Robolectric
				.buildActivity(HomeworkSubmitList.class, TestApp.nextStarted(detail, HomeworkSubmitList.class)).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return submitted(who) == 1;
			}
		});
		// The row carries the display name the server holds for the student1 account.
		assertEquals("李雷", ((HomeworkSubmitListModel) HomeworkTeacherTest.items(who).getItem(0)).getName());
		ListView lv = HomeworkTeacherTest.list(who);
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		final HomeworkDetailStudentForTea work = Robolectric.buildActivity(HomeworkDetailStudentForTea.class,
				TestApp.nextStarted(who, HomeworkDetailStudentForTea.class)).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Roses are red".equals(((TextView) work.findViewById(R.id.tv_content)).getText().toString());
			}
		});

		// The mark button opens HomeworkApprove; its Intent is kept so the screen can be built
		// from it.
		work.findViewById(R.id.mark).performClick();
		Intent approveIntent = TestApp.nextStarted(work, HomeworkApprove.class);
		final HomeworkApprove approve = Robolectric.buildActivity(HomeworkApprove.class, approveIntent).setup().get();
		// Waiting for the score type label to show the scheme chosen at publish confirms the
		// approve screen has loaded the homework before options are picked.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "等级".equals(((TextView) approve.findViewById(R.id.tv_score_type_key)).getText().toString());
			}
		});
		approve.findViewById(R.id.llo_score_type).performClick();
		// Picks position 1 of the score options; the student's graded row later shows that choice
		// as the scheme label, a colon and B.
		HomeworkTeacherTest.pick(approve, 1);
		((EditText) approve.findViewById(R.id.homework_content)).setText("Well done");
		approve.findViewById(R.id.tv_radio_1).performClick(); // passed: shown to the class
		approve.findViewById(R.id.right_cancel).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return approve.isFinishing();
			}
		});
		// 20 is the result code the homework screens finish with after a successful save; publish
		// and submit are checked for the same value.
		assertEquals(20, shadowOf(approve).getResultCode());

		final HomeworkListStudent again = Robolectric.buildActivity(HomeworkListStudent.class,
				HomeworkTeacherTest.homeworkPush("13900000003", "student1")).setup().get();
		// The student's list now reports state 2 for this homework; the other tests see 0 before
		// submitting and 1 after.
		assertEquals(2, HomeworkStudentTest.first(again, content).getState());
		ListView rows = HomeworkTeacherTest.list(again);
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		HomeworkDetailStudent mine = Robolectric.buildActivity(HomeworkDetailStudent.class,
				TestApp.nextStarted(again, HomeworkDetailStudent.class)).setup().get();
		mine.findViewById(R.id.llo_detail1).performClick();
		final HomeworkStudentApprove graded = Robolectric.buildActivity(HomeworkStudentApprove.class,
				TestApp.nextStarted(mine, HomeworkStudentApprove.class)).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return HomeworkTeacherTest.items(graded).getCount() == 1;
			}
		});
		ListView gradedRows = HomeworkTeacherTest.list(graded);
		// The rows are laid out by hand because Robolectric does not lay them out; child 1 is the
		// first approval after the header.
		shadowOf(gradedRows).populateItems();
		assertEquals("Well done",
				((TextView) gradedRows.getChildAt(1).findViewById(R.id.tv_approve_content)).getText().toString());
		assertEquals("等级:B", ((TextView) gradedRows.getChildAt(1).findViewById(R.id.tv_approve_score)).getText().toString());

		// the comprehensive assessment lists the passed work
		mine.findViewById(R.id.llo_detail5).performClick();
		final HomeworkComprehensiveDetailStu overall = Robolectric.buildActivity(HomeworkComprehensiveDetailStu.class,
				TestApp.nextStarted(mine, HomeworkComprehensiveDetailStu.class)).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListAdapter a = ((ListView) overall.findViewById(R.id.listview)).getAdapter();
				return a != null && a.getCount() == 2; // the header and the work
			}
		});
	}

	@Test
	public void notSubmittedListOpensTheStudentsMemberDetail() {
		final String content = "Words " + System.nanoTime();
		HomeworkStudentTest.teacherPublishes(content);
		// the teacher's app learns the circle and its members from the server's pushes
		BoXiao boxiao = Robolectric.buildActivity(BoXiao.class, TestApp.login("13900000001", "teacher1")).setup().get();
		CircleListTest.pushAddUserAndWait(boxiao);
		// After the add-user push, a circle-user update for c1 is pushed; the wait below holds
		// until the local member store has the student u10003 in c1.
		CircleListTest.push("{\"type\":\"$CIRCLE$\",\"data\":{\"event\":\"UPDATECIRCLEUSER\",\"circleId\":\"c1\",\"content\":\"\"}}");
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return QzController.getQzMember("c1", "u10003") != null;
			}
		});

		// The list is opened by pushing through this same BoXiao screen instead of homeworkPush,
		// which would log in again.
		final HomeworkListTeacher list = Robolectric.buildActivity(HomeworkListTeacher.class,
				HomeworkTeacherTest.pushAndOpen(boxiao, "{\"type\":\"$HOMEWORK$\",\"data\":{\"circleId\":\"c1\",\"msg\":\"x\"}}"))
				.setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListAdapter a = HomeworkTeacherTest.items(list);
				return a.getCount() > 0 && content.equals(((HomeworkListModel) a.getItem(0)).getContent());
			}
		});
		ListView lv = HomeworkTeacherTest.list(list);
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		HomeworkDetail detail = Robolectric.buildActivity(HomeworkDetail.class,
				TestApp.nextStarted(list, HomeworkDetail.class)).setup().get();
		detail.findViewById(R.id.llo_detail2).performClick();
		final HomeworkSubmitList notYet = Robolectric
				.buildActivity(HomeworkSubmitList.class, TestApp.nextStarted(detail, HomeworkSubmitList.class)).setup().get();
		// The homework is new and only one student of c1 has not submitted it, so the
		// not-submitted list must show one row.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return submitted(notYet) == 1;
			}
		});
		ListView rows = HomeworkTeacherTest.list(notYet);
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		// Tapping a not-submitted row opens the student's member detail rather than a work screen;
		// its name field must show the student's display name.
		QzMemberDetail member = Robolectric.buildActivity(QzMemberDetail.class,
				TestApp.nextStarted(notYet, QzMemberDetail.class)).setup().get();
		assertEquals("李雷", ((TextView) member.findViewById(R.id.name)).getText().toString());
	}
}
