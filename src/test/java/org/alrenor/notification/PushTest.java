/*
 * Logs a teacher in and registers two listeners that record each callback in calls. It builds a
 * NotificationProvider on an XMPPConnection to the test XMPP server's port. push hands a JSON body
 * to processPacket, fetches the notification whose id is 100 plus the given type number, returns
 * the class its content intent opens, and cancels all notifications so the next push starts clean.
 * The test walks through every push type, then the types that open a screen at once or show
 * nothing, and finally checks the listener calls in order and the stored html push bean.
 */
package org.alrenor.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.TestApp;
import org.alrenor.controller.IncrementDataController;
import org.alrenor.model.QzNoticeBean;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.account.LoginConflict;
import org.alrenor.ui.account.ReCheckAccNo;
import org.alrenor.ui.common.DialogActivityUpdate;
import org.alrenor.ui.common.fragment.TabSettingsTest;
import org.alrenor.ui.school.contact.Contact4Teacher;
import org.alrenor.ui.school.course.Course;
import org.alrenor.ui.school.homework.HomeworkListTeacher;
import org.alrenor.ui.school.microsite.Microsite;
import org.alrenor.ui.school.notice.SchoolNotice;
import org.alrenor.ui.sms.SmsListActivity;
import org.alrenor.xmpp.NotificationProvider;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import schoolstub.XmppServer;

