package org.alrenor.ui.im.roster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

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

/** Friend requests to the student (u10003): accepted or ignored on the "new friends" screen. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendsRecordTest {

	private XMPPConnection peer;

	@After
	public void tearDown() {
		if (peer != null) {
			peer.disconnect();
		}
		Im.offline();
	}

	/** The peer asks the student to be friends (subscribe with pre-approval, as the app does). */
	private PacketCollector request(String userId, String pwd) throws Exception {
		peer = Im.peer(userId, pwd);
		PacketCollector answers = peer.createPacketCollector(new PacketTypeFilter(Presence.class));
		for (Presence.Type t : new Presence.Type[] { Presence.Type.subscribe, Presence.Type.subscribed }) {
			Presence p = new Presence(t);
			p.setTo("u10003" + Im.D);
			peer.sendPacket(p);
		}
		return answers;
	}

	/** The request's row on the "new friends" screen, reached from the friends list. */
	private View requestRow(String name) {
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
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((IMFriendBean) list.getAdapter().getItem(i)).getType() == IMFriendBean.Type.NEWFRIEND) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
			}
		}
		final AddFriendsRecord record = Robolectric.buildActivity(AddFriendsRecord.class,
				TestApp.nextStarted(friends, AddFriendsRecord.class)).setup().get();
		final ListView requests = (ListView) record.findViewById(R.id.listView);
		final View[] row = new View[1];
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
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
		for (int i = 0; i < 10; i++) {
			Presence p = (Presence) answers.nextResult(10000);
			assertNotNull(p);
			if (p.getType() == type) {
				return p;
			}
		}
		throw new AssertionError("no " + type);
	}

	@Test
	public void acceptedRequestMakesThemFriends() throws Exception {
		PacketCollector answers = request("u10006", "im10006pw");
		requestRow("刘洋").findViewById(R.id.state).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // accept
		assertEquals("u10003" + Im.D, next(answers, Presence.Type.subscribed).getFrom().split("/")[0]);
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
	}

	@Test
	public void ignoredRequestIsRefused() throws Exception {
		PacketCollector answers = request("u10004", "im10004pw");
		requestRow("赵强").findViewById(R.id.state).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // ignore
		assertEquals("u10003" + Im.D, next(answers, Presence.Type.unsubscribed).getFrom().split("/")[0]);
	}
}
