/*
 * Robolectric tests of learning feedback in class space clz2001. They reuse HomeworkTeacherTest's
 * helpers to open screens, run blocking HTTP calls, and drive the student picker. One test
 * publishes through the UI to one chosen student and finds the item in a freshly opened list. The
 * other seeds feedback over HTTP, then replies as a parent and reads and deletes as a teacher,
 * switching users with TestApp.login before each screen is built.
 */
package org.alrenor.ui.school.hw4feedback;

import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.call;
import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.clickRow;
import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.section;
import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.space;
import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.server.HWFeedbackData;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.school.homework2.HomeworkTeacherTest;
import org.alrenor.ui.school.homework2.HomeworkUserActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Learning feedback in the seeded class space (clz2001): publish to a chosen student, read, reply, read list, delete. */
@RunWith(RobolectricTestRunner.class)
public class HWFeedbackTest {

	static final String SPACE = "clz2001";

	/**
	 * Finds the first HWFeedbackData whose content equals content exactly and returns its
	 * position, or -1.
	 */
	static int rowOf(ListView lv, String content) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof HWFeedbackData && content.equals(((HWFeedbackData) o).content)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void teacherPublishesFeedbackWithAFileAndFindsItInTheList() throws Exception {
		TestApp.login("13900000001", "teacher1");
		final HWFeedbackList list = section(space("u10001", "1"), R.id.rlo_feedback, HWFeedbackList.class);
		// right_1 on the feedback list opens the publish screen.
		list.findViewById(R.id.right_1).performClick();
		Intent open = TestApp.nextStarted(list, HWFeedbackPublish.class);
		final HWFeedbackPublish pub = Robolectric.buildActivity(HWFeedbackPublish.class, open).setup().get();
		((EditText) pub.findViewById(R.id.content)).setText("本周课堂表现进步明显");
		File f = new File(pub.getCacheDir(), "week12.pdf");
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { 1 });
		out.close();
		pub.findViewById(R.id.localeFileBtn).performClick();
		Intent picker = shadowOf(pub).getNextStartedActivity();
		BXFileManager.getInstance().getSelectedFiles().add(new BXFile.Builder(f.getPath()).build());
		// Simulated file pick: the file goes into the shared BXFileManager selection and result
		// code 2 is delivered.
		shadowOf(pub).receiveResult(picker, 2, null);
		// Here the student picker hangs off the student_num view.
		HomeworkUserActivity who = HomeworkTeacherTest.picker(pub, R.id.student_num, HomeworkUserActivity.class);
		HomeworkTeacherTest.pickRow((ListView) who.findViewById(R.id.homework_user_group_list), "李雷");
		who.findViewById(R.id.right_cancel).performClick();
		HomeworkTeacherTest.handBack(pub, who);
		pub.findViewById(R.id.ok).performClick();
		waitFor(() -> pub.isFinishing());

		// No result is handed back to the first list; a fresh list is opened so that it loads from
		// the server.
		final HWFeedbackList again = section(space("u10001", "1"), R.id.rlo_feedback, HWFeedbackList.class);
		final ListView lv = (ListView) again.findViewById(R.id.listview);
		waitFor(() -> rowOf(lv, "本周课堂表现进步明显") >= 0);
		HWFeedbackData fb = (HWFeedbackData) lv.getAdapter().getItem(rowOf(lv, "本周课堂表现进步明显"));
		assertEquals("week12.pdf", fb.fileList.get(0).getName());
		// only the chosen student
		assertEquals("1", fb.totalCount);
	}

	@Test
	public void parentReadsAndRepliesOnceTeacherSeesReadListAndDeletes() throws Exception {
		TestApp.login("13900000001", "teacher1");
		final RequestParams p = new RequestParams();
		p.put("content", "请家长督促背诵");
		p.put("attachment", "");
		p.put("toUserIds", "");
		p.put("isToAll", "1");
		// Seeds feedback addressed to the whole class directly over HTTP and keeps the returned id
		// for later steps.
		final String id = new JSONObject(call(h -> AsyncHttpHelper.postFeedbacks(h, p, SPACE))).getString("id");

		TestApp.login("13900000002", "parent1");
		final HWFeedbackList list = section(space("u10002", "3"), R.id.rlo_feedback, HWFeedbackList.class);
		// Parents get no publish button; right_1 is INVISIBLE.
		assertEquals(View.INVISIBLE, list.findViewById(R.id.right_1).getVisibility());
		final ListView lv = (ListView) list.findViewById(R.id.listview);
		waitFor(() -> rowOf(lv, "请家长督促背诵") >= 0);
		clickRow(lv, rowOf(lv, "请家长督促背诵"));
		final HWFeedbackDetailTea d = Robolectric.buildActivity(HWFeedbackDetailTea.class,
				TestApp.nextStarted(list, HWFeedbackDetailTea.class)).setup().get();
		// The reply box is shown only once the detail has loaded, and only to a reader who has not
		// replied yet.
		waitFor(() -> d.findViewById(R.id.llo_edit_reply).getVisibility() == View.VISIBLE);
		((EditText) d.findViewById(R.id.replyContentEt)).setText("已督促，谢谢老师");
		d.findViewById(R.id.btn_reply).performClick();
		// once replied, the reply box is gone
		waitFor(() -> d.findViewById(R.id.llo_edit_reply).getVisibility() == View.GONE);

		TestApp.login("13900000001", "teacher1");
		final HWFeedbackDetailTea t = Robolectric.buildActivity(HWFeedbackDetailTea.class,
				new Intent().putExtra("bean", space("u10001", "1")).putExtra("feedbackId", id)).setup().get();
		final ListView replies = (ListView) t.findViewById(R.id.listview);
		// Two rows in the detail list and a tv_read of "1/2" are expected after the parent's
		// reply.
		waitFor(() -> replies.getAdapter().getCount() == 2
				&& "1/2".equals(((TextView) t.findViewById(R.id.tv_read)).getText().toString()));
		t.findViewById(R.id.llo_feedback_read).performClick();
		final HWFeedbackReplyList read = Robolectric.buildActivity(HWFeedbackReplyList.class,
				TestApp.nextStarted(t, HWFeedbackReplyList.class)).setup().get();
		final ListView users = (ListView) read.findViewById(R.id.listView);
		// The read list opened from llo_feedback_read must show exactly one user.
		waitFor(() -> users.getAdapter().getCount() == 1);

		t.findViewById(R.id.right_1).performClick();
		// Deleting asks for confirmation in a dialog; okBtn confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		waitFor(() -> t.isFinishing());
		// Once deleted, fetching the feedback fails, so call returns null.
		assertNull(call(h -> AsyncHttpHelper.getFeedback(h, new RequestParams(), SPACE, id)));
	}
}
