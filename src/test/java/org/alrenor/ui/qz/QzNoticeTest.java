/*
 * Exercises class notices across teacher, parent and student accounts. Helpers open the notice
 * list from a class home, publish a notice through QzNoticePublish, open a notice's detail by
 * title, and reply as a member. Publishing is a for-result round trip: the list starts the publish
 * screen, the test fills it, and deliver hands the result back to the list. Rows, badges and
 * counts are then read from screens that load from the server. Attachments enter through
 * BXFileManager's shared selection. The voice test reads the publish screen's private fields by
 * reflection.
 */
package org.alrenor.ui.qz;

import static org.alrenor.ui.qz.setting.SpaceCreateTest.deliver;
import static org.alrenor.ui.qz.setting.SpaceCreateTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.NoticeBean2;
import org.alrenor.model.RepliesData;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.qz.setting.SpaceSettingTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Class notices: publish with attachments, list, badge, detail, replies, statistics, delete. */
@RunWith(RobolectricTestRunner.class)
public class QzNoticeTest {

	/**
	 * Clicks the notice row on the class home and builds QZNotice from the intent it started.
	 */
	public static QZNotice notices(QZHome2 home) {
		home.findViewById(R.id.rlo_notice).performClick();
		return Robolectric.buildActivity(QZNotice.class, TestApp.nextStarted(home, QZNotice.class)).setup().get();
	}

