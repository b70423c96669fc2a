/*
 * Sends a report through TipOffActivity for each of the three categories the class-space screens
 * use. Each report is confirmed, and the test waits for the screen to finish. The test then reads
 * the server's stored reports back through TestApp.stub and checks the kind, type, target, reason
 * text and reporter of each one. A second test shows that the last reason in the list, the one
 * with its own text, is refused when the text is empty.
 */
package org.alrenor.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.ClazzBean;
import org.alrenor.ui.common.fragment.TabSettingsTest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Reporting a comment, an answer or an excellent work: each category reaches its space service. */
@RunWith(RobolectricTestRunner.class)
public class TipOffActivityTest {

	/** Opens the report screen as the class-space screens do, picks a reason and confirms. */
	private TipOffActivity report(String clazzId, String category, String type, String id, int reason, String text) {
		// Only the class id is set on the bean. The report screen is expected to need nothing else
		// from it.
		ClazzBean clazz = new ClazzBean();
		clazz.setClazzId(clazzId);
		Intent intent = new Intent().putExtra("bean", clazz).putExtra("tipoffCategory", category);
		// The excellent-work category passes the commented item as commentId and no type. The
		// other categories pass targetId and tipoffType.
		if ("homework_excellent_tipoff".equals(category)) {
			intent.putExtra("commentId", id);
		} else {
			intent.putExtra("targetId", id).putExtra("tipoffType", type);
		}
		TipOffActivity screen = Robolectric.buildActivity(TipOffActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.tipoff_list);
		// Selects the reason at that row index. Index 3 is the reason that takes its own text.
		list.performItemClick(list.getChildAt(reason), reason, reason);
		if (text != null) {
			((EditText) screen.findViewById(R.id.other_reason)).setText(text);
		}
		// The right-hand button of the title bar is the one that sends the report.
		screen.findViewById(R.id.right_cancel).performClick();
		return screen;
	}

	@Test
	public void eachCategoryIsStoredByItsService() throws Exception {
		// Prepares the environment and logs in before any report screen opens.
		TabSettingsTest.prepare();
		TestApp.login("13900000003", "student1");
		TipOffActivity feed = report("cz1", "feed_tipoff", null, "comment-1", 0, null);
		// Each report is awaited before the next one, so the server stores them in this order.
		TestApp.waitFor(feed::isFinishing);
		TipOffActivity faq = report("cz1", "coursefag_tipoff", "answer", "answer-2", 3, "Copied from a book");
		TestApp.waitFor(faq::isFinishing);
		TipOffActivity work = report("cz1", "homework_excellent_tipoff", null, "comment-3", 2, null);
		TestApp.waitFor(work::isFinishing);

		// The stored reports come back as a JSON array in the order they were sent.
		JSONArray stored = TestApp.stub("/stub/tipoffs?clazzId=cz1").getJSONArray("tipoffs");
		assertEquals(3, stored.length());
		// The rows are kind, type, target and reason. A feed report is stored with type comment
		// even though none was passed, and an excellent-work report is stored without a type.
		// Reasons 0 and 2 give their list texts, and reason 3 stores the typed text.
		String[][] expected = { { "feed-tipoffs", "comment", "comment-1", "辱骂他人、人身攻击" },
				{ "course-faq-tipoffs", "answer", "answer-2", "Copied from a book" },
				{ "homework-excellent-tipoffs", null, "comment-3", "虚假不实信息" } };
		for (int i = 0; i < 3; i++) {
			JSONObject t = stored.getJSONObject(i);
			assertEquals(expected[i][0], t.getString("kind"));
			// A JSON null is read back as Java null, so it can be compared with the null in the
			// table.
			assertEquals(expected[i][1], t.isNull("tipoffType") ? null : t.getString("tipoffType"));
			assertEquals(expected[i][2], t.getString("targetId"));
			assertEquals(expected[i][3], t.getString("content"));
			// Every report carries the logged-in student's id.
			assertEquals("u10003", t.getString("userId"));
		}
	}

	@Test
	public void otherReasonNeedsItsText() {
		TabSettingsTest.prepare();
		TestApp.login("13900000003", "student1");
		// Reason 3 with no text, so the screen shows a toast and keeps itself open.
		TipOffActivity screen = report("cz2", "feed_tipoff", null, "comment-9", 3, null);
		assertEquals(screen.getString(R.string.tip_select_tipoff), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}
}
