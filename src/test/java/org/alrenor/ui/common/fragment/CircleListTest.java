package org.alrenor.ui.common.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.controller.UnreadManager;
import org.alrenor.database.QzListTable;
import org.alrenor.model.QZBean;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.ui.im.Im;
import org.alrenor.ui.qz.QzManager;
import org.alrenor.xmpp.NotificationProvider;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.alrenor.ui.school.homework.HomeworkTeacherTest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The circle list behind the home tab: a $CIRCLE$ push from the server makes the app fetch the
 * user's circles (TabIBXController.fetchQzList), keep them in the local table and show them on
 * TabAiBoXiao; a disband push takes the circle out of the local list (sent over XMPP when the
 * owner disbands it), with a notification that says so.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleListTest {

	@Before
	public void useThisTestsApplication() {
		HomeworkTeacherTest.freshHttpTools();
	}

	/** Hands a push message to the app's push listener, as the XMPP connection does. */
	public static void push(String body) {
		Message m = new Message();
		m.setFrom("push.schoolapp.example");
		m.setBody(body);
		new NotificationProvider(new XMPPConnection("localhost"), BxApplication.getInstance()).processPacket(m);
	}

	/** A plain HTTP POST to the backend stand-in in the session of publicKey (none: null); returns the answer. */
	public static JSONObject call(String publicKey, String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		if (publicKey != null) {
			c.setRequestProperty("publicKey", publicKey);
		}
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(body);
	}

	/** Another user's session, logged in straight against the stand-in (as from their own phone); returns its publicKey. */
	public static String session(String phone, String pwd) throws Exception {
		return call(null, "http://user.schoolapp.example:18080/ibc-user/anonymous/user/login", "phoneNo=" + phone
				+ "&scUserPwd=" + pwd + "&clientOs=1&devicesId=02:00:00:00:00:98&devicesName=other").getJSONObject("data")
				.getString("publicKey");
	}

	static ListAdapter homeList(BoXiao boxiao) {
		TabAiBoXiao home = (TabAiBoXiao) boxiao.getSupportFragmentManager().findFragmentByTag("tab_home");
		ListView list = ((PullToRefreshListView) home.getView().findViewById(R.id.pull_refresh_scrollview))
				.getRefreshableView();
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The circle of that id among the list's rows, or null. */
	static QZBean shown(ListAdapter a, String circleId) {
		for (int i = 0; i < a.getCount(); i++) {
			if (circleId.equals(((QZBean) a.getItem(i)).getCircleId())) {
				return (QZBean) a.getItem(i);
			}
		}
		return null;
	}

	/**
	 * Sends the ADDUSER push and waits until both loads it starts are done: the home tab's list
	 * shows the circle and the background sync has stored it.
	 */
	public static void pushAddUserAndWait(final BoXiao boxiao) {
		QzManager.getInstance().setReGetQzFromLocale(false);
		push("{\"type\":\"$CIRCLE$\",\"data\":{\"event\":\"ADDUSER\",\"circleId\":\"c1\",\"content\":\"三年级一班\"}}");
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListAdapter a = homeList(boxiao);
				return QzManager.getInstance().isReGetQzFromLocale() && a instanceof QZGridViewAdapter
						&& shown(a, "c1") != null;
			}
		});
	}

	@Test
	public void circlePushLoadsTheCircleListIntoTheHomeTab() {
		BoXiao boxiao = Robolectric.buildActivity(BoXiao.class, TestApp.login("13900000001", "teacher1"))
				.setup().get();
		pushAddUserAndWait(boxiao);

		QZBean qz = shown(homeList(boxiao), "c1");
		assertEquals("三年级一班", qz.getName());
		assertEquals("u10001", qz.getCreatorId());
		assertNotNull(BxApplication.getInstance().getSingletonManager().qzListTable.getByCircleId("c1"));
		assertNotNull(BxApplication.getInstance().getSingletonManager().qzMucsRelationTable.getGroup("qz-c1"));

		// the circle's row is no class space: a tap opens none, a long press offers its pin menu
		TabAiBoXiao home = (TabAiBoXiao) boxiao.getSupportFragmentManager().findFragmentByTag("tab_home");
		ListView list = ((PullToRefreshListView) home.getView().findViewById(R.id.pull_refresh_scrollview))
				.getRefreshableView();
		int row = list.getHeaderViewsCount();
		while (!"c1".equals(((QZBean) list.getItemAtPosition(row)).getCircleId())) {
			row++;
		}
		shadowOf(boxiao).clearNextStartedActivities();
		list.performItemClick(null, row, row);
		assertNull(shadowOf(boxiao).getNextStartedActivity());
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		assertEquals("三年级一班", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		NotificationManager nm = (NotificationManager) boxiao.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(BoXiao.class.getName(), open.getComponent().getClassName());
		assertEquals(BoXiao.TAB_HOME, open.getIntExtra("showPage", -1));
	}

	@Test
	public void disbandPushRemovesTheCircleFromTheLocalList() throws Exception {
		String teacher = session("13900000001", "teacher1");
		try {
			Robolectric.buildActivity(BoXiao.class, Im.online("13900000002", "parent1")).setup();
			final QzListTable table = BxApplication.getInstance().getSingletonManager().qzListTable;
			String circles = "http://circle.schoolapp.example:18080/ibc-circle/mobile/circle/";
			final String id = call(teacher, circles + "createCircle", "name=Trip&userIds=u10002").getJSONObject("data")
					.getString("circleId");
			TestApp.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return table.getByCircleId(id) != null;
				}
			});

			assertTrue(call(teacher, circles + "disbandCircle", "circleId=" + id).getBoolean("status"));
			TestApp.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return table.getByCircleId(id) == null
							&& BxApplication.getInstance().getSingletonManager().qzMucsRelationTable.getGroup("qz-" + id) == null;
				}
			});
			// the notification says what happened
			final NotificationManager nm = (NotificationManager) BxApplication.getInstance()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			TestApp.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					for (Notification n : shadowOf(nm).getAllNotifications()) {
						if ("王芳 disbanded the circle Trip.".equals(String.valueOf(n.tickerText))) {
							return true;
						}
					}
					return false;
				}
			});
		} finally {
			Im.offline();
		}
	}

	@Test
	public void joinRequestPushMarksTheCircleAndShowsTheHomeTabBadge() {
		final BoXiao boxiao = Robolectric.buildActivity(BoXiao.class, TestApp.login("13900000001", "teacher1"))
				.setup().get();
		pushAddUserAndWait(boxiao);
		final View badge = boxiao.findViewById(R.id.tab1_badge);
		boxiao.setTab1BadgeVisible(false);
		shadowOf(Looper.getMainLooper()).idle();

		push("{\"type\":\"$CIRCLE$\",\"data\":{\"event\":\"REQUESTJOIN\",\"circleId\":\"c1\",\"content\":\"韩磊 asks to join\"}}");
		assertEquals("1", UnreadManager.getInstance().getBbsUnread(boxiao, "c1"));
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				QZBean qz = shown(homeList(boxiao), "c1");
				return badge.getVisibility() == View.VISIBLE && qz != null && qz.hasUnReadInfo();
			}
		});
	}
}
