/*
 * Drives the group detail screen of a newly created room through Robolectric, while extra XMPP
 * connections act as the other members, then checks the local room and message tables and the
 * server's answers. openDetail builds the group screen from MucActivityTest.createGroup, follows
 * the detail button's started intent and returns the detail activity once it is ready. It also
 * records roomId, which stored, next and every test read afterwards. kick reads the private
 * members list by reflection to work out grid positions, and next narrows a peer's packet stream
 * to this room. tearDown closes any peer connections a test opened and takes the app offline.
 */
package org.alrenor.ui.im.muc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.ui.im.Im;
import org.alrenor.ui.im.model.IMMUCBean;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smackx.muc.MultiUserChat;
import android.widget.ListView;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.roster.Friends;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The group detail screen of a group the teacher (u10001) made with u10002 and u10003. */
@RunWith(RobolectricTestRunner.class)
public class MUCDetailTest {

	/**
	 * Peer connections are opened only by the tests that need them and stay null otherwise, which
	 * tearDown skips.
	 */
	private XMPPConnection peer2;
	private XMPPConnection peer3;
	/**
	 * Set by openDetail; it serves both as the room's local id and as the node of its conference
	 * JID.
	 */
	private String roomId;

	@After
	public void tearDown() {
		for (XMPPConnection c : new XMPPConnection[] { peer2, peer3 }) {
			if (c != null) {
				c.disconnect();
			}
		}
		Im.offline();
	}

