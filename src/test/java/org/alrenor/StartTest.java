/*
 * Robolectric tests of the first screens. One saves a phone number, starts Loading, advances the
 * main looper by a second so posted routing runs, and checks that Login is started with that
 * number and shows it. The other presses Welcome's start button and checks the saved flag and the
 * move to Login.
 */
package org.alrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.alrenor.database.BxPreferences;
import org.alrenor.ui.account.Login;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start: the host creates BxApplication and the launcher Loading, which routes to Login
 * when no login is saved; and the first-run guide Welcome.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void loadingWithoutSavedLoginOpensLoginWithSavedPhoneNumber() {
		BxApplication app = BxApplication.getInstance();
		// Saved before Loading starts, so it is there to be passed on as the phoneNo extra.
		BxPreferences.putGlobalString(app, "phoneNo", "13800000001");
		ActivityController<Loading> loading = Robolectric.buildActivity(Loading.class).setup();
		// Advancing the main looper's clock by a second runs whatever Loading posted with a delay
		// up to then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

		Intent next = shadowOf(loading.get()).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertEquals("13800000001", next.getStringExtra("phoneNo"));
		assertTrue(loading.get().isFinishing());

		// The intent Loading started is fed to a real Login, so the field can be checked to be
		// filled from the extra.
		Login login = Robolectric.buildActivity(Login.class, next).setup().get();
		EditText phone = (EditText) login.findViewById(R.id.username);
		assertEquals("13800000001", phone.getText().toString());
	}

	@Test
	public void welcomeStartButtonSavesTheFlagAndOpensLogin() {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		assertNotNull(welcome.findViewById(R.id.iv4));
		welcome.findViewById(R.id.startBtn).performClick();

		// The flag must already be saved when the start button's click returns.
		assertTrue(BxPreferences.getGlobalBoolean(welcome, "welcome", false));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}
}
