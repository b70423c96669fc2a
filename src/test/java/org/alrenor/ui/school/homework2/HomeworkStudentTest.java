package org.alrenor.ui.school.homework2;

import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.space;
import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.HomeworkBean;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A student's (and parent's) homework in the seeded class space: list, submit, result. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkStudentTest {

	static int rowOf(ListView lv, String title) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof HomeworkBean && title.equals(((HomeworkBean) o).getTitle())) {
				return i;
			}
		}
		return -1;
	}

	static ListView rows(HomeworkStudentActivity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.homework_student_list)).getRefreshableView();
	}

	@Test
	public void studentSubmitsAnAnswerWithAFileFromTheList() throws Exception {
		TestApp.login("13900000001", "teacher1");
		HomeworkTeacherTest.publish("口算练习二", "五星制", "1");
		TestApp.login("13900000003", "student1");
		final HomeworkStudentActivity list = HomeworkTeacherTest.section(space("u10003", "4"), R.id.rlo_homework,
				HomeworkStudentActivity.class);
		final ListView lv = rows(list);
		waitFor(() -> rowOf(lv, "口算练习二") >= 0);
		int pos = rowOf(lv, "口算练习二");
		View row = lv.getAdapter().getView(pos, null, lv);
		View submit = row.findViewById(R.id.submit);
		assertEquals(View.VISIBLE, submit.getVisibility());
		submit.performClick();
		Intent open = TestApp.nextStarted(list, HomeworkStudentSubmitActivity.class);
		final HomeworkStudentSubmitActivity sub = Robolectric.buildActivity(HomeworkStudentSubmitActivity.class, open).setup().get();
		((EditText) sub.findViewById(R.id.homework_content)).setText("答案见附件");
		File f = new File(sub.getCacheDir(), "answer.jpg");
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { 7, 8, 9 });
		out.close();
		sub.findViewById(R.id.localeFileBtn).performClick();
		Intent picker = shadowOf(sub).getNextStartedActivity();
		BXFileManager.getInstance().getSelectedFiles().add(new BXFile.Builder(f.getPath()).build());
		shadowOf(sub).receiveResult(picker, 2, null);
		sub.findViewById(R.id.right_cancel).performClick();
		waitFor(() -> sub.isFinishing());
		assertEquals(664, shadowOf(sub).getResultCode());

		shadowOf(list).receiveResult(open, 664, null);
		waitFor(() -> rowOf(lv, "口算练习二") >= 0 && "1".equals(((HomeworkBean) lv.getAdapter().getItem(
				rowOf(lv, "口算练习二"))).getIsSubmit()));
	}
}
