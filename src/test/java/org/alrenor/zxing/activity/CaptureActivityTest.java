/*
 * Opens Login, taps its scan button and builds CaptureActivity from the intent that the tap
 * started. It picks the second entry of the dialog that CaptureActivity shows, and that entry must
 * ask for ACTION_GET_CONTENT. The test then draws a QR code of a known URL into a PNG in the cache
 * directory and returns it as the picked file. The activity must finish with RESULT_OK, giving
 * back the whole URL as scanUrl and its query part as scanParams.
 */
package org.alrenor.zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.ui.account.Login;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

/** The QR-code scan of the Login screen decodes a picked picture with zxing. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	@Test
	public void aPickedQrPictureGivesLoginItsScanParams() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.btn_login_scan).performClick();
		Intent scan = TestApp.nextStarted(login, CaptureActivity.class);
		final CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();

		// The latest dialog is the one CaptureActivity showed during setup, since Login's tap only
		// started an intent.
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position 1 must be the pick-a-picture entry; the action check below fails if the order
		// of entries changes.
		shadowOf(chooser).clickOnItem(1);
		Intent pick = shadowOf(capture).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		String text = "http://user.schoolapp.example:18080/ibc-user/anonymous/user/scan/login?code=abc123";
		// The 240×240 matrix holds one boolean per pixel, true for a dark module.
		BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 240; x++) {
				// Set modules are drawn black on white, so the PNG reads as an ordinary
				// dark-on-light code.
				img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
			}
		}
		File png = new File(capture.getCacheDir(), "qr.png");
		ImageIO.write(img, "png", png);
		// Answers the recorded pick intent itself, so the result comes back with the request code
		// CaptureActivity used, carrying a file Uri to the PNG.
		shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

		// Waits until the activity has called finish before its result is read.
		TestApp.waitFor(capture::isFinishing);
		ShadowActivity shadow = shadowOf(capture);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(text, shadow.getResultIntent().getStringExtra("scanUrl"));
		// scanParams is the URL from its "?" on: "…/scan/login?code=abc123" gives "?code=abc123".
		assertEquals("?code=abc123", shadow.getResultIntent().getStringExtra("scanParams"));
	}
}
