package org.alrenor.ui.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.concurrent.Callable;

import org.alrenor.TestApp;
import org.alrenor.service.MainService;
import org.alrenor.xmpp.XmppManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers of the IM tests: the app's user online over XMPP, and a second party as a plain client. */
public final class Im {

	public static final String D = "@im.example";

	private Im() {
	}

	/**
	 * Logs in, runs MainService with the intent LoginTask starts it with (which connects), and
	 * waits until the XMPP login is done. Returns the intent that opens the main screen.
	 */
	public static Intent online(String phone, String pwd) {
		Intent main = TestApp.login(phone, pwd);
		Application app = RuntimeEnvironment.getApplication();
		Intent start = shadowOf(app).getNextStartedService();
		Robolectric.buildService(MainService.class, start).create().startCommand(0, 1);
		final XmppManager xmpp = XmppManager.getInstance(app);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return xmpp.isConnected();
			}
		});
		return main;
	}

	/** The app's exit path: closes the connection and the IM singletons, so the next test logs in afresh. */
	public static void offline() {
		org.alrenor.BxApplication.getInstance().exitApp();
	}

	/** A second party: a plain XMPP client logged in as userId (password = the seed's imPwd). */
	public static XMPPConnection peer(String userId, String pwd) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("im.example", 5222, "im.example");
		config.setSASLAuthenticationEnabled(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		c.login(userId, pwd, "peer");
		return c;
	}
}
