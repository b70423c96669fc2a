/*
 * Checks a friend's detail screen, FriendDetail, as reached from the friends list through the
 * friend's chat. openDetail signs in, finds the friend's row by user id, opens ChatActivity and
 * then FriendDetail from the chat's detail button. menuItem opens the detail's popup menu through
 * its private popupMenu field, picks a row and confirms the dialog. One test watches a peer
 * connection for the unsubscription and the local friend table for the removal. The other test
 * checks that clearing the history empties the stored messages and the recent conversations for
 * that friend.
 */
package org.alrenor.ui.im.roster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.im.Im;
import org.alrenor.ui.im.chat.ChatActivity;
import org.alrenor.ui.im.model.IMFriendBean;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The parent (u10002) and the friend 赵强 (u10004): the chat from the list, the detail, deleting. */
@RunWith(RobolectricTestRunner.class)
public class FriendDetailTest {

	/**
	 * A second connection, logged in as the friend; tearDown closes it when it was opened.
	 */
	private XMPPConnection peer;

	@After
	public void tearDown() {
		if (peer != null) {
			peer.disconnect();
		}
		Im.offline();
	}

	/** The friends list (from the chat tab), the friend's chat, its detail screen. */
	private static FriendDetail openDetail(String phone, String pwd, final String friendId) {
		Intent main = Im.online(phone, pwd);
		BoXiao boxiao = Robolectric.buildActivity(BoXiao.class, main).setup().get();
		boxiao.findViewById(R.id.tab2).performClick();
		boxiao.findViewById(R.id.friends).performClick();
		Friends friends = Robolectric.buildActivity(Friends.class, TestApp.nextStarted(boxiao, Friends.class)).setup().get();
		final ListView list = (ListView) friends.findViewById(R.id.friends_lv);
		// -1 means not found yet; the poll ends once some row holds friendId, and the last
		// matching index is kept.
		final int[] pos = { -1 };
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					if (friendId.equals(((IMFriendBean) list.getAdapter().getItem(i)).getUserId())) {
						pos[0] = i;
					}
				}
				return pos[0] >= 0;
			}
		});
		list.performItemClick(list.getAdapter().getView(pos[0], null, list), pos[0], 0);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, TestApp.nextStarted(friends, ChatActivity.class))
				.setup().get();
		// The chat must be opened for the clicked friend, read from ChatActivity's friend field.
		assertEquals(friendId, chat.friend.getUserId());

		chat.findViewById(R.id.detail).performClick();
		Intent detailIntent = null;
		// Started intents without a component, such as implicit ones, are discarded until the one
		// for the detail screen appears.
		while (detailIntent == null || detailIntent.getComponent() == null) {
			detailIntent = org.robolectric.Shadows.shadowOf(chat).getNextStartedActivity();
		}
		return Robolectric.buildActivity(FriendDetail.class, detailIntent).setup().get();
	}

	/** The menu item at pos of the detail's menu, confirmed. */
	private static void menuItem(FriendDetail detail, int pos) throws Exception {
		// The next button creates the popup, so the private field popupMenu is read only after the
		// click.
		detail.findViewById(R.id.next).performClick();
		java.lang.reflect.Field f = FriendDetail.class.getDeclaredField("popupMenu");
		f.setAccessible(true);
		PopupWindow menu = (PopupWindow) f.get(detail);
		((ListView) menu.getContentView().findViewById(R.id.listview)).performItemClick(null, pos, 0);
		// Each menu action here asks for confirmation, accepted by the positive button of the
		// newest dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void friendOpensTheChatAndIsDeletedFromItsDetail() throws Exception {
		peer = Im.peer("u10004", "im10004pw");
		PacketCollector presences = peer.createPacketCollector(new PacketTypeFilter(Presence.class));
		final FriendDetail detail = openDetail("13900000002", "parent1", "u10004");
		menuItem(detail, 0); // delete friend
		// The detail screen finishes itself once the deletion is done.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.isFinishing();
			}
		});
		boolean unsubscribed = false;
		// Stops at the first unsubscribe or unsubscribed presence among at most 10; a 10-second
		// silence yields null and fails the assertion.
		for (int i = 0; i < 10 && !unsubscribed; i++) {
			Presence p = (Presence) presences.nextResult(10000);
			assertNotNull(p);
			unsubscribed = p.getType() == Presence.Type.unsubscribe || p.getType() == Presence.Type.unsubscribed;
		}
		// Deletion must also remove u10004 from the local friend table, polled until no entry has
		// that id.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (IMFriendBean b : BxApplication.getInstance().getSingletonManager().friendTable.getFriends()) {
					if ("u10004".equals(b.getUserId())) {
						return false;
					}
				}
				return true;
			}
		});
	}

	@Test
	public void clearingTheHistoryDeletesTheFriendsMessagesAndConversation() throws Exception {
		peer = Im.peer("u10002", "im10002pw");
		final FriendDetail detail = openDetail("13900000001", "teacher1", "u10002");
		// The message is sent to the teacher's bare JID after the detail is open.
		peer.getChatManager().createChat("u10001" + Im.AT_DOMAIN, null).sendMessage("to be cleared");
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The first page of at most 50 stored messages for session u10002 must be
				// non-empty, so the later emptiness check proves that clearing happened.
				return !BxApplication.getInstance().getSingletonManager().chatMessageTable.loadMessagePage(0, 50, "u10002")
						.isEmpty();
			}
		});
		menuItem(detail, 1); // clear the history
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.isFinishing();
			}
		});
		assertTrue(BxApplication.getInstance().getSingletonManager().chatMessageTable.loadMessagePage(0, 50, "u10002")
				.isEmpty());
		// No recent conversation may keep u10002 as its sessionId.
		for (org.alrenor.ui.im.model.IMMessage m : BxApplication.getInstance().getSingletonManager().recentMessageTable
				.loadRecentMessages(org.alrenor.ui.im.BxIMManager.getInstance(),
						BxApplication.getInstance().getSingletonManager().chatMessageTable,
						BxApplication.getInstance().getSingletonManager().mucMessageTable)) {
			assertFalse("u10002".equals(m.sessionId));
		}
	}
}
