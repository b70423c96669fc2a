/*
 * Covers the three recovery screens. The school account name and school password screens open from
 * the registHelp list dialog on BindIdentity; the found account is handed back with receiveResult,
 * and the password is refused unless the phone matches the account's school record, otherwise it
 * is texted. The app password flow starts at Login's forgot link, picks a school by area, passes a
 * picture code and then an SMS code, and ends by logging in with the new password texted to the
 * phone. Picture codes are tracked through the screen's private picKey field, read by reflection.
 */
package org.alrenor.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.concurrent.Callable;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.database.AreaTable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Getting back the school account name, the school password and the app password. */
@RunWith(RobolectricTestRunner.class)
public class GetBackTest {

	@Test
	public void findTheSchoolAccountNameByTheChildsName() {
		BindIdentity bind = BindIdentityTest.openAtSchoolAccountPage();
		// Help item 0 opens GetBackScUserId, which receives the chosen school's id.
		Intent open = help(bind, 0, GetBackScUserId.class);
		assertEquals("100001", open.getStringExtra("schoolId"));
		final GetBackScUserId find = Robolectric.buildActivity(GetBackScUserId.class, open).setup().get();
		((RadioGroup) find.findViewById(R.id.radioGroup)).check(R.id.parent);
		((EditText) find.findViewById(R.id.name)).setText("张伟");
		find.findViewById(R.id.ok).performClick();
		// Result rows are added to this group only after the server answers the search.
		final RadioGroup results = (RadioGroup) find.findViewById(R.id.resultRadioGroup);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return results.getChildCount() > 0;
			}
		});
		assertEquals(1, results.getChildCount());
		// A second ok returns the single found account as scUserId.
		find.findViewById(R.id.ok).performClick();
		assertEquals("P1003", shadowOf(find).getResultIntent().getStringExtra("scUserId"));
		// The result is passed back to BindIdentity by hand, which writes it into the account
		// field.
		shadowOf(bind).receiveResult(open, Activity.RESULT_OK, shadowOf(find).getResultIntent());
		assertEquals("P1003", ((EditText) bind.findViewById(R.id.bind_step2_schoolcode)).getText().toString());
	}

	@Test
	public void schoolPasswordIsTextedOnlyToTheSchoolsPhone() {
		BindIdentity bind = BindIdentityTest.openAtSchoolAccountPage();
		((EditText) bind.findViewById(R.id.bind_step2_schoolcode)).setText("T1003");
		GetBackScUserPwd get = Robolectric.buildActivity(GetBackScUserPwd.class, help(bind, 1, GetBackScUserPwd.class)).setup().get();
		assertEquals("T1003", ((EditText) get.findViewById(R.id.scUserId)).getText().toString());

		((EditText) get.findViewById(R.id.phoneNo)).setText("13900000001");
		get.findViewById(R.id.ok).performClick();
		AlertDialog refused = AccountSteps.alert();
		assertEquals("This phone number is not the one the school has for this account.",
				shadowOf(refused).getMessage().toString());
		// Dismissing is needed so the next alert() waits for the new dialog.
		refused.dismiss();

		((EditText) get.findViewById(R.id.phoneNo)).setText("13900000008");
		get.findViewById(R.id.ok).performClick();
		AlertDialog sent = AccountSteps.alert();
		assertEquals(String.format(get.getString(R.string.getbackPwdSucc), "13900000008"), shadowOf(sent).getMessage().toString());
		// With the matching phone, the text carries the school password itself.
		assertEquals("teacher3", TestApp.smsCode("13900000008"));
	}

	@Test
	public void newAppPasswordBySmsThenLogInWithIt() {
		GetBackPwd get = openAtNamePage();
		// captchaCode supplies the right code for the picture now shown, so this attempt passes.
		fillNamePage(get, "周敏", "13900000021", captchaCode(get));
		get.findViewById(R.id.ok).performClick();
		final EditText smsCode = (EditText) get.findViewById(R.id.getback_pwd_step3_verificationcode);
		final Button reget = (Button) get.findViewById(R.id.getback_pwd_step3_regetcode);
		// The resend button turns disabled once the SMS step is reached and the code has been
		// sent.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !reget.isEnabled();
			}
		});
		smsCode.setText(TestApp.smsCode("13900000021"));
		get.findViewById(R.id.ok).performClick();
		AlertDialog done = AccountSteps.alert();
		assertEquals(String.format(get.getString(R.string.getbackPwdSucc), "13900000021"), shadowOf(done).getMessage().toString());
		// The positive button of the success dialog leads back to Login.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AccountSteps.started(get, Login.class);

		// smsCode now returns the new password texted to the phone, which must differ from the old
		// one and log in.
		String newPwd = TestApp.smsCode("13900000021");
		assertNotEquals("teacher21", newPwd);
		TestApp.login("13900000021", newPwd);
	}

	@Test
	public void wrongPictureCodeIsRefusedAndANewOneShown() {
		GetBackPwd get = openAtNamePage();
		// Remembers the key of the picture shown before the wrong attempt.
		String first = picKey(get);
		fillNamePage(get, "周敏", "13900000021", "x");
		get.findViewById(R.id.ok).performClick();
		assertEquals("Wrong picture code.", AccountSteps.message());
		// A refused code must bring a new picture, so the key has to change.
		assertNotEquals(first, waitForPicture(get, first));
	}

	/** Login → forgot password; picks the second school and goes to the name, phone and picture code page. */
	private static GetBackPwd openAtNamePage() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.forgetPwd).performClick();
		final GetBackPwd get = Robolectric.buildActivity(GetBackPwd.class, AccountSteps.started(login, GetBackPwd.class)).setup().get();
		// Waits for the page data and the local area rows the second school's pickers read.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return get.jsonData != null && !AreaTable.getInstance().queryAreas(4, "120101", null).isEmpty();
			}
		});
		AccountSteps.pickArea(get, R.id.bind_layout1, "测试省");
		AccountSteps.pickArea(get, R.id.bind_layout2, "测试市");
		AccountSteps.pickArea(get, R.id.bind_layout3, "测试区");
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return get.schoolAdapter != null && get.schoolAdapter.getCount() > 0;
			}
		});
		// Takes the first school in that district and checks its area id before moving on.
		get.schoolListView.performItemClick(null, 0, 0);
		assertEquals("100002", get.selectedSchool.getAreaId());
		get.findViewById(R.id.ok).performClick();
		// null as the old key means any loaded picture is accepted.
		waitForPicture(get, null);
		return get;
	}

	private static void fillNamePage(GetBackPwd get, String name, String phone, String code) {
		// the page's own views: the school list rows use R.id.name too
		View page = (View) get.findViewById(R.id.server_code).getParent();
		((EditText) page.findViewById(R.id.name)).setText(name);
		((EditText) page.findViewById(R.id.phone)).setText(phone);
		((EditText) page.findViewById(R.id.code)).setText(code);
	}

	private static String picKey(GetBackPwd get) {
		// The private field is read by reflection; it is null until the first picture is loaded.
		return ReflectionHelpers.getField(get, "picKey");
	}

	/** Waits for a picture code other than the given one; returns its key. */
	private static String waitForPicture(final GetBackPwd get, final String old) {
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The key must be set and differ from old; with old null, any key passes.
				return picKey(get) != null && !picKey(get).equals(old);
			}
		});
		return picKey(get);
	}

	/** The digits drawn in the picture code the screen shows, as the stand-in knows them. */
	private static String captchaCode(GetBackPwd get) {
		// The current picKey is put in the query so that the code returned belongs to the picture
		// the screen now shows.
		return TestApp.stub("/stub/captcha?picKey=" + picKey(get)).optString("code");
	}

	/** Opens registHelp's item on the school account page; returns the intent of the screen it starts. */
	private static Intent help(BindIdentity bind, int item, Class<?> screen) {
		// registHelp opens a list dialog; item picks which recovery screen starts, and its intent
		// is returned.
		bind.findViewById(R.id.registHelp).performClick();
		shadowOf(AccountSteps.alert()).clickOnItem(item);
		return AccountSteps.started(bind, screen);
	}
}
