/*
 * Signs in as a teacher through Im.online, starts the main activity with that intent and checks
 * the user JID of XmppManager's connection, resource included. It then opens the settings tab and
 * the system message list, and waits for a seeded message. Next it has the backend push a new
 * message through TestApp.stub and waits until the message is in sysMsgListTable. Only then does
 * it refresh the screen, and it expects the pushed and the seeded message side by side.
 */
package org.alrenor.xmpp;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.SysMsgBean;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.common.fragment.TabSettings;
import org.alrenor.ui.im.Im;
import org.alrenor.ui.settings.SysMsgList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The XMPP connection of the logged-in user, and the backend's pushes over it. */
@RunWith(RobolectricTestRunner.class)
public class XmppManagerTest {

	@After
	public void tearDown() {
		Im.offline();
	}

	/**
	 * Walks the adapter item by item. Only SysMsgBean items are compared, so items of any other
	 * type never match.
	 */
	private static boolean listed(ListView list, String msg) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof SysMsgBean && msg.equals(((SysMsgBean) o).getMsg())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aPushedSystemMessageIsListedBesideTheSeededOnes() {
		BoXiao main = Robolectric.buildActivity(BoXiao.class, Im.online("13900000001", "teacher1")).setup().get();
		XmppManager xmpp = XmppManager.getInstance(BxApplication.getInstance());
		assertEquals("u10001" + Im.AT_DOMAIN + "/android", xmpp.getConnection().getUser());
		main.findViewById(R.id.tab4).performClick();
		TestApp.waitFor(() -> true);
		TabSettings tab = (TabSettings) main.getSupportFragmentManager().findFragmentByTag("tab_settings");
		tab.getView().findViewById(R.id.setting_sysmsg).performClick();
		// Robolectric records a started activity without launching it, so the screen is built here
		// from the intent that TestApp.nextStarted returns for the settings click.
		SysMsgList screen = Robolectric.buildActivity(SysMsgList.class, TestApp.nextStarted(main, SysMsgList.class))
				.setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listview);
		TestApp.waitFor(() -> listed(list, "Welcome to the school app."));

		// The nanoTime suffix keeps the text unique, so the waits cannot be satisfied by a message
		// stored in an earlier run.
		String msg = "push " + System.nanoTime();
		// Only spaces are escaped, which is enough because msg is "push " followed by digits. For
		// example, "push 123" becomes "push%20123".
		TestApp.stub("/stub/systemMessage?schoolId=100001&msg=" + msg.replace(" ", "%20"));
		// Waits on the table first, so the refresh that follows reads a list that already holds
		// the push. A refresh before the push is stored would show only the seeded messages.
		TestApp.waitFor(() -> BxApplication.getInstance().getSingletonManager().sysMsgListTable.getMsgList().stream()
				.anyMatch(b -> msg.equals(b.getMsg())));
		screen.onRefresh();
		// Both messages are required, which shows the refresh added the push without dropping the
		// seeded one.
		TestApp.waitFor(() -> listed(list, msg) && listed(list, "Welcome to the school app."));
	}
}
