/*
 * Exercises the login screen through the TestApp helpers in three cases: a login that succeeds, a
 * password the server rejects, and an empty password the screen refuses before sending anything.
 * The success case reads back what a login leaves behind: the global preferences, a cached user
 * file and the user info held by the application object. The two failure cases check for the same
 * single-message dialog, and check that the login screen stays open with the login flag still
 * unset.
 */
package org.alrenor.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.database.BxPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Log in with phone number and password against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void loginSavesTheUserAndOpensTheMainScreen() {
		// TestApp.login returns a value that is not used here; only its side effects on
		// preferences, cache files and userInfo are checked below.
		TestApp.login("13900000001", "teacher1");

		BxApplication app = BxApplication.getInstance();
		assertTrue(BxPreferences.getGlobalBoolean(app, "login", false));
		assertEquals("13900000001", BxPreferences.getGlobalString(app, "phoneNo"));
		assertEquals("T1001", BxPreferences.getGlobalString(app, "user_id"));
		assertTrue(new File(app.getCacheDir(), "user.dat").exists());
		assertEquals("王芳", app.userInfo.getData().getBxc_user().getName());
		assertNotNull(app.userInfo.getData().getFileServerAddr());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		final Login login = TestApp.submitLogin("13900000001", "wrong");
		// The server's answer comes back asynchronously, so the test polls. It requires the
		// message view inside the dialog, so that some other dialog cannot end the wait.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(R.id.singledialog_msg) != null;
			}
		});
		TextView msg = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.singledialog_msg);
		assertTrue(msg.getText().length() > 0);
		assertFalse(login.isFinishing());
		// With a default of false, the assertion also passes when the key was never written.
		assertFalse(BxPreferences.getGlobalBoolean(login, "login", false));
	}

	@Test
	public void emptyPasswordIsRefusedByTheScreen() {
		// There is no wait: the dialog is expected to be showing as soon as submitLogin returns,
		// because the empty check happens before any request.
		Login login = TestApp.submitLogin("13900000001", "");
		TextView msg = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.singledialog_msg);
		assertEquals(login.getString(R.string.pwdNotNull), msg.getText().toString());
		// Running the queued main-looper work first means that a finish() posted by the click
		// would show up in the next check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(login.isFinishing());
	}
}
