/*
 * Covers the personal details screen and the screens it opens: change password, change login
 * phone, change name, change avatar and share scan codes. Each test logs in through openDetails,
 * clicks a row, and builds the next activity from the intent the previous screen started, using
 * AccountSteps.started, so that every screen runs as it would in the real flow. Most flows end by
 * logging in again with TestApp.login, which confirms that the change was stored by the server and
 * not only on the device. The private helpers fill forms, wait for toasts, read view text and
 * drain HTTP streams.
 */
package org.alrenor.ui.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.database.BxPreferences;
import org.alrenor.model.server.BxcUser;
import org.alrenor.ui.BoXiao;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The personal details screen and what it opens: password, login phone, name, avatar. */
@RunWith(RobolectricTestRunner.class)
public class PersonalDetailTest {

	@Before
	public void signedInCallsUseThisTestsApp() {
		// Runs before every test, so each test starts its signed-in calls from whatever state
		// AccountSteps.freshHttpTools sets up.
		AccountSteps.freshHttpTools();
	}

	@Test
	public void detailsShowTheUserAndTheEntriesOfTheRole() {
		// A parent account sees the scan-code entry, and its name row can be clicked.
		PersonalDetail parent = openDetails("13900000002", "parent1");
		assertEquals("13900000002", text(parent, R.id.pd_phone));
		assertEquals("李雷家长", text(parent, R.id.pd_name));
		assertEquals("示例实验学校", text(parent, R.id.pd_school));
		assertEquals(View.VISIBLE, parent.findViewById(R.id.scanCode).getVisibility());
		assertTrue(parent.findViewById(R.id.nameLL).hasOnClickListeners());

		// A second login in the same test, this time as a teacher: here the scan-code entry is
		// gone and the name row has no click listener.
		PersonalDetail teacher = openDetails("13900000025", "teacher22");
		assertEquals(View.GONE, teacher.findViewById(R.id.scanCode).getVisibility());
		assertFalse(teacher.findViewById(R.id.nameLL).hasOnClickListeners());
	}

	@Test
	public void changePasswordThenLogInWithTheNewOne() {
		PersonalDetail detail = openDetails("13900000022", "student21");
		detail.findViewById(R.id.pwdLL).performClick();
		// The intent that the row click started is fed straight into buildActivity, so ModifyPwd
		// gets exactly the extras the details screen sent.
		ModifyPwd modify = Robolectric.buildActivity(ModifyPwd.class, AccountSteps.started(detail, ModifyPwd.class)).setup().get();
		// the screen's own rules, before anything is sent
		fillPasswords(modify, "student21", "abc", "abc");
		// A three-letter new password fails the length rule. The mismatch case below fails the
		// equality rule. Both are reported as toasts, with no request sent.
		assertEquals(modify.getString(R.string.pwdLengthWarn), toast());
		fillPasswords(modify, "student21", "newpass21", "newpass22");
		assertEquals(modify.getString(R.string.pwdNotSame), toast());

		// A wrong old password passes the local checks, so the error message here is the one the
		// server sends back.
		fillPasswords(modify, "wrong1", "newpass21", "newpass21");
		assertEquals("The old password is wrong.", AccountSteps.message());

		// On success the screen finishes and toasts. Logging in with the new password then proves
		// the server kept it.
		fillPasswords(modify, "student21", "newpass21", "newpass21");
		AccountSteps.finished(modify);
		assertEquals(modify.getString(R.string.modifyPwdSucc), ShadowToast.getTextOfLatestToast());
		TestApp.login("13900000022", "newpass21");
	}