	private MUCDetail openDetail() {
		// The nanoTime suffix, taken modulo 1000, gives a name such as "detail 417", so repeated
		// runs are less likely to produce rooms with the same name.
		Intent open = MucActivityTest.createGroup("detail " + System.nanoTime() % 1000);
		roomId = open.getStringExtra("mucBeanId");
		final MucActivity muc = Robolectric.buildActivity(MucActivity.class, open).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The click is made only once the button is enabled and both the user info and the
				// manager's bean for roomId are present.
				return muc.findViewById(R.id.detail).isEnabled() && BxApplication.getInstance().userInfo != null
						&& org.alrenor.ui.im.BxIMManager.getInstance().getMucBean(roomId) != null;
			}
		});
		muc.findViewById(R.id.detail).performClick();
		Intent next;
		// Started intents with no component are skipped, so the loop stops at the first explicit
		// activity intent, which is then built as the detail screen.
		while ((next = shadowOf(muc).getNextStartedActivity()).getComponent() == null) {
			// the permission requests the group screen makes first
		}
		final MUCDetail detail = Robolectric.buildActivity(MUCDetail.class, next).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A visible quit button is taken as the sign that the detail screen has finished
				// loading.
				return detail.findViewById(R.id.quit).getVisibility() == View.VISIBLE;
			}
		});
		return detail;
	}

	/**
	 * Reads the room row from the local room table; the quit tests expect it to be null once the
	 * room is gone.
	 */
	private static IMMUCBean stored(String roomId) {
		return BxApplication.getInstance().getSingletonManager().mucRoomTable.getRoom(roomId);
	}

	@Test
	public void notificationSwitchIsStored() {
		MUCDetail detail = openDetail();
		// The flag is captured before the click, so the wait can detect a change whichever way the
		// switch starts.
		final boolean before = stored(roomId).isMsgNotifiy();
		detail.findViewById(R.id.notifyBtn).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return stored(roomId).isMsgNotifiy() != before;
			}
		});
	}

	@Test
	public void clearingTheHistoryDeletesTheGroupsMessages() {
		final MUCDetail detail = openDetail();
		// Waiting for at least one stored message first means the later emptiness check cannot
		// pass just because the table started empty.
		TestApp.waitFor(new Callable<Boolean>() { // the invitation tip the new group starts with
			@Override
			public Boolean call() {
				return !BxApplication.getInstance().getSingletonManager().mucMessageTable.loadMessagePage(0, 10, roomId)
						.isEmpty();
			}
		});
		detail.findViewById(R.id.cleanMsgs).performClick();
		// The confirmation dialog must be accepted, and the activity finishing is taken as the
		// signal that the table can be checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.isFinishing();
			}
		});
		assertTrue(BxApplication.getInstance().getSingletonManager().mucMessageTable.loadMessagePage(0, 10, roomId)
				.isEmpty());
	}

	@Test
	public void ownerQuittingHandsTheGroupOverToAChosenMember() throws Exception {
		peer2 = Im.peer("u10002", "im10002pw");
		final MUCDetail detail = openDetail();
		// The peer joins with its bare JID as nick, and the collector then gathers groupchat
		// messages, so the tips sent when the owner quits reach it.
		new MultiUserChat(peer2, roomId + "@conference.im.example").join("u10002" + Im.AT_DOMAIN);
		PacketCollector tips = peer2.createPacketCollector(new MessageTypeFilter(Message.Type.groupchat));
		detail.findViewById(R.id.quit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// The chooser counts as ready once a shown dialog's list holds two entries, the
				// two remaining members.
				return d != null && d.isShowing() && d.getListView() != null && d.getListView().getAdapter() != null
						&& d.getListView().getAdapter().getCount() == 2;
			}
		});
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the row showing the expected display name, which the owner check below ties to
		// u10002; otherwise index 1 is taken.
		int pick = "李雷家长".equals(chooser.getListView().getAdapter().getItem(0).toString()) ? 0 : 1;
		shadowOf(chooser).clickOnItem(pick);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.isFinishing();
			}
		});
		// Quitting must remove the room from the local room table.
		assertEquals(null, stored(roomId));
		// The IQ queries the room's admin namespace for every item with owner affiliation, so the
		// reply lists the current owners.
		IQ owners = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns='http://jabber.org/protocol/muc#admin'><item affiliation='owner'/></query>";
			}
		};
		owners.setTo(roomId + "@conference.im.example");
		PacketCollector answer = peer2.createPacketCollector(new PacketIDFilter(owners.getPacketID()));
		peer2.sendPacket(owners);
		String xml = answer.nextResult(10000).toXML();
		// The new owner must be u10002, and u10001, who quit, must no longer be listed.
		assertTrue(xml, xml.contains("u10002" + Im.AT_DOMAIN) && !xml.contains("u10001" + Im.AT_DOMAIN));
		String seen = "";
		// Bodies are concatenated until both a grantOwner and a quitMuc tip have arrived, in
		// either order; each call to next fails the test after its own 20 second limit.
		while (!seen.contains("grantOwner") || !seen.contains("quitMuc")) {
			seen += next(tips).getBody();
		}
		// The escaped quotes show that ownerId sits inside JSON text nested within a string of the
		// body's own JSON.
		assertTrue(seen, seen.contains("\\\"ownerId\\\":\\\"u10002\\\""));
	}

	/** The owner's delete mode, then a tap on the member userId (the grid: owner, others, invite, delete). */
	@SuppressWarnings("unchecked")
	private static void kick(final MUCDetail detail, final String userId) throws Exception {
		// members is private, so reflection supplies the count and the order of the grid's member
		// cells.
		java.lang.reflect.Field f = MUCDetail.class.getDeclaredField("members");
		f.setAccessible(true);
		final List<org.alrenor.ui.im.model.IMFriendBean> members = (List<org.alrenor.ui.im.model.IMFriendBean>) f.get(detail);
		android.widget.GridView grid = (android.widget.GridView) detail.findViewById(R.id.membersLv);
		final int n = members.size();
		// Members fill cells 0 to n-1, the invite cell is n and the delete toggle is n+1; with
		// three members the delete toggle is cell 4.
		grid.performItemClick(null, n + 1, 0);
		for (int i = 0; i < n; i++) {
			if (userId.equals(members.get(i).getUserId())) {
				// In delete mode, a tap on the matching member's cell is what removes that member.
				grid.performItemClick(null, i, 0);
			}
		}
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				java.lang.reflect.Field f = MUCDetail.class.getDeclaredField("members");
				f.setAccessible(true);
				// The field is read again on every poll, and its shrinking to n-1 confirms that
				// the kick went through.
				return ((List<?>) f.get(detail)).size() == n - 1;
			}
		});
		grid.performItemClick(null, n + 1, 0); // leaves delete mode
	}

	/** The next message about this room (other tests' rooms and kicks, stored while away, may come first). */
	private Message next(PacketCollector in) {
		// A single 20 second deadline covers all the reads, and each read waits up to one second.
		long end = System.currentTimeMillis() + 20000;
		Message m = null;
		// Messages whose XML lacks roomId belong to other rooms and are dropped.
		while (m == null || !m.toXML().contains(roomId)) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(android.os.Looper.getMainLooper()).idle(); // the dialog's button answers through the looper
			m = (Message) in.nextResult(1000);
		}
		return m;
	}

	@Test
	public void ownerKicksAMemberWhoIsToldAndInvitesThemBack() throws Exception {
		// The chat-type collector is created before the kick, so the notice cannot arrive unseen.
		peer3 = Im.peer("u10003", "im10003pw");
		PacketCollector in = peer3.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		final MUCDetail detail = openDetail();
		kick(detail, "u10003");
		Message told = next(in);
		// The notice must come from u10001 with any resource, and its body must name both the
		// kicked user and the room id.
		assertTrue(told.getFrom().startsWith("u10001" + Im.AT_DOMAIN) && told.getBody().equals("kick u10003 from muc:" + roomId));
		assertFalse(stored(roomId).getMemberJids().contains("u10003"));

		PacketCollector invites = peer3.createPacketCollector(
				new PacketExtensionFilter("x", "http://jabber.org/protocol/muc#user"));
		android.widget.GridView grid = (android.widget.GridView) detail.findViewById(R.id.membersLv);
		// After the kick, the grid holds owner, u10002 and then invite, so the invite cell is
		// position 2.
		grid.performItemClick(null, 2, 0); // owner, u10002, then the invite cell
		Intent choose = TestApp.nextStarted(detail, Friends.class);
		final Friends friends = Robolectric.buildActivity(Friends.class, choose).setup().get();
		final ListView list = (ListView) friends.findViewById(R.id.friends_lv);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		// Only u10003's row is tapped, which makes it the sole chosen friend.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("u10003".equals(((IMFriendBean) list.getAdapter().getItem(i)).getUserId())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
			}
		}
		friends.findViewById(R.id.friends_bottom_sure).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The invitation must come from the room's JID, which shows the server relayed it to
		// u10003.
		assertEquals(roomId + "@conference.im.example", next(invites).getFrom());
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return friends.isFinishing();
			}
		});
		// The re-invite must add u10003 back to the stored member list.
		assertTrue(stored(roomId).getMemberJids().contains("u10003"));
	}

	@Test
	public void ownerLeftAloneDestroysTheRoom() throws Exception {
		peer2 = Im.peer("u10002", "im10002pw");
		final MUCDetail detail = openDetail();
		// Kicking both other members leaves the owner alone, so the quit has no one to hand the
		// room over to.
		kick(detail, "u10002");
		kick(detail, "u10003");
		detail.findViewById(R.id.quit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.isFinishing();
			}
		});
		assertEquals(null, stored(roomId));
		org.jivesoftware.smack.XMPPException gone = null;
		try {
			// Asked as peer2, the room info lookup must throw an XMPPException carrying an XMPP
			// error once the room no longer exists.
			MultiUserChat.getRoomInfo(peer2, roomId + "@conference.im.example");
		} catch (org.jivesoftware.smack.XMPPException e) {
			gone = e;
		}
		assertTrue(gone != null && gone.getXMPPError() != null);
	}
}
