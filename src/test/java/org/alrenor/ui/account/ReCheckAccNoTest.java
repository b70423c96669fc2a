/*
 * Goes from a re-check push to the screen that asks the user to bind their identity again. A
 * signed-in IM session receives a push that TestApp.stub triggers. The test waits for the
 * system-message notification whose content intent opens ReCheckAccNo, builds that activity from
 * the saved intent, and follows its button to BindIdentity with the account number and a re-check
 * flag. The IM session is closed after every test.
 */
package org.alrenor.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.alrenor.BxApplication;
import org.alrenor.TestApp;
import org.alrenor.model.UnreadFlag;
import org.alrenor.ui.im.Im;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The school asks for an account re-check: the push's notification opens ReCheckAccNo, which leads to BindIdentity. */
@RunWith(RobolectricTestRunner.class)
public class ReCheckAccNoTest {

	@After
	public void tearDown() {
		// Pairs with the Im.online call in the test, so that no signed-in IM session leaks into
		// the next test.
		Im.offline();
	}

	@Test
	public void recheckPushOpensTheScreenAndItsButtonBindsAgain() {
		Im.online("13900000003", "student1");
		// Asks the server to send this user the re-check push.
		TestApp.stub("/stub/recheck?userId=u10003");
		NotificationManager nm = (NotificationManager) BxApplication.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is derived here from the SYSMSG unread type: 100 plus its ordinal.
		int id = 100 + UnreadFlag.UnreadType.SYSMSG.ordinal();
		// A one-element array, because the lambda can only capture effectively final locals but
		// still has to hand back the intent it found.
		Intent[] opens = new Intent[1];
		TestApp.waitFor(() -> {
			Notification n = shadowOf(nm).getNotification(id);
			opens[0] = n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
			// The wait only ends when the notification's intent targets ReCheckAccNo, not on any
			// notification with that id.
			return opens[0] != null && ReCheckAccNo.class.getName().equals(opens[0].getComponent().getClassName());
		});

		ReCheckAccNo screen = Robolectric.buildActivity(ReCheckAccNo.class, opens[0]).setup().get();
		screen.findViewById(org.alrenor.R.id.recheck).performClick();
		Intent bind = TestApp.nextStarted(screen, BindIdentity.class);
		// The screen passes the account number and sets isReCheckIdentity so BindIdentity knows
		// this is a re-check.
		assertEquals("ST1001", bind.getStringExtra("accNo"));
		assertTrue(bind.getBooleanExtra("isReCheckIdentity", false));
		// Building BindIdentity from that intent checks that it starts with these extras.
		Robolectric.buildActivity(BindIdentity.class, bind).setup();
	}
}
