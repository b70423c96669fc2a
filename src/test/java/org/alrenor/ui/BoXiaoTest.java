/*
 * Drives the BoXiao main activity after a log in and checks its tab fragments, the unread badges
 * and the school modules grid. The helper open prepares settings, builds the activity from the
 * intent TestApp.login returns, and lets pending work run. Tabs are found by fragment tag:
 * selecting a tab must show its fragment and hide the one shown before. The badge test feeds push
 * payloads to the notification manager and marks system messages read straight in their table. The
 * modules test compares the grid with the modules in the logged-in user's data and checks which
 * screen each item opens.
 */
package org.alrenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.database.SysMsgListTable;
import org.alrenor.model.SysMsgBean;
import org.alrenor.notification.BxNotificationManager;
import org.alrenor.ui.common.fragment.TabAiBoXiao;
import org.alrenor.ui.common.fragment.TabChat;
import org.alrenor.ui.common.fragment.TabSettings;
import org.alrenor.ui.common.fragment.TabSettingsTest;
import org.alrenor.ui.mobile.MobileBoxiao;
import org.alrenor.ui.school.notice.SchoolNotice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main screen after a log in: its tabs, their badges and the school modules page. */
@RunWith(RobolectricTestRunner.class)
public class BoXiaoTest {

	/**
	 * Builds the activity to resumed; the always-true waitFor lets queued background and
	 * main-looper work run before the caller reads any view.
	 */
	static BoXiao open(String phone, String pwd) {
		TabSettingsTest.prepare();
		Intent intent = TestApp.login(phone, pwd);
		BoXiao main = Robolectric.buildActivity(BoXiao.class, intent).setup().get();
		TestApp.waitFor(() -> true);
		return main;
	}

	/**
	 * Returns null while no fragment has been added under that tag.
	 */
	static Fragment tab(BoXiao main, String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void opensOnHomeAndSwitchesToChatAndSettings() {
		final BoXiao main = open("13900000001", "teacher1");
		// Home is shown first, while chat is already added but hidden.
		assertTrue(tab(main, "tab_home") instanceof TabAiBoXiao);
		assertFalse(tab(main, "tab_home").isHidden());
		assertTrue(tab(main, "tab_chat").isHidden());

		main.findViewById(R.id.tab2).performClick();
		TestApp.waitFor(() -> true);
		assertTrue(tab(main, "tab_chat") instanceof TabChat);
		assertFalse(tab(main, "tab_chat").isHidden());
		assertTrue(tab(main, "tab_home").isHidden());

		// Moving from chat to settings must hide chat, the tab shown last.
		main.findViewById(R.id.tab4).performClick();
		TestApp.waitFor(() -> true);
		assertTrue(tab(main, "tab_settings") instanceof TabSettings);
		assertFalse(tab(main, "tab_settings").isHidden());
		assertTrue(tab(main, "tab_chat").isHidden());
	}

	@Test
	public void badgesFollowUnreadState() {
		TabSettingsTest.prepare();
		// Built through its controller rather than open, because the test later pauses and resumes
		// the activity.
		ActivityController<BoXiao> c = Robolectric.buildActivity(BoXiao.class,
				TestApp.login("13900000001", "teacher1")).setup();
		final BoXiao main = c.get();
		final View tab1Badge = main.findViewById(R.id.tab1_badge);
		final View tab4Badge = main.findViewById(R.id.tab4_badge);
		// The settings badge ends up hidden once the asynchronous startup work is done.
		TestApp.waitFor(() -> tab4Badge.getVisibility() == View.GONE);
		// Forces a recount of the chat badge, which must also come out hidden with nothing unread.
		main.refreshChatBadge();
		TestApp.waitFor(() -> main.findViewById(R.id.tab2_badge).getVisibility() == View.GONE);

		// pushes about homework in a class space and a system message
		BxNotificationManager push = BxApplication.getInstance().getSingletonManager().bxNotificationManager;
		// The homework push lights the home tab badge, and the system message push with flag 0
		// lights the settings tab badge.
		push.showUnreadFlags("{type:'$HOMEWORK$',data:{circleId:'c1',msg:'Read chapter 3'}}");
		push.showUnreadFlags("{type:'$SYSMSG$',data:{id:'badge-m1',msg:'Exams',schoolId:'100001',crtTime:1,flag:0}}");
		TestApp.waitFor(() -> tab1Badge.getVisibility() == View.VISIBLE && tab4Badge.getVisibility() == View.VISIBLE);

		// the message read (as SysMsgList marks it), the badge goes on the next resume
		SysMsgListTable table = BxApplication.getInstance().getSingletonManager().sysMsgListTable;
		// Waits until the pushed message is stored as the only unread row, so the loop below does
		// not run before the save.
		TestApp.waitFor(() -> table.countUnread() == 1);
		// Flag 1 marks a message read; each row is written back to the table without going through
		// any screen.
		for (SysMsgBean bean : table.getMsgList()) {
			bean.setFlag(1);
			table.saveMsg(bean);
		}
		// Nothing else refreshes the settings badge here, so pause and resume make the activity
		// recount it.
		c.pause().resume();
		TestApp.waitFor(() -> tab4Badge.getVisibility() == View.GONE);
	}

	@Test
	public void schoolPageListsTheLoginModulesAndOpensThem() {
		final BoXiao main = open("13900000001", "teacher1");
		main.findViewById(R.id.tab3).performClick();
		TestApp.waitFor(() -> true);
		GridView grid = (GridView) main.findViewById(R.id.school_modules);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// n is the number of modules in the logged-in user's data, which the grid must show one
		// for one.
		int n = BxApplication.getInstance().userInfo.getData().getMoudles().size();
		assertEquals(n, grid.getAdapter().getCount());
		assertEquals("School notices", ((org.alrenor.model.MySchoolItem) grid.getAdapter().getItem(0)).getName());

		// Position 0 opens SchoolNotice and passes module id 1, with the item's name as the title.
		grid.performItemClick(null, 0, 0);
		Intent next = TestApp.nextStarted(main, SchoolNotice.class);
		assertEquals(1, next.getIntExtra("moudleId", 0));
		assertEquals("School notices", next.getStringExtra("title"));

		// Position 1 opens the same screen with module id 2.
		grid.performItemClick(null, 1, 1);
		assertEquals(2, TestApp.nextStarted(main, SchoolNotice.class).getIntExtra("moudleId", 0));

		// Looks up the position of module 101 by scanning the adapter.
		int web = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((org.alrenor.model.MySchoolItem) grid.getAdapter().getItem(i)).getMoudleId() == 101) {
				web = i;
			}
		}
		// Module 101 opens MobileBoxiao instead of SchoolNotice and passes a web path in
		// tradeInterface.
		grid.performItemClick(null, web, web);
		next = TestApp.nextStarted(main, MobileBoxiao.class);
		assertEquals(101, next.getIntExtra("moudleId", 0));
		assertEquals("/bxq/mobile/leave/index.html", next.getStringExtra("tradeInterface"));
	}
}
