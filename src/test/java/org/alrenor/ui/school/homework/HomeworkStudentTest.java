/*
 * Tests the student and parent side of homework: a teacher publishes, the student or parent opens
 * the homework list from the push, submits through the detail and submit screens, and the list
 * state changes from 0 to 1. A homework can be published through the teacher's screens or, in one
 * test, through plain HTTP calls. The static helpers teacherPublishes, first and submitFirst are
 * shared with the other homework tests. first must run before any row is clicked, so position 1 is
 * known to hold the expected homework. The test with a live messaging session must always end with
 * Im.offline, done in a finally block.
 */
package org.alrenor.ui.school.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.common.fragment.CircleListTest;
import org.alrenor.ui.im.Im;
import org.alrenor.ui.school.homework.model.HomeworkListModel;
import org.alrenor.TestApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The old homework, student and parent side: the $HOMEWORK$ push (sent over XMPP when the teacher
 * publishes) opens HomeworkListStudent with
 * the child's homework; the detail opens HomeworkSubmit, whose work the server keeps for the
 * student, and the list then shows the homework as submitted.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeworkStudentTest {

	@Before
	public void useThisTestsApplication() {
		HomeworkTeacherTest.freshHttpTools();
	}

	/** The teacher publishes a homework with that content (through the teacher's screens). */
	static void teacherPublishes(String content) {
		// No answer is published, and the publish helper's default mark index 0 selects stars.
		teacherPublishes(content, null);
	}

	static void teacherPublishes(String content, String answer) {
		// Each publish logs in as teacher1 afresh and publishes from a newly built teacher list.
		Intent open = HomeworkTeacherTest.homeworkPush("13900000001", "teacher1");
		HomeworkListTeacher listScreen = Robolectric.buildActivity(HomeworkListTeacher.class, open).setup().get();
		HomeworkTeacherTest.publish(listScreen, content, answer);
	}

	/** Waits until the list shows the homework with that content first, and returns it. */
	static HomeworkListModel first(final HomeworkListStudent list, final String content) {
		// The list loads asynchronously and older homework may be present, so this waits until
		// item 0 has exactly this content.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListAdapter a = HomeworkTeacherTest.items(list);
				return a.getCount() > 0 && content.equals(((HomeworkListModel) a.getItem(0)).getContent());
			}
		});
		// Reads the adapter again after the wait, so the model returned is the one the list holds
		// now.
		return (HomeworkListModel) HomeworkTeacherTest.items(list).getItem(0);
	}

	/** From the list: opens the first homework's detail, then its submit screen, and sends the work. */
	static void submitFirst(HomeworkListStudent list, String work) {
		ListView lv = HomeworkTeacherTest.list(list);
		// Position 1 skips the header and opens the homework that first() confirmed.
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		Intent detailIntent = TestApp.nextStarted(list, HomeworkDetailStudent.class);
		HomeworkDetailStudent detail = Robolectric.buildActivity(HomeworkDetailStudent.class, detailIntent).setup().get();
		detail.findViewById(R.id.llo_detail1).performClick();
		Intent submitIntent = TestApp.nextStarted(detail, HomeworkSubmit.class);
		final HomeworkSubmit submit = Robolectric.buildActivity(HomeworkSubmit.class, submitIntent).setup().get();
		((EditText) submit.findViewById(R.id.homework_content)).setText(work);
		submit.findViewById(R.id.right_cancel).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return submit.isFinishing();
			}
		});
		// Robolectric does not pass results back, so the submit screen's code goes to the detail
		// by hand; the detail then finishes with 20 itself.
		shadowOf(detail).receiveResult(submitIntent, shadowOf(submit).getResultCode(), null);
		assertEquals(20, shadowOf(detail).getResultCode());
		// The detail's 20 is passed on to the list, which makes the list reload and later show the
		// homework as submitted.
		shadowOf(list).receiveResult(detailIntent, 20, null);
	}

	@Test
	public void studentSubmitsTheHomeworkTheTeacherPublished() throws Exception {
		final String content = "Essay " + System.nanoTime();
		// The teacher gets a separate HTTP session, used only for the raw publish calls below.
		String teacher = CircleListTest.session("13900000001", "teacher1");
		shadowOf(BxApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO);
		// Im.online logs the student into messaging, so the teacher's publish arrives as a real
		// push and a real notification.
		final BoXiao boxiao = Robolectric.buildActivity(BoXiao.class, Im.online("13900000003", "student1")).setup().get();
		try {
			publishOverHttp(teacher, content);
			// A one-element array lets the anonymous Callable hand the found Intent out, since a
			// captured local must be effectively final.
			final Intent[] open = new Intent[1];
			TestApp.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					NotificationManager nm = (NotificationManager) boxiao.getSystemService(Context.NOTIFICATION_SERVICE);
					for (Notification n : shadowOf(nm).getAllNotifications()) {
						// The ticker text ends with the homework content, which singles out this
						// run's notification; if several match, the last one wins.
						if (n.tickerText != null && n.tickerText.toString().endsWith(content)) {
							open[0] = shadowOf(n.contentIntent).getSavedIntent();
						}
					}
					return open[0] != null;
				}
			});
			studentSubmits(open[0], content);
		} finally {
			// Always taken offline, even when a wait or an assertion fails, so the connection does
			// not outlive the test.
			Im.offline();
		}
	}

	/** The teacher publishes a homework in c1 from the teacher's own phone (plain HTTP calls). */
	private static void publishOverHttp(String teacher, String content) throws Exception {
		// The first course of circle c1 is used as the homework's subject.
		String courseId = CircleListTest.call(teacher, "http://circle.schoolapp.example:18080/ibc-circle/mobile/circlecourse/getCourse",
				"circleId=c1").getJSONArray("data").getJSONObject(0).getString("courseId");
		// Spaces become + for the form body; the deadline is now plus 86400000 ms, one day ahead.
		// The call must return a status of true.
		assertTrue(CircleListTest.call(teacher, "http://homework.schoolapp.example:18081/ibc-homework/mobile/homework/release",
				"circleId=c1&courseId=" + courseId + "&content=" + content.replace(" ", "+") + "&costTime=30&evaluationId=1"
						+ "&lastestFinish=" + (System.currentTimeMillis() + 86400000L)).getBoolean("status"));
	}

	private static void studentSubmits(Intent open, String content) {
		// The notification must open the student list, not the teacher one.
		assertEquals(HomeworkListStudent.class.getName(), open.getComponent().getClassName());
		final HomeworkListStudent list = Robolectric.buildActivity(HomeworkListStudent.class, open).setup().get();
		// State 0 means not submitted yet.
		assertEquals(0, first(list, content).getState());

		submitFirst(list, "My essay");
		// The list reloads after the result handed back in submitFirst; the wait holds until the
		// homework shows state 1.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListAdapter a = HomeworkTeacherTest.items(list);
				return a.getCount() > 0 && ((HomeworkListModel) a.getItem(0)).getState() == 1;
			}
		});
		// One submission has been counted for this homework.
		assertEquals(1, first(list, content).getCountNum());
	}

	@Test
	public void parentSubmitsForTheChildWhoSeesTheAnswerShownAfterPublishing() {
		String content = "Drawing " + System.nanoTime();
		// The answer is published with the show-after-publishing option, so the child's detail
		// must show it at once.
		teacherPublishes(content, "Any tree will do");

		// The parent account opens the child's homework list and submits for the child.
		final HomeworkListStudent parentList = Robolectric.buildActivity(HomeworkListStudent.class,
				HomeworkTeacherTest.homeworkPush("13900000002", "parent1")).setup().get();
		first(parentList, content);
		submitFirst(parentList, "A tree");
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListAdapter a = HomeworkTeacherTest.items(parentList);
				return a.getCount() > 0 && ((HomeworkListModel) a.getItem(0)).getState() == 1;
			}
		});

		HomeworkListStudent childList = Robolectric.buildActivity(HomeworkListStudent.class,
				HomeworkTeacherTest.homeworkPush("13900000003", "student1")).setup().get();
		// The child's own list already shows state 1 for work the parent submitted.
		assertEquals(1, first(childList, content).getState());
		ListView lv = HomeworkTeacherTest.list(childList);
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		final HomeworkDetailStudent detail = Robolectric.buildActivity(HomeworkDetailStudent.class,
				TestApp.nextStarted(childList, HomeworkDetailStudent.class)).setup().get();
		// The detail fills the answer asynchronously, so the text is polled before the answer
		// block's visibility is checked.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Any tree will do".equals(((TextView) detail.findViewById(R.id.tv_answer_content)).getText().toString());
			}
		});
		assertEquals(View.VISIBLE, detail.findViewById(R.id.llo_answer).getVisibility());
	}

	@Test
	public void searchByStateListsTheHomeworkNotYetSubmitted() {
		final String content = "Search " + System.nanoTime();
		teacherPublishes(content);
		HomeworkListStudent list = Robolectric.buildActivity(HomeworkListStudent.class,
				HomeworkTeacherTest.homeworkPush("13900000003", "student1")).setup().get();
		first(list, content);

		// right_1 opens HomeworkSearch from the student's list.
		list.findViewById(R.id.right_1).performClick();
		HomeworkSearch search = Robolectric.buildActivity(HomeworkSearch.class,
				TestApp.nextStarted(list, HomeworkSearch.class)).setup().get();
		search.findViewById(R.id.llo_status).performClick();
		// Takes the first status option; the check below requires every result to be state 0, so
		// this option selects not-submitted homework.
		HomeworkTeacherTest.pickFirst(search);
		// right_cancel runs the search and starts the result list.
		search.findViewById(R.id.right_cancel).performClick();
		final HomeworkSearchList found = Robolectric.buildActivity(HomeworkSearchList.class,
				TestApp.nextStarted(search, HomeworkSearchList.class)).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListAdapter a = HomeworkTeacherTest.items(found);
				return a.getCount() > 0 && content.equals(((HomeworkListModel) a.getItem(0)).getContent());
			}
		});
		ListAdapter a = HomeworkTeacherTest.items(found);
		// Every result is checked, not only the new homework.
		for (int i = 0; i < a.getCount(); i++) {
			assertEquals(0, ((HomeworkListModel) a.getItem(i)).getState());
		}
	}
}
