/*
 * Tests the teacher side of homework and holds helpers shared by all homework test classes.
 * homeworkPush grants permissions, logs in through BoXiao and fakes the $HOMEWORK$ push, returning
 * the Intent its notification opens; the lists start from that Intent. list and items reach the
 * pull-to-refresh ListView and its header-free adapter. pick and pickFirst drive the SelectItem
 * chooser and hand its result back. publish fills the whole HomeworkPublish form and returns its
 * result to the list, so the list reloads. The tests check the published fields, the detail and
 * deleting from it, refusal without a subject, and a homework with an uploaded picture.
 */
package org.alrenor.ui.school.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.net.ControllerNet;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.account.SelectItem;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.ui.school.homework.model.HomeworkListModel;
import org.alrenor.xmpp.NotificationProvider;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The old homework of a circle, teacher side: the $HOMEWORK$ push opens HomeworkListTeacher, which
 * lists the circle's homework; its publish button opens HomeworkPublish (subject and marking scheme
 * from the server) and the list item opens HomeworkDetail with the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeworkTeacherTest {

	@Before
	public void useThisTestsApplication() {
		HomeworkTeacherTest.freshHttpTools();
	}

	public static void freshHttpTools() {
		// Every homework test class calls this from its @Before, so all of them reset the HTTP
		// tools the same way.
		TestApp.freshHttpTools();
	}

	/** Hands a push to the app's push listener as the XMPP connection does; returns what its homework notification opens. */
	static Intent pushAndOpen(Activity main, String body) {
		// The message is built as the push server would send it and is handed straight to
		// processPacket. The XMPPConnection only fills the provider's constructor argument.
		Message m = new Message();
		m.setFrom("push.schoolapp.example");
		m.setBody(body);
		new NotificationProvider(new XMPPConnection("localhost"), BxApplication.getInstance()).processPacket(m);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = null;
		// Scans every notification and keeps the last one whose saved Intent targets a class name
		// starting with HomeworkList's, which covers the teacher and student lists; null if none
		// matches.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			Intent i = shadowOf(n.contentIntent).getSavedIntent();
			if (i.getComponent().getClassName().startsWith(HomeworkList.class.getName())) {
				open = i;
			}
		}
		return open;
	}

	static Intent homeworkPush(String phone, String pwd) {
		// the permissions the screens ask for at start, granted by the user
		shadowOf(BxApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO);
		// Building BoXiao with the login Intent logs that account in; its notification manager is
		// then scanned by pushAndOpen.
		BoXiao boxiao = Robolectric.buildActivity(BoXiao.class, TestApp.login(phone, pwd)).setup().get();
		return pushAndOpen(boxiao, "{\"type\":\"$HOMEWORK$\",\"data\":{\"circleId\":\"c1\",\"msg\":\"新作业\"}}");
	}

	static ListView list(Activity a) {
		// homework_list is a PullToRefreshListView; the inner ListView carries a header, which is
		// why callers click child and position 1.
		return ((PullToRefreshListView) a.findViewById(R.id.homework_list)).getRefreshableView();
	}

	static ListAdapter items(Activity a) {
		// Casts to HeaderViewListAdapter, so it is only called once the list has an adapter;
		// submitted() in HomeworkCorrectionTest checks for null first.
		return ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
	}

	/** Picks the first entry of the SelectItem list the screen opened and hands back its result. */
	static void pickFirst(final Activity from) {
		pick(from, 0);
	}

	/** Picks the entry at pos of the SelectItem list the screen opened and hands back its result. */
	static void pick(final Activity from, int pos) {
		// The chooser is started only after the calling screen has loaded its options, so this
		// waits until an activity start is queued before taking it.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		Intent pick = TestApp.nextStarted(from, SelectItem.class);
		SelectItem select = Robolectric.buildActivity(SelectItem.class, pick).setup().get();
		ListView options = (ListView) select.findViewById(R.id.listView);
		// Child and position pos share one index because the chooser's list has no header.
		options.performItemClick(options.getChildAt(pos), pos, 0);
		// Both the result code and the result Intent go back, since the Intent carries the chosen
		// entry to the calling screen.
		shadowOf(from).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	/** Publishes a homework with the given content through HomeworkPublish, opened from the list. */
	static void publish(final HomeworkListTeacher listScreen, String content) {
		publish(listScreen, content, null);
	}

	/** Publishes, with an answer shown right after publishing unless answer is null. */
	static void publish(final HomeworkListTeacher listScreen, String content, String answer) {
		publish(listScreen, content, answer, 0);
	}

	/** Publishes, marked by the scheme at that place of the list (0 stars, 1 grades, 2 scores). */
	static void publish(final HomeworkListTeacher listScreen, String content, String answer, int mark) {
		// right_2 on the teacher list opens the publish form.
		listScreen.findViewById(R.id.right_2).performClick();
		Intent open = TestApp.nextStarted(listScreen, HomeworkPublish.class);
		final HomeworkPublish publish = Robolectric.buildActivity(HomeworkPublish.class, open).setup().get();
		((EditText) publish.findViewById(R.id.edt_content)).setText(content);
		((EditText) publish.findViewById(R.id.edt_minute)).setText("30");
		publish.findViewById(R.id.llo_subject).performClick();
		// The first subject is the first course of c1; a test checks the course name the list then
		// shows.
		pickFirst(publish);
		publish.findViewById(R.id.llo_mark).performClick();
		pick(publish, mark);
		if (answer != null) {
			publish.findViewById(R.id.llo_answer).performClick();
			Intent answerIntent = TestApp.nextStarted(publish, HomeworkPublishAnswer.class);
			HomeworkPublishAnswer answering = Robolectric.buildActivity(HomeworkPublishAnswer.class, answerIntent)
					.setup().get();
			((EditText) answering.findViewById(R.id.homework_content)).setText(answer);
			// tv_radio_1 sets the answer to show right after publishing.
			answering.findViewById(R.id.tv_radio_1).performClick();
			answering.findViewById(R.id.right_cancel).performClick();
			shadowOf(publish).receiveResult(answerIntent, shadowOf(answering).getResultCode(),
					shadowOf(answering).getResultIntent());
		}
		// right_cancel sends the form; the screen finishes only after the server answers, hence
		// the wait.
		publish.findViewById(R.id.right_cancel).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return publish.isFinishing();
			}
		});
		// 20 marks a successful publish; passing it to the list makes the list reload and show the
		// new homework.
		assertEquals(20, shadowOf(publish).getResultCode());
		shadowOf(listScreen).receiveResult(open, 20, null);
	}

	@Test
	public void pushOpensTheListWherePublishedHomeworkShowsAndOpensItsDetailWhichDeletesIt() throws Exception {
		Intent open = homeworkPush("13900000001", "teacher1");
		assertEquals(HomeworkListTeacher.class.getName(), open.getComponent().getClassName());
		final HomeworkListTeacher listScreen = Robolectric.buildActivity(HomeworkListTeacher.class, open).setup().get();

		final String content = "Read chapter " + System.nanoTime();
		publish(listScreen, content);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListAdapter a = items(listScreen);
				return a.getCount() > 0 && content.equals(((HomeworkListModel) a.getItem(0)).getContent());
			}
		});
		HomeworkListModel model = (HomeworkListModel) items(listScreen).getItem(0);
		assertEquals("c1", model.getCircleId());
		assertEquals("语文", model.getCircleCourse().getCourseName());
		assertEquals("30", model.getCostTime());
		// The form never sets a deadline here, yet the stored one must lie in the future.
		assertTrue(model.getLastestFinish() > System.currentTimeMillis());

		ListView lv = list(listScreen);
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		Intent detailIntent = TestApp.nextStarted(listScreen, HomeworkDetail.class);
		final HomeworkDetail detail = Robolectric.buildActivity(HomeworkDetail.class, detailIntent).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// No answer was published, so the answer block goes GONE; that also shows the
				// detail has loaded.
				return detail.findViewById(R.id.llo_answer).getVisibility() == View.GONE;
			}
		});
		assertEquals(content, ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());

		// the teacher deletes it from the detail; the list reloads without it
		detail.findViewById(R.id.right_1).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.isFinishing();
			}
		});
		assertEquals(20, shadowOf(detail).getResultCode());
		// The deletion is checked on the server through getReleasedHomework for c1 with empty
		// filters, not through the list screen.
		JSONArray left = new JSONObject(BxApplication.getInstance().getControllerNet()
				.getReleasedHomework(detail, "c1", "", "", "", "", true)).getJSONArray("data");
		for (int i = 0; i < left.length(); i++) {
			assertTrue(!content.equals(left.getJSONObject(i).getString("content")));
		}
	}

	@Test
	public void publishWithoutASubjectIsRefusedBeforeAnythingIsSent() {
		HomeworkListTeacher listScreen = Robolectric.buildActivity(HomeworkListTeacher.class,
				homeworkPush("13900000001", "teacher1")).setup().get();
		listScreen.findViewById(R.id.right_2).performClick();
		HomeworkPublish publish = Robolectric.buildActivity(HomeworkPublish.class,
				TestApp.nextStarted(listScreen, HomeworkPublish.class)).setup().get();
		((EditText) publish.findViewById(R.id.edt_content)).setText("No subject");
		((EditText) publish.findViewById(R.id.edt_minute)).setText("10");
		publish.findViewById(R.id.right_cancel).performClick();

		// The refusal appears as a dialog with a single message, and the form stays open.
		TextView msg = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.singledialog_msg);
		assertEquals(publish.getString(R.string.homework_search_subject_not_null), msg.getText().toString());
		assertTrue(!publish.isFinishing());
	}

	@Test
	public void homeworkWithAPictureFromTheFileServerIsListed() throws Exception {
		Intent open = homeworkPush("13900000001", "teacher1");
		Context cx = BxApplication.getInstance();
		ControllerNet net = BxApplication.getInstance().getControllerNet();
		File f = new File(cx.getCacheDir(), "page.jpg");
		// A three-byte file is enough content for the upload.
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		// The first data entry of the upload response gives the url used as the homework's
		// picture.
		String url = new JSONObject(net.uploadToFileServer(cx, f.getPath(), "homework")).getJSONArray("data")
				.getJSONObject(0).getString("url");
		String course = new JSONObject(net.getCircleCourses(cx, "c1")).getJSONArray("data").getJSONObject(0)
				.getString("courseId");
		final String content = "Picture " + System.nanoTime();
		// Publishes directly through ControllerNet with the uploaded url, 30 minutes and a
		// deadline one day ahead, with no screens involved.
		net.releaseHomework(cx, "c1", course, content, url, "30",
				String.valueOf(System.currentTimeMillis() + 86400000L), "1", "", "", "");

		final HomeworkListTeacher listScreen = Robolectric.buildActivity(HomeworkListTeacher.class, open).setup().get();
		// More than one child means the header plus at least one homework row, and item 0 must be
		// this homework.
		TestApp.waitFor(() -> list(listScreen).getChildCount() > 1
				&& content.equals(((HomeworkListModel) items(listScreen).getItem(0)).getContent()));
		// The first homework row shows its picture grid, since this homework carries an uploaded
		// picture.
		assertEquals(View.VISIBLE, list(listScreen).getChildAt(1).findViewById(R.id.grid).getVisibility());
	}
}
