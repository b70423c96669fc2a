/*
 * Runs the search-by-phone flow. The main screen starts logged in, AddFriend searches a number,
 * and the results activity is built from the intent AddFriend starts. The user whose row is
 * checked ends up in the shared ContactChooseHelper selection, which the test reads after
 * confirming.
 */
package org.alrenor.ui.qz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.BaseUser;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.im.roster.AddFriend;
import org.alrenor.ui.school.contact.ContactChooseHelper;
import org.alrenor.ui.school.homework.HomeworkTeacherTest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Finding people by phone number (AddFriend, opened from the chat tab's menu): a number with
 * several accounts opens AddQzMemberBySearchFromLocaleList with the accounts the server found;
 * the user checks one and confirms.
 */
@RunWith(RobolectricTestRunner.class)
public class AddQzMemberBySearchFromLocaleListTest {

	@Before
	public void useThisTestsApplication() {
		// Rebuilds HttpTools so it uses this test's application instead of one kept from an
		// earlier test.
		HomeworkTeacherTest.freshHttpTools();
	}

	@Test
	public void phoneWithTwoAccountsListsBothAndHandsBackTheCheckedOne() {
		// Granted before BoXiao is built, so the main screen already holds camera, storage,
		// network and audio permissions when it starts.
		shadowOf(BxApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO);
		// The logged-in main screen is set up first; AddFriend is created afterwards from a plain
		// intent.
		Robolectric.buildActivity(BoXiao.class, TestApp.login("13900000001", "teacher1")).setup();
		final AddFriend add = Robolectric.buildActivity(AddFriend.class,
				new Intent(BxApplication.getInstance(), AddFriend.class)).setup().get();
		((EditText) add.findViewById(R.id.af_et)).setText("13900000004");
		add.findViewById(R.id.af_search).performClick();
		// The search answer arrives asynchronously, so the test polls until AddFriend has started
		// some activity.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(add).peekNextStartedActivity() != null;
			}
		});
		// nextStarted takes that intent and checks that it targets the results list.
		Intent open = TestApp.nextStarted(add, AddQzMemberBySearchFromLocaleList.class);
		AddQzMemberBySearchFromLocaleList results = Robolectric
				.buildActivity(AddQzMemberBySearchFromLocaleList.class, open).setup().get();

		ListView list = (ListView) results.findViewById(R.id.listView);
		// The searched number has two accounts, so the adapter must report exactly two rows.
		assertEquals(2, list.getAdapter().getCount());
		// populateItems creates the row views, so getChildAt returns real rows for the name
		// checks.
		shadowOf(list).populateItems();
		assertEquals("赵强", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals("韩梅梅家长", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
		// Checking the second row and pressing ok must end with RESULT_OK and leave that row's
		// user, u10005, as the only selected user.
		list.getChildAt(1).findViewById(R.id.checkBox).performClick();
		results.findViewById(R.id.ok).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(results).getResultCode());
		BaseUser chosen = ContactChooseHelper.getInstance().getSelectedUsers().get(0);
		assertEquals(1, ContactChooseHelper.getInstance().getSelectedUsers().size());
		assertEquals("u10005", chosen.getUserId());
	}
}
