/*
 * Robolectric test of the mail module, built on School's helpers, which open a module after login,
 * start the next screen, poll, and read private fields. The teacher composes a mail, chooses a
 * parent through Contact4Teacher, attaches a file through a simulated picker, and sends. The
 * parent then finds it unread in the inbox, opens it, saves a reply as a draft, and deletes it to
 * the trash. Every list is read from the screens' private fields, so the checks do not depend on
 * how rows render.
 */
package org.alrenor.ui.school.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.alrenor.R;
import org.alrenor.model.MySchoolItem;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.school.School;
import org.alrenor.ui.school.contact.Contact4Teacher;
import org.alrenor.ui.school.contact.ContactTest;
import org.alrenor.ui.school.mail.model.InboxModel;
import org.alrenor.ui.school.mail.model.MailBoxModel;
import org.alrenor.ui.school.sms.SmsTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Mail: boxes, sending with an attachment to a chosen parent, reading, replying, deleting. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {

	@SuppressWarnings("unchecked")
	static List<MailBoxModel> boxes(Mail mail) {
		// Reads the private mailBoxes list by reflection; the cast is unchecked.
		return (List<MailBoxModel>) School.field(mail, "mailBoxes");
	}

	@SuppressWarnings("unchecked")
	static List<InboxModel> mails(Inbox inbox) {
		return (List<InboxModel>) School.field(inbox, "mailList");
	}

	/** Opens the box (1 inbox, 2 sendbox, 3 draft, 4 trash) of the mail screen. */
	static Inbox open(final Mail mail, int box) {
		// The box list must have loaded all four boxes before a click can open one.
		School.until(() -> boxes(mail).size() == 4);
		ListView list = (ListView) mail.findViewById(R.id.listview);
		// The box number serves as both position and id; a null view works only while the click
		// handler ignores the view.
		list.performItemClick(null, box, box);
		return School.start(School.next(mail, Inbox.class));
	}

	@Test
	public void teacherSendsWithAttachmentParentReadsRepliesAndDeletes() throws Exception {
		Mail mail = School.start(School.openModule("13900000001", "teacher1", MySchoolItem.EMAIL));
		School.until(() -> boxes(mail).size() == 4);
		mail.findViewById(R.id.right_1).performClick();
		final SendMail send = School.start(School.next(mail, SendMail.class));

		send.findViewById(R.id.add_sender).performClick();
		Intent chooser = School.next(send, Contact4Teacher.class);
		Contact4Teacher contacts = School.start(chooser);
		final android.view.ViewGroup content = (android.view.ViewGroup) contacts.findViewById(R.id.realContent);
		// the classes come with the contacts the first tab loads
		School.until(() -> ContactTest.names(content.getChildAt(0)).size() == 2);
		// The second tab adds its page as the second child of realContent; the poll waits for it
		// and for the parent's name to appear.
		contacts.findViewById(R.id.tab_rb_2).performClick();
		School.until(() -> content.getChildCount() > 1 && ContactTest.names(content.getChildAt(1)).contains("李雷家长"));
		SmsTest.pick(content.getChildAt(1), "李雷家长");
		contacts.findViewById(R.id.sure).performClick();
		// The chooser's result code is passed back without data.
		shadowOf(send).receiveResult(chooser, shadowOf(contacts).getResultCode(), null);

		File f = new File(send.getCacheDir(), "minutes.txt");
		FileOutputStream out = new FileOutputStream(f);
		out.write("Minutes of the parents' meeting".getBytes("UTF-8"));
		out.close();
		send.findViewById(R.id.att_file).performClick();
		Intent picker = shadowOf(send).getNextStartedActivity();
		BXFileManager.getInstance().getSelectedFiles().add(new BXFile.Builder(f.getPath()).build());
		// Same file-picker simulation as the homework tests, with result code 2.
		shadowOf(send).receiveResult(picker, 2, null);

		((EditText) send.findViewById(R.id.mail_title)).setText("Parents' meeting");
		((EditText) send.findViewById(R.id.mail_content)).setText("See the minutes.");
		// right_cancel sends the mail.
		send.findViewById(R.id.right_cancel).performClick();
		School.until(() -> send.isFinishing());

		// the parent's inbox holds it, unread, with the attachment
		Mail parentMail = School.start(School.openModule("13900000002", "parent1", MySchoolItem.EMAIL));
		// The parent's first box must report one unread mail before it is opened.
		School.until(() -> boxes(parentMail).size() == 4 && boxes(parentMail).get(0).getUnread() == 1);
		final Inbox inbox = open(parentMail, 1);
		School.until(() -> mails(inbox).size() == 1);
		InboxModel m = mails(inbox).get(0);
		assertEquals("Parents' meeting", m.getTitle());
		assertEquals("minutes.txt", m.getAttachments().get(0).getFileName());
		assertFalse(m.isReaded());
		ListView list = (ListView) inbox.findViewById(R.id.listview);
		// Clicking position 1 marks the first mail read and starts MailDetail.
		list.performItemClick(null, 1, 1);
		School.until(() -> mails(inbox).get(0).isReaded());
		MailDetail detail = School.start(School.next(inbox, MailDetail.class));

		// reply: the compose screen opens with the quote
		detail.findViewById(R.id.btn_left).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The first item of btn_left's menu opens the reply, whose title quotes the original.
		shadowOf(menu).clickOnItem(0);
		SendMail reply = School.start(School.next(detail, SendMail.class));
		assertTrue(((EditText) reply.findViewById(R.id.mail_title)).getText().toString().contains("Parents' meeting"));
		// leaving it asks whether to keep it: kept as a draft
		reply.findViewById(R.id.goback).performClick();
		android.app.Dialog keep = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// okBtn in the leave dialog keeps the reply as a draft.
		keep.findViewById(R.id.okBtn).performClick();
		School.until(() -> reply.isFinishing());
		// A new Mail screen is built from the detail's context so the box counts reload; box 3
		// must then hold the draft.
		Inbox drafts = open(School.start(new Intent(detail, Mail.class)), 3);
		School.until(() -> mails(drafts).size() == 1);

		// delete: to the trash
		detail.findViewById(R.id.btn_right).performClick();
		// The first item of btn_right's menu deletes the mail; the detail finishes and the trash
		// (box 4) holds the mail.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		School.until(() -> detail.isFinishing());
		Mail again = School.start(new Intent(detail, Mail.class));
		Inbox trash = open(again, 4);
		School.until(() -> mails(trash).size() == 1);
	}
}
