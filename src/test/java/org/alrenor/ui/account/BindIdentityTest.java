package org.alrenor.ui.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.database.AreaTable;
import org.alrenor.database.BxPreferences;
import org.alrenor.ui.BoXiao;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Registering: bind a school account to a phone number, then log in automatically. */
@RunWith(RobolectricTestRunner.class)
public class BindIdentityTest {

	@Test
	public void bindAParentAccountAndLogInWithIt() {
		final BindIdentity bind = openAtSchoolAccountPage();
		fill(bind, "P1003", "parent3", "13911110003");
		bind.findViewById(R.id.ok).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !bind.regetCodeButton.isEnabled();
			}
		});
		assertEquals("张伟家长", bind.nameText.getText().toString());
		bind.verificationCodeEdit.setText(TestApp.smsCode("13911110003"));
		bind.trueNameEdit.setText("张建国");
		bind.findViewById(R.id.ok).performClick();

		Intent auto = AccountSteps.started(bind, Login.class);
		assertEquals("parent3", auto.getStringExtra("uPwd"));
		Login login = Robolectric.buildActivity(Login.class, auto).setup().get();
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
		assertEquals(bind.getResources().getStringArray(R.array.registsteps)[1],
				((TextView) bind.findViewById(R.id.title)).getText().toString());
	}

	/** Login → register; picks province, city and district through AreaSelectActivity, then the school. */
	private static BindIdentity openAtSchoolAccountPage() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.registAccno).performClick();
		final BindIdentity bind = Robolectric.buildActivity(BindIdentity.class,
				TestApp.nextStarted(login, BindIdentity.class)).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// the org tree is in the local area table
				return bind.json != null && !AreaTable.getInstance().queryAreas(4, "110101", null).isEmpty();
			}
		});
		pick(bind, R.id.bind_layout1, "示例省");
		pick(bind, R.id.bind_layout2, "示例市");
		pick(bind, R.id.bind_layout3, "示例区");
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return bind.adapter != null && bind.adapter.getCount() > 0;
			}
		});
		ListView schools = bind.areaListView;
		schools.performItemClick(null, 0, 0);
		assertEquals("100001", bind.schoolArea.getAreaId());
		bind.findViewById(R.id.ok).performClick();
		assertEquals("示例实验学校", ((TextView) bind.findViewById(R.id.bind_step2_hello)).getText().toString());
		return bind;
	}

	/** Clicks one area level and answers it with AreaSelectActivity's result for the named area. */
	private static void pick(final BindIdentity bind, int layoutId, String name) {
		bind.findViewById(layoutId).performClick();
		Intent open = AccountSteps.started(bind, AreaSelectActivity.class);
		ActivityController<AreaSelectActivity> c = Robolectric.buildActivity(AreaSelectActivity.class, open).setup();
		ListView list = (ListView) c.get().findViewById(R.id.listView);
		int pos = 0;
		while (!name.equals(((org.alrenor.model.AreaBean) list.getItemAtPosition(pos)).getAreaName())) {
			pos++;
		}
		list.performItemClick(null, pos, pos);
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		shadowOf(bind).receiveResult(open, Activity.RESULT_OK, shadowOf(c.get()).getResultIntent());
	}

	private static void fill(BindIdentity bind, String account, String pwd, String phone) {
		((EditText) bind.findViewById(R.id.bind_step2_schoolcode)).setText(account);
		((EditText) bind.findViewById(R.id.bind_step2_schoolpwd)).setText(pwd);
		((EditText) bind.findViewById(R.id.bind_step2_phone)).setText(phone);
		((CheckBox) bind.findViewById(R.id.bind_step2_checkbox)).setChecked(true);
	}
}
