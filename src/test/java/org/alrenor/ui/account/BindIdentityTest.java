/*
 * Walks registration from the school account page: fill the account, password and phone, confirm
 * to get an SMS code, then confirm again with it. A correct code makes BindIdentity start Login
 * with the school password in its extras; Login then logs in by itself, finishes and opens BoXiao,
 * storing the account and the phone in global preferences. A wrong school password keeps the page
 * on the second registration step and shows a message dialog.
 */
package org.alrenor.ui.account;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.database.BxPreferences;
import org.alrenor.ui.BoXiao;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Registering: bind a school account to a phone number, then log in automatically. */
@RunWith(RobolectricTestRunner.class)
public class BindIdentityTest {

	/**
	 * Also used by GetBackTest; the picked school's name must appear as the page greeting.
	 */
	static BindIdentity openAtSchoolAccountPage() {
		BindIdentity bind = AccountSteps.bindAtAccountPage("示例省", "示例市", "示例区");
		assertEquals("示例实验学校", ((TextView) bind.findViewById(R.id.bind_step2_hello)).getText().toString());
		return bind;
	}

	@Test
	public void bindAParentAccountAndLogInWithIt() {
		final BindIdentity bind = openAtSchoolAccountPage();
		fill(bind, "P1003", "parent3", "13911110003");
		bind.findViewById(R.id.ok).performClick();
		// The resend button turns disabled once a code has been sent, which marks the move to the
		// code step.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !bind.regetCodeButton.isEnabled();
			}
		});
		// The name shown comes from the school account's record.
		assertEquals("张伟家长", bind.nameText.getText().toString());
		bind.trueNameEdit.setText("张建国");
		// A wrong code first, to see the message dialog, then the code texted to that phone.
		bind.verificationCodeEdit.setText("x");
		bind.findViewById(R.id.ok).performClick();
		assertEquals("Wrong verification code.", AccountSteps.message());
		bind.verificationCodeEdit.setText(TestApp.smsCode("13911110003"));
		bind.findViewById(R.id.ok).performClick();

		Intent auto = AccountSteps.started(bind, Login.class);
		// The auto-login intent carries the school password as uPwd.
		assertEquals("parent3", auto.getStringExtra("uPwd"));
		Login login = Robolectric.buildActivity(Login.class, auto).setup().get();
		// Login proceeds from that intent on its own, with no button press.
		AccountSteps.finished(login);
		TestApp.nextStarted(login, BoXiao.class);
		assertEquals("P1003", BxPreferences.getGlobalString(login, "user_id"));
		assertEquals("13911110003", BxPreferences.getGlobalString(login, "phoneNo"));
	}

	@Test
	public void wrongSchoolPasswordStaysOnThePage() {
		BindIdentity bind = openAtSchoolAccountPage();
		fill(bind, "T1003", "wrong", "13911110008");
		bind.findViewById(R.id.ok).performClick();
		assertEquals("Wrong school account password.", AccountSteps.message());
		// The title must still be the second entry of registsteps, so the page did not advance.
		assertEquals(bind.getResources().getStringArray(R.array.registsteps)[1],
				((TextView) bind.findViewById(R.id.title)).getText().toString());
	}

	/**
	 * Fills the three fields of the school account page and also ticks its checkbox, which every
	 * test here sets before confirming.
	 */
	static void fill(BindIdentity bind, String account, String pwd, String phone) {
		((EditText) bind.findViewById(R.id.bind_step2_schoolcode)).setText(account);
		((EditText) bind.findViewById(R.id.bind_step2_schoolpwd)).setText(pwd);
		((EditText) bind.findViewById(R.id.bind_step2_phone)).setText(phone);
		((CheckBox) bind.findViewById(R.id.bind_step2_checkbox)).setChecked(true);
	}
}