	/**
	 * Notice and reply lists are PullToRefreshListViews; rows are read from the ListView they
	 * wrap.
	 */
	static ListView list(android.app.Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** The position of the notice with that title in the list, once it shows. */
	static int row(ListView list, String title) {
		return SpaceHomeTest.waitRow(list, NoticeBean2.class, n -> title.equals(n.getTitle()));
	}

	/**
	 * Writes size zero bytes to a cache file of that name, replacing any earlier file. For
	 * example, file("route.jpg", 2048) gives a 2048-byte file.
	 */
	public static File file(String name, int size) throws Exception {
		File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		return f;
	}

	/** Publishes a notice from the notice list, with the given files picked as attachments. */
	public static void publish(QZNotice list, String title, boolean parentsReply, File... files) {
		// Same as the full form, with students not allowed to reply.
		publish(list, title, parentsReply, false, files);
	}

	static void publish(QZNotice list, String title, boolean parentsReply, boolean studentsReply, File... files) {
		// ok on the list starts the publish screen for a result. started captures that request so
		// deliver can answer it.
		list.findViewById(R.id.ok).performClick();
		ShadowActivity.IntentForResult req = started(list);
		QzNoticePublish publish = Robolectric.buildActivity(QzNoticePublish.class, req.intent).setup().get();
		((EditText) publish.findViewById(R.id.subject)).setText(title);
		((EditText) publish.findViewById(R.id.content)).setText("请家长签字");
		((CheckBox) publish.findViewById(R.id.cb_parent)).setChecked(parentsReply);
		((CheckBox) publish.findViewById(R.id.cb_student)).setChecked(studentsReply);
		// The gallery picker is started only when files are given. Each file joins the shared
		// selection, then result code 2 with no data hands the selection to the publish screen.
		if (files.length > 0) {
			publish.findViewById(R.id.galleryBtn).performClick();
			ShadowActivity.IntentForResult pick = started(publish);
			for (File f : files) {
				BXFileManager.getInstance().getSelectedFiles().add(new BXFile.Builder(f.getAbsolutePath()).build());
			}
			shadowOf(publish).receiveResult(pick.intent, 2, null);
		}
		publish.findViewById(R.id.ok).performClick();
		TestApp.waitFor(publish::isFinishing);
		// The publish screen must finish with result code 1 before its result is delivered to the
		// list.
		assertEquals(1, shadowOf(publish).getResultCode());
		deliver(list, req, publish);
	}

	static QzNoticeDetail open(QZNotice list, String title) {
		ListView lv = list(list, R.id.listView);
		// Clicks the notice's row once it shows, builds the detail from the started intent and
		// waits for the title to appear.
		shadowOf(lv).performItemClick(row(lv, title));
		QzNoticeDetail detail = Robolectric.buildActivity(QzNoticeDetail.class, started(list).intent).setup().get();
		TestApp.waitFor(() -> title.equals(((TextView) detail.findViewById(R.id.title)).getText().toString()));
		return detail;
	}

	@Test
	public void teacherPublishesWithAttachmentsAndParentSeesBadgeReadsAndReplies() throws Exception {
		BoXiao teacher = SpaceHomeTest.main("13900000001", "teacher1");
		QZNotice list = notices(SpaceSettingTest.home(teacher, "三年级一班"));
		publish(list, "春游通知", true, file("route.jpg", 2048), file("voice.amr", 512));
		QzNoticeDetail mine = open(list, "春游通知");
		ListView files = (ListView) mine.findViewById(R.id.listview_noscroll);
		// The two attachments may appear in the file list or in the grid, so both counts are
		// summed.
		TestApp.waitFor(() -> files.getCount() + ((android.widget.GridView) mine.findViewById(R.id.attchmentGv)).getCount() == 2);

		// the parent: a new notice marks the home tab and the space's notice row
		BoXiao parent = SpaceHomeTest.main("13900000002", "parent1");
		// Loading the space list lets the parent's new-notice badge appear on the home tab.
		SpaceHomeTest.spaceList(parent);
		TestApp.waitFor(() -> parent.findViewById(R.id.tab1_badge).getVisibility() == View.VISIBLE);
		QZHome2 home = SpaceSettingTest.home(parent, "三年级一班");
		assertEquals(View.VISIBLE, home.findViewById(R.id.img_notice_new).getVisibility());
		QZNotice parentList = notices(home);
		// The parent's list keeps the publish button INVISIBLE.
		assertEquals(View.INVISIBLE, parentList.findViewById(R.id.ok).getVisibility());
		QzNoticeDetail detail = open(parentList, "春游通知");
		((EditText) detail.findViewById(R.id.replyContentEt)).setText("已阅，同意");
		detail.findViewById(R.id.btn_reply).performClick();
		ListView replies = list(detail, R.id.pull_refresh_scrollview);
		// The reply counts once a RepliesData row carries its text.
		SpaceHomeTest.waitRow(replies, RepliesData.class, r -> "已阅，同意".equals(r.replyContent));
	}

	@Test
	public void teacherSeesReadAndReplyListsDeletesAReplyAndTheNotice() throws Exception {
		BoXiao teacher = SpaceHomeTest.main("13900000001", "teacher1");
		QZNotice list = notices(SpaceSettingTest.home(teacher, "三年级一班"));
		publish(list, "家长会", true);
		BoXiao parent = SpaceHomeTest.main("13900000002", "parent1");
		QzNoticeDetail read = open(notices(SpaceSettingTest.home(parent, "三年级一班")), "家长会");
		((EditText) read.findViewById(R.id.replyContentEt)).setText("准时参加");
		read.findViewById(R.id.btn_reply).performClick();
		// settle lets the parent's read and reply reach the server before the teacher looks again.
		SpaceSettingTest.settle();

		// The teacher's screens are built again, so the detail loads counts that include the
		// parent's read and reply.
		teacher = SpaceHomeTest.main("13900000001", "teacher1");
		list = notices(SpaceSettingTest.home(teacher, "三年级一班"));
		QzNoticeDetail detail = open(list, "家长会");
		// Counts have the form done/total: 1/2 for reads and 1/1 for replies.
		assertEquals("已读 1/2", ((TextView) detail.findViewById(R.id.tv_read)).getText().toString());
		assertEquals("已回复 1/1", ((TextView) detail.findViewById(R.id.tv_reply)).getText().toString());
		detail.findViewById(R.id.tv_read).performClick();
		QzNoticeStatusList readers = Robolectric.buildActivity(QzNoticeStatusList.class,
				TestApp.nextStarted(detail, QzNoticeStatusList.class)).setup().get();
		// Both tabs of the status list must end with (1) once their counts load.
		TestApp.waitFor(() -> ((RadioButton) readers.findViewById(R.id.rb_left)).getText().toString().endsWith("(1)"));
		assertTrue(((RadioButton) readers.findViewById(R.id.rb_right)).getText().toString().endsWith("(1)"));

		// the admin deletes the parent's reply, then the notice
		ListView replies = list(detail, R.id.pull_refresh_scrollview);
		// Waits until a reply row exists, then takes the last one.
		TestApp.waitFor(() -> replyRow(replies) >= 0);
		int at = replyRow(replies);
		replies.getAdapter().getView(at, null, replies).findViewById(R.id.reply_delete).performClick();
		// After the delete, a row with isReplied 2 must appear.
		SpaceHomeTest.waitRow(replies, RepliesData.class, r -> r.isReplied == 2);
		// next opens a dialog whose okBtn deletes the notice. The detail then finishes with result
		// code 300.
		detail.findViewById(R.id.next).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		TestApp.waitFor(detail::isFinishing);
		assertEquals(300, shadowOf(detail).getResultCode());
	}

	/** A parent or student opens the notice in 三年级一班, finds the reply box open and replies. */
	static void reply(String phone, String pwd, String userId, String title, String text) {
		// Builds a fresh main screen for that account and opens the notice by title from the class
		// home.
		QzNoticeDetail d = open(notices(SpaceSettingTest.home(SpaceHomeTest.main(phone, pwd), "三年级一班")), title);
		ListView replies = list(d, R.id.pull_refresh_scrollview);
		// Waits for the member's own row with isReplied 0 and builds its view. The reply box must
		// then be visible.
		int own = SpaceHomeTest.waitRow(replies, RepliesData.class, r -> userId.equals(r.userId) && r.isReplied == 0);
		replies.getAdapter().getView(own, null, replies);
		assertEquals(View.VISIBLE, d.findViewById(R.id.llo_edit_reply).getVisibility());
		((EditText) d.findViewById(R.id.replyContentEt)).setText(text);
		d.findViewById(R.id.btn_reply).performClick();
		SpaceHomeTest.waitRow(replies, RepliesData.class, r -> userId.equals(r.userId) && text.equals(r.replyContent));
	}

	@Test
	public void studentRepliesAfterTheParentAndTheTeacherSeesWhoRepliedWhat() throws Exception {
		// Published with parents and students both allowed to reply, and no attachments.
		publish(notices(SpaceSettingTest.home(SpaceHomeTest.main("13900000001", "teacher1"), "三年级一班")), "返校通知", true, true);
		reply("13900000002", "parent1", "u10002", "返校通知", "家长已知悉");

		QzNoticeDetail detail = open(notices(SpaceSettingTest.home(SpaceHomeTest.main("13900000001", "teacher1"), "三年级一班")),
				"返校通知");
		detail.findViewById(R.id.tv_reply).performClick();
		QzNoticeStatusList stats = Robolectric.buildActivity(QzNoticeStatusList.class,
				TestApp.nextStarted(detail, QzNoticeStatusList.class)).setup().get();
		ListView rows = (ListView) stats.findViewById(R.id.listView);
		// The reply statistics list must show exactly one row, and that row must be the parent's
		// reply.
		TestApp.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		assertEquals("家长已知悉", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.replyContent)).getText().toString());
		stats.findViewById(R.id.rb_right).performClick();
		// After rb_right, the first item's fullName must match the expected member.
		TestApp.waitFor(() -> "李雷".equals(((RepliesData) rows.getAdapter().getItem(0)).fullName));

