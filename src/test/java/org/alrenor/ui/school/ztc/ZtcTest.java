/*
 * Walks one question through the parent and teacher screens. The parent picks a replyer from the
 * popup, writes and publishes a question, and the returned result makes it appear in the parent's
 * list; while unanswered, a long click offers an edit menu and the edited text is saved. The
 * teacher's screen then shows the edited text, and replying in ZTCDetail shows the reply block and
 * hides the input bar. A fresh parent screen finds the record answered and the long click refused.
 * Records are read from each screen's private records list and looked up by subject.
 */
package org.alrenor.ui.school.ztc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.MySchoolItem;
import org.alrenor.model.ZTCRecord;
import org.alrenor.ui.common.PopupDialogRight;
import org.alrenor.ui.school.School;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Questions to the school: a parent asks and edits, the teacher answers, answered ones stay fixed. */
@RunWith(RobolectricTestRunner.class)
public class ZtcTest {

	/**
	 * Unchecked cast of the screen's records field, read afresh on each call.
	 */
	@SuppressWarnings("unchecked")
	static List<ZTCRecord> records(Object screen) {
		return (List<ZTCRecord>) School.field(screen, "records");
	}

	/**
	 * Returns the first record with exactly that subject, or null; callers wait for non-null
	 * before using it.
	 */
	static ZTCRecord find(Object screen, String subject) {
		for (ZTCRecord r : records(screen)) {
			if (subject.equals(r.subject)) {
				return r;
			}
		}
		return null;
	}

	@Test
	public void parentAsksEditsTeacherAnswersAndTheAnswerIsFixed() {
		final ZTC4Parent parent = School.start(School.openModule("13900000002", "parent1", MySchoolItem.ZTC));
		parent.findViewById(R.id.newZtc).performClick();
		Intent ask = School.next(parent, PublishZTCMsg.class);
		final PublishZTCMsg publish = School.start(ask);
		// The replyer list must have loaded before the chooser popup has anything to show.
		School.until(() -> School.field(publish, "replyerList") != null);
		publish.findViewById(R.id.choose_replyer).performClick();
		// The popup is taken from the private field set by the click above.
		PopupDialogRight popup = (PopupDialogRight) School.field(publish, "replyerPopup");
		ListView labels = (ListView) popup.getContentView().findViewById(R.id.listview);
		labels.performItemClick(null, 0, 0); // 王芳
		((EditText) publish.findViewById(R.id.newZtc_title)).setText("Homework load");
		((EditText) publish.findViewById(R.id.newZtc_content)).setText("Is two hours a day normal?");
		publish.findViewById(R.id.ok).performClick();
		School.until(() -> publish.isFinishing());
		// Unlike the other handoffs here, the publish screen's result intent goes back along with
		// its code.
		shadowOf(parent).receiveResult(ask, shadowOf(publish).getResultCode(), shadowOf(publish).getResultIntent());
		School.until(() -> find(parent, "Homework load") != null);

		// an unanswered question may be edited
		ListView list = ((org.alrenor.ui.common.pulltorefresh.PullToRefreshListView) parent.findViewById(R.id.ztc_list)).getRefreshableView();
		// The test maps an index in records to a list position by adding one, and uses that number
		// as the id too.
		int pos = records(parent).indexOf(find(parent, "Homework load")) + 1;
		// True means the long click was taken up and a menu shown; its item 0 opens the editor.
		assertTrue(parent.onItemLongClick(list, null, pos, pos));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent edit = School.next(parent, PublishZTCMsg.class);
		final PublishZTCMsg editor = School.start(edit);
		((EditText) editor.findViewById(R.id.newZtc_content)).setText("Is three hours a day normal?");
		editor.findViewById(R.id.ok).performClick();
		School.until(() -> editor.isFinishing());

		// the teacher finds it and answers
		final ZTC4Teacher teacher = School.start(School.openModule("13900000001", "teacher1", MySchoolItem.ZTC));
		School.until(() -> find(teacher, "Homework load") != null);
		ZTCRecord asked = find(teacher, "Homework load");
		// The teacher sees the edited text, so the edit was stored on the server.
		assertEquals("Is three hours a day normal?", asked.question);
		ListView tlist = ((org.alrenor.ui.common.pulltorefresh.PullToRefreshListView) teacher.findViewById(R.id.ztc_list)).getRefreshableView();
		int tpos = records(teacher).indexOf(asked) + 1;
		// Opening the record starts ZTCDetail for it.
		teacher.onItemClick(tlist, null, tpos, tpos);
		final ZTCDetail detail = School.start(School.next(teacher, ZTCDetail.class));
		((EditText) detail.findViewById(R.id.replyContentEt)).setText("About one hour is usual.");
		detail.findViewById(R.id.replyBtn).performClick();
		// After replying the reply block shows and the bottom input bar is gone, so no second
		// answer can be typed.
		School.until(() -> detail.findViewById(R.id.reply_ll).getVisibility() == android.view.View.VISIBLE);
		assertEquals(android.view.View.GONE, detail.findViewById(R.id.bottom_ll).getVisibility());

		// the parent sees the answer, and may no longer edit it
		final ZTC4Parent again = School.start(School.openModule("13900000002", "parent1", MySchoolItem.ZTC));
		// state true marks the record answered in the freshly loaded list.
		School.until(() -> find(again, "Homework load") != null && find(again, "Homework load").state);
		assertEquals("About one hour is usual.", find(again, "Homework load").answer);
		ListView list2 = ((org.alrenor.ui.common.pulltorefresh.PullToRefreshListView) again.findViewById(R.id.ztc_list)).getRefreshableView();
		int pos2 = records(again).indexOf(find(again, "Homework load")) + 1;
		// A long click on an answered question is refused, so it can no longer be edited.
		assertFalse(again.onItemLongClick(list2, null, pos2, pos2));
	}
}
