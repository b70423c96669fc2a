/*
 * Signs the app in as one user through Im.online and connects a second user as peer, and the peer
 * creates a members-only room and invites the app's user. The peer then posts tip messages to the
 * room. After each step a TestApp.waitFor condition reads the app's own stored room from
 * mucRoomTable, not the server's state. The stored room must first show the peer as owner and the
 * app's user as member, then gain u10001 with voice, lose u10001 again, and finally be gone or
 * without voice. tearDown closes both connections so the next test starts without them.
 */
package org.alrenor.xmpp;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.TestApp;
import org.alrenor.ui.im.Im;
import org.alrenor.ui.im.Tip;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.utils.IMMsgUtils;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parent (u10002, the app) invited by the student (u10003) to a room; the room's tips. */
@RunWith(RobolectricTestRunner.class)
public class MucInviationProviderTest {

	/**
	 * Kept in a field so tearDown can disconnect it even when the test fails partway; it stays
	 * null if the test fails before Im.peer returns.
	 */
	private XMPPConnection peer;

	@After
	public void tearDown() {
		// Null when Im.online or Im.peer threw before the assignment, and then there is nothing to
		// disconnect.
		if (peer != null) {
			peer.disconnect();
		}
		Im.offline();
	}

	/**
	 * Looks the room up by its bare name, without the conference domain. Callers treat null as a
	 * room the app has not stored, or no longer stores.
	 */
	private static IMMUCBean stored(String roomId) {
		return BxApplication.getInstance().getSingletonManager().mucRoomTable.getRoom(roomId);
	}

	/**
	 * Sends a tip of the given type naming a single member. Its body is the JSON text from
	 * IMMsgUtils.buildMessageJson, so it reaches the app as an ordinary room message from the
	 * peer.
	 */
	private void tip(MultiUserChat room, Tip.TipType type, String member) throws Exception {
		Tip tip = new Tip("tip", Collections.singleton(member), type, "学习小组");
		Message m = room.createMessage();
		m.setBody(IMMsgUtils.buildMessageJson(IMMsgUtils.MucHelperMsgType.tip, tip).toString());
		room.sendMessage(m);
	}

	@Test
	public void invitationIsAcceptedAndRoomTipsChangeTheStoredMembers() throws Exception {
		Im.online("13900000002", "parent1");
		peer = Im.peer("u10003", "im10003pw");
		// The nanoTime suffix gives every run a new room name, so a room left on the server by an
		// earlier run cannot satisfy the conditions below.
		final String roomId = "inv" + System.nanoTime();
		MultiUserChat room = new MultiUserChat(peer, roomId + "@conference.im.example");
		room.create("u10003" + Im.AT_DOMAIN);
		org.jivesoftware.smackx.Form form = room.getConfigurationForm().createAnswerForm();
		form.setAnswer("muc#roomconfig_membersonly", true); // as the app makes its rooms
		room.sendConfigurationForm(form);
		room.invite("u10002" + Im.AT_DOMAIN, "join us");
		// The invitation is handled asynchronously, so the condition checks for null before
		// reading the owner and the member list.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				IMMUCBean r = stored(roomId);
				return r != null && "u10003".equals(r.getOwnerId()) && r.getMemberJids() != null
						&& r.getMemberJids().contains("u10002");
			}
		});

		// Only the tip tells the app about u10001; nothing joins the room on the server, so the
		// member list can change only through the tip handling.
		tip(room, Tip.TipType.inviteToMuc, "u10001");
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return stored(roomId).getMemberJids().contains("u10001");
			}
		});
		// Checked only after the condition above has passed, so voice is read from the room that
		// already holds the new member.
		assertEquals(true, stored(roomId).isVoice());

		tip(room, Tip.TipType.kickMember, "u10001");
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !stored(roomId).getMemberJids().contains("u10001");
			}
		});

		// The condition that follows passes whether the app drops the stored room or keeps it
		// without voice.
		tip(room, Tip.TipType.destroyMuc, "u10003");
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return stored(roomId) == null || !stored(roomId).isVoice();
			}
		});
	}
}
