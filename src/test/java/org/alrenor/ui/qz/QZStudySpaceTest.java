/*
 * Walks the study space as a student and as a teacher, each logged in through SpaceHomeTest.main.
 * course goes from the class home to the course at position 1, lesson opens a lesson by position,
 * and question waits for a question row by its text. Tests chain these helpers so that what one
 * account does on the server is then seen through the other account's freshly built screens.
 * SpaceSettingTest.settle is called after each action whose effect the next account must see.
 */
package org.alrenor.ui.qz;

import static org.alrenor.ui.qz.setting.SpaceCreateTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.QZStudySpaceBean;
import org.alrenor.model.QZStudySpaceQuestionsBean;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.common.TipOffActivity;
import org.alrenor.ui.mobile.MobileBoxiao;
import org.alrenor.ui.qz.setting.SpaceSettingTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The study space: courses, a course's lessons, opening lessons, a lesson's topics, questions and answers. */
@RunWith(RobolectricTestRunner.class)
public class QZStudySpaceTest {

	/**
	 * The course is read at position 1. The wait checks that this position holds a
	 * QZStudySpaceBean before the cast, because a non-zero row count alone does not ensure it.
	 */
	static QZStudySpaceCourseDetailActivity course(BoXiao main) {
		QZHome2 home = SpaceSettingTest.home(main, "三年级一班");
		home.findViewById(R.id.rlo_study_space).performClick();
		QZStudySpaceActivity courses = Robolectric.buildActivity(QZStudySpaceActivity.class,
				TestApp.nextStarted(home, QZStudySpaceActivity.class)).setup().get();
		ListView list = (ListView) courses.findViewById(R.id.listview);
		TestApp.waitFor(() -> list.getAdapter().getCount() > 0 && list.getItemAtPosition(1) instanceof QZStudySpaceBean);
		assertEquals("古诗词鉴赏", ((QZStudySpaceBean) list.getItemAtPosition(1)).getCourseName());
		shadowOf(list).performItemClick(1);
		QZStudySpaceCourseDetailActivity detail = Robolectric.buildActivity(QZStudySpaceCourseDetailActivity.class,
				TestApp.nextStarted(courses, QZStudySpaceCourseDetailActivity.class)).setup().get();
		// Returns only once the detail screen shows the course name, that is, once its data has
		// loaded.
		TestApp.waitFor(() -> "古诗词鉴赏".equals(((TextView) detail.findViewById(R.id.tv_courses_name)).getText().toString()));
		return detail;
	}

	static QZStudySpaceLessonDetailActivity lesson(QZStudySpaceCourseDetailActivity detail, int index) {
		ListView lessons = (ListView) detail.findViewById(R.id.listview);
		// Every lookup expects exactly two lessons in the course, so the index must be 0 or 1.
		TestApp.waitFor(() -> lessons.getCount() == 2);
		shadowOf(lessons).performItemClick(index);
		return Robolectric.buildActivity(QZStudySpaceLessonDetailActivity.class,
				TestApp.nextStarted(detail, QZStudySpaceLessonDetailActivity.class)).setup().get();
	}

	/**
	 * Returns the list position of the question whose content equals the given text, waiting until
	 * that row appears.
	 */
	static int question(ListView list, String content) {
		return SpaceHomeTest.waitRow(list, QZStudySpaceQuestionsBean.class, q -> content.equals(q.getContent()));
	}

