/*
 * Checks that the add-friend screen sends a real roster subscription request through XMPP. A
 * second XMPPConnection logs in as the user being asked and queues every Presence it receives. The
 * app side signs in through Im and its screens are walked by clicks and by building each started
 * activity. Each test searches, keeps the profile screen's intent, and hands a RESULT_OK back to
 * AddFriend as that screen would. It then reads the peer's queue until a subscribe from the
 * signed-in account arrives. The field peer carries the connection to tearDown, and Im.offline
 * ends the app's session after every test.
 */
package org.alrenor.ui.im.roster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.Serializable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.BaseUser;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.im.Im;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The student (u10003) finds the parent (u10002) by phone number and asks to be friends. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendTest {

	/**
	 * Set by each test to the collecting side's connection; it stays null if a test fails before
	 * opening it, hence the null check in tearDown.
	 */
	private XMPPConnection peer;

	@After
	public void tearDown() {
		if (peer != null) {
			peer.disconnect();
		}
		Im.offline();
	}

	@Test
	public void userFoundByPhoneIsAskedToBeAFriend() throws Exception {
		peer = Im.peer("u10002", "im10002pw");
		// The collector is created before the app comes online so that nothing sent during login
		// or by the request is missed; it queues only packets received from this point on.
		PacketCollector presences = peer.createPacketCollector(new PacketTypeFilter(Presence.class));
		Intent main = Im.online("13900000003", "student1");
		BoXiao boxiao = Robolectric.buildActivity(BoXiao.class, main).setup().get();
		boxiao.findViewById(R.id.tab2).performClick();
		boxiao.findViewById(R.id.menu).performClick();
		PopupWindow menu = null;
		// The chat tab's popup menu lives in the private field popDialog of the TabChat fragment
		// and is read by reflection; without an attached TabChat, menu stays null and the item
		// click below throws.
		for (android.support.v4.app.Fragment f : boxiao.getSupportFragmentManager().getFragments()) {
			if (f instanceof org.alrenor.ui.common.fragment.TabChat) {
				java.lang.reflect.Field pop = f.getClass().getDeclaredField("popDialog");
				pop.setAccessible(true);
				menu = (PopupWindow) pop.get(f);
			}
		}
		((ListView) menu.getContentView().findViewById(R.id.listview)).performItemClick(null, 0, 0); // add friend
		// AddFriend is not launched by Robolectric itself; it is built from the intent that
		// TestApp.nextStarted returns for boxiao, so it gets the same extras the menu gave it.
		final AddFriend add = Robolectric.buildActivity(AddFriend.class, TestApp.nextStarted(boxiao, AddFriend.class))
				.setup().get();
		((EditText) add.findViewById(R.id.af_et)).setText("13900000002");
		add.findViewById(R.id.af_search).performClick();
		// A one-element array lets the anonymous Callable store the intent, since captured locals
		// must be effectively final; once set, later polls keep it.
		final Intent[] detail = new Intent[1];
		TestApp.waitFor(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				// other screens (the start's update check) may open first: only the profile counts
				Intent next = Shadows.shadowOf(add).getNextStartedActivity();
				if (next != null && next.getComponent() != null
						&& next.getComponent().getClassName().endsWith(".BaseUserDetail")) {
					detail[0] = next;
				}
				return detail[0] != null;
			}
		});
		// The filter only matched the class name's suffix, so this pins the full package.
		assertEquals("org.alrenor.ui.baseuser.BaseUserDetail", detail[0].getComponent().getClassName());
		BaseUser found = (BaseUser) detail[0].getSerializableExtra("contact");
		assertEquals("u10002", found.getUserId());

		// the contact's detail screen answers "add" with the contact
		Shadows.shadowOf(add).receiveResult(detail[0], Activity.RESULT_OK,
				new Intent().putExtra("BaseContact", (Serializable) found));
		Presence p;
		// Other presences, such as the app's availability after login, are skipped; each wait is
		// at most 10 seconds, and a null means none came, so assertNotNull fails the test.
		do {
			p = (Presence) presences.nextResult(10000);
			assertNotNull(p);
		} while (p.getType() != Presence.Type.subscribe);
		// getFrom is a full JID with a resource after '/', so the first split part is the bare JID
		// to compare.
		assertEquals("u10003" + Im.AT_DOMAIN, p.getFrom().split("/")[0]);
	}

	/** The next subscription request the peer gets; answered with a refusal, so no friendship stays behind. */
	private static Presence subscribe(PacketCollector presences) {
		// Before each wait the main looper is idled, so work the app posted to the UI thread, such
		// as sending the request, runs before the collector is read; each wait allows 20 seconds.
		Presence p;
		do {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			p = (Presence) presences.nextResult(20000);
			assertNotNull(p);
		} while (p.getType() != Presence.Type.subscribe);
		return p;
	}

	@Test
	public void aSchoolContactIsAskedAndThenFoundByName() throws Exception {
		peer = Im.peer("u10004", "im10004pw");
		// In Smack's manual mode the peer's roster answers no subscription requests itself, so
		// each request stays a plain packet in the collector.
		peer.getRoster().setSubscriptionMode(org.jivesoftware.smack.Roster.SubscriptionMode.manual);
		PacketCollector presences = peer.createPacketCollector(new PacketTypeFilter(Presence.class));
		// The returned intent is not needed here, since AddFriend is built directly below.
		Im.online("13900000001", "teacher1");
		final AddFriend add = Robolectric.buildActivity(AddFriend.class,
				new Intent(BxApplication.getInstance(), AddFriend.class)).setup().get(); // as the chat tab's menu opens it
		add.findViewById(R.id.af_from_bx).performClick(); // the teacher's school contacts
		org.alrenor.ui.school.contact.Contact4Teacher contacts = Robolectric.buildActivity(
				org.alrenor.ui.school.contact.Contact4Teacher.class,
				TestApp.nextStarted(add, org.alrenor.ui.school.contact.Contact4Teacher.class)).setup().get();
		final android.view.View teachers = contacts.findViewById(R.id.realContent);
		// The school contacts load in the background, so the test polls until ContactTest.names
		// finds at least one name.
		TestApp.waitFor(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !org.alrenor.ui.school.contact.ContactTest.names(teachers).isEmpty();
			}
		});
		android.view.ViewGroup deps = (android.view.ViewGroup) teachers.findViewById(R.id.deps_ll);
		for (int i = 0; i < deps.getChildCount(); i++) { // a department: its box, its name
			android.view.ViewGroup dep = (android.view.ViewGroup) deps.getChildAt(i);
			// Each department's last child is taken as its name label, and only the one reading
			// "Mathematics" is clicked, before SmsTest.pick selects the contact inside it.
			android.widget.TextView name = (android.widget.TextView) dep.getChildAt(dep.getChildCount() - 1);
			if ("Mathematics".equals(name.getText().toString())) {
				name.performClick();
			}
		}
		org.alrenor.ui.school.sms.SmsTest.pick(teachers, "赵强");
		contacts.findViewById(R.id.sure).performClick();
		Presence asked = subscribe(presences);
		assertEquals("u10001" + Im.AT_DOMAIN, asked.getFrom().split("/")[0]);
		// The refusal goes to the bare JID, so the second search below starts from a contact that
		// has not accepted and must send a fresh subscribe.
		Presence no = new Presence(Presence.Type.unsubscribed);
		no.setTo(asked.getFrom().split("/")[0]);
		peer.sendPacket(no);

		((EditText) add.findViewById(R.id.af_et)).setText("赵强");
		add.findViewById(R.id.af_search).performClick();
		final Intent[] next = new Intent[1];
		TestApp.waitFor(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent i = Shadows.shadowOf(add).getNextStartedActivity();
				// not the permission requests nor the update check the start may open first
				boolean profile = i != null && i.getComponent() != null && i.getComponent().getClassName().endsWith(".BaseUserDetail");
				// A later poll that drains some other intent does not drop a profile intent
				// already found.
				next[0] = profile ? i : next[0];
				return next[0] != null;
			}
		});
		Intent detail = next[0];
		assertEquals("org.alrenor.ui.baseuser.BaseUserDetail", detail.getComponent().getClassName());
		BaseUser found = (BaseUser) detail.getSerializableExtra("contact");
		assertEquals("u10004", found.getUserId());
		Shadows.shadowOf(add).receiveResult(detail, Activity.RESULT_OK,
				new Intent().putExtra("BaseContact", (Serializable) found));
		// The second request comes from the same teacher account, u10001.
		assertEquals("u10001" + Im.AT_DOMAIN, subscribe(presences).getFrom().split("/")[0]);
		// The same unsubscribed packet is sent again to answer the second request.
		peer.sendPacket(no);
	}
}
