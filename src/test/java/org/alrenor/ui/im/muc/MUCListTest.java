/*
 * Creates a group, opens the friends screen with no extras and taps its group row to reach the
 * group list. It then finds the new group's row and checks that tapping it starts the group screen
 * for the same room id. tearDown takes the app offline after the test.
 */
package org.alrenor.ui.im.muc;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.ui.im.Im;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.roster.Friends;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The group list, reached from the friends list's group row, opens a group. */
@RunWith(RobolectricTestRunner.class)
public class MUCListTest {

	@After
	public void tearDown() {
		Im.offline();
	}

	@Test
	public void groupListShowsTheNewGroupAndOpensIt() {
		Intent made = MucActivityTest.createGroup("列表群");
		// No extras are set, unlike the choose-friends intent that createGroup relies on.
		final Friends friends = Robolectric.buildActivity(Friends.class,
				new Intent(BxApplication.getInstance(), Friends.class)).setup().get(); // as the chat tab opens it
		final ListView list = (ListView) friends.findViewById(R.id.friends_lv);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The MUC-type row is the entry that leads to the group list.
			if (((IMFriendBean) list.getAdapter().getItem(i)).getType() == IMFriendBean.Type.MUC) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
			}
		}
		final MUCList groups = Robolectric.buildActivity(MUCList.class, TestApp.nextStarted(friends, MUCList.class))
				.setup().get();
		final ListView rooms = (ListView) groups.findViewById(R.id.muc_lv);
		// A one-element array lets the anonymous Callable store the index of the row it finds.
		final int[] row = { -1 };
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; rooms.getAdapter() != null && i < rooms.getAdapter().getCount(); i++) {
					TextView name = (TextView) rooms.getAdapter().getView(i, null, rooms).findViewById(R.id.mucitem_name);
					// startsWith matches a row whose name begins with the group name, and a later
					// match overwrites an earlier one.
					if (name.getText().toString().startsWith("列表群")) {
						row[0] = i;
					}
				}
				return row[0] >= 0;
			}
		});
		rooms.performItemClick(null, row[0], 0);
		// The room id must carry through from creation, via the list, to the started group screen.
		assertEquals(made.getStringExtra("mucBeanId"),
				TestApp.nextStarted(groups, MucActivity.class).getStringExtra("mucBeanId"));
	}
}