	@Test
	public void studentLearnsALessonAndAsksTeacherAnswers() {
		QZStudySpaceCourseDetailActivity detail = course(SpaceHomeTest.main("13900000003", "student1"));
		// For a student, the course detail hides the on/off button.
		assertEquals(View.GONE, detail.findViewById(R.id.btn_on_off).getVisibility());
		QZStudySpaceLessonDetailActivity lesson = lesson(detail, 0);
		ListView list = (ListView) lesson.findViewById(R.id.listview);
		// Position 2 is clicked once at least three rows exist. It must start MobileBoxiao with a
		// tradeInterface extra ending in the course, lesson and topic path.
		TestApp.waitFor(() -> list.getCount() >= 3);
		shadowOf(list).performItemClick(2);
		Intent topic = TestApp.nextStarted(lesson, MobileBoxiao.class);
		assertTrue(topic.getStringExtra("tradeInterface").endsWith("bxc-space-course/phonepage/course/clz2001/lessonPage/les1?topicId=top1"));
		// Finishing the lesson sends a request, and settle lets it complete before the question is
		// asked.
		lesson.findViewById(R.id.btn_finish).performClick();
		SpaceSettingTest.settle();

		// rb_right switches the lesson screen to its questions, where edt_content and send post a
		// new one.
		lesson.findViewById(R.id.rb_right).performClick();
		((EditText) lesson.findViewById(R.id.edt_content)).setText("第二句什么意思？");
		lesson.findViewById(R.id.send).performClick();
		int at = question(list, "第二句什么意思？");
		shadowOf(list).performItemClick(at);

		// the teacher answers the question
		QZStudySpaceLessonDetailActivity teacherLesson = lesson(course(SpaceHomeTest.main("13900000001", "teacher1")), 0);
		// The teacher reaches the same lesson through a separately built main screen, course and
		// lesson.
		ListView questions = (ListView) teacherLesson.findViewById(R.id.listview);
		teacherLesson.findViewById(R.id.rb_right).performClick();
		shadowOf(questions).performItemClick(question(questions, "第二句什么意思？"));
		// started returns the for-result intent the lesson screen started when the question was
		// clicked; the answer screen is built from it.
		ShadowActivity.IntentForResult open = started(teacherLesson);
		QZStudySpaceAnswerDetailActivity answers = Robolectric.buildActivity(QZStudySpaceAnswerDetailActivity.class, open.intent).setup().get();
		((EditText) answers.findViewById(R.id.edt_content)).setText("是说春天的景色");
		answers.findViewById(R.id.send).performClick();
		ListView answerList = (ListView) answers.findViewById(R.id.listview);
		// Header and footer views are subtracted from the adapter count, so exactly one real
		// answer row must exist. tv_count must then start with 1.
		TestApp.waitFor(() -> answerList.getAdapter().getCount() - answerList.getHeaderViewsCount() - answerList.getFooterViewsCount() == 1);
		TestApp.waitFor(() -> ((TextView) answers.findViewById(R.id.tv_count)).getText().toString().startsWith("1"));
	}

	@Test
	public void teacherOpensALessonAndReportsAndDeletesAQuestion() {
		QZStudySpaceCourseDetailActivity detail = course(SpaceHomeTest.main("13900000001", "teacher1"));
		// The on/off screen lists both lessons. The second starts unchecked, and one click on its
		// checkbox turns it on.
		detail.findViewById(R.id.btn_on_off).performClick();
		QZStudySpaceCourseOnOffActivity onOff = Robolectric.buildActivity(QZStudySpaceCourseOnOffActivity.class,
				TestApp.nextStarted(detail, QZStudySpaceCourseOnOffActivity.class)).setup().get();
		ListView lessons = (ListView) onOff.findViewById(R.id.listview);
		TestApp.waitFor(() -> lessons.getCount() == 2);
		CheckBox second = (CheckBox) lessons.getAdapter().getView(1, null, lessons).findViewById(R.id.checkbox);
		assertTrue(!second.isChecked());
		second.performClick();
		SpaceSettingTest.settle();

		// the lesson is open now: the student asks in it
		QZStudySpaceLessonDetailActivity lesson = lesson(course(SpaceHomeTest.main("13900000003", "student1")), 1);
		// The student asks in lesson 1, which the teacher has just opened.
		lesson.findViewById(R.id.rb_right).performClick();
		((EditText) lesson.findViewById(R.id.edt_content)).setText("可以背诵全文吗");
		lesson.findViewById(R.id.send).performClick();
		ListView list = (ListView) lesson.findViewById(R.id.listview);
		question(list, "可以背诵全文吗");

		QZStudySpaceLessonDetailActivity teacher = lesson(course(SpaceHomeTest.main("13900000001", "teacher1")), 1);
		teacher.findViewById(R.id.rb_right).performClick();
		ListView questions = (ListView) teacher.findViewById(R.id.listview);
		int at = question(questions, "可以背诵全文吗");
		// Each menu click builds a fresh row view at the question's position. Its menu dialog
		// offers tip off and delete.
		questions.getAdapter().getView(at, null, questions).findViewById(R.id.llo_img_menu).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tip_off).performClick();
		TipOffActivity tipoff = Robolectric.buildActivity(TipOffActivity.class,
				TestApp.nextStarted(teacher, TipOffActivity.class)).setup().get();
		// Reports with the reason at position 2, confirms through right_cancel and waits until the
		// report screen closes.
		shadowOf((ListView) tipoff.findViewById(R.id.tipoff_list)).performItemClick(2);
		tipoff.findViewById(R.id.right_cancel).performClick();
		TestApp.waitFor(tipoff::isFinishing);
		// Delete reuses the position found before the report.
		questions.getAdapter().getView(at, null, questions).findViewById(R.id.llo_img_menu).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		// the lesson has no question left: the list gives way to the empty text
		TestApp.waitFor(() -> questions.getVisibility() == View.GONE
				|| SpaceHomeTest.rowOf(questions, QZStudySpaceQuestionsBean.class, q -> "可以背诵全文吗".equals(q.getContent())) < 0);
	}
}
