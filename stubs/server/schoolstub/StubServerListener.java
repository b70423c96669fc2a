/*
 * Stand-in for the app's HTTP backend, used by the tests (not part of the app).
 * Surefire run listener: starts schoolstub.StubServer when the test run starts and stops it when
 * the run ends, and with it the XMPP server (prosody, XmppServer): without that one the run fails.
 * It runs in the test JVM, outside Robolectric's sandbox.
 */
package schoolstub;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {

	private final StubServer server = new StubServer();

	@Override
	public void testRunStarted(Description description) throws Exception {
		try {
			server.start();
		} catch (java.io.IOException e) {
			// Another stand-in (e.g. one started by hand with StubServer.main) may hold the ports.
			System.err.println(e.getMessage());
		}
		try {
			XmppServer.start();
		} catch (java.io.IOException e) {
			System.err.println(e.getMessage());
			throw e;
		}
	}

	@Override
	public void testRunFinished(Result result) throws Exception {
		XmppServer.stop();
		server.stop();
	}
}
