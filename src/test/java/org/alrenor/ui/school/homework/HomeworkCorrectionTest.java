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
import org.alrenor.ui.school.homework.model.HomeworkListModel;
import org.alrenor.ui.school.homework.model.HomeworkSubmitListModel;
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

	/** The teacher's HomeworkDetail of the newest homework, opened through the push and the list. */
	static HomeworkDetail teacherDetail(final String content) {
		Intent open = HomeworkTeacherTest.homeworkPush("13900000001", "teacher1");
		final HomeworkListTeacher list = Robolectric.buildActivity(HomeworkListTeacher.class, open).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListAdapter a = HomeworkTeacherTest.items(list);
				return a.getCount() > 0 && content.equals(((HomeworkListModel) a.getItem(0)).getContent());
			}
		});
		ListView lv = HomeworkTeacherTest.list(list);
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		return Robolectric.buildActivity(HomeworkDetail.class, TestApp.nextStarted(list, HomeworkDetail.class))
				.setup().get();
	}

	static ListAdapter submitted(Activity a) {
		return HomeworkTeacherTest.items(a);
	}

	@Test
	public void teacherGradesTheSubmittedWork() {
		final String content = "Poem " + System.nanoTime();
		HomeworkStudentTest.teacherPublishes(content);
		HomeworkListStudent studentList = Robolectric.buildActivity(HomeworkListStudent.class,
				HomeworkTeacherTest.homeworkPush("13900000003", "student1")).setup().get();
		HomeworkStudentTest.first(studentList, content);
		HomeworkStudentTest.submitFirst(studentList, "Roses are red");

		HomeworkDetail detail = teacherDetail(content);
		detail.findViewById(R.id.llo_detail1).performClick();
		final HomeworkSubmitList who = Robolectric
				.buildActivity(HomeworkSubmitList.class, TestApp.nextStarted(detail, HomeworkSubmitList.class)).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return submitted(who).getCount() == 1;
			}
		});
		assertEquals("李雷", ((HomeworkSubmitListModel) submitted(who).getItem(0)).getName());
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

		work.findViewById(R.id.mark).performClick();
		Intent approveIntent = TestApp.nextStarted(work, HomeworkApprove.class);
		final HomeworkApprove approve = Robolectric.buildActivity(HomeworkApprove.class, approveIntent).setup().get();
		((EditText) approve.findViewById(R.id.homework_content)).setText("Well done");
		approve.findViewById(R.id.right_cancel).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return approve.isFinishing();
			}
		});
		assertEquals(20, shadowOf(approve).getResultCode());

		final HomeworkListStudent again = Robolectric.buildActivity(HomeworkListStudent.class,
				HomeworkTeacherTest.homeworkPush("13900000003", "student1")).setup().get();
		assertEquals(2, HomeworkStudentTest.first(again, content).getState());
	}
}
