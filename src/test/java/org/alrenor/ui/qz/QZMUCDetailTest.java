/*
 * Runs a circle group chat against live test servers. A circle is created over HTTP from a second
 * session, the app comes online through Im, and a peer XMPP connection joins the room and posts a
 * message. The test walks from the chat tab into MucActivity and QZMUCDetail, kicks the member,
 * checks the invite screen and destroys the room. It then verifies the result on the circle
 * server, the XMPP server and the local room table. Static singletons are reset before the test,
 * and both XMPP sessions are closed after it.
 */
package org.alrenor.ui.qz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.common.fragment.CircleListTest;
import org.alrenor.ui.im.Im;
import org.alrenor.ui.im.muc.MucActivity;
import org.alrenor.ui.school.homework.HomeworkTeacherTest;
import org.alrenor.xmpp.XmppMuc;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The group chat of a circle (its room on the XMPP server, made by the circle server): a member's
 * message shows on the chat tab, whose row opens MucActivity and from it the room's detail
 * (QZMUCDetail, the room not being public). Its owner kicks the member, finds the member offered
 * again by the invite screen and, alone in the room, destroys it: the circle server drops the
 * group, the XMPP server the room and the local room table forgets it.
 */
@RunWith(RobolectricTestRunner.class)
public class QZMUCDetailTest {

	/**
	 * The circle member's own XMPP connection. It is a field so tearDown can disconnect it even
	 * when the test fails midway.
	 */
	private XMPPConnection peer;

	/**
	 * HttpTools and XmppMuc are made once and keep the application they first saw (XmppMuc its room
	 * table) until the app exits; a phone runs one application, the tests one per test.
	 */
	@Before
	public void useThisTestsApplication() {
		HomeworkTeacherTest.freshHttpTools();
		// Clearing XmppMuc's static instance forces the next use to build it afresh against this
		// test's room table.
		ReflectionHelpers.setStaticField(XmppMuc.class, "instance", null);
	}

	@After
	public void tearDown() {
		// peer stays null when the test fails before the member logs in.
		if (peer != null) {
			peer.disconnect();
		}
		// Ends the app's own IM session, which Im.online started.
		Im.offline();
	}

