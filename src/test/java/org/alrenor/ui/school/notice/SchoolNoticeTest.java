/*
 * Exercises the school notice list for a teacher and a parent against the test server. The first
 * page holds 20 notices; a pull loads the next page after the last id and must add only new ones.
 * Opening a notice marks it read on the server, and its attachment downloads to the download
 * directory. A parent's mark-all button clears every flag and the unread counter, after which the
 * button asks nothing more. State is read from the screen's private notices list, and
 * server-dependent steps wait with School.until.
 */
package org.alrenor.ui.school.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.controller.UnreadManager;
import org.alrenor.model.MySchoolItem;
import org.alrenor.model.NoticeBean;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.ui.school.School;
import org.alrenor.utils.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** School notices: the list, paging by the last id, reading one, marking all read, attachments. */
@RunWith(RobolectricTestRunner.class)
public class SchoolNoticeTest {

	/**
	 * Reads the field afresh on each call, so a list the screen replaces is still seen.
	 */
	@SuppressWarnings("unchecked")
	private static List<NoticeBean> notices(SchoolNotice screen) {
		return (List<NoticeBean>) School.field(screen, "notices");
	}

	/**
	 * The pull-to-refresh wrapper holds the real ListView that clicks and adapter counts go to.
	 */
	private static ListView list(SchoolNotice screen) {
		return ((PullToRefreshListView) screen.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
	}

	@Test
	public void teacherPagesByLastIdReadsOneAndDownloadsItsAttachment() throws Exception {
		final SchoolNotice screen = School.start(School.openModule("13900000001", "teacher1", MySchoolItem.SCHOOLNOTICE));
		final ListView list = list(screen);
		// The first page holds 20 with the newest unread, and the school notice unread counter is
		// above zero.
		School.until(() -> notices(screen).size() == 20 && !notices(screen).get(0).viewFlag);
		assertTrue(UnreadManager.getInstance().getUnreadCount(screen, BxApplication.getInstance().getDecryptedUserId(), "UNREAD_FLAG_SCHOOL_NOTICE") > 0);

		// Pulling with true here loads the next page: 20 becomes 25 instead of the first page
		// repeating.
		School.pull((PullToRefreshListView) screen.findViewById(R.id.pullToRefreshListView), true);
		School.until(() -> notices(screen).size() == 25);
		// Twenty-five distinct sn values show that paging by the last id repeated none of the
		// first 20.
		Set<String> ids = new HashSet<String>();
		for (NoticeBean n : notices(screen)) {
			ids.add(n.sn);
		}
		assertEquals(25, ids.size());

		// the newest notice carries the attachment
		final NoticeBean first = notices(screen).get(0);
		assertFalse(first.viewFlag);
		// Position 1 is the first notice, the same NoticeBean held as first.
		screen.onItemClick(list, null, 1, 0);
		// The flag flips on the same object, so the screen updates its list entries in place.
		School.until(() -> first.viewFlag);
		Intent detail = TestApp.nextStarted(screen, SchoolNoticeDetail.class);

		SchoolNoticeDetail d = School.start(detail);
		LinearLayout attach = (LinearLayout) d.findViewById(R.id.accessory_ll);
		final File file = new File(FileUtils.getDownloadDir(), "timetable.txt");
		// Deleting first means the wait below passes only on a fresh download.
		file.delete();
		attach.getChildAt(0).performClick();
		School.until(() -> file.exists() && file.length() > 0);

		// the server keeps it read: a fresh list shows it read
		SchoolNotice again = School.start(new Intent(BxApplication.getInstance(), SchoolNotice.class));
		final ListView list2 = list(again);
		School.until(() -> notices(again).size() == 20 && notices(again).get(0).viewFlag && !notices(again).get(1).viewFlag);
	}

	@Test
	public void parentMarksAllRead() {
		final SchoolNotice screen = School.start(School.openModule("13900000002", "parent1", MySchoolItem.SCHOOLNOTICE));
		final ListView list = list(screen);
		// Waits until the adapter exists and holds at least 20 rows.
		School.until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 20);
		screen.findViewById(R.id.next).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming makes every loaded flag flip and the unread counter fall to zero.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		School.until(() -> {
			for (NoticeBean n : notices(screen)) {
				if (!n.viewFlag) {
					return false;
				}
			}
			return true;
		});
		assertEquals(0, UnreadManager.getInstance().getUnreadCount(screen, BxApplication.getInstance().getDecryptedUserId(), "UNREAD_FLAG_SCHOOL_NOTICE"));
		// nothing left unread: the button asks no more
		ShadowAlertDialog.reset();
		screen.findViewById(R.id.next).performClick();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