	@Test
	public void changeLoginPhoneWithAnSmsCodeThenLogInWithIt() {
		PersonalDetail detail = openDetails("13900000024", "student22");
		detail.findViewById(R.id.phoneLL).performClick();
		ModifyMobilePhone modify = Robolectric.buildActivity(ModifyMobilePhone.class,
				AccountSteps.started(detail, ModifyMobilePhone.class)).setup().get();
		// The school account number is filled in before the user types anything. The password, the
		// new phone and the agreement checkbox are set before the first ok.
		assertEquals("ST2002", ((EditText) modify.findViewById(R.id.bind_step2_schoolcode)).getText().toString());
		((EditText) modify.findViewById(R.id.bind_step2_schoolpwd)).setText("student22");
		((EditText) modify.findViewById(R.id.bind_step2_phone)).setText("13900000124");
		((CheckBox) modify.findViewById(R.id.bind_step2_checkbox)).setChecked(true);
		modify.findViewById(R.id.ok).performClick();
		final Activity m = modify;
		// After the first ok the screen switches to its verification step, and the title becomes
		// the authentication string. The code field is only filled in once that switch has
		// happened.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return m.getString(R.string.authentication).equals(text(m, R.id.title));
			}
		});
		((EditText) modify.findViewById(R.id.bind_step4_verificationcode)).setText(TestApp.smsCode("13900000124"));
		modify.findViewById(R.id.ok).performClick();
		// A phone change logs the user out: the second ok opens Login.
		AccountSteps.started(modify, Login.class);
		// With a default of true, this only passes if the flag was actually written as false.
		assertFalse(BxPreferences.getGlobalBoolean(modify, "login", true));
		assertEquals("13900000124", BxPreferences.getGlobalString(modify, "phoneNo"));
		// Logging in with the new number and the old password shows the server moved the account.
		TestApp.login("13900000124", "student22");
	}

	@Test
	public void parentChangesNameWithTheChosenRole() {
		PersonalDetail detail = openDetails("13900000023", "parent21");
		detail.findViewById(R.id.nameLL).performClick();
		ModifyName modify = Robolectric.buildActivity(ModifyName.class, AccountSteps.started(detail, ModifyName.class)).setup().get();
		// Choosing a role opens SelectItem. Its answer is delivered by hand with request code 15
		// and the extra pos 1, which picks entry 1 of R.array.parentRole.
		modify.findViewById(R.id.llo_choose_role).performClick();
		Intent choose = AccountSteps.started(modify, SelectItem.class);
		shadowOf(modify).receiveResult(choose, 15, new Intent().putExtra("pos", 1));
		String role = modify.getResources().getStringArray(R.array.parentRole)[1];
		// The name view combines the stored name with the chosen role's text.
		assertEquals("吴迪" + role, text(modify, R.id.name));
		((EditText) modify.findViewById(R.id.truename)).setText("吴刚");
		modify.findViewById(R.id.ok).performClick();
		AccountSteps.started(modify, Login.class);
		// Saving the name also logs the user out. After the new login, the server's name is
		// compared with the text shown before the edit.
		assertFalse(BxPreferences.getGlobalBoolean(modify, "login", true));

		TestApp.login("13900000023", "parent21");
		assertEquals("吴迪" + role, BxApplication.getInstance().userInfo.getData().getBxc_user().getName());
	}

	@Test
	public void newAvatarFromTheAlbumIsCroppedAndUploaded() throws Exception {
		PersonalDetail detail = openDetails("13900000025", "teacher22");
		// The avatar button opens a dialog, and its local-photo button starts an ACTION_CHOOSER
		// intent for the album.
		detail.findViewById(R.id.pd_change_avatar).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		chooser.findViewById(R.id.local_photo_btn).performClick();
		Intent album = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, album.getAction());
		// An empty temp file serves as the album pick. Only its Uri is passed back.
		File picked = File.createTempFile("album", ".jpg");
		shadowOf(detail).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		Intent crop = shadowOf(detail).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// No crop app runs in the test, so the test itself writes the crop result to the file
		// named in EXTRA_OUTPUT.
		File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The output directory may not exist yet in the test environment, and FileOutputStream
		// would fail without it.
		cropped.getParentFile().mkdirs();
		// A short byte array that serves as the cropped image. The later download must return
		// exactly these bytes.
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9 };
		FileOutputStream out = new FileOutputStream(cropped);
		out.write(jpeg);
		out.close();
		// The crop result carries no data, so the only result is the file written above.
		shadowOf(detail).receiveResult(crop, Activity.RESULT_OK, null);

		// The wait polls this same object, so the test relies on the upload updating the in-memory
		// user in place.
		final BxcUser user = BxApplication.getInstance().userInfo.getData().getBxc_user();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return user.getAvatarUrl() != null && user.getAvatarUrl().startsWith("http://file.schoolapp.example");
			}
		});
		// Downloading the new avatar address and comparing bytes shows the upload stored the file
		// unchanged.
		InputStream in = new URL(user.getAvatarUrl()).openStream();
		assertArrayEquals(jpeg, readAll(in));
		TestApp.login("13900000025", "teacher22");
		// After a fresh login the server returns the same avatar address.
		assertEquals(user.getAvatarUrl(), BxApplication.getInstance().userInfo.getData().getBxc_user().getAvatarUrl());
	}

	@Test
	public void shareScanCodesAreDrawnFromTheSchoolsList() throws Exception {
		PersonalDetail detail = openDetails("13900000002", "parent1");
		detail.findViewById(R.id.scanCode).performClick();
		// ShareScanCode loads its content asynchronously. The wait ends once the info text
		// contains the helper line.
		final ShareScanCode share = Robolectric.buildActivity(ShareScanCode.class, AccountSteps.started(detail, ShareScanCode.class)).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(share, R.id.tv_scan_share_info).contains("400-000-0000 小助手");
			}
		});
		assertEquals("Log in as 李雷家长", text(share, R.id.tv_name));
		ViewPager pager = (ViewPager) share.findViewById(R.id.guidePages);
		// Two pages in the pager, one per share code.
		assertEquals(2, pager.getAdapter().getCount());
		// Page 0 is expected to be an ImageView holding a BitmapDrawable. Its bitmap is decoded
		// back into text with the ZXing QR reader.
		Bitmap code = ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap();
		// getPixels fills one ARGB int per pixel, row by row, which is the layout
		// RGBLuminanceSource takes.
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
		// The decoded text is passed as the failure message, so a mismatch shows what the code
		// actually holds.
		assertTrue(url, url.startsWith("http://user.schoolapp.example:18080/ibc-user/anonymous/user/scan/login?code="));
	}

	/** Logs in, opens the settings tab of the main screen and its personal details entry. */
	static PersonalDetail openDetails(String phone, String pwd) {
		// The intent from TestApp.login launches the main screen, as after a real login.
		BoXiao main = Robolectric.buildActivity(BoXiao.class, TestApp.login(phone, pwd)).setup().get();
		main.findViewById(R.id.tab4).performClick();
		// Idling the main looper lets the tab switch finish before the settings row is looked up.
		// Without it, findViewById could miss the row.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		main.findViewById(R.id.setting_info_rl).performClick();
		// The details screen is built from the intent that the settings row click started.
		return Robolectric.buildActivity(PersonalDetail.class, AccountSteps.started(main, PersonalDetail.class)).setup().get();
	}

	private static void fillPasswords(ModifyPwd modify, String old, String pwd, String again) {
		// Resetting the toast record means toast() waits for the toast from this submit, not for
		// an earlier one.
		ShadowToast.reset();
		((EditText) modify.findViewById(R.id.old_pwd)).setText(old);
		((EditText) modify.findViewById(R.id.new_pwd)).setText(pwd);
		((EditText) modify.findViewById(R.id.new_pwd2)).setText(again);
		modify.findViewById(R.id.ok).performClick();
	}

	private static String toast() {
		// The waits ends as soon as any toast has been recorded since the last reset.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(Activity a, int id) {
		// Assumes the id names a TextView or a subclass of it. Otherwise the cast throws.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads in chunks of up to 4096 bytes until read reports the end of the stream, then
		// closes the stream. A stream that throws partway is left open.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