		// The student replies last, once the parent's reply is already on the server.
		reply("13900000003", "student1", "u10003", "返校通知", "学生已知悉");
	}

	@Test
	public void teacherPublishesAVoiceNoteRecordedByPressToTalk() throws Exception {
		QZNotice list = notices(SpaceSettingTest.home(SpaceHomeTest.main("13900000001", "teacher1"), "三年级一班"));
		list.findViewById(R.id.ok).performClick();
		ShadowActivity.IntentForResult req = started(list);
		QzNoticePublish publish = Robolectric.buildActivity(QzNoticePublish.class, req.intent).setup().get();
		((EditText) publish.findViewById(R.id.subject)).setText("朗读录音");
		((EditText) publish.findViewById(R.id.content)).setText("听录音");
		// press on the label, let the recorder run 1.5 s, release away from the cancel area
		TextView speak = (TextView) publish.findViewById(R.id.pressToSpeak);
		// Waits for layout, so the label has a size and a window position to touch.
		TestApp.waitFor(() -> speak.getHeight() > 1);
		int[] at = new int[2];
		speak.getLocationInWindow(at);
		View pad = publish.findViewById(R.id.audioRecorderView);
		// ACTION_DOWN one pixel inside the label's top-left corner starts recording.
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
		// the sound the microphone gives: Robolectric's MediaRecorder writes none into the app's file
		try (FileOutputStream sound = new FileOutputStream((File) field(publish, "recordFile"))) {
			// The fixed bytes give the file named by the private recordFile field some content.
			sound.write(new byte[] { 35, 33, 65, 77, 82, 10 });
		}
		// A real 1.5 s sleep plus one second of main-looper time lets wall-clock time and posted
		// tasks both advance.
		Thread.sleep(1500);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// The release is at y -500, far above the window, with an event time 2000 ms after the
		// press.
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 2000, android.view.MotionEvent.ACTION_UP, at[0] + 1, -500, 0));
		// The release must leave exactly one file in the private selectedFiles collection.
		TestApp.waitFor(() -> ((java.util.Collection<?>) field(publish, "selectedFiles")).size() == 1);
		publish.findViewById(R.id.ok).performClick();
		TestApp.waitFor(publish::isFinishing);
		deliver(list, req, publish);
		ListView lv = list(list, R.id.listView);
		NoticeBean2 stored = (NoticeBean2) lv.getAdapter().getItem(row(lv, "朗读录音"));
		// The stored notice must carry exactly one attachment, in category audio.
		assertEquals(1, stored.getFileList().size());
		assertEquals("audio", stored.getFileList().get(0).getCategory());
	}

	/**
	 * Reads a field declared on the object's own class only; getDeclaredField throws
	 * NoSuchFieldException for inherited fields.
	 */
	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Returns the last position holding a RepliesData, or -1 when there is none; other rows are
	 * skipped.
	 */
	private static int replyRow(ListView replies) {
		int at = -1;
		for (int i = 0; i < replies.getCount(); i++) {
			if (replies.getAdapter().getItem(i) instanceof RepliesData) {
				at = i;
			}
		}
		return at;
	}
}
