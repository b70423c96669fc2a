/*
 * Each test brings the teacher online with Im.online, has the parent release messages through the
 * backend over HTTP, and waits for the SMS notification. It then opens the session list from that
 * notification's content intent and the conversation from the list's row. Screen state is read by
 * field name through School.field. After each test, tearDown takes the teacher offline again.
 */
package org.alrenor.ui.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.model.SmsBean;
import org.alrenor.model.UnreadFlag;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.im.Im;
import org.alrenor.ui.school.School;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** In-app short messages: one the school releases to the teacher comes by push, shows as a session and opens as a conversation. */
@RunWith(RobolectricTestRunner.class)
public class SmsListTest {

	@After
	public void tearDown() {
		// Pairs with the Im.online call each test makes first, so the next test starts with no
		// session left over.
		Im.offline();
	}

	@SuppressWarnings("unchecked")
	static List<SmsBean> list(Object screen, String field) {
		// The cast is unchecked: a field of another element type fails only once an element is
		// used as an SmsBean.
		return (List<SmsBean>) School.field(screen, field);
	}

	private static JSONObject post(String url, String publicKey, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// With doOutput set, writing the body makes HttpURLConnection send a POST.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The login request goes without a publicKey header; the release sends the key the login
		// returned.
		if (publicKey != null) {
			c.setRequestProperty("publicKey", publicKey);
		}
		c.getOutputStream().write(form.getBytes("UTF-8"));
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}

	/** The parent, on a phone of its own: logs in to the backend and releases a message to the teacher T1001. */
	static void parentReleases(String content) throws Exception {
		JSONObject data = post("http://user.schoolapp.example:18080/ibc-user/anonymous/user/login", null,
				"phoneNo=13900000002&scUserPwd=parent1").getJSONObject("data");
		post(data.getJSONObject("bxc_user").getString("url_adapter") + "/mobile/api/systeminfo/release",
				data.getString("publicKey"), "receiverId=T1001&senderId=P1001&content=" + URLEncoder.encode(content, "UTF-8"));
	}

	@Test
	public void releasedMessageComesByPushAndOpensFromTheSessionList() throws Exception {
		Im.online("13900000001", "teacher1");
		parentReleases("Can we meet on Friday?");
		NotificationManager nm = (NotificationManager) BxApplication.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id the test expects for short messages: 100 plus the ordinal of
		// UnreadType.BXSMS.
		int id = 100 + UnreadFlag.UnreadType.BXSMS.ordinal();
		School.until(() -> shadowOf(nm).getNotification(id) != null);
		Notification n = shadowOf(nm).getNotification(id);
		// The intent wrapped by the notification's PendingIntent, so the list opens as it would
		// from a tap on the notification.
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();

		final SmsListActivity sessions = School.start(opens);
		ListView lv = (ListView) sessions.findViewById(R.id.listView);
		// All messages from one sender make a single session row.
		School.until(() -> lv.getChildCount() == 1);
		View row = lv.getChildAt(0);
		assertEquals("李雷家长", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("Can we meet on Friday?", ((TextView) row.findViewById(R.id.content)).getText().toString());
		// Position 0 is the first row, since this list shows no header.
		lv.performItemClick(row, 0, lv.getAdapter().getItemId(0));
		final SmsDetailsActivity talk = School.start(School.next(sessions, SmsDetailsActivity.class));
		School.until(() -> School.field(talk, "smsList") != null && !list(talk, "smsList").isEmpty());
		assertEquals("P1001", list(talk, "smsList").get(0).sessionId);
		// The message was received, so sendByMe is false and the session is named by the sender's
		// id.
		assertFalse(list(talk, "smsList").get(0).sendByMe);
	}

	@Test
	public void aMessageReceivedWhileOpenLeavesTheOlderPagesWhole() throws Exception {
		Im.online("13900000001", "teacher1");
		for (int i = 1; i <= 6; i++) {
			parentReleases("Note " + i);
		}
		NotificationManager nm = (NotificationManager) BxApplication.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int id = 100 + UnreadFlag.UnreadType.BXSMS.ordinal();
		School.until(() -> shadowOf(nm).getNotification(id) != null);
		final SmsListActivity sessions = School.start(shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent());
		ListView lv = (ListView) sessions.findViewById(R.id.listView);
		School.until(() -> lv.getChildCount() == 1
				&& "Note 6".equals(((TextView) lv.getChildAt(0).findViewById(R.id.content)).getText().toString()));
		lv.performItemClick(lv.getChildAt(0), 0, lv.getAdapter().getItemId(0));
		ActivityController<SmsDetailsActivity> open = Robolectric.buildActivity(SmsDetailsActivity.class,
				School.next(sessions, SmsDetailsActivity.class)).setup();
		final SmsDetailsActivity talk = open.get();
		try {
			// Of the six releases, the conversation is expected to show 5 at first.
			School.until(() -> School.field(talk, "smsList") != null && list(talk, "smsList").size() == 5);
			parentReleases("Note 7");
			// The note released while the conversation is open is added to it, making 6.
			School.until(() -> list(talk, "smsList").size() == 6);
			School.pull((PullToRefreshBase<?>) talk.findViewById(R.id.listView), false);
			School.until(() -> list(talk, "smsList").size() >= 7);
			List<String> shown = new ArrayList<String>();
			for (SmsBean sms : list(talk, "smsList")) {
				shown.add(sms.content);
			}
			// After the pull, each note must appear exactly once and oldest first. The message
			// that arrived while the conversation was open must neither repeat nor hide an older
			// note.
			assertEquals(Arrays.asList("Note 1", "Note 2", "Note 3", "Note 4", "Note 5", "Note 6", "Note 7"), shown);
		} finally {
			// Runs even when a wait or an assertion fails.
			open.destroy(); // leaving the conversation: its session takes notifications again
		}
	}
}