	@Test
	public void ownerKicksTheMemberIsOfferedItByTheInviteAndDestroysTheCircleRoom() throws Exception {
		// a circle of this test's own with the parent, made from the teacher's other phone
		String circles = "http://circle.schoolapp.example:18080/ibc-circle/mobile/circle/";
		String teacher = CircleListTest.session("13900000001", "teacher1");
		// The createCircle response carries the circle id and, in its first group, the group id
		// that names the XMPP room.
		JSONObject created = CircleListTest.call(teacher, circles + "createCircle", "name=Chess&userIds=u10002")
				.getJSONObject("data");
		final String circleId = created.getString("circleId");
		final String roomId = created.getJSONArray("groups").getJSONObject(0).getString("groupId");

		final BoXiao boxiao = Robolectric.buildActivity(BoXiao.class, Im.online("13900000001", "teacher1")).setup().get();
		final BxApplication app = BxApplication.getInstance();
		// a student asks to join: the push makes the teacher's app fetch its circles
		CircleListTest.call(CircleListTest.session("13900000003", "student1"), circles + "joinCircleRequest",
				"circleId=" + circleId + "&content=Me+too");
		// The room counts as known only when both the room table and the circle-group relation
		// table hold it.
		final IMMucRoomTable rooms = app.getSingletonManager().mucRoomTable;
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rooms.getRoom(roomId) != null && app.getSingletonManager().qzMucsRelationTable.getGroup(roomId) != null;
			}
		});
		// The member joins under its user id plus the IM domain. The text is made unique with
		// nanoTime, so a message from an earlier run cannot match the row search below.
		peer = Im.peer("u10002", "im10002pw");
		MultiUserChat room = new MultiUserChat(peer, roomId + "@conference.im.example");
		room.join("u10002" + Im.AT_DOMAIN);
		final String said = "Chess tonight? " + System.nanoTime();
		room.sendMessage(said);

		boxiao.findViewById(R.id.tab2).performClick();
		final ListView chats = (ListView) boxiao.findViewById(R.id.chatHistoryList);
		// A one-element array lets the anonymous Callable record the found position; -1 means not
		// found yet.
		final int[] row = { -1 };
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Builds each row view from the adapter and compares its content text; the last
				// matching row wins. The adapter may still be null right after the tab switch, and
				// the loop condition allows for that.
				for (int i = 0; chats.getAdapter() != null && i < chats.getAdapter().getCount(); i++) {
					View v = chats.getAdapter().getView(i, null, chats);
					if (said.equals(((TextView) v.findViewById(R.id.content)).getText().toString())) {
						row[0] = i;
					}
				}
				return row[0] >= 0;
			}
		});
		chats.performItemClick(null, row[0], 0);
		MucActivity muc = Robolectric.buildActivity(MucActivity.class, TestApp.nextStarted(boxiao, MucActivity.class))
				.setup().get();
		muc.findViewById(R.id.detail).performClick();
		final QZMUCDetail detail = Robolectric.buildActivity(QZMUCDetail.class, TestApp.nextStarted(muc, QZMUCDetail.class))
				.setup().get();

		// the owner and the parent, then the invite and remove tiles; the parent is kicked
		final GridView grid = (GridView) detail.findViewById(R.id.membersLv);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Four tiles are expected: the owner, the member, then the invite and remove
				// tiles.
				return grid.getAdapter() != null && grid.getAdapter().getCount() == 4;
			}
		});
		// Position 3, the remove tile, switches to remove mode. The click on position 1 then kicks
		// the member.
		grid.performItemClick(null, 3, 3);
		grid.performItemClick(null, 1, 1);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits until three tiles remain and the quit button is visible.
				return grid.getAdapter().getCount() == 3 && detail.findViewById(R.id.quit).getVisibility() == View.VISIBLE;
			}
		});

		// the invite screen offers the circle's members: the owner among the teachers, the parent
		grid.performItemClick(null, 1, 1); // leaves the remove mode
		// With the member's tile gone, the owner is at 0 and the invite tile moves to 1, so this
		// click opens InviteQzMemberToQzMuc.
		grid.performItemClick(null, 1, 1);
		final InviteQzMemberToQzMuc invite = Robolectric.buildActivity(InviteQzMemberToQzMuc.class,
				TestApp.nextStarted(detail, InviteQzMemberToQzMuc.class)).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ListView) invite.findViewById(R.id.choosedOtherGv)).getAdapter() != null;
			}
		});
		// The wait above only covers choosedOtherGv's adapter; the teacher list is read without a
		// wait of its own. Each list must hold exactly one person.
		assertEquals(1, ((ListView) invite.findViewById(R.id.choosedTeacherGv)).getAdapter().getCount());
		assertEquals(1, ((ListView) invite.findViewById(R.id.choosedOtherGv)).getAdapter().getCount());
		invite.finish();

		// quit asks for confirmation; pressing the positive button of the latest dialog confirms
		// destroying the room.
		detail.findViewById(R.id.quit).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.isFinishing();
			}
		});
		// RESULT_OK must go back to the caller, and the room must be gone from the local table.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertNull(rooms.getRoom(roomId));
		JSONObject list = CircleListTest.call(teacher, circles + "getCircleList", "userId=u10001");
		boolean found = false;
		for (int i = 0; i < list.getJSONArray("data").length(); i++) {
			JSONObject c = list.getJSONArray("data").getJSONObject(i);
			if (circleId.equals(c.getString("circleId"))) {
				found = true;
				assertEquals(0, c.getJSONArray("groups").length());
			}
		}
		// The circle must still be listed for the teacher, and its group list must be empty.
		assertTrue(found);
		// getRoomInfo on the peer connection must throw XMPPException for a destroyed room.
		// Returning normally fails the test.
		try {
			MultiUserChat.getRoomInfo(peer, roomId + "@conference.im.example");
			fail("the room is still on the XMPP server");
		} catch (XMPPException gone) {
		}
	}
}
