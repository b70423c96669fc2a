/*
 * Helpers shared by the Robolectric tests. submitLogin resets the process-wide singletons and
 * drives the Login screen; login then polls with waitFor until Login finishes and returns the
 * intent for BoXiao. waitFor idles the main looper between checks so posted work runs while
 * background threads carry on. stub and smsCode read JSON from the stub backend's own paths over
 * HTTP.
 */
package org.alrenor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.alrenor.net.HttpTools;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.qz.QzManager;
import org.alrenor.xmpp.XmppManager;
import org.alrenor.ui.account.Login;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests share: waiting for the app's background work, logging in through the Login
 * screen against the backend stand-in, and reading the stand-in's outbox.
 */
public final class TestApp {

	private TestApp() {
	}

	/**
	 * Runs the main looper until the condition holds; fails after 20 s. A condition that throws
	 * (a list read while the app's worker threads still fill it) counts as not yet holding.
	 */
	public static void waitFor(Callable<Boolean> condition) {
		// The deadline is 20000 ms. Each round idles the looper, checks, then sleeps 20 ms, so
		// there are at most about a thousand checks.
		long end = System.currentTimeMillis() + 20000;
		Exception last = null;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
			} catch (Exception e) {
				// Only the last exception is kept, to serve as the cause of the timeout error.
				last = e;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a test failure.
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out", last);
	}

	/**
	 * HttpTools is a static singleton that keeps the BxApplication it was made with; each
	 * Robolectric test has a new one, so signed-in calls would send the session headers of an
	 * earlier test. Makes it anew.
	 */
	public static void freshHttpTools() {
		// Replaces the static instance field with a new HttpTools built through its constructor,
		// whatever that constructor's access.
		ReflectionHelpers.setStaticField(HttpTools.class, "instance", ReflectionHelpers.callConstructor(HttpTools.class));
	}

	/**
	 * Types the phone number and password into the Login screen and presses log in. The app's
	 * process-wide singletons are made anew first, as in a new process.
	 */
	public static Login submitLogin(String phone, String pwd) {
		freshHttpTools();
		ReflectionHelpers.setStaticField(QzManager.class, "instance", null);
		XmppManager xmpp = ReflectionHelpers.getStaticField(XmppManager.class, "instance");
		// An XmppManager left from an earlier test is set offline before the static reference is
		// dropped.
		if (xmpp != null) {
			xmpp.setStatus(XmppManager.STATUS_OFFLINE);
			ReflectionHelpers.setStaticField(XmppManager.class, "instance", null);
		}
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(phone);
		((EditText) login.findViewById(R.id.password)).setText(pwd);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/** Logs in through the Login screen and returns the intent that opens the main screen. */
	public static Intent login(String phone, String pwd) {
		final Login login = submitLogin(phone, pwd);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Login finishing marks the end of the login round trip, after the next screen has
				// been started.
				return login.isFinishing();
			}
		});
		// getNextStartedActivity removes the intent it returns, so a second call gives the
		// following one or null.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(BoXiao.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The next activity the given one started, checked to be of the given class. */
	public static Intent nextStarted(Activity from, Class<?> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The last code the backend stand-in "sent" by SMS to the phone number. */
	public static String smsCode(String phone) {
		// optString gives an empty string when the outbox reply has no code.
		return stub("/stub/outbox?phoneNo=" + phone).optString("code");
	}

	/** A GET of one of the stand-in's own paths. */
	public static JSONObject stub(String path) {
		try {
			// Every path goes to the stub backend's fixed host and port, and the body is read as a
			// whole.
			InputStream in = new URL("http://user.schoolapp.example:18080" + path).openStream();
			// The \\A delimiter makes Scanner return the whole stream as one token.
			Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
			String body = s.hasNext() ? s.next() : "";
			in.close();
			return new JSONObject(body);
		} catch (Exception e) {
			// Any network or JSON error becomes a test failure rather than a checked exception.
			throw new AssertionError(e);
		}
	}
}