/**
 * The push path: a message handed to the XMPP NotificationProvider goes through
 * BxNotificationManager.showUnreadFlags to IncrementDataController.executeDeltas, which stores
 * what it carries, tells the listeners and says which notification to show.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Filled by both listeners in call order; the final assertion compares its whole text.
	 */
	private final List<String> calls = new ArrayList<String>();

	/**
	 * Each callback records a short tag, with its argument where it has one, so the order and
	 * content of the calls can be asserted.
	 */
	private final Object listener = new CommonPushListener() {
		public void onContactsChanged() { calls.add("contacts"); }
		public void onMicrositeChanged() { calls.add("microsite"); }
		public void onHtmlPush() { calls.add("html"); }
		public void onSystemMessage() { calls.add("sysmsg"); }
	};

	private final Object qzListener = new QzPushListener() {
		public void onQzRemoved(String poid) { calls.add("qzRemoved " + poid); }
		public void onNoticeDetail(String poid, QzNoticeBean notice) { calls.add("qzNotice " + poid); }
		public void onSchoolModulesChanged() { calls.add("module"); }
		public void onJoinRequest(String msg) { calls.add("joinRequest " + msg); }
		public void onHomework(String status) { calls.add("homework " + status); }
		public void onQzAdded() { calls.add("qzAdded"); }
	};

	/** The screen the notification shown for the push opens. */
	private String push(NotificationProvider provider, int typeOrdinal, String body) {
		hand(provider, body);
		NotificationManager nm = (NotificationManager) BxApplication.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Example: type 0 is looked up at id 100 and type 9 at id 109.
		Notification n = shadowOf(nm).getNotification(100 + typeOrdinal);
		// The body is the failure message, so a missing notification shows which push failed.
		assertNotNull(body, n);
		// getSavedIntent gives the intent the PendingIntent was built from, which names the screen
		// it opens.
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		// Cleared so a later push with the same number can't pass on this push's notification.
		nm.cancelAll();
		return opens.getComponent().getClassName();
	}

	@Test
	public void eachPushTypeStoresItsDataAndShowsItsNotification() throws Exception {
		TabSettingsTest.prepare();
		TestApp.login("13900000001", "teacher1");
		BxApplication app = BxApplication.getInstance();
		// The listeners go on the application's own controller, which the push path reaches.
		IncrementDataController idc = app.getSingletonManager().incrementDataController;
		idc.addListener(listener);
		idc.addListener(qzListener);
		NotificationProvider provider = new NotificationProvider(
				new XMPPConnection(new ConnectionConfiguration("im.example", XmppServer.PORT)), app);

		// Each assertion pushes one type and checks the screen its notification opens. Several
		// types share a number, such as 4 for account status, static module and microsite and 3
		// for course and contacts, which is why push cancels after each one.
		assertEquals(SchoolNotice.class.getName(), push(provider, 0, "{type:'$NOTICES$',data:[{id:'n1',title:'Sports day',"
				+ "releaseDate:1765000000000,typeName:'News',releaseUnitName:'Office',releasePeopleName:'Wang',"
				+ "importance:'1',content:'Friday',viewFlag:'false'}]}"));
		assertEquals(Course.class.getName(), push(provider, 3, "{type:'$COURSE$',data:{}}"));
		assertEquals(HomeworkListTeacher.class.getName(),
				push(provider, 9, "{type:'$HOMEWORK$',data:{circleId:'c7',msg:'New homework'}}"));
		assertEquals(BoXiao.class.getName(), push(provider, 1, "{type:'$CLAZZNOTICES$',data:{noticeId:'q1',circleId:'c7',"
				+ "title:'Trip',content:'Bring lunch',releaseUserId:'u10001',releaseUserName:'Wang',releaseTime:1765000000000,fileUrl:''}}"));
		assertEquals(ReCheckAccNo.class.getName(), push(provider, 4, "{type:'$ACCSTAUTS$',data:{accNo:'T1001'}}"));
		assertEquals(DialogActivityUpdate.class.getName(), push(provider, 6, "{type:'$SOFTVER$',data:{isMust:0,"
				+ "showMsg:'New build',downUrl:'http://file.schoolapp.example:18083/fs/apk/a.apk',buildNo:99,clientVersion:'9.9'}}"));
		assertEquals(SmsListActivity.class.getName(), push(provider, 8, "{type:'$GROUPIM$',data:{content:'Meeting at 3',"
				+ "senderName:'Office',senderQualityId:'T9@100001',id:'s1',postDate:1765000000000}}"));
		assertEquals(BoXiao.class.getName(), push(provider, 4, "{type:'$STATICMODULE$',data:{moduleType:101,content:'New leave form'}}"));
		assertEquals(Contact4Teacher.class.getName(), push(provider, 3, "{type:'$CONTACTS$',data:{}}"));
		assertEquals(Microsite.class.getName(), push(provider, 4, "{type:'$MIROCSITE$',data:['site1']}"));
		TestApp.waitFor(() -> calls.contains("microsite")); // its listeners are called from the task executor

		// no notification: a screen opens at once, or only a flag is kept
		hand(provider, "{type:'$SOFTVER$',data:{isMust:1,showMsg:'Must update',downUrl:'http://x/a.apk',buildNo:99,clientVersion:'9.9'}}");
		// A must-update version starts DialogActivityUpdate straight from the application, with
		// isMust 1, instead of posting a notification.
		Intent forced = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivityUpdate.class.getName(), forced.getComponent().getClassName());
		assertEquals(1, forced.getIntExtra("isMust", 0));
		// A password change starts LoginConflict at once, with the pushed text as warn_info.
		hand(provider, "{type:'$MODIFYPWD$',data:'Your password was changed.'}");
		Intent conflict = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginConflict.class.getName(), conflict.getComponent().getClassName());
		assertEquals("Your password was changed.", conflict.getStringExtra("warn_info"));
		// A module change shows nothing; its listener call is checked at the end.
		hand(provider, "{type:'$MOBILESCHOOL_MODULE$',data:{}}");

		// The html push bean is stored apart from the listener calls, so the wait covers both
		// before anything is asserted.
		TestApp.waitFor(() -> calls.contains("microsite")
				&& !app.getSingletonManager().htmlPushTable.getPendingBeans().isEmpty());
		// Only pushes that reach listeners appear, in push order: homework, class notice, static
		// module as html, contacts, microsite and module change. Notices, courses and the other
		// types add nothing.
		assertEquals("[homework c7, qzNotice c7, html, contacts, microsite, module]", calls.toString());
		// 101 is the moduleType carried by the STATICMODULE push.
		assertEquals(101, app.getSingletonManager().htmlPushTable.getPendingBeans().get(0).getModuleType());
		// Removed so the application's controller no longer calls into this test object.
		idc.removeListener(listener);
		idc.removeListener(qzListener);
	}

	private static void hand(NotificationProvider provider, String body) {
		// A normal message from the push sender to the user; processPacket is called directly, as
		// if the connection had received it.
		Message m = new Message("u10001@im.example", Message.Type.normal);
		m.setFrom("push@im.example");
		m.setBody(body);
		provider.processPacket(m);
	}
}
