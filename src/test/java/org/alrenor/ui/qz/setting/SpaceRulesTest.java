/*
 * Tests of what a space's status and a member's role allow. A student's click on the closed space
 * 三年级六班 starts nothing, while the teacher's click on it opens its settings. A student's settings
 * screen offers quitting and hides the management rows, including the add row on the member
 * screen. A parent applying to a space closed to joining gets a toast, and the apply screen stays
 * open.
 */
package org.alrenor.ui.qz.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.qz.SpaceHomeTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What a space's status and a member's role allow, and how a refused write reaches the user. */
@RunWith(RobolectricTestRunner.class)
public class SpaceRulesTest {

	@Test
	public void aClosedSpaceOpensOnlyItsSettingsAndOnlyForTheAdmin() {
		BoXiao student = SpaceHomeTest.main("13900000003", "student1");
		ListView list = SpaceHomeTest.spaceList(student);
		// Drains every intent the main screen has already started, so the `assertNull` below sees
		// only what the row click started.
		while (shadowOf(student).getNextStartedActivity() != null) {
			// what the main screen started on its own (the permission request)
		}
		shadowOf(list).performItemClick(SpaceCreateTest.row(list, "三年级六班"));
		// No intent at all means the closed space's row opened nothing for the student.
		assertNull(shadowOf(student).getNextStartedActivity());

		BoXiao teacher = SpaceHomeTest.main("13900000001", "teacher1");
		list = SpaceHomeTest.spaceList(teacher);
		shadowOf(list).performItemClick(SpaceCreateTest.row(list, "三年级六班"));
		// For the teacher, the same row click must lead to the settings screen, not the space's
		// home.
		TestApp.nextStarted(teacher, SpaceSettingActivity.class);
	}

	@Test
	public void aStudentMayQuitButNotManageTheSpace() {
		BoXiao student = SpaceHomeTest.main("13900000003", "student1");
		SpaceSettingActivity setting = SpaceSettingTest.settings(SpaceSettingTest.home(student, "三年级一班"));
		// For a student, the destroy button reads as the quit text.
		assertEquals(student.getString(R.string.quit_space),
				((TextView) setting.findViewById(R.id.destroy_space)).getText().toString());
		assertEquals(View.GONE, setting.findViewById(R.id.rlo_close_space).getVisibility());
		assertEquals(View.GONE, setting.findViewById(R.id.rlo_space_subject).getVisibility());
		setting.findViewById(R.id.rlo_space_member).performClick();
		SpaceMemberActivity members = Robolectric.buildActivity(SpaceMemberActivity.class,
				SpaceCreateTest.started(setting).intent).setup().get();
		// The member screen reached from a student's settings also hides the row for adding
		// members.
		assertEquals(View.GONE, members.findViewById(R.id.rlo_new_member).getVisibility());
	}

	@Test
	public void applyingToASpaceClosedToJoiningShowsTheRefusalAndStays() {
		SpaceHomeTest.main("13900000002", "parent1");
		// The detail screen is built straight from a `clazzId` extra. The test waits until the
		// loaded name matches the space.
		SpaceDetailActivity detail = Robolectric.buildActivity(SpaceDetailActivity.class,
				new Intent().putExtra("clazzId", "clz2006")).setup().get();
		TestApp.waitFor(() -> "三年级六班".equals(((TextView) detail.findViewById(R.id.clazz_name)).getText().toString()));
		detail.findViewById(R.id.apply_btn).performClick();
		ApplyClassSpaceReasonActivity apply = Robolectric.buildActivity(ApplyClassSpaceReasonActivity.class,
				SpaceCreateTest.started(detail).intent).setup().get();
		((EditText) apply.findViewById(R.id.apply_reason)).setText("想加入");
		apply.findViewById(R.id.right_cancel).performClick();
		// The refusal text comes back from the apply request and is shown as a toast.
		TestApp.waitFor(() -> "该空间不允许申请加入".equals(ShadowToast.getTextOfLatestToast()));
		// On refusal the apply screen does not finish, so the typed reason stays.
		assertFalse(apply.isFinishing());
	}
}
