/*
 * Drives group chats end to end. createGroup logs the teacher in, opens the chat tab's menu, ticks
 * both friends, names the group and returns the group screen's intent, and MUCDetailTest and
 * MUCListTest reuse it. Peer connections for u10002 and u10003 join the room or collect packets,
 * so each test checks what the server actually delivered alongside what the app stored and
 * displayed. openRoomWithPeer bundles creating a room, opening its screen and joining u10002, and
 * hands back the room and its collector through one-element arrays. tearDown disconnects any peers
 * and takes the app offline.
 */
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
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smackx.muc.MultiUserChat;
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

	/**
	 * Peer connections are opened per test as needed, and tearDown skips the null ones.
	 */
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
		// The menu is a private field of the chat tab fragment, read by reflection; if there is no
		// chat tab, the helper throws an AssertionError.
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
		// Im.online returns the main screen's intent for this account.
		Intent main = Im.online("13900000001", "teacher1");
		BoXiao boxiao = Robolectric.buildActivity(BoXiao.class, main).setup().get();
		// tab2 selects the chat tab, whose menu button shows the popup.
		boxiao.findViewById(R.id.tab2).performClick();
		boxiao.findViewById(R.id.menu).performClick();
		PopupWindow menu = popupOf(boxiao);
		((ListView) menu.getContentView().findViewById(R.id.listview)).performItemClick(null, 1, 0);
		Intent choose = TestApp.nextStarted(boxiao, Friends.class);
		// The friends screen must be opened in choose mode.
		assertTrue(choose.getBooleanExtra("chooseFriends", false));
		final Friends friends = Robolectric.buildActivity(Friends.class, choose).setup().get();
		final ListView list = (ListView) friends.findViewById(R.id.friends_lv);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only FRIEND rows are counted, so other row types in the list cannot make up the
				// expected two.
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
				// Every friend row is tapped, which selects both u10002 and u10003.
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
				// Once the friends screen is finishing, the group screen's intent can be read.
				return friends.isFinishing();
			}
		});
		return TestApp.nextStarted(friends, MucActivity.class);
	}

	@Test
	public void groupMadeFromTwoFriendsInvitesBoth() throws Exception {
		peer2 = Im.peer("u10002", "im10002pw");
		peer3 = Im.peer("u10003", "im10003pw");
		// The collectors exist before the group is created, so neither invitation can be missed.
		PacketExtensionFilter invites = new PacketExtensionFilter("x", "http://jabber.org/protocol/muc#user");
		PacketCollector in2 = peer2.createPacketCollector(invites);
		PacketCollector in3 = peer3.createPacketCollector(invites);

		Intent open = createGroup("班级群");
		String roomId = open.getStringExtra("mucBeanId");
		// newCreated marks the intent as opening a room that was just made.
		assertTrue(open.getBooleanExtra("newCreated", false));
		for (PacketCollector in : new PacketCollector[] { in2, in3 }) {
			Message invite;
			do { // invitations of other tests' rooms may come first, stored while the user was away
				// nextResult returns null after 10 seconds without a packet, which fails
				// assertNotNull; otherwise the loop continues until the sender is this room's JID.
				invite = (Message) in.nextResult(10000);
				assertNotNull(invite);
			} while (!invite.getFrom().equals(roomId + "@conference.im.example"));
		}
	}

	@Test
	public void groupChatTextWithAMentionGoesToTheRoomAndRepliesAreStored() throws Exception {
		peer2 = Im.peer("u10002", "im10002pw");
		Intent open = createGroup("家长群");
		final String roomId = open.getStringExtra("mucBeanId");
		final MucActivity muc = Robolectric.buildActivity(MucActivity.class, open).setup().get();
		MultiUserChat room = new MultiUserChat(peer2, roomId + "@conference.im.example");
		room.join("u10002" + Im.AT_DOMAIN); // the app's nick rule: the bare JID
		PacketCollector in = peer2.createPacketCollector(new MessageTypeFilter(Message.Type.groupchat));

		((EditText) muc.findViewById(R.id.msgEt)).append("@");
		// Typing @ into the input is what makes the group screen start the member chooser.
		Intent choose = TestApp.nextStarted(muc, ChooseMucMemberToReply.class);
		final ChooseMucMemberToReply chooser = Robolectric.buildActivity(ChooseMucMemberToReply.class, choose).setup().get();
		final ListView members = (ListView) chooser.findViewById(R.id.listView);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The chooser is ready at three rows: the owner and both invited friends.
				return members.getAdapter() != null && members.getAdapter().getCount() == 3;
			}
		});
		for (int i = 0; i < 3; i++) {
			android.view.View row = members.getAdapter().getView(i, null, members);
			// The row showing the expected display name is the member to mention.
			if ("李雷家长".equals(((android.widget.TextView) row.findViewById(R.id.name)).getText().toString())) {
				members.performItemClick(null, i, 0);
			}
		}
		// Robolectric does not pass the chooser's result back on its own, so it is delivered to
		// the group screen explicitly.
		shadowOf(muc).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The chosen name must appear in the input before more text is appended.
				return ((EditText) muc.findViewById(R.id.msgEt)).getText().toString().contains("李雷家长");
			}
		});
		((EditText) muc.findViewById(R.id.msgEt)).append("hello");
		muc.findViewById(R.id.send).performClick();
		Message said = null;
		// At most five messages are read, skipping any body that is null or does not end with
		// hello.
		for (int i = 0; i < 5 && (said == null || said.getBody() == null || !said.getBody().endsWith("hello")); i++) {
			said = (Message) in.nextResult(10000); // the room's history (the invitation tip) comes first
		}
		assertTrue(said.getBody(), said.getBody().startsWith("@李雷家长") && said.getBody().endsWith("hello"));
		// The sender is the room JID followed by a slash and the nick, which is u10001's bare JID.
		assertEquals(roomId + "@conference.im.example/u10001" + Im.AT_DOMAIN, said.getFrom());

		// The peer's reply must land in the local table with u10002 as its sender.
		room.sendMessage("hi all");
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (org.alrenor.ui.im.model.IMMessage m : org.alrenor.BxApplication.getInstance().getSingletonManager()
						.mucMessageTable.loadMessagePage(0, 50, roomId)) {
					if ("hi all".equals(m.txt) && "u10002".equals(m.msgSenderId)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void faceDeleteKeyAfterALoneClosingBracketRemovesOneCharacter() {
		MucActivity muc = Robolectric.buildActivity(MucActivity.class, createGroup("表情群")).setup().get();
		muc.findViewById(R.id.faceBtn).performClick();
		final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) muc.findViewById(R.id.face_pager);
		// The pager having a child means the face grid is ready to be tapped.
		TestApp.waitFor(() -> pager.getChildCount() > 0);
		EditText edit = (EditText) muc.findViewById(R.id.msgEt);
		// "ok]" with the cursor at 3 leaves a closing bracket before the cursor with no opening
		// bracket to pair with.
		edit.setText("ok]");
		// Position maxCacheSize on the first page is the delete key, and the assertion expects
		// only the bracket to go, leaving "ok".
		edit.setSelection(3);
		((android.widget.GridView) pager.getChildAt(0)).performItemClick(null,
				org.alrenor.ui.common.gif.FaceManager.maxCacheSize, 0);
		assertEquals("ok", edit.getText().toString());
	}

	@Test
	public void ownGroupMessageIsRevokedWithATipToTheRoom() throws Exception {
		peer2 = Im.peer("u10002", "im10002pw");
		Intent open = createGroup("撤回群");
		final MucActivity muc = Robolectric.buildActivity(MucActivity.class, open).setup().get();
		// peer2 joins and collects groupchat messages, so it sees both the sent message and the
		// revoke tip.
		MultiUserChat room = new MultiUserChat(peer2, open.getStringExtra("mucBeanId") + "@conference.im.example");
		room.join("u10002" + Im.AT_DOMAIN);
		PacketCollector in = peer2.createPacketCollector(new MessageTypeFilter(Message.Type.groupchat));
		((EditText) muc.findViewById(R.id.msgEt)).setText("oops all");
		muc.findViewById(R.id.send).performClick();
		Message said;
		// The loop reads until the exact body arrives and keeps that message for its packet id.
		do {
			said = (Message) in.nextResult(10000);
			assertNotNull(said);
		} while (!"oops all".equals(said.getBody()));

		final ListView list = ((org.alrenor.ui.common.pulltorefresh.PullToRefreshListView) muc.findViewById(R.id.listView))
				.getRefreshableView();
		final android.view.View[] mine = new android.view.View[1];
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Scans rows for the sender-side text view whose tag is the message with that
				// text.
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					android.view.View t = list.getAdapter().getView(i, null, list).findViewById(R.id.myTxtView);
					if (t != null && t.getTag() instanceof org.alrenor.ui.im.model.IMMessage
							&& "oops all".equals(((org.alrenor.ui.im.model.IMMessage) t.getTag()).txt)) {
						mine[0] = t;
					}
				}
				return mine[0] != null;
			}
		});
		// A long press on the user's own message opens its item dialog.
		mine[0].performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // copy, delete, revoke
		Message tip;
		do {
			tip = (Message) in.nextResult(10000);
			assertNotNull(tip);
		} while (tip.getBody() == null || !tip.getBody().contains("revokeMsg"));
		// The tip must carry the packet id of the message it revokes.
		assertTrue(tip.getBody(), tip.getBody().contains(said.getPacketID()));
	}

	/** The group screen of a new room that u10002 (peer2) has joined; in: the room's messages as peer2 gets them. */
	private MucActivity openRoomWithPeer(String name, MultiUserChat[] room, PacketCollector[] in) throws Exception {
		// Assigns peer2, so tearDown closes this connection.
		peer2 = Im.peer("u10002", "im10002pw");
		Intent open = createGroup(name);
		final MucActivity muc = Robolectric.buildActivity(MucActivity.class, open).setup().get();
		room[0] = new MultiUserChat(peer2, open.getStringExtra("mucBeanId") + "@conference.im.example");
		room[0].join("u10002" + Im.AT_DOMAIN);
		in[0] = peer2.createPacketCollector(new MessageTypeFilter(Message.Type.groupchat));
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Callers are given the screen only after its multiUserChat field has been set.
				return muc.multiUserChat != null;
			}
		});
		return muc;
	}

	@Test
	public void fileChosenInTheBrowserIsUploadedAndSentToTheRoom() throws Exception {
		MultiUserChat[] room = new MultiUserChat[1];
		PacketCollector[] in = new PacketCollector[1];
		MucActivity muc = openRoomWithPeer("文件群", room, in);
		// Im.tool and Im.pickInBrowser act on the started file browser with a folder name, a file
		// name and its text, and the checks below expect a file named roster.txt holding that
		// text.
		Im.tool(muc, 2);
		Im.pickInBrowser(muc, TestApp.nextStarted(muc, org.alrenor.ui.file.LocaleFileMain.class), "mucdocs", "roster.txt",
				"class roster");

		org.alrenor.ui.file.BXFile sent = null; // the room's history (the invitation tip) comes first
		long end = System.currentTimeMillis() + 20000;
		// Polls in 200 ms steps for up to 20 seconds, idling the main looper each round so work
		// posted to it can run; only bodies containing a "file" key are parsed.
		while (sent == null && System.currentTimeMillis() < end) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Message m = (Message) in[0].nextResult(200);
			if (m != null && m.getBody() != null && m.getBody().contains("\"file\"")) {
				sent = (org.alrenor.ui.file.BXFile) org.alrenor.utils.IMMsgUtils
						.parseMessageJson(new org.json.JSONObject(m.getBody()));
			}
		}
		assertEquals("roster.txt", sent.getFileName());
		// The bytes fetched back from the sent URL must be the text the browser was given.
		assertEquals("class roster", new String(Im.download(sent.getUrl()), "UTF-8"));
	}

	@Test
	public void fileFromAMemberIsShownOpenedAndDownloaded() throws Exception {
		MultiUserChat[] room = new MultiUserChat[1];
		PacketCollector[] in = new PacketCollector[1];
		final MucActivity muc = openRoomWithPeer("资料群", room, in);
		// The upload returns the URL that the file message then points at.
		String url = Im.upload("agenda.txt", "text/plain", "parents agenda".getBytes("UTF-8"));
		// 14 is the UTF-8 byte length of "parents agenda": seven letters, one space and six
		// letters.
		org.alrenor.ui.file.BXFile file = new org.alrenor.ui.file.BXFile.UrlBuilder("mf1", "agenda.txt", 14, null,
				org.alrenor.ui.file.BXFile.FileState.UNLOAD, url).build();
		Message m = room[0].createMessage();
		// The body is the JSON the app builds for a file message, sent into the room by the peer.
		m.setBody(org.alrenor.utils.IMMsgUtils.buildMessageJson(org.alrenor.utils.IMMsgUtils.MucHelperMsgType.file, file)
				.toString());
		room[0].sendMessage(m);

		final ListView list = ((org.alrenor.ui.common.pulltorefresh.PullToRefreshListView) muc.findViewById(R.id.listView))
				.getRefreshableView();
		final android.view.View[] row = new android.view.View[1];
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					android.view.View r = list.getAdapter().getView(i, null, list);
					android.view.View v = r.findViewById(R.id.hisFileView);
					// A visible hisFileView whose name is agenda.txt identifies the received file
					// row.
					if (v != null && v.getVisibility() == android.view.View.VISIBLE
							&& "agenda.txt".equals(((android.widget.TextView) r.findViewById(R.id.hisFileName)).getText().toString())) {
						row[0] = v;
					}
				}
				return row[0] != null;
			}
		});
		// The row's tag holds the message the row shows.
		org.alrenor.ui.im.model.IMMessage shown = (org.alrenor.ui.im.model.IMMessage) row[0].getTag();
		assertEquals("u10002", shown.msgSenderId);
		boolean stored = false;
		for (org.alrenor.ui.im.model.IMMessage x : org.alrenor.BxApplication.getInstance().getSingletonManager()
				.mucMessageTable.loadMessagePage(0, 50, shown.sessionId)) {
			// The OR-assignment keeps the flag true once any stored row matches.
			stored |= x.bxFile != null && "agenda.txt".equals(x.bxFile.getFileName()) && "u10002".equals(x.msgSenderId);
		}
		assertTrue(stored);
		// Tapping the file row starts the file viewer.
		row[0].performClick();
		Intent open = TestApp.nextStarted(muc, org.alrenor.ui.im.chat.ChatFileViewer.class);
		org.alrenor.ui.im.chat.ChatFileViewer viewer = Robolectric.buildActivity(org.alrenor.ui.im.chat.ChatFileViewer.class,
				open).setup().get();
		Im.storage();
		viewer.findViewById(R.id.fileOpBtn).performClick();
		// Im.received is given the name stem and 14 bytes, which match what was uploaded.
		assertEquals("parents agenda", Im.received("agenda", 14));
	}
}
