/*
 * Covers log in when one phone has several identities, and log in by scanning a QR code.
 * submitLogin with a shared phone shows a chooser; picking an item logs that identity in, finishes
 * Login, opens BoXiao and stores the account and phone in global preferences. scan imitates
 * CaptureActivity's result by encrypting a school account name with AESUtils, hex-encoding it and
 * delivering it as a code query parameter. Login then asks the server and shows a chooser, an
 * expiry message or the server's error.
 */
package org.alrenor.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;


import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.database.BxPreferences;
import org.alrenor.ui.BoXiao;
import org.alrenor.utils.AESUtils;
import org.alrenor.utils.HexUtils;
import org.alrenor.zxing.activity.CaptureActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Choosing one of several identities, and logging in by QR code. */
@RunWith(RobolectricTestRunner.class)
public class LoginChoiceTest {

	@Test
	public void severalAccountsOnOnePhoneAskWhichToUse() {
		Login login = TestApp.submitLogin("13900000004", "twin123");
		AlertDialog chooser = AccountSteps.alert();
		// Two identities share the phone; item 1 selects the second, whose account ends up stored
		// as user_id.
		assertEquals(2, chooser.getListView().getCount());
		shadowOf(chooser).clickOnItem(1);
		AccountSteps.finished(login);
		TestApp.nextStarted(login, BoXiao.class);
		assertEquals("P1002", BxPreferences.getGlobalString(login, "user_id"));
		assertEquals("13900000004", BxPreferences.getGlobalString(login, "phoneNo"));
	}

	@Test
	public void scanLoginWithTheChosenIdentity() {
		Login login = scan("ST1001");
		AlertDialog chooser = AccountSteps.alert();
		// the bound identity, then "create a new user"
		assertEquals(2, chooser.getListView().getCount());
		// Item 0 logs in as the bound identity, whose user data must then carry that account's
		// name.
		shadowOf(chooser).clickOnItem(0);
		AccountSteps.finished(login);
		TestApp.nextStarted(login, BoXiao.class);
		assertEquals("ST1001", BxPreferences.getGlobalString(login, "user_id"));
		assertEquals("李雷", BxApplication.getInstance().userInfo.getData().getBxc_user().getName());
	}

	@Test
	public void scanOfAnExpiredAccountShowsTheExpiryMessage() {
		Login login = scan("ST1004");
		// For an expired account only a message shows: Login stays open with the account's phone
		// filled in.
		assertEquals("The school's service for this account has expired. Please call 400-000-0000.", AccountSteps.message());
		assertEquals("13900000009", ((TextView) login.findViewById(R.id.username)).getText().toString());
		assertFalse(login.isFinishing());
	}

	@Test
	public void unknownQrCodeShowsTheServersMessage() {
		Login login = scan("NOBODY");
		assertEquals("This QR code is not valid.", AccountSteps.message());
		// An unknown code leaves Login open after the server's message.
		assertFalse(login.isFinishing());
	}

	/** Presses scan on Login and hands back what CaptureActivity returns for a school account's code. */
	private static Login scan(String scUserName) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.btn_login_scan).performClick();
		// Pressing scan starts CaptureActivity; that intent is the request key for the result
		// delivered below.
		Intent capture = TestApp.nextStarted(login, CaptureActivity.class);
		// The account name is encrypted with AESUtils under the given key and hex-encoded, as the
		// scanned code is expected to be.
		String code = HexUtils.toHexString(AESUtils.encrypt(scUserName, "100001"));
		// scanParams holds a query string beginning with the code parameter, as CaptureActivity
		// would return it.
		shadowOf(login).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("scanParams", "?code=" + code));
		return login;
	}

}
