/*
 * Tests two server-driven exits from a signed-in session: the same account logging in on another
 * device, and a pushed account status message. The first test brings IM online, logs in again over
 * HTTP under another device name, opens a second XMPP session, and waits for the app to start
 * MainService with the conflict action. Feeding that intent to MainService must clear the login
 * flag and open LoginConflict, whose button leads to Login. The second test runs a status delta
 * through IncrementDataController and follows its intent into ReCheckAccNo and then BindIdentity.
 * Each test starts with renewed HTTP tools and ends with IM taken offline.
 */
package org.alrenor.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.controller.IncrementDataController;
import org.alrenor.database.BxPreferences;
import org.alrenor.model.UnreadFlag;
import org.alrenor.service.MainService;
import org.alrenor.ui.im.Im;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import schoolstub.XmppServer;

/** Signed in on another device, and the account re-check the server can ask for. */
@RunWith(RobolectricTestRunner.class)
public class LoginConflictTest {

	@Before
	public void signedInCallsUseThisTestsApp() {
		// Renews the shared HTTP tools before every test in this class.
		AccountSteps.freshHttpTools();
	}

	/** The app's exit path, so no IM singleton of this test's app serves the next test. */
	@After
	public void tearDown() {
		Im.offline();
	}

	@Test
	public void anotherDeviceLoggingInShowsWhereAndLeadsToLogin() throws Exception {
		// The app's IM session must be online first, so the second session below has one to
		// conflict with.
		Im.online("13900000025", "teacher22");
		final Application app = RuntimeEnvironment.getApplication();
		// The HTTP log in records the other device's name, which the conflict screen later shows.
		logInOnAnotherDevice("13900000025", "teacher22", "Other phone");
		ConnectionConfiguration config = new ConnectionConfiguration("im.example", XmppServer.PORT, "im.example");
		// A plain connection with no SASL and no TLS to the test XMPP server's port.
		config.setSASLAuthenticationEnabled(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection other = new XMPPConnection(config);
		other.connect();
		// The test expects this second session to get the app's own connection closed by conflict.
		other.login("u10105", "im10105pw", "android");

		// One-element arrays let the anonymous Callable pass the found intent back out.
		final Intent[] conflict = new Intent[1];
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Drains every started-service intent on each poll and keeps the conflict one; any
				// other intent, such as a connect, is dropped.
				for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
					if ("org.alrenor.action.XMPP.CONNECTION_CLOSED_BY_CONFLICT".equals(next.getAction())) {
						conflict[0] = next;
					}
				}
				return conflict[0] != null;
			}
		});
		// The recorded conflict intent is fed to a new MainService by hand, since the shadow only
		// records the start.
		Robolectric.buildService(MainService.class, conflict[0]).create().startCommand(0, 1);
		final Intent[] shown = new Intent[1];
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// the service's update check may open its screen first
				for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
					if (next.getComponent() != null
							&& LoginConflict.class.getName().equals(next.getComponent().getClassName())) {
						shown[0] = next;
					}
				}
				return shown[0] != null;
			}
		});
		Intent open = shown[0];
		// The login flag must now be false; the default of true makes a missing key fail too.
		assertFalse(BxPreferences.getGlobalBoolean(app, "login", true));

		ActivityController<LoginConflict> c = Robolectric.buildActivity(LoginConflict.class, open).setup();
		LoginConflict screen = c.get();
		String warn = ((TextView) screen.findViewById(R.id.warn_info)).getText().toString();
		// warn is passed as the failure message, so a mismatch shows the actual text.
		assertTrue(warn, warn.startsWith("Your account was logged in on Other phone at "));
		screen.findViewById(R.id.login).performClick();
		assertTrue(screen.isFinishing());
		// Ends the screen's lifecycle after it finished; the start of Login is then read from that
		// screen's shadow.
		c.pause().stop().destroy();
		AccountSteps.started(screen, Login.class);
		other.disconnect();
	}

	@Test
	public void accountStatusPushOpensTheRecheckAndThenRegistration() {
		TestApp.login("13900000003", "student1");
		IncrementDataController deltas = BxApplication.getInstance().getSingletonManager().incrementDataController;
		// The delta is parsed into unread flags; the first carries the title as its message and
		// the intent that opens ReCheckAccNo.
		List<UnreadFlag> flags = deltas.executeDeltas(RuntimeEnvironment.getApplication(),
				"{\"type\":\"$ACCSTAUTS$\",\"title\":\"Please check your school account\",\"data\":{\"accNo\":\"ST1001\"}}");
		Intent recheck = flags.get(0).getIntent();
		assertEquals("Please check your school account", flags.get(0).getMsg());

		ReCheckAccNo screen = Robolectric.buildActivity(ReCheckAccNo.class, recheck).setup().get();
		screen.findViewById(R.id.recheck).performClick();
		Intent open = AccountSteps.started(screen, BindIdentity.class);
		// The recheck flag and the account number go to BindIdentity, and ReCheckAccNo finishes
		// itself.
		assertTrue(open.getBooleanExtra("isReCheckIdentity", false));
		assertEquals("ST1001", open.getStringExtra("accNo"));
		assertTrue(screen.isFinishing());

		final BindIdentity bind = Robolectric.buildActivity(BindIdentity.class, open).setup().get();
		// Even in recheck mode BindIdentity must load its page json.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return bind.json != null;
			}
		});
	}

	/** The same account logs in from another device, straight against the backend stand-in. */
	private static void logInOnAnotherDevice(String phone, String pwd, String deviceName) throws Exception {
		// Posts the form log in directly rather than through the app's HTTP tools, so the app
		// meets it only as a server-side event.
		HttpURLConnection c = (HttpURLConnection) new URL("http://user.schoolapp.example:18080/ibc-user/anonymous/user/login").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(("phoneNo=" + phone + "&scUserPwd=" + pwd + "&clientOs=1&devicesId=02:00:00:00:00:99&devicesName="
				+ deviceName.replace(" ", "+")).getBytes("UTF-8"));
		out.close();
		// Requires status 200, then reads and closes the body to end the exchange.
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}
}
