/*
 * Exercises the settings tab (tab4) of the main screen against the test servers. It covers the
 * notification switches and the persistent app-icon notification, the version check with its
 * forced or optional update dialog, and clearing the receive cache. It also covers quit versus log
 * out, the forced log out on status 902, and the QR demo. Most tests go through settings, which
 * calls prepare, logs in with TestApp.login, builds BoXiao, opens the tab and keeps the activity
 * in main for later checks. ended asks the support server directly whether a public key's session
 * is over, apart from what the app itself believes.
 */
package org.alrenor.ui.common.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.io.FileOutputStream;

import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.Loading;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.database.BxPreferences;
import org.alrenor.net.HttpTools;
import org.alrenor.service.MainService;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.account.Login;
import org.alrenor.ui.common.DialogActivityUpdate;
import org.alrenor.ui.settings.SysMsgList;
import org.alrenor.zxing.activity.EncodeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The personal centre tab: switches, update check, cache, log out and quit, forced log out. */
@RunWith(RobolectricTestRunner.class)
public class TabSettingsTest {

	/**
	 * Main screen of the current test; set by settings and read after the tab's actions to check
	 * isFinishing and started activities.
	 */
	private BoXiao main;

	/**
	 * Before a log in: grants what the screens ask for at start, so no permission screen comes
	 * between; and points HttpTools, made once per test JVM, at this test's application (a phone
	 * runs one application; the tests run one per test, and HttpTools would send the session
	 * headers of the user of the first).
	 */
	public static void prepare() {
		try {
			// Both fields are private, so reflection reaches them; instance is static, hence the
			// get(null) below.
			Field instance = HttpTools.class.getDeclaredField("instance");
			Field application = HttpTools.class.getDeclaredField("application");
			instance.setAccessible(true);
			application.setAccessible(true);
			// Swaps the application held by the single HttpTools instance for this test's, before
			// the login sends any request.
			application.set(instance.get(null), BxApplication.getInstance());
		} catch (ReflectiveOperationException e) {
			// A missing field fails the test at once rather than letting it run with the earlier
			// application.
			throw new AssertionError(e);
		}
		// Granted on the shadow application, so permission checks for these four return granted.
		shadowOf(BxApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.INTERNET);
	}

	private TabSettings settings(String phone, String pwd) {
		prepare();
		// TestApp.login returns the intent that opens the main screen; setup takes the activity
		// through create, start and resume.
		main = Robolectric.buildActivity(BoXiao.class, TestApp.login(phone, pwd)).setup().get();
		main.findViewById(R.id.tab4).performClick();
		// An always-true condition, so the call only gives the tab switch its turn before the
		// fragment is looked up by tag.
		TestApp.waitFor(() -> true);
		// Null if the tab switch did not add a fragment under this tag.
		return (TabSettings) main.getSupportFragmentManager().findFragmentByTag("tab_settings");
	}

	private void click(TabSettings tab, int id) {
		tab.getView().findViewById(id).performClick();
	}

	@Test
	public void switchesKeepTheirPrefsAndTheAppIcon() {
		TabSettings tab = settings("13900000001", "teacher1");
		BxApplication app = BxApplication.getInstance();
		// Sound starts checked, so one click turns it off; the other four switches start
		// unchecked, so one click turns them on.
		assertTrue(((CheckBox) tab.getView().findViewById(R.id.setting_notification_sound)).isChecked());
		click(tab, R.id.setting_notification_sound);
		click(tab, R.id.setting_notification_vibrate);
		click(tab, R.id.setting_notification_Dialog);
		click(tab, R.id.setting_notification_mute);
		click(tab, R.id.setting_notification_app);
		// Each default is the opposite of the expected value, so a key that was never written
		// fails the check instead of passing.
		assertFalse(BxPreferences.getGlobalBoolean(app, "pushMsgSound", true));
		assertFalse(BxPreferences.getGlobalBoolean(app, "pushMsgVibro", true));
		assertTrue(BxPreferences.getGlobalBoolean(app, "pushMsgDialog", false));
		assertTrue(BxPreferences.getGlobalBoolean(app, "pushMsgMute", false));
		assertTrue(BxPreferences.getGlobalBoolean(app, "showApplicationIcon", false));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Turning on the app icon posts notification id 2, and a second click on the same switch
		// cancels it.
		assertNotNull(shadowOf(nm).getNotification(2));
		click(tab, R.id.setting_notification_app);
		assertEquals(null, shadowOf(nm).getNotification(2));
	}

