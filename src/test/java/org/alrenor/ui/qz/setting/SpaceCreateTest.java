/*
 * Builds a class space through the full create flow and provides shared helpers for screens
 * started for a result. started takes the next recorded start, a screen is built from that intent,
 * and deliver returns its result in parcelled form, so every exchange runs in the order click,
 * started, build, act, finish, deliver. pick and addMember chain these steps for the property
 * pickers and the two-level user selection. mountStorage must run before any camera or album step.
 */
package org.alrenor.ui.qz.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.SpaceMemberHeader;
import org.alrenor.model.UserData;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.common.fragment.TabAiBoXiao;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.ui.qz.SpaceHomeTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Creating a class space from the home tab, with its cover, pickers and members. */
@RunWith(RobolectricTestRunner.class)
public class SpaceCreateTest {

	/** What the activity last started for a result. */
	public static ShadowActivity.IntentForResult started(Activity from) {
		// Robolectric removes the entry it returns, so each started intent can be read only once
		// and reads must match starts in order.
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		if (next == null) {
			throw new AssertionError("nothing started from " + from);
		}
		return next;
	}

	/** Hands the finished child's result back to the parent, as the system does. */
	public static void deliver(Activity parent, ShadowActivity.IntentForResult started, Activity child) {
		// A child that is still open has no final result, so this waits for it to finish first.
		TestApp.waitFor(child::isFinishing);
		shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(),
				parcelled(shadowOf(child).getResultIntent()));
		// A wait that holds at once; callers rely on whatever TestApp.waitFor does before checking
		// to let the parent's result handling settle.
		TestApp.waitFor(() -> true);
	}

	/** A copy of the intent as it arrives across processes: its extras written to a parcel and read back. */
	public static Intent parcelled(Intent intent) {
		if (intent == null) {
			return null;
		}
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		// Rewinds the parcel so the read starts at what was just written.
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		// Bundle extras are unmarshalled on first access, so app classes such as ClazzBean need a
		// class loader that can find them.
		copy.setExtrasClassLoader(SpaceCreateTest.class.getClassLoader());
		return copy;
	}

	/**
	 * Mounts the external storage where the app's directories (Constants, fixed when the JVM first
	 * loads it) lie, as on a device where it stays in one place.
	 */
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// External storage becomes the parent of Constants.baseDir, so paths the app fixed at
		// class load fall inside the mounted storage.
		ShadowEnvironment.setExternalStorageDirectory(new File(Constants.baseDir).getParentFile().toPath());
	}

	/** Opens a property picker from the edit screen, taps its first value and confirms. */
	static void pick(EditSpaceActivity edit, int row) {
		edit.findViewById(row).performClick();
		ShadowActivity.IntentForResult req = started(edit);
		SpacePropertyActivity picker = Robolectric.buildActivity(SpacePropertyActivity.class, req.intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.space_property_list);
		// The wait covers values that arrive after setup, before the first one is tapped.
		TestApp.waitFor(() -> list.getCount() > 0);
		shadowOf(list).performItemClick(0);
		picker.findViewById(R.id.right_cancel).performClick();
		deliver(edit, req, picker);
	}

	public static ListView memberList(SpaceMemberActivity members) {
		return ((PullToRefreshListView) members.findViewById(R.id.space_member_list)).getRefreshableView();
	}

	/** Taps "+" on a role's header of the member screen and picks one user of the first organisation. */
	public static void addMember(SpaceMemberActivity members, String role, String org, String userId) {
		ListView memberList = memberList(members);
		for (int i = 0; i < memberList.getAdapter().getCount(); i++) {
			Object item = memberList.getAdapter().getItem(i);
			// The loop does not stop at the first match, so every header of that role gets its add
			// button tapped, each on a freshly bound view.
			if (item instanceof SpaceMemberHeader && role.equals(((SpaceMemberHeader) item).getRoleInClazz())) {
				memberList.getAdapter().getView(i, null, memberList).findViewById(R.id.space_member_add).performClick();
			}
		}
		ShadowActivity.IntentForResult selectReq = started(members);
		SelectUserActivity select = Robolectric.buildActivity(SelectUserActivity.class, selectReq.intent).setup().get();
		ListView orgs = (ListView) select.findViewById(R.id.listview);
		// Only for role 4 does the selection screen need its list loaded and a switch to its
		// second tab before an organisation is chosen.
		if ("4".equals(role)) {
			TestApp.waitFor(() -> orgs.getCount() > orgs.getHeaderViewsCount());
			select.findViewById(R.id.tab_rb_2).performClick();
		}
		// Organisations are matched by a label ending in a dash followed by the given name.
		shadowOf(orgs).performItemClick(SpaceHomeTest.waitRow(orgs, UserData.class, o -> o.label.endsWith("-" + org)));
		ShadowActivity.IntentForResult checkReq = started(select);
		SelectUserCheckActivity check = Robolectric.buildActivity(SelectUserCheckActivity.class, parcelled(checkReq.intent)).setup().get();
		ListView people = (ListView) check.findViewById(R.id.listview);
		// Waits until at least one person row exists beyond the headers and footers.
		TestApp.waitFor(() -> people.getCount() > people.getHeaderViewsCount() + people.getFooterViewsCount());
		for (int i = 0; i < people.getCount(); i++) {
			Object item = people.getAdapter().getItem(i);
			if (item instanceof UserData && userId.equals(((UserData) item).param)) {
				shadowOf(people).performItemClick(i);
			}
		}
		// Results unwind innermost first: the check screen returns to the selection screen, which
		// then returns to the member screen.
		check.findViewById(R.id.right_cancel).performClick();
		deliver(select, checkReq, check);
		select.findViewById(R.id.right_cancel).performClick();
		deliver(members, selectReq, select);
	}

	@Test
	public void teacherCreatesASpaceWithCoverPropertiesAndMembers() throws Exception {
		BoXiao main = SpaceHomeTest.main("13900000001", "teacher1");
		ListView spaces = SpaceHomeTest.spaceList(main);
		TabAiBoXiao home = (TabAiBoXiao) main.getSupportFragmentManager().findFragmentByTag("tab_home");
		home.getView().findViewById(R.id.createQZ).performClick();
		// Item 0 of the home tab's dialog starts creating a space; SpaceJoinTest uses item 1 to
		// search.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult create = started(main);
		assertEquals(417, create.requestCode);
		EditSpaceActivity edit = Robolectric.buildActivity(EditSpaceActivity.class, create.intent).setup().get();

		((EditText) edit.findViewById(R.id.clazz_name)).setText("四年级兴趣班");
		((EditText) edit.findViewById(R.id.space_description)).setText("周三下午活动");
		// cover: a camera shot, then its crop
		SpaceCreateTest.mountStorage();
		edit.findViewById(R.id.rlo_space_cover).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.take_photo_btn).performClick();
		ShadowActivity.IntentForResult camera = started(edit);
		assertEquals(101, camera.requestCode);
		// A camera result with no data is accepted and leads straight to a crop request.
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = started(edit);
		File cropped = new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());
		cropped.getParentFile().mkdirs();
		// Writes a few bytes to the path the crop's output extra names, so a file exists when the
		// crop result is handled and the cover is uploaded.
		try (FileOutputStream out = new FileOutputStream(cropped)) {
			out.write(new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3 });
		}
		shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, null);

		// Each property takes its first listed value, and the type check below relies on that
		// value's label.
		pick(edit, R.id.rlo_space_type);
		pick(edit, R.id.rlo_space_year);
		pick(edit, R.id.rlo_space_stage);
		pick(edit, R.id.rlo_space_visibility_range);
		assertEquals("行政班", ((TextView) edit.findViewById(R.id.space_type)).getText().toString());

		edit.findViewById(R.id.rlo_space_member).performClick();
		ShadowActivity.IntentForResult memberReq = started(edit);
		SpaceMemberActivity members = Robolectric.buildActivity(SpaceMemberActivity.class, memberReq.intent).setup().get();
		addMember(members, "1", "Mathematics", "u10004");
		members.findViewById(R.id.goback).performClick();
		deliver(edit, memberReq, members);
		// The member row shows how many members were added.
		assertEquals("1人", ((TextView) edit.findViewById(R.id.space_member)).getText().toString());

		edit.findViewById(R.id.right_cancel).performClick();
		TestApp.waitFor(edit::isFinishing);
		assertEquals(418, shadowOf(edit).getResultCode());
		deliver(main, create, edit);

		// the new space is on the list, the teacher its admin, with the uploaded cover
		TestApp.waitFor(() -> find(spaces, "四年级兴趣班") != null);
		ClazzBean created = find(spaces, "四年级兴趣班");
		assertEquals("6", created.getRoleInClazz());
		// The cover URL must point at the file-service path, which shows the cropped file was
		// uploaded.
		assertTrue(created.getCoverUrl().contains("/fs/file/"));
	}

	@Test
	public void backingOutOfTheAlbumLeavesTheCreateScreenOpen() {
		BoXiao main = SpaceHomeTest.main("13900000001", "teacher1");
		TabAiBoXiao home = (TabAiBoXiao) main.getSupportFragmentManager().findFragmentByTag("tab_home");
		home.getView().findViewById(R.id.createQZ).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		EditSpaceActivity edit = Robolectric.buildActivity(EditSpaceActivity.class, started(main).intent).setup().get();
		SpaceCreateTest.mountStorage();
		edit.findViewById(R.id.rlo_space_cover).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.local_photo_btn).performClick();
		ShadowActivity.IntentForResult album = started(edit);
		assertEquals(102, album.requestCode);
		// A cancelled album pick must leave the edit screen open.
		shadowOf(edit).receiveResult(album.intent, Activity.RESULT_CANCELED, null);
		assertTrue(!edit.isFinishing());
	}

	/** The position of the named space on the home tab's list. */
	public static int row(ListView list, String name) {
		return SpaceHomeTest.rowOf(list, ClazzBean.class, c -> name.equals(c.getClazzName()));
	}

	public static ClazzBean find(ListView list, String name) {
		int at = row(list, name);
		// Returns null for a missing space, so callers can poll it as the create test does.
		return at < 0 ? null : (ClazzBean) list.getAdapter().getItem(at);
	}
}
