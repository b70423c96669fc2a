/*
 * Tests of a space's settings screen, plus helpers the other setting tests share. `home` opens a
 * space from the main list, and `settings` opens and loads its settings. `settle` waits for a
 * write's progress dialog to close. `settings` stores its request in `settingsRequest` so a test
 * can later `deliver` the settings outcome to the home screen. That field holds only the latest
 * request, so each delivery must follow its own `settings` call. Stored changes are checked by
 * reopening settings and reloading the main list.
 */
package org.alrenor.ui.qz.setting;

import static org.alrenor.ui.qz.setting.SpaceCreateTest.deliver;
import static org.alrenor.ui.qz.setting.SpaceCreateTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.ClazzBean;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.qz.QZHome2;
import org.alrenor.ui.qz.SpaceHomeTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The settings of a space, reached from its home screen: switches, cover, profile, quit, destroy. */
@RunWith(RobolectricTestRunner.class)
public class SpaceSettingTest {

	/** The request that opened the last settings screen. */
	static ShadowActivity.IntentForResult settingsRequest;

	/** Waits until the screen's last dialog (its progress) is closed. */
	public static void settle() {
		// The wait is done when there is no dialog or when the latest one is no longer showing. A
		// dialog that has not appeared yet is not waited for.
		TestApp.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** From a space's home screen: the settings screen, loaded. */
	public static SpaceSettingActivity settings(QZHome2 home) {
		home.findViewById(R.id.right_1).performClick();
		ShadowActivity.IntentForResult req = started(home);
		// Overwritten by every call, so a later `deliver` uses the request of the most recent
		// settings screen.
		settingsRequest = req;
		SpaceSettingActivity setting = Robolectric.buildActivity(SpaceSettingActivity.class, req.intent).setup().get();
		// The member count label fills only after the space's data has loaded, so its text serves
		// as the ready signal.
		TestApp.waitFor(() -> ((TextView) setting.findViewById(R.id.space_member)).getText().length() > 0);
		return setting;
	}

	public static QZHome2 home(BoXiao main, String space) {
		// `tapSpace` returns the intent the space row started, and building it gives the home
		// screen.
		Intent open = SpaceHomeTest.tapSpace(main, SpaceHomeTest.spaceList(main), space);
		return Robolectric.buildActivity(QZHome2.class, open).setup().get();
	}

	@Test
	public void adminSwitchesPushAndCloseChangesCoverAndProfile() throws Exception {
		BoXiao main = SpaceHomeTest.main("13900000001", "teacher1");
		QZHome2 home = home(main, "三年级三班");
		SpaceSettingActivity setting = settings(home);
		CheckBox push = (CheckBox) setting.findViewById(R.id.space_info_check);
		CheckBox close = (CheckBox) setting.findViewById(R.id.space_close_check);
		// The starting state of 三年级三班 is push on, closed off and two members.
		assertTrue(push.isChecked());
		assertFalse(close.isChecked());
		assertEquals("2人", ((TextView) setting.findViewById(R.id.space_member)).getText().toString());
		push.performClick();
		// Each switch waits for its write to finish before the next one starts.
		settle();
		close.performClick();
		settle();

		// cover: camera shot, crop, upload
		SpaceCreateTest.mountStorage();
		setting.findViewById(R.id.rlo_space_cover).performClick();
		// The cover row opens a dialog, and its photo button starts the camera.
		ShadowDialog.getLatestDialog().findViewById(R.id.take_photo_btn).performClick();
		ShadowActivity.IntentForResult camera = started(setting);
		// An OK camera result with no data intent leads the screen on to start a crop.
		shadowOf(setting).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = started(setting);
		// The crop request carries the output Uri. No crop app runs, so the test writes the file
		// there itself before reporting success, and the upload has content to send.
		File cropped = new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());
		try (FileOutputStream out = new FileOutputStream(cropped)) {
			out.write(new byte[] { (byte) 0xff, (byte) 0xd8, 9 });
		}
		shadowOf(setting).receiveResult(crop.intent, Activity.RESULT_OK, null);
		settle();

		// profile: new name, joining allowed
		setting.findViewById(R.id.rlo_clazz).performClick();
		ShadowActivity.IntentForResult editReq = started(setting);
		EditSpaceActivity edit = Robolectric.buildActivity(EditSpaceActivity.class, editReq.intent).setup().get();
		assertEquals("三年级三班", ((EditText) edit.findViewById(R.id.clazz_name)).getText().toString());
		((EditText) edit.findViewById(R.id.clazz_name)).setText("三年级三班(合唱)");
		((CheckBox) edit.findViewById(R.id.is_allow_join)).performClick();
		settle();
		edit.findViewById(R.id.right_cancel).performClick();
		deliver(setting, editReq, edit);
		// After the editor's outcome is delivered, the settings screen must show the new name.
		TestApp.waitFor(() -> "三年级三班(合唱)".equals(((TextView) setting.findViewById(R.id.clazz_name)).getText().toString()));

		// all of it was stored: the list shows the space closed with its cover, settings reload so
		SpaceSettingActivity again = settings(home);
		assertFalse(((CheckBox) again.findViewById(R.id.space_info_check)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.space_close_check)).isChecked());
		// A fresh main screen loads the list again. Status "1" marks the space closed, and the
		// cover URL must point at the file service path.
		BoXiao main2 = SpaceHomeTest.main("13900000001", "teacher1");
		ClazzBean closed = SpaceCreateTest.find(SpaceHomeTest.spaceList(main2), "三年级三班(合唱)");
		assertEquals("1", closed.getStatus());
		assertTrue(closed.getCoverUrl().contains("/fs/file/"));
	}

	@Test
	public void memberQuitsAndAdminDestroysWithResult986() {
		BoXiao parent = SpaceHomeTest.main("13900000002", "parent1");
		QZHome2 home = home(parent, "三年级四班");
		SpaceSettingActivity setting = settings(home);
		setting.findViewById(R.id.destroy_space).performClick();
		// `okBtn` confirms the quit or destroy dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		TestApp.waitFor(setting::isFinishing);
		// 986 is the result code of a screen whose space was quit or destroyed. The home screen
		// passes it on and finishes as well.
		assertEquals(986, shadowOf(setting).getResultCode());
		// `settingsRequest` is the request from the `settings(home)` call just above.
		deliver(home, settingsRequest, setting);
		assertTrue(home.isFinishing());
		assertEquals(986, shadowOf(home).getResultCode());

		BoXiao teacher = SpaceHomeTest.main("13900000001", "teacher1");
		home = home(teacher, "三年级四班");
		setting = settings(home);
		// After the parent quit, only one member is left.
		assertEquals("1人", ((TextView) setting.findViewById(R.id.space_member)).getText().toString());
		setting.findViewById(R.id.destroy_space).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		// The test does not wait for the settings screen to finish here; it delivers at once and
		// then checks both result codes.
		deliver(home, settingsRequest, setting);
		assertEquals(986, shadowOf(setting).getResultCode());
		assertEquals(986, shadowOf(home).getResultCode());
		BoXiao again = SpaceHomeTest.main("13900000001", "teacher1");
		ListView list = SpaceHomeTest.spaceList(again);
		// A destroyed space is missing from a freshly loaded list, so `find` returns null.
		assertNull(SpaceCreateTest.find(list, "三年级四班"));
	}
}
