package org.alrenor.ui.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import java.util.List;

import org.alrenor.R;
import org.alrenor.model.MySchoolItem;
import org.alrenor.model.SmsBean;
import org.alrenor.notification.BxNotificationManager;
import org.alrenor.ui.school.School;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In-app short messages: one pushed to the teacher shows as a session, and opens as a conversation. */
@RunWith(RobolectricTestRunner.class)
public class SmsListTest {

	@SuppressWarnings("unchecked")
	static List<SmsBean> list(Object screen, String field) {
		return (List<SmsBean>) School.field(screen, field);
	}

	@Test
	public void pushedMessageOpensAsASessionAndConversation() throws Exception {
		android.content.Intent module = School.openModule("13900000001", "teacher1", MySchoolItem.BXSMS);
		JSONObject data = new JSONObject().put("content", "Can we meet on Friday?").put("senderName", "李雷家长")
				.put("senderQualityId", "P1001@100001").put("id", "m1").put("postDate", System.currentTimeMillis());
		new BxNotificationManager().showUnreadFlags(new JSONObject().put("type", "$GROUPIM$").put("data", data).toString());

		final SmsListActivity sessions = School.start(module);
		School.until(() -> list(sessions, "smsList").size() == 1);
		SmsBean s = list(sessions, "smsList").get(0);
		assertEquals("Can we meet on Friday?", s.content);
		assertEquals("P1001", s.sessionId);
		ListView lv = (ListView) sessions.findViewById(R.id.listView);
		lv.performItemClick(null, 0, 0);
		final SmsDetailsActivity talk = School.start(School.next(sessions, SmsDetailsActivity.class));
		School.until(() -> School.field(talk, "smsList") != null && !list(talk, "smsList").isEmpty());
		assertFalse(list(talk, "smsList").get(0).sendByMe);
	}
}
