package org.alrenor.ui.im.muc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.concurrent.Callable;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.im.Im;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.roster.Friends;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Groups: the teacher (u10001) makes a room with the friends u10002 and u10003 (peers). */
@RunWith(RobolectricTestRunner.class)
public class MucActivityTest {

	private XMPPConnection peer2;
	private XMPPConnection peer3;

	@After
	public void tearDown() {
		for (XMPPConnection c : new XMPPConnection[] { peer2, peer3 }) {
			if (c != null) {
				c.disconnect();
			}
		}
		Im.offline();
	}

	/** The menu the chat tab shows from its menu button. */
	private static PopupWindow popupOf(BoXiao boxiao) {
		for (android.support.v4.app.Fragment f : boxiao.getSupportFragmentManager().getFragments()) {
			if (f instanceof org.alrenor.ui.common.fragment.TabChat) {
				try {
					java.lang.reflect.Field pop = f.getClass().getDeclaredField("popDialog");
					pop.setAccessible(true);
					return (PopupWindow) pop.get(f);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no chat tab");
	}

	/** Chat tab menu "create group", both friends ticked, named; returns the group screen's intent. */
	static Intent createGroup(String name) {
		Intent main = Im.online("13900000001", "teacher1");
		BoXiao boxiao = Robolectric.buildActivity(BoXiao.class, main).setup().get();
		boxiao.findViewById(R.id.tab2).performClick();
		boxiao.findViewById(R.id.menu).performClick();
		PopupWindow menu = popupOf(boxiao);
		((ListView) menu.getContentView().findViewById(R.id.listview)).performItemClick(null, 1, 0);
		Intent choose = TestApp.nextStarted(boxiao, Friends.class);
		assertTrue(choose.getBooleanExtra("chooseFriends", false));
		final Friends friends = Robolectric.buildActivity(Friends.class, choose).setup().get();
		final ListView list = (ListView) friends.findViewById(R.id.friends_lv);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				int n = 0;
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					if (((IMFriendBean) list.getAdapter().getItem(i)).getType() == IMFriendBean.Type.FRIEND) {
						n++;
					}
				}
				return n == 2;
			}
		});
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((IMFriendBean) list.getAdapter().getItem(i)).getType() == IMFriendBean.Type.FRIEND) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
			}
		}
		friends.findViewById(R.id.friends_bottom_sure).performClick();
		AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(naming).getView()).setText(name);
		naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return friends.isFinishing();
			}
		});
		return TestApp.nextStarted(friends, MucActivity.class);
	}

	@Test
	public void groupMadeFromTwoFriendsInvitesBoth() throws Exception {
		peer2 = Im.peer("u10002", "im10002pw");
		peer3 = Im.peer("u10003", "im10003pw");
		PacketExtensionFilter invites = new PacketExtensionFilter("x", "http://jabber.org/protocol/muc#user");
		PacketCollector in2 = peer2.createPacketCollector(invites);
		PacketCollector in3 = peer3.createPacketCollector(invites);

		Intent open = createGroup("班级群");
		String roomId = open.getStringExtra("mucBeanId");
		assertTrue(open.getBooleanExtra("newCreated", false));
		for (PacketCollector in : new PacketCollector[] { in2, in3 }) {
			Message invite = (Message) in.nextResult(10000);
			assertNotNull(invite);
			assertEquals(roomId + "@conference.im.example", invite.getFrom());
		}
	}
}
