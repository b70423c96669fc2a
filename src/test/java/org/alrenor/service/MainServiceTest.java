/*
 * Checks, under Robolectric, what starts MainService and what its connect and disconnect actions
 * do to the XMPP link. The first test drives DaemonService and the two receivers directly, then
 * reads each started-service intent from the application's shadow queue, so each check consumes
 * exactly one intent. The second test registers a listener on the shared XmppManager, sends the
 * connect and then the disconnect action through one service controller, and polls until the
 * listener counts and the manager's status agree.
 */
package org.alrenor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.atomic.AtomicInteger;

import org.alrenor.AppManager;
import org.alrenor.BxApplication;
import org.alrenor.TestApp;
import org.alrenor.daemon.DaemonService;
import org.alrenor.receivers.BootReceiver;
import org.alrenor.receivers.NetworkConnectivityReceiver;
import org.alrenor.ui.common.fragment.TabSettingsTest;
import org.alrenor.xmpp.XmppManager;
import org.alrenor.xmpp.listener.BxXmppConnectionListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** MainService's actions and the daemon service and receivers that start it. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

	/**
	 * The application whose shadow records started services; the first test also sets its loggedIn
	 * flag.
	 */
	private final BxApplication app = BxApplication.getInstance();

	/**
	 * Pops the oldest intent the application started as a service, or null when none is queued, so
	 * every call consumes one.
	 */
	private Intent nextService() {
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void daemonAndReceiversStartTheServiceWithTheirActions() {
		// Creating the daemon service is enough for it to start MainService with the connect
		// action, aimed at the app's own package.
		Robolectric.buildService(DaemonService.class).create();
		Intent connect = nextService();
		assertEquals("org.alrenor.action.CONNECT", connect.getAction());
		assertEquals(app.getPackageName(), connect.getPackage());

		// not logged in and no screen open: the receivers leave the service alone
		app.loggedIn = false;
		// Closing every activity means no screen is open, the second condition under which the
		// receivers stay quiet.
		AppManager.getInstance().finishAll();
		new NetworkConnectivityReceiver().onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
		// Neither broadcast may have started anything, so the queue is still empty.
		assertNull(nextService());

		// Unlike user-present, boot completion sets loggedIn by itself and starts the connect
		// action.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(app.loggedIn);
		assertEquals("org.alrenor.action.CONNECT", nextService().getAction());
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
		// Once logged in, user-present is forwarded with its own action to an explicit MainService
		// component.
		Intent present = nextService();
		assertEquals(Intent.ACTION_USER_PRESENT, present.getAction());
		assertEquals(MainService.class.getName(), present.getComponent().getClassName());
		new NetworkConnectivityReceiver().onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		assertEquals("org.alrenor.action.CONNECT", nextService().getAction());
	}

	@Test
	public void connectTriesTheLinkAndDisconnectTakesItDown() {
		TabSettingsTest.prepare();
		TestApp.login("13900000001", "teacher1");
		// attempts counts every finished connect attempt, successful or not, while downs counts
		// only disconnections.
		final AtomicInteger attempts = new AtomicInteger();
		final AtomicInteger downs = new AtomicInteger();
		XmppManager xmpp = XmppManager.getInstance(app);
		BxXmppConnectionListener listener = new BxXmppConnectionListener() {
			public void onConnected() {
				attempts.incrementAndGet();
			}

			public void onDisconnected() {
				attempts.incrementAndGet();
				downs.incrementAndGet();
			}

			public void onReconnected() {
			}
		};
		xmpp.addListener(listener);
		try {
			ServiceController<MainService> service = Robolectric.buildService(MainService.class,
					new Intent("org.alrenor.action.CONNECT")).create().startCommand(0, 1);
			// Waits until an attempt has finished and the manager has left CONNECTING, so the
			// disconnect does not race a connection still in progress.
			TestApp.waitFor(() -> attempts.get() > 0 && xmpp.getStatus() != XmppManager.STATUS_CONNECTING);
			// Reset so that only disconnections caused by the action below are counted.
			downs.set(0);
			// The same controller gets the new intent with a higher start id, as a second start of
			// a running service would.
			service.withIntent(new Intent("org.alrenor.action.DISCONNECT")).startCommand(0, 2);
			TestApp.waitFor(() -> downs.get() > 0 && xmpp.getStatus() == XmppManager.STATUS_OFFLINE);
			assertFalse(xmpp.isConnected());
			service.destroy();
		} finally {
			// Removing the listener in finally keeps it off the shared manager even when a wait or
			// an assertion fails.
			xmpp.removeListener(listener);
		}
	}
}
