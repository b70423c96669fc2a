/*
 * Checks the "new friends" screen, AddFriendsRecord, which lists incoming subscription requests
 * for the student. request opens a peer connection and sends the request before the student signs
 * in. requests then logs in and walks from the chat tab through Friends to that screen, and
 * requestRow polls for a row by its displayed name. The peer collectors show what the app
 * answered: next waits for one presence type, and got drains everything until a second passes
 * quietly. Every peer connection is kept in peers so that tearDown can disconnect them all before
 * Im.offline.
 */
package org.alrenor.ui.im.roster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.im.Im;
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

/** Friend requests to the student (u10003): they wait on the "new friends" screen until accepted or ignored. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendsRecordTest {

	/**
	 * Each connection opened by request is added here, so tearDown closes every peer a test
	 * created.
	 */
	private final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();

	@After
	public void tearDown() {
		for (XMPPConnection peer : peers) {
			peer.disconnect();
		}
		Im.offline();
	}

	/** The peer asks the student to be friends (subscribe with pre-approval, as the app does). */
	private PacketCollector request(String userId, String pwd) throws Exception {
		// The collector is created before anything is sent, so the student's later answers
		// (subscribed, unsubscribed) are all queued.
		XMPPConnection peer = Im.peer(userId, pwd);
		peers.add(peer);
		PacketCollector answers = peer.createPacketCollector(new PacketTypeFilter(Presence.class));
		// subscribe is sent first and subscribed second, each to the student's bare JID.
		for (Presence.Type t : new Presence.Type[] { Presence.Type.subscribe, Presence.Type.subscribed }) {
			Presence p = new Presence(t);
			p.setTo("u10003" + Im.AT_DOMAIN);
			peer.sendPacket(p);
		}
		return answers;
	}

	/** The list of the "new friends" screen, reached from the friends list. */
	private ListView requests() {
		// Called after request, so the student signs in with the requests already waiting.
		Intent main = Im.online("13900000003", "student1");
		BoXiao boxiao = Robolectric.buildActivity(BoXiao.class, main).setup().get();
		boxiao.findViewById(R.id.tab2).performClick();
		boxiao.findViewById(R.id.friends).performClick();
		Friends friends = Robolectric.buildActivity(Friends.class, TestApp.nextStarted(boxiao, Friends.class)).setup().get();
		final ListView list = (ListView) friends.findViewById(R.id.friends_lv);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		// Clicks the list entry of type NEWFRIEND, passing its real row view and position as the
		// list's own click would.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((IMFriendBean) list.getAdapter().getItem(i)).getType() == IMFriendBean.Type.NEWFRIEND) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
			}
		}
		final AddFriendsRecord record = Robolectric.buildActivity(AddFriendsRecord.class,
				TestApp.nextStarted(friends, AddFriendsRecord.class)).setup().get();
		return (ListView) record.findViewById(R.id.listView);
	}

	/** The request's row on the "new friends" screen. */
	private static View requestRow(final ListView requests, final String name) {
		final View[] row = new View[1];
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The adapter may still be null while the screen loads, so the loop condition
				// checks it each time; getView with a null convertView builds a fresh row, and if
				// two rows share the name the last one wins.
				for (int i = 0; requests.getAdapter() != null && i < requests.getAdapter().getCount(); i++) {
					View v = requests.getAdapter().getView(i, null, requests);
					if (name.equals(((android.widget.TextView) v.findViewById(R.id.name)).getText().toString())) {
						row[0] = v;
					}
				}
				return row[0] != null;
			}
		});
		return row[0];
	}

	private static Presence next(PacketCollector answers, Presence.Type type) {
		// Reads at most 10 presences, each awaited up to 10 seconds, and returns the first of the
		// wanted type. A subscribed arriving first fails the test, which lets the ignore case
		// prove the app never accepted: for example available, then unsubscribed, returns the
		// second packet.
		for (int i = 0; i < 10; i++) {
			Presence p = (Presence) answers.nextResult(10000);
			assertNotNull(p);
			if (p.getType() == type) {
				return p;
			}
			assertNotEquals(Presence.Type.subscribed, p.getType());
		}
		throw new AssertionError("no " + type);
	}

	/** The types of the presences the requester got, until none comes for a second. */
	private static List<Presence.Type> got(PacketCollector answers) {
		List<Presence.Type> types = new ArrayList<Presence.Type>();
		// nextResult returns null after one quiet second, which ends the loop; the collector is
		// left empty, so later reads see only newer packets.
		for (Presence p; (p = (Presence) answers.nextResult(1000)) != null;) {
			types.add(p.getType());
		}
		return types;
	}

	@Test
	public void requestsWaitForAcceptOrIgnore() throws Exception {
		PacketCollector accepted = request("u10006", "im10006pw");
		PacketCollector ignored = request("u10004", "im10004pw");
		ListView requests = requests();
		requestRow(requests, "赵强");
		requestRow(requests, "刘洋").findViewById(R.id.state).performClick();
		// Opening a row's state only shows the choice dialog, so nothing may have been accepted
		// yet; this call also drains the collector before the accept.
		assertFalse(got(accepted).contains(Presence.Type.subscribed));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // accept
		assertEquals("u10003" + Im.AT_DOMAIN, next(accepted, Presence.Type.subscribed).getFrom().split("/")[0]);
		// Acceptance must also reach the local friend table, which is polled until u10006 appears.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (IMFriendBean f : BxApplication.getInstance().getSingletonManager().friendTable.getFriends()) {
					if ("u10006".equals(f.getUserId())) {
						return true;
					}
				}
				return false;
			}
		});

		requestRow(requests, "赵强").findViewById(R.id.state).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // ignore
		assertEquals("u10003" + Im.AT_DOMAIN, next(ignored, Presence.Type.unsubscribed).getFrom().split("/")[0]);
	}

	@Test
	public void aRequestAfterTheLastOneWasDeletedIsListed() throws Exception {
		request("u10005", "im10005pw");
		final ListView requests = requests();
		TestApp.waitFor(() -> requests.getAdapter() != null && requests.getAdapter().getCount() > 0);
		// Long-clicks the first row and chooses delete until the list is hidden, at most five
		// rounds; idling the main looper lets the posted list update and visibility change happen
		// before the check.
		for (int i = 0; i < 5 && requests.getVisibility() == View.VISIBLE; i++) {
			requests.getOnItemLongClickListener().onItemLongClick(requests, null, 0, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // delete
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		// This request arrives while the student is online and the list is empty and hidden.
		request("u10101", "im10101pw");
		// Exactly one row is expected, the new request, and the list must be visible again.
		TestApp.waitFor(() -> requests.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, requests.getVisibility());
	}
}
