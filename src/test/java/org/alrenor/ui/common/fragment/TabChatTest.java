/*
 * Drives the chat tab of the main screen through a real XMPP round trip. helloFromPeer logs the
 * teacher in with Im.online, opens tab2 and connects a second client as u10002, which sends a chat
 * message. It then waits for the app's delivery receipt and for the recent-conversation list to
 * hold exactly one row. Both tests start from that helper and read the boxiao, list and peer
 * fields it fills. tearDown disconnects the peer and calls Im.offline, so each test logs in
 * afresh.
 */
package org.alrenor.ui.common.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.im.Im;
import org.alrenor.ui.im.chat.ChatActivity;
import org.alrenor.xmpp.receipt.Received;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Recent conversations on the chat tab: a message from another user (parent u10002) to the teacher. */
@RunWith(RobolectricTestRunner.class)
public class TabChatTest {

	/**
	 * Second client; set in helloFromPeer, so it is still null if a test stops before connecting,
	 * which is why tearDown checks it.
	 */
	private XMPPConnection peer;
	private BoXiao boxiao;
	private ListView list;

	@After
	public void tearDown() {
		if (peer != null) {
			peer.disconnect();
		}
		// Runs even when peer is null, so the app's IM state does not carry over to the next test.
		Im.offline();
	}

	/** Teacher on the chat tab; the peer says hello; returns the peer's hello, receipted. */
	private Message helloFromPeer() throws Exception {
		Intent main = Im.online("13900000001", "teacher1");
		boxiao = Robolectric.buildActivity(BoXiao.class, main).setup().get();
		boxiao.findViewById(R.id.tab2).performClick();
		list = (ListView) boxiao.findViewById(R.id.chatHistoryList);
		peer = Im.peer("u10002", "im10002pw");
		// The collector is made before sending so that the receipt, which can arrive at once, is
		// not missed; it keeps only chat-type messages.
		PacketCollector inbox = peer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		// Addressed to the teacher's bare JID, built as u10001 plus the shared domain suffix.
		Message hello = new Message("u10001" + Im.AT_DOMAIN, Message.Type.chat);
		hello.setBody("hello teacher");
		peer.sendPacket(hello);
		// Waits up to 10000 ms; the first chat message back is the app's receipt, or null if none
		// came, which the next line fails on.
		Message receipt = (Message) inbox.nextResult(10000);
		assertNotNull(receipt);
		// The receipt's id must equal this hello's packet id, so the app acknowledged this message
		// and not some other one.
		assertEquals(hello.getPacketID(), ((Received) receipt.getExtension("received", "urn:xmpp:receipts")).getId());
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The adapter can still be null before the tab first loads; one row is the
				// conversation with u10002.
				return list.getAdapter() != null && list.getAdapter().getCount() == 1;
			}
		});
		return hello;
	}

	@Test
	public void messageShowsWithAnUnreadBadgeAndOpensTheChat() throws Exception {
		helloFromPeer();
		TextView badge = (TextView) boxiao.findViewById(R.id.tab2_badge);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// One unread message gives the badge text 1.
		assertEquals("1", badge.getText().toString());

		// Clicks position 0 with no view; the list's item listener gets only the position.
		list.performItemClick(null, 0, 0);
		Intent open = TestApp.nextStarted(boxiao, ChatActivity.class);
		assertEquals("u10002", ((org.alrenor.ui.im.model.IMFriendBean) open.getSerializableExtra("friend")).getUserId());
		// The unread count travels to the chat screen; the default 0 would mean the extra was not
		// passed.
		assertEquals(1, open.getIntExtra("unReadCnt", 0));
	}

	@Test
	public void longPressDeletesTheConversation() throws Exception {
		helloFromPeer();
		// Calls the long-click listener directly for position 0 with a null view.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Ends only when the row is gone, the badge is hidden and the recent-message
				// table, loaded together with the chat and room tables, is empty, so the deletion
				// reached storage as well as the screen.
				return list.getAdapter().getCount() == 0 && boxiao.findViewById(R.id.tab2_badge).getVisibility() != View.VISIBLE
						&& BxApplication.getInstance().getSingletonManager().recentMessageTable
								.loadRecentMessages(org.alrenor.ui.im.BxIMManager.getInstance(),
										BxApplication.getInstance().getSingletonManager().chatMessageTable,
										BxApplication.getInstance().getSingletonManager().mucMessageTable)
								.isEmpty();
			}
		});
	}
}