	@Test
	public void updateCheckForcesOldBuildsAndOffersNewerOnes() {
		TabSettings tab = settings("13900000001", "teacher1");
		// build 1 is below the latest build's mustBelow: a forced update
		click(tab, R.id.setting_version);
		// The check answers off the click's own call, so the test waits until some activity has
		// been started before taking it.
		TestApp.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent forced = TestApp.nextStarted(main, DialogActivityUpdate.class);
		// 1 marks a forced update; the default of -1 tells a missing extra apart from 0.
		assertEquals(1, forced.getIntExtra("isMust", -1));
		assertEquals("1.2", forced.getStringExtra("ver"));
		DialogActivityUpdate dialog = Robolectric.buildActivity(DialogActivityUpdate.class, forced).setup().get();
		dialog.findViewById(R.id.btn_cancel).performClick();
		// Cancelling a forced update closes the dialog and also the main screen, so the old build
		// cannot go on being used.
		assertTrue(dialog.isFinishing());
		assertTrue(main.isFinishing());

		// build 2 may decline the update and go on
		TabSettings tab2 = settings("13900000001", "teacher1");
		// The version code is changed in the package manager's stored info before the click, so
		// the check runs as build 2.
		PackageInfo info = shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName());
		info.versionCode = 2;
		click(tab2, R.id.setting_version);
		TestApp.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent optional = TestApp.nextStarted(main, DialogActivityUpdate.class);
		// 0 means optional: cancelling closes only the dialog and leaves main running.
		assertEquals(0, optional.getIntExtra("isMust", -1));
		dialog = Robolectric.buildActivity(DialogActivityUpdate.class, optional).setup().get();
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertTrue(dialog.isFinishing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void mainServiceChecksForUpdateAtStart() {
		// No screen is built here; creating the service alone must start the update check.
		prepare();
		TestApp.login("13900000003", "student1");
		BxApplication app = BxApplication.getInstance();
		// Only create runs, with no start command.
		Robolectric.buildService(MainService.class).create();
		TestApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// The dialog is started from the application context, so it is read from the shadow
		// application rather than from an activity.
		Intent update = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivityUpdate.class.getName(), update.getComponent().getClassName());
		// With the package's unchanged build this is forced, as in the first half of the version
		// test.
		assertEquals(1, update.getIntExtra("isMust", -1));
	}

