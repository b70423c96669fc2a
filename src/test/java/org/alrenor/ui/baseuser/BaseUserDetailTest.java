/*
 * Follows the chat tab's add-friend path to another user's profile. The test logs in as a teacher
 * and opens the chat tab's menu. It picks the first menu entry, which starts AddFriend, then
 * searches a phone number. The BaseUserDetail screen that opens shows that user's phone, role and
 * name. Pressing ok finishes it with RESULT_OK and the user as a serializable extra.
 */
package org.alrenor.ui.baseuser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.alrenor.R;
import org.alrenor.model.BaseUser;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.common.fragment.TabChat;
import org.alrenor.ui.im.roster.AddFriend;
import org.alrenor.ui.school.School;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Another user's profile, as the chat tab's "add friend" search opens it for a number with one account. */
@RunWith(RobolectricTestRunner.class)
public class BaseUserDetailTest {

	@Test
	public void userFoundByPhoneShowsTheProfileAndOkHandsTheUserBack() {
		BoXiao main = Robolectric.buildActivity(BoXiao.class, School.login("13900000001", "teacher1")).setup().get();
		// The chat tab's menu button fills the fragment's popup, which is reached below through
		// its private field.
		main.findViewById(R.id.tab2).performClick();
		main.findViewById(R.id.menu).performClick();
		// The popup is kept in the TabChat fragment, so the test searches the fragment manager for
		// it. Clicking row 0 of its list starts AddFriend.
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof TabChat) {
				PopupWindow menu = (PopupWindow) School.field(f, "popDialog");
				((ListView) menu.getContentView().findViewById(R.id.listview)).performItemClick(null, 0, 0);
			}
		}
		// School.next takes the activity started by the given screen, and School.start builds it.
		AddFriend add = School.start(School.next(main, AddFriend.class));
		((EditText) add.findViewById(R.id.af_et)).setText("13900000002");
		add.findViewById(R.id.af_search).performClick();

		// A number with a single account goes straight to that account's profile.
		final BaseUserDetail detail = School.start(School.next(add, BaseUserDetail.class));
		assertEquals("13900000002", ((TextView) detail.findViewById(R.id.phoneNo)).getText().toString());
		assertEquals("Parent", ((TextView) detail.findViewById(R.id.roleName)).getText().toString());
		assertEquals("李雷家长", ((TextView) detail.findViewById(R.id.name)).getText().toString());
		detail.findViewById(R.id.ok).performClick();
		// Ok hands the found user back as the result, under the key BaseContact.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertEquals("u10002", ((BaseUser) shadowOf(detail).getResultIntent().getSerializableExtra("BaseContact")).getUserId());
	}
}
