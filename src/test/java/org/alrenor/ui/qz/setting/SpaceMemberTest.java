/*
 * Robolectric tests that drive the member and subject screens of a space, reached from its
 * settings screen. Robolectric only records the intents an activity starts, so each step builds
 * the next activity from that intent. When the next screen is finished, `deliver` is called with
 * the caller, the request and that screen. Lists fill in the background, so `waitFor` polls. Rows
 * are found by reading the adapter's items with `rowOf` and `labels`, not by reading child views.
 */
package org.alrenor.ui.qz.setting;

import static org.alrenor.ui.qz.setting.SpaceCreateTest.deliver;
import static org.alrenor.ui.qz.setting.SpaceCreateTest.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.SpaceMember;
import org.alrenor.model.SpaceMemberHeader;
import org.alrenor.model.UserData;
import org.alrenor.model.server.SubjectData;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.qz.QZHome2;
import org.alrenor.ui.qz.SpaceHomeTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The members of a space by role (add from the school's organisations, remove) and its subjects. */
@RunWith(RobolectricTestRunner.class)
public class SpaceMemberTest {

	/**
	 * Gives the list position of the `SpaceMember` row with this user id, found through
	 * `SpaceHomeTest.rowOf`. A negative result means "not listed": one wait needs `>= 0` and the
	 * removal check needs `< 0`.
	 */
	static int rowOf(ListView list, String userId) {
		return SpaceHomeTest.rowOf(list, SpaceMember.class, m -> userId.equals(m.getUserId()));
	}

	/**
	 * teacher1 in 三年级五班 starts with u10004 in role "1". The test adds u10003 in role "4" from
	 * Grade 1 Class 1, then removes u10004, and the settings screen must show two members.
	 */
	@Test
	public void adminAddsAStudentAndRemovesATeacher() {
		BoXiao teacher = SpaceHomeTest.main("13900000001", "teacher1");
		QZHome2 home = SpaceSettingTest.home(teacher, "三年级五班");
		SpaceSettingActivity setting = SpaceSettingTest.settings(home);
		setting.findViewById(R.id.rlo_space_member).performClick();
		ShadowActivity.IntentForResult req = started(setting);
		SpaceMemberActivity members = Robolectric.buildActivity(SpaceMemberActivity.class, req.intent).setup().get();
		ListView list = SpaceCreateTest.memberList(members);
		// The member list is loaded in the background, so the test waits for the row before
		// reading its role.
		TestApp.waitFor(() -> rowOf(list, "u10004") >= 0);
		assertEquals("1", ((SpaceMember) list.getItemAtPosition(rowOf(list, "u10004"))).getRoleInClazz());

		SpaceCreateTest.addMember(members, "4", "Grade 1 Class 1", "u10003");
		TestApp.waitFor(() -> rowOf(list, "u10003") >= 0);
		assertEquals("4", ((SpaceMember) list.getItemAtPosition(rowOf(list, "u10003"))).getRoleInClazz());

		// The steps are `right_1`, a click on u10004's row, then `right_cancel`. The wait
		// afterwards needs u10004 gone and u10003 still there, so the click picked only that row.
		members.findViewById(R.id.right_1).performClick();
		shadowOf(list).performItemClick(rowOf(list, "u10004"));
		members.findViewById(R.id.right_cancel).performClick();
		TestApp.waitFor(() -> rowOf(list, "u10004") < 0 && rowOf(list, "u10003") >= 0);
		members.findViewById(R.id.goback).performClick();
		// The settings screen gets the member screen's outcome only after `goback`. The member
		// count is read after this call.
		deliver(setting, req, members);
		assertEquals("2人", ((android.widget.TextView) setting.findViewById(R.id.space_member)).getText().toString());
	}

	/**
	 * Joins the label of every data row with a trailing '|', skipping header and footer positions.
	 * A whole ordered list can then be compared with one string, such as "A|B|". An empty list
	 * gives an empty string. Every data item must be a `UserData`, or the cast fails.
	 */
	static String labels(ListView list) {
		StringBuilder all = new StringBuilder();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			all.append(((UserData) list.getItemAtPosition(i)).label).append('|');
		}
		return all.toString();
	}

	@Test
	public void choosingMembersShowsTheSchoolsDepartmentsAndClasses() {
		BoXiao teacher = SpaceHomeTest.main("13900000001", "teacher1");
		SpaceSettingActivity setting = SpaceSettingTest.settings(SpaceSettingTest.home(teacher, "三年级一班"));
		setting.findViewById(R.id.rlo_space_member).performClick();
		SpaceMemberActivity members = Robolectric.buildActivity(SpaceMemberActivity.class, started(setting).intent).setup().get();
		ListView list = SpaceCreateTest.memberList(members);
		// `waitRow` waits for the header of role "1" and returns its position. The add button is a
		// child of that header row, so the row is built from the adapter to click it.
		int header = SpaceHomeTest.waitRow(list, SpaceMemberHeader.class, h -> "1".equals(h.getRoleInClazz()));
		list.getAdapter().getView(header, null, list).findViewById(R.id.space_member_add).performClick();
		SelectUserActivity select = Robolectric.buildActivity(SelectUserActivity.class, started(members).intent).setup().get();
		ListView orgs = (ListView) select.findViewById(R.id.listview);
		// The first tab of the chooser lists the school's departments. `tab_rb_2` switches the
		// same list to classes.
		TestApp.waitFor(() -> "示例实验学校-Chinese|示例实验学校-Mathematics|示例实验学校-Office|".equals(labels(orgs)));
		select.findViewById(R.id.tab_rb_2).performClick();
		TestApp.waitFor(() -> "示例实验学校-Grade 1 Class 1|示例实验学校-Grade 1 Class 2|".equals(labels(orgs)));

		// The header count plus 1 is the second data row. In the class tab that is "Grade 1 Class
		// 2", whose only member must be 刘洋.
		shadowOf(orgs).performItemClick(orgs.getHeaderViewsCount() + 1);
		SelectUserCheckActivity check = Robolectric.buildActivity(SelectUserCheckActivity.class,
				SpaceCreateTest.parcelled(started(select).intent)).setup().get();
		ListView people = (ListView) check.findViewById(R.id.listview);
		TestApp.waitFor(() -> "刘洋|".equals(labels(people)));
	}

	@Test
	public void adminAddsAndDeletesSubjects() {
		BoXiao teacher = SpaceHomeTest.main("13900000001", "teacher1");
		SpaceSettingActivity setting = SpaceSettingTest.settings(SpaceSettingTest.home(teacher, "三年级五班"));
		setting.findViewById(R.id.rlo_space_subject).performClick();
		SpaceSubjectActivity subjects = Robolectric.buildActivity(SpaceSubjectActivity.class,
				TestApp.nextStarted(setting, SpaceSubjectActivity.class)).setup().get();
		ListView list = (ListView) subjects.findViewById(R.id.space_subject_list);
		subjects.findViewById(R.id.right_1).performClick();
		ShadowActivity.IntentForResult req = started(subjects);
		EditSpaceSubjectActivity edit = Robolectric.buildActivity(EditSpaceSubjectActivity.class, req.intent).setup().get();
		((EditText) edit.findViewById(R.id.subject_name)).setText("美术");
		((EditText) edit.findViewById(R.id.subject_short_name)).setText("美");
		edit.findViewById(R.id.right_cancel).performClick();
		TestApp.waitFor(edit::isFinishing);
		// 668 is the result code the subject editor finishes with after a save. The subject screen
		// receives it through `deliver` below.
		assertEquals(668, shadowOf(edit).getResultCode());
		deliver(subjects, req, edit);
		// The list must hold exactly one item, the new subject, so this space starts with no
		// subjects.
		TestApp.waitFor(() -> list.getCount() == 1 && "美术".equals(((SubjectData) list.getItemAtPosition(0)).subjectName));

		// `right_2`, then ticking the first row's box, then `right_1`. The list turning `GONE`
		// shows the only subject was deleted and the empty list hidden.
		subjects.findViewById(R.id.right_2).performClick();
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.check_space_subject)).setChecked(true);
		subjects.findViewById(R.id.right_1).performClick();
		TestApp.waitFor(() -> list.getVisibility() == View.GONE);
	}
}
