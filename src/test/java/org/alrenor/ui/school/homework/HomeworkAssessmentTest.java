/*
 * Drives the teacher's homework detail into the comprehensive assessment and the homework's
 * discussion board, then checks what the student or the board shows afterwards. Each test first
 * publishes a fresh homework and opens its teacher detail through the shared helpers of the other
 * homework test classes. Every next screen is built from the Intent the previous one started,
 * taken with TestApp.nextStarted. Asynchronous server loads are polled with TestApp.waitFor before
 * anything is read. On the board, firstTalk reads the newest post and menu drives a row's popup
 * menu; menu lays the rows out before it taps one.
 */
package org.alrenor.ui.school.homework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.ui.common.pull2listview.XListView;
import org.alrenor.ui.school.homework.model.HomeworkDiscussListModel;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.alrenor.BxApplication;

/**
 * From the teacher's HomeworkDetail: the comprehensive assessment (HomeworkComprehensiveDetail)
 * and the homework's talk board (HomeworkDiscussList, HomeworkDiscussCreate).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeworkAssessmentTest {

	/**
	 * Runs before every test, so each test starts from fresh HTTP tools in TestApp instead of ones
	 * left by an earlier test.
	 */
	@Before
	public void useThisTestsApplication() {
		HomeworkTeacherTest.freshHttpTools();
	}

	@Test
	public void teacherWritesTheComprehensiveAssessment() {
		// The nanoTime suffix makes the content unique to this run, so the list lookups below can
		// match only this test's homework and not older items on the same server.
		final String content = "Sums " + System.nanoTime();
		HomeworkStudentTest.teacherPublishes(content);
		HomeworkDetail detail = HomeworkCorrectionTest.teacherDetail(content);
		// Robolectric does not launch the started activity, so the Intent the click queued is
		// taken with nextStarted and replayed into a newly built activity.
		detail.findViewById(R.id.llo_detail4).performClick();
		final HomeworkComprehensiveDetail assess = Robolectric.buildActivity(HomeworkComprehensiveDetail.class,
				TestApp.nextStarted(detail, HomeworkComprehensiveDetail.class)).setup().get();
		// Polls until the field holds server text containing a "0", the sign used here that the
		// screen's first load has arrived before the text is overwritten.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				EditText edit = (EditText) assess.findViewById(R.id.edt_content);
				return edit != null && edit.getText().toString().contains("0");
			}
		});
		((EditText) assess.findViewById(R.id.edt_content)).setText("Everyone did well");
		// right_cancel saves the assessment; success shows as the field keeping the text while
		// becoming disabled, and the same button switching to the delete label.
		assess.findViewById(R.id.right_cancel).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				EditText edit = (EditText) assess.findViewById(R.id.edt_content);
				return "Everyone did well".equals(edit.getText().toString()) && !edit.isEnabled();
			}
		});
		assertEquals(assess.getString(R.string.delete),
				((TextView) assess.findViewById(R.id.right_cancel)).getText().toString());

		// A separate login as student1 opens the student's list through a homework push, so the
		// saved assessment is read back through the student's own screens.
		HomeworkListStudent list = Robolectric.buildActivity(HomeworkListStudent.class,
				HomeworkTeacherTest.homeworkPush("13900000003", "student1")).setup().get();
		HomeworkStudentTest.first(list, content);
		ListView rows = HomeworkTeacherTest.list(list);
		// Child and position 1 skip the list's header row and point at the newest homework, which
		// first() has just confirmed is this one.
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		HomeworkDetailStudent mine = Robolectric.buildActivity(HomeworkDetailStudent.class,
				TestApp.nextStarted(list, HomeworkDetailStudent.class)).setup().get();
		mine.findViewById(R.id.llo_detail5).performClick();
		final HomeworkComprehensiveDetailStu seen = Robolectric.buildActivity(HomeworkComprehensiveDetailStu.class,
				TestApp.nextStarted(mine, HomeworkComprehensiveDetailStu.class)).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				EditText edit = (EditText) seen.findViewById(R.id.edt_content);
				return edit != null && "Everyone did well".equals(edit.getText().toString());
			}
		});
	}

	@Test
	public void teacherStartsADiscussionOnTheHomeworksBoard() {
		String content = "Maps " + System.nanoTime();
		HomeworkStudentTest.teacherPublishes(content);
		HomeworkDetail detail = HomeworkCorrectionTest.teacherDetail(content);
		detail.findViewById(R.id.llo_detail3).performClick();
		final HomeworkDiscussList board = Robolectric.buildActivity(HomeworkDiscussList.class,
				TestApp.nextStarted(detail, HomeworkDiscussList.class)).setup().get();

		// right_1 opens the create screen; its Intent is kept so the result can be delivered
		// against it afterwards.
		board.findViewById(R.id.right_1).performClick();
		Intent createIntent = TestApp.nextStarted(board, HomeworkDiscussCreate.class);
		final HomeworkDiscussCreate create = Robolectric.buildActivity(HomeworkDiscussCreate.class, createIntent)
				.setup().get();
		((EditText) create.findViewById(R.id.edt_text)).setText("Which map is hardest?");
		create.findViewById(R.id.right_cancel).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return create.isFinishing();
			}
		});
		// The board reloads only when it gets the create screen's result, and Robolectric does not
		// deliver results, so the result code is handed over by hand through the shadow.
		shadowOf(board).receiveResult(createIntent, shadowOf(create).getResultCode(), null);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListAdapter a = ((ListView) board.findViewById(R.id.listview)).getAdapter();
				// The adapter may or may not be wrapped in a HeaderViewListAdapter at the time of
				// polling, so it is unwrapped only when it is one; one row is expected because the
				// homework is new.
				a = a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
				return a != null && a.getCount() == 1;
			}
		});
		ListAdapter a = ((HeaderViewListAdapter) ((XListView) board.findViewById(R.id.listview)).getAdapter())
				.getWrappedAdapter();
		HomeworkDiscussListModel talk = (HomeworkDiscussListModel) a.getItem(0);
		assertEquals("Which map is hardest?", talk.getContent().getText());
		// The post carries the display name the server holds for the logged-in teacher account.
		assertEquals("王芳", talk.getPostUserName());

		// support it from the row's menu, then reply to it
		menu(board, R.id.llo_praise);
		// After the praise entry the first post's support count goes from none to "1"; the model
		// returns it as a String, so it is compared as text.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				HomeworkDiscussListModel t = firstTalk(board);
				return t != null && "1".equals(t.getSupportCount());
			}
		});
		// The reply entry brings up the board's own input box, edt_content, and send posts its
		// text as a reply to the first post.
		menu(board, R.id.llo_reply);
		((EditText) board.findViewById(R.id.edt_content)).setText("The river map");
		board.findViewById(R.id.send).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				HomeworkDiscussListModel t = firstTalk(board);
				return t != null && t.getReply() != null && t.getReply().size() == 1;
			}
		});
		assertEquals("The river map", firstTalk(board).getReply().get(0).getC());
	}

	/**
	 * Returns null while the list is empty rather than failing on getItem(0), so waitFor can poll
	 * it before the first load.
	 */
	static HomeworkDiscussListModel firstTalk(HomeworkDiscussList board) {
		ListAdapter a = ((HeaderViewListAdapter) ((ListView) board.findViewById(R.id.listview)).getAdapter())
				.getWrappedAdapter();
		return a.getCount() == 0 ? null : (HomeworkDiscussListModel) a.getItem(0);
	}

	/** Opens the first post's menu and taps one of its entries. */
	static void menu(HomeworkDiscussList board, int entry) {
		ListView list = (ListView) board.findViewById(R.id.listview);
		// Robolectric creates no row views until layout, so populateItems is needed or getChildAt
		// would return null.
		shadowOf(list).populateItems();
		// Skips any header views to reach the first post's row, then opens that row's menu.
		list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.img_menu).performClick();
		// The menu appears as a PopupWindow; the application shadow hands back the most recently
		// shown one, whose content view holds the entries.
		PopupWindow popup = shadowOf(BxApplication.getInstance()).getLatestPopupWindow();
		popup.getContentView().findViewById(entry).performClick();
	}
}