	@Test
	public void clearCacheShowsTheSizeAndDeletesTheFiles() throws Exception {
		TabSettings tab = settings("13900000001", "teacher1");
		// A 2048-byte file in fileRecvDir gives the cache a size above zero to report and then
		// delete.
		File dir = new File(Constants.fileRecvDir);
		dir.mkdirs();
		File cached = new File(dir, "cached.bin");
		FileOutputStream out = new FileOutputStream(cached);
		out.write(new byte[2048]);
		out.close();
		click(tab, R.id.clearCache);
		// The dialog's text needs the measured size, so the wait covers both the dialog and its OK
		// button.
		TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.okBtn) != null);
		Dialog ask = ShadowDialog.getLatestDialog();
		// The message must begin with the size in brackets.
		assertTrue(((TextView) ask.findViewById(R.id.singledialog_msg)).getText().toString().startsWith("Clear the cache ("));
		ask.findViewById(R.id.okBtn).performClick();
		TestApp.waitFor(() -> !cached.exists());
		// Read once; after the deletion its label is refreshed and must show a size starting with
		// 0.
		Button button = tab.clearCacheButton;
		TestApp.waitFor(() -> button.getText().toString().startsWith("Clear cache (0"));
	}

	/** Whether the server ended the session: a call with its key is refused with 902. */
	private static boolean ended(String publicKey) throws Exception {
		// Asks for system messages while sending only the given key; the response body decides the
		// answer.
		HttpURLConnection c = (HttpURLConnection) new URL("http://support.schoolapp.example:18082"
				+ "/ibc-support/mobile/support/getSystemMsg?schoolId=100001").openConnection();
		c.setRequestProperty("publicKey", publicKey);
		// The \A delimiter makes next() return the whole stream; a body holding status_code 902
		// means the session has ended.
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"status_code\":902");
	}

	@Test
	public void quitEndsTheSessionAndClosesTheApp() throws Exception {
		TabSettings tab = settings("13900000002", "parent1");
		BxApplication app = BxApplication.getInstance();
		// Read before the click, while userInfo is still set.
		String publicKey = app.userInfo.getData().getPublicKey();
		click(tab, R.id.logoff);
		// btn1 of the exit dialog quits: the app closes but keeps the saved login.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
		TestApp.waitFor(() -> main.isFinishing());
		// Polls the server until it refuses the old key, since the session ends after the screen
		// starts closing.
		TestApp.waitFor(() -> ended(publicKey));
		// Quitting leaves the login flag true, so the next start needs no password.
		assertTrue(BxPreferences.getGlobalBoolean(app, "login", false));
		// Quitting also stops MainService.
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void logOutClearsTheLoginAndTheNextStartOpensLogin() throws Exception {
		TabSettings tab = settings("13900000002", "parent1");
		BxApplication app = BxApplication.getInstance();
		String publicKey = app.userInfo.getData().getPublicKey();
		click(tab, R.id.logoff);
		Dialog exit = ShadowDialog.getLatestDialog();
		// btn2 logs out, unlike btn1 in the quit test.
		exit.findViewById(R.id.btn2).performClick();
		// Both must hold: the main screen closing and the in-memory user info cleared.
		TestApp.waitFor(() -> main.isFinishing() && app.userInfo == null);
		assertFalse(BxPreferences.getGlobalBoolean(app, "login", true));
		// The cached user file is removed as well, so no later start can restore the user.
		assertFalse(new File(app.getCacheDir(), "user.dat").exists());
		assertTrue(ended(publicKey));

		// A fresh launch: after one second of main-looper time the Loading screen must start
		// Login, since the login flag is now false.
		Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		TestApp.nextStarted(loading, Login.class);
	}

	@Test
	public void endedSessionForcesALogOutOnStatus902() {
		TabSettings tab = settings("13900000001", "teacher1");
		BxApplication app = BxApplication.getInstance();
		// The app's own state is left as it is; only its next server call finds the key refused.
		app.getControllerNet().logout(main); // the server ends this session
		click(tab, R.id.setting_sysmsg);
		// The system message list is opened from the intent the tab started; building it makes the
		// server call that gets 902.
		Intent list = TestApp.nextStarted(main, SysMsgList.class);
		Robolectric.buildActivity(SysMsgList.class, list).setup();
		// Login is started from the application context, and only a Login intent ends the wait.
		TestApp.waitFor(() -> {
			Intent next = shadowOf(app).peekNextStartedActivity();
			return next != null && Login.class.getName().equals(next.getComponent().getClassName());
		});
		// The forced log out clears the login flag and closes the main screen.
		assertFalse(BxPreferences.getGlobalBoolean(app, "login", true));
		assertTrue(main.isFinishing());
	}

	@Test
	public void wxDemoShowsTheQrCodeOfItsText() throws Exception {
		TabSettings tab = settings("13900000001", "teacher1");
		click(tab, R.id.wxDemo);
		// The demo starts the encode screen, with the text to draw in ENCODE_DATA.
		Intent encode = shadowOf(main).getNextStartedActivity();
		// Resolved through the package manager, so an implicit intent also passes.
		assertEquals(EncodeActivity.class.getName(),
				main.getPackageManager().resolveActivity(encode, 0).activityInfo.name);
		EncodeActivity shown = Robolectric.buildActivity(EncodeActivity.class, encode).setup().get();
		// The QR image is the first child of the content root.
		ImageView image = (ImageView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// ZXing reads the bitmap's pixels; decode throws if no code is found, which fails the
		// test.
		String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
		// The decoded text must equal the text passed in.
		assertEquals(encode.getStringExtra("ENCODE_DATA"), text);
	}
}
