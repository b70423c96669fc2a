/*
 * Logs a teacher in, has the stub backend post a school system message, and finds the matching
 * notification by its ticker text. It then turns on the mute and dialog switches in the personal
 * centre tab and posts again. Before the switches, the channel must have a sound and default
 * importance. After them, the channel must have no sound or vibration and high importance, and the
 * notification must have high priority. tearDown takes the IM side offline after every test, even
 * a failed one.
 */
package org.alrenor.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.im.Im;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The personal centre's "mute" and "dialog" switches on the notification of a pushed system message. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSwitchesTest {

	@After
	public void tearDown() {
		Im.offline();
	}

	/** School 100002's administrator posts a system message; the notification the app shows for it. */
	private static Notification pushed(final BoXiao main, String text) throws Exception {
		// The nanoTime suffix makes each message's text unique, so an earlier notification with
		// the same words can't match.
		final String msg = text + " " + System.nanoTime();
		// URL-encoded because the text goes into the query string, where its spaces would
		// otherwise break the request.
		TestApp.stub("/stub/systemMessage?schoolId=100002&msg=" + URLEncoder.encode(msg, "UTF-8"));
		// A one-slot array lets the anonymous Callable hand back what it found.
		final Notification[] shown = new Notification[1];
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
				for (Notification n : shadowOf(nm).getAllNotifications()) {
					// Matched on ticker text; notifications without a ticker are skipped.
					if (n.tickerText != null && msg.equals(n.tickerText.toString())) {
						shown[0] = n;
					}
				}
				return shown[0] != null;
			}
		});
		return shown[0];
	}

	@Test
	public void muteAndDialogChangeAPushedMessagesNotification() throws Exception {
		BoXiao main = Robolectric.buildActivity(BoXiao.class, Im.online("13900000025", "teacher22")).setup().get();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification before = pushed(main, "Sports day");
		// Sound and importance belong to the notification's channel, so the channel is looked up
		// by the id the notification names.
		NotificationChannel channel = nm.getNotificationChannel(before.getChannelId());
		assertNotNull(channel.getSound());
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
		assertEquals(Notification.PRIORITY_DEFAULT, before.priority);

		main.findViewById(R.id.tab4).performClick();
		// The settings views exist only once the tab's content has loaded, so the test waits for
		// the mute switch to appear.
		TestApp.waitFor(() -> main.findViewById(R.id.setting_notification_mute) != null);
		main.findViewById(R.id.setting_notification_mute).performClick();
		main.findViewById(R.id.setting_notification_Dialog).performClick();
		// Posted after both switches change, so its notification shows their effect.
		Notification after = pushed(main, "Exams");
		channel = nm.getNotificationChannel(after.getChannelId());
		assertNull(channel.getSound());
		assertFalse(channel.shouldVibrate());
		assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
		assertEquals(Notification.PRIORITY_HIGH, after.priority);
	}
}
