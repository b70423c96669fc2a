/*
 * Checks the Friends screen opened from the chat tab's friends button, for two accounts. The first
 * test reads the list's FRIEND entries and expects exactly two names. The second finds one
 * friend's row by user id, clicks it, and expects FriendDetail to open directly with its chat
 * button hidden. Both poll with TestApp.waitFor, because the list fills in the background, and
 * Im.offline ends the session after each test.
 */
package org.alrenor.ui.im.roster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.im.Im;
import org.alrenor.ui.im.model.IMFriendBean;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The friends list: the roster's mutual friends with the names the backend gives. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	@After
	public void tearDown() {
		Im.offline();
	}

	@Test
	public void friendsIconListsTheRostersFriendsByName() {
		Intent main = Im.online("13900000001", "teacher1");
		BoXiao boxiao = Robolectric.buildActivity(BoXiao.class, main).setup().get();
		boxiao.findViewById(R.id.tab2).performClick();
		boxiao.findViewById(R.id.friends).performClick();
		final Friends friends = Robolectric.buildActivity(Friends.class, TestApp.nextStarted(boxiao, Friends.class))
				.setup().get();
		final ListView list = (ListView) friends.findViewById(R.id.friends_lv);
		final List<String> names = new ArrayList<String>();
		// The names list is rebuilt on every poll so repeated calls do not count entries twice;
		// entries of other types, such as the new-friends row, are left out.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				names.clear();
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					Object o = list.getAdapter().getItem(i);
					if (o instanceof IMFriendBean && ((IMFriendBean) o).getType() == IMFriendBean.Type.FRIEND) {
						names.add(((IMFriendBean) o).getName());
					}
				}
				// The poll ends only when exactly two FRIEND entries are present.
				return names.size() == 2;
			}
		});
		// The message shows the names actually found when the check fails.
		assertTrue(names.toString(), names.contains("李雷家长") && names.contains("李雷"));
	}

	@Test
	public void parentOfASchoolWithoutChatOpensTheFriendsDetailWithoutChat() {
		// school 100002 closes its chat (bx_chat false): only teachers and admins chat there
		BoXiao boxiao = Robolectric.buildActivity(BoXiao.class, Im.online("13900000023", "parent21")).setup().get();
		boxiao.findViewById(R.id.tab2).performClick();
		boxiao.findViewById(R.id.friends).performClick();
		Friends friends = Robolectric.buildActivity(Friends.class, TestApp.nextStarted(boxiao, Friends.class)).setup().get();
		ListView list = (ListView) friends.findViewById(R.id.friends_lv);
		// -1 means not found yet; the last row with user id u10105 is kept.
		int[] pos = { -1 };
		TestApp.waitFor(() -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				if ("u10105".equals(((IMFriendBean) list.getAdapter().getItem(i)).getUserId())) {
					pos[0] = i;
				}
			}
			return pos[0] >= 0;
		});
		list.performItemClick(list.getAdapter().getView(pos[0], null, list), pos[0], 0);
		// Here the click starts FriendDetail itself, not a ChatActivity as for the friends in
		// FriendDetailTest.
		FriendDetail detail = Robolectric.buildActivity(FriendDetail.class, TestApp.nextStarted(friends, FriendDetail.class))
				.setup().get();
		// The detail's chat button fd_chat must be GONE for this account.
		assertEquals(View.GONE, detail.findViewById(R.id.fd_chat).getVisibility());
	}
}
