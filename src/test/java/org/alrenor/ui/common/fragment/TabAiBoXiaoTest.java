/*
 * Changes the home tab's banner through the menu on its banner. Choosing the album runs a pick and
 * then a crop, both answered by the test with generated JPEGs. The app uploads the crop and sets
 * its address as the user's cover. Choosing the default entry sets the school banner instead. Both
 * tests log in again afterwards, to show the server returns the same cover.
 */
package org.alrenor.ui.common.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.ui.BoXiao;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The home tab's banner: a picture from the album, cropped, uploaded and set as the cover. */
@RunWith(RobolectricTestRunner.class)
public class TabAiBoXiaoTest {

	private static byte[] read(String url) throws Exception {
		// Reads the whole response of a GET in chunks of up to 4096 bytes, then closes the stream.
		// The result is compared byte for byte with what was uploaded.
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void bannerFromTheAlbumIsUploadedAndSetAsCover() throws Exception {
		TabSettingsTest.prepare();
		// Reports external storage as mounted for the rest of this test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BoXiao main = Robolectric.buildActivity(BoXiao.class, TestApp.login("13900000003", "student1")).setup().get();
		// The condition is already true, so this only runs whatever TestApp.waitFor does before
		// its first check.
		TestApp.waitFor(() -> true);
		TabAiBoXiao home = (TabAiBoXiao) main.getSupportFragmentManager().findFragmentByTag("tab_home");
		home.getView().findViewById(R.id.banner_tab_wo).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Menu entry 1 is the album.
		shadowOf(chooser).clickOnItem(1); // from the album

		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		// The picked file is a real 32 by 18 JPEG in the cache directory, and its Uri is handed
		// back as the pick result.
		File picked = new File(main.getCacheDir(), "album.jpg");
		Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
				new FileOutputStream(picked));
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop intent names its output file under the output extra. The test writes a 16 by 9
		// JPEG there in place of a crop app.
		Uri output = crop.getParcelableExtra("output");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		byte[] cropped = jpeg.toByteArray();
		FileOutputStream out = new FileOutputStream(output.getPath());
		out.write(cropped);
		out.close();
		// The crop result has no data, so the app must take the image from the output file.
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);

		BxApplication app = BxApplication.getInstance();
		// The wait ends once the cover address points to an uploaded file.
		TestApp.waitFor(() -> app.userInfo.getData().getCoverUrl() != null
				&& app.userInfo.getData().getCoverUrl().contains("/fs/file/"));
		String cover = app.userInfo.getData().getCoverUrl();
		assertArrayEquals(cropped, read(cover));
		// the server keeps it: the next log in answers it as the cover
		TabSettingsTest.prepare();
		// Logging in again after prepare must return the same cover address from the server.
		TestApp.login("13900000003", "student1");
		assertEquals(cover, BxApplication.getInstance().userInfo.getData().getCoverUrl());
	}

	@Test
	public void defaultBannerRestoresTheSchoolBanner() {
		TabSettingsTest.prepare();
		BoXiao main = Robolectric.buildActivity(BoXiao.class, TestApp.login("13900000003", "student1")).setup().get();
		TestApp.waitFor(() -> true);
		TabAiBoXiao home = (TabAiBoXiao) main.getSupportFragmentManager().findFragmentByTag("tab_home");
		home.getView().findViewById(R.id.banner_tab_wo).performClick();
		// Menu entry 3 restores the default: the cover becomes the school banner image, with no
		// upload.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		BxApplication app = BxApplication.getInstance();
		TestApp.waitFor(() -> app.userInfo.getData().getCoverUrl() != null
				&& app.userInfo.getData().getCoverUrl().endsWith("/resources/img/schoolbanner.png"));
		TabSettingsTest.prepare();
		// A new login must still return the school banner as the cover.
		TestApp.login("13900000003", "student1");
		assertTrue(BxApplication.getInstance().userInfo.getData().getCoverUrl().endsWith("/resources/img/schoolbanner.png"));
	}
}
