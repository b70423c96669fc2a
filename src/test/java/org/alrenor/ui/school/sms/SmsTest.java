/*
 * Exercises the school SMS screens. A teacher sees an empty history, reads the quota, picks a
 * colleague from the contact chooser, sends, and finds the message in the history and the quota
 * reduced by one. A parent sees the not-allowed flag, and a send forced by adding a receiver
 * directly is refused by the office server with a dialog. Screens chain through School.next and
 * School.start, results go back by hand with receiveResult, and asynchronous replies are awaited
 * with School.until.
 */
package org.alrenor.ui.school.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.BaseContact;
import org.alrenor.model.MySchoolItem;
import org.alrenor.model.SmsItem;
import org.alrenor.ui.school.School;
import org.alrenor.ui.school.contact.Contact4Teacher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** School SMS: the quota from the office server, choosing receivers, sending, the history. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

	/** Clicks the row of the contact list showing the name (in choose mode this ticks it). */
	public static void pick(View root, final String name) {
		// Tried again inside School.until until the adapter exists and holds a BaseContact with
		// exactly that name; items of other types are passed over.
		final ListView list = (ListView) root.findViewById(R.id.lvContact);
		School.until(() -> {
			for (int pos = 0; list.getAdapter() != null && pos < list.getAdapter().getCount(); pos++) {
				Object item = list.getAdapter().getItem(pos);
				if (item instanceof BaseContact && name.equals(((BaseContact) item).getName())) {
					// A real row from getView is passed instead of null, so a handler that reads
					// the clicked view gets one.
					View row = list.getAdapter().getView(pos, null, list);
					list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
					// Returning true ends the wait at once, so the contact is clicked a single
					// time and is not ticked and unticked again.
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void teacherSendsToAChosenColleagueAndSeesItInTheHistory() {
		final SmsHistory history = School.start(School.openModule("13900000001", "teacher1", MySchoolItem.SMS));
		// The visible empty view shows the teacher's history starts with no messages.
		School.until(() -> history.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
		history.findViewById(R.id.right_1).performClick();
		Intent sendIntent = School.next(history, SmsSend.class);
		final SmsSend send = School.start(sendIntent);
		// The quota comes from the office server: balance 1000, 50 per send and 70 as the maximum.
		School.until(() -> "1000".equals(((TextView) send.findViewById(R.id.tv_sms_balance)).getText().toString()));
		assertEquals("50", ((TextView) send.findViewById(R.id.tv_sms_once_max_send)).getText().toString());
		assertEquals("70", ((TextView) send.findViewById(R.id.tv_max_send)).getText().toString());

		send.findViewById(R.id.llo_add_receiver).performClick();
		Intent chooser = School.next(send, Contact4Teacher.class);
		Contact4Teacher contacts = School.start(chooser);
		pick(contacts.findViewById(R.id.realContent), "陈静");
		contacts.findViewById(R.id.sure).performClick();
		assertTrue(contacts.isFinishing());
		// The chooser's result is handed back with no data intent, yet receivers fills, so the
		// choice reaches SmsSend without result extras.
		shadowOf(send).receiveResult(chooser, shadowOf(contacts).getResultCode(), null);
		School.until(() -> send.receivers.size() == 1);

		((EditText) send.findViewById(R.id.ed_content)).setText("Staff meeting at 4 pm.");
		// right_cancel serves as the send button on this screen.
		send.findViewById(R.id.right_cancel).performClick();
		School.until(() -> send.isFinishing());
		// The send screen finishes with code 20; handing that to the history is followed by its
		// list holding the one sent message.
		assertEquals(20, shadowOf(send).getResultCode());
		shadowOf(history).receiveResult(sendIntent, 20, null);
		@SuppressWarnings("unchecked")
		final List<SmsItem> items = (List<SmsItem>) School.field(history, "smsItems");
		School.until(() -> items.size() == 1);
		assertEquals("陈静", items.get(0).getReceiverName());

		// the quota counts what was sent
		history.findViewById(R.id.right_1).performClick();
		final SmsSend next = School.start(School.next(history, SmsSend.class));
		// After one send the balance goes from 1000 to 999 and the day and month counts read 1.
		School.until(() -> "999".equals(((TextView) next.findViewById(R.id.tv_sms_balance)).getText().toString()));
		assertEquals("1", ((TextView) next.findViewById(R.id.tv_sms_day_send)).getText().toString());
		assertEquals("1", ((TextView) next.findViewById(R.id.tv_sms_month_send)).getText().toString());
	}

	@Test
	public void parentMayNotSendAndTheServerRefusesAnyway() {
		final SmsHistory history = School.start(School.openModule("13900000002", "parent1", MySchoolItem.SMS));
		history.findViewById(R.id.right_1).performClick();
		final SmsSend send = School.start(School.next(history, SmsSend.class));
		// For a parent the send flag notice becomes visible.
		School.until(() -> send.findViewById(R.id.tv_sms_send_flag).getVisibility() == View.VISIBLE);

		// sent all the same, the office server answers with its refusal and nothing is stored
		BaseContact teacher = new BaseContact();
		teacher.setScUserId("T1001");
		teacher.setName("王芳");
		send.receivers.add(teacher);
		((EditText) send.findViewById(R.id.ed_content)).setText("Hello");
		send.findViewById(R.id.right_cancel).performClick();
		// A refusal shows as a dialog while the screen stays open; ShadowDialog keeps the latest
		// dialog shown.
		School.until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
				&& org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		assertTrue(!send.isFinishing());
	}
}
