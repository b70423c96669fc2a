/*
 * Changes the account's registered phone number in two pager steps. Step 0 checks school code,
 * school password, new phone and agreement, then modifyRegisterPhoneValidate returns a token in
 * "data". Step 1 sends that token with the typed SMS code to modifyRegisterPhone. Network calls
 * run on mApp's task executor and post results back with runOnUiThread. currentStep, set only by
 * showStep, decides what the "ok" button does. On success the stored login state is reset and the
 * app restarts at Login with the new number prefilled.
 */
package org.alrenor.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.AppManager;
import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.BxPreferences;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.ClearEditText;
import org.alrenor.ui.common.CustomViewPager;
import org.alrenor.ui.settings.Agreement;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.LogUtils4Exception;
import org.json.JSONObject;

public class ModifyMobilePhone extends BaseActivity implements
		View.OnClickListener {
	BXProgressDialog progressDialog;
	EditText schoolCodeEdit;
	EditText schoolPwdEdit;
	EditText phoneEdit;
	EditText verificationCodeEdit;
	CheckBox agreeCheckBox;
	/**
	 * Filled from the step-0 inputs in onOk and read again by every call to
	 * requestVerificationCode, including resends from step 1.
	 */
	public String schoolCode;
	public String schoolPwd;
	public String phoneNumber;
	public Button regetCodeButton;
	/**
	 * Server token from the step-0 response; step 1 sends it with the code, so it must be set
	 * before step 1 can submit.
	 */
	public String verificationToken;
	private TextView titleView;
	private TextView okView;
	/**
	 * Paging is driven only from code via showStep.
	 */
	private CustomViewPager viewPager;
	private int currentStep;
	private MyCountDownTimer countDownTimer;
	private TextView checkTextView;
	private TextView helloView;
	String TAG = "ModifyMobilePhone";
	/**
	 * Exactly two pages, step 0 and step 1, inflated once and reused by pagerAdapter.
	 */
	final List<View> pageViews = new ArrayList<View>();
	/**
	 * Request code for GetBackScUserId; onActivityResult matches on it to copy back the recovered
	 * user id.
	 */
	public final int scUserIdRequestCode = 25;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_phone);
		initViews();
	}

	private void initViews() {
		titleView = (TextView) this.findViewById(R.id.title);
		okView = (TextView) this.findViewById(R.id.ok);
		okView.setText(R.string.next);
		okView.setVisibility(View.VISIBLE);
		viewPager = (CustomViewPager) findViewById(R.id.bind_viewpager);
		// step 1,first step
		LayoutInflater lf = LayoutInflater.from(this);

		View view1 = lf.inflate(R.layout.modify_phone_step1, null);
		View view2 = lf.inflate(R.layout.modify_phone_step2, null);

		// 忘学号
		View llo_scUserId = view1.findViewById(R.id.llo_scUserId);
		// The forgotten-user-id row and the role chooser (below) are hidden because these shared
		// layouts are reused from the binding flow.
		llo_scUserId.setVisibility(View.GONE);
		// 选择角色
		View bind_step4_choose_role = view2
				.findViewById(R.id.bind_step4_choose_role);
		bind_step4_choose_role.setVisibility(View.GONE);
		pageViews.add(view1);
		pageViews.add(view2);
		schoolCodeEdit = (EditText) view1
				.findViewById(R.id.bind_step2_schoolcode);
		schoolPwdEdit = (EditText) view1
				.findViewById(R.id.bind_step2_schoolpwd);
		agreeCheckBox = (CheckBox) view1
				.findViewById(R.id.bind_step2_checkbox);
		phoneEdit = (ClearEditText) view1
				.findViewById(R.id.bind_step2_phone);
		getBxApplication();
		// Prefills the school code from the logged-in user's data; a missing user chain would
		// throw here.
		schoolCodeEdit.setText(BxApplication.getInstance().userInfo
				.getData().getBxc_user().getScUserId_valid());
		checkTextView = (TextView) view1
				.findViewById(R.id.bind_step2_checktxt);
		checkTextView.setOnClickListener(this);
		TextView bind_step2_agreeproto = (TextView) view1
				.findViewById(R.id.bind_step2_agreeproto);
		bind_step2_agreeproto.setOnClickListener(this);
		// step 2,second step
		helloView = (TextView) view2.findViewById(R.id.bind_step4_hello);
		regetCodeButton = (Button) view2.findViewById(R.id.bind_step4_regetcode);
		verificationCodeEdit = (EditText) view2.findViewById(R.id.bind_step4_verificationcode);
		viewPager.setAdapter(pagerAdapter);
		// Also sets currentStep to 0 and the step-0 title.
		showStep(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ok:
			onOk();
			break;
		case R.id.registHelp:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.pleaseChoose);
			builder.setItems(R.array.registHelpItems,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:// 忘记学号
								Intent i1 = new Intent(ModifyMobilePhone.this,
										GetBackScUserId.class);
								// If the user data chain throws, the error is logged and the
								// screen still opens, just without "schoolId".
								try {
									i1.putExtra("schoolId",
											getUserInfo().getData()
													.getBxc_user()
													.getSchoolId());
								} catch (Exception e) {
									LogUtils4Exception.logException(getClass().getName(), e);
								}
								startActivityForResult(i1, scUserIdRequestCode);
								break;
							case 1:
								// 忘记密码
								Intent i2 = new Intent(ModifyMobilePhone.this,
										GetBackScUserPwd.class);
								try {
									i2.putExtra("schoolId",
											getUserInfo().getData()
													.getBxc_user()
													.getSchoolId());
									i2.putExtra("scUserId", schoolCodeEdit
											.getText().toString());
								} catch (Exception e) {
									LogUtils4Exception.logException(getClass().getName(), e);
								}
								startActivity(i2);
								break;
							}
						}
					});
			builder.create().show();

			break;
		case R.id.bind_step2_checktxt:
			// Lets the agreement text toggle the checkbox too.
			agreeCheckBox.setChecked(!agreeCheckBox.isChecked());
			break;
		case R.id.bind_step2_agreeproto:
			Intent intent = new Intent(this, Agreement.class);
			startActivity(intent);
			break;
		case R.id.bind_step4_regetcode:// 重新申请验证码
			// A resend reuses the step-0 fields; on success it calls showStep(1) again, which
			// clears the code field and restarts the timer.
			requestVerificationCode();
			break;
		}
	}

	private void onOk() {
		final String verificationCode;
		switch (currentStep) {
		case 0:
			// Inputs are trimmed; each check breaks at the first missing value, so only one toast
			// is shown per press.
			schoolCode = schoolCodeEdit.getText().toString().trim();
			schoolPwd = schoolPwdEdit.getText().toString().trim();
			phoneNumber = phoneEdit.getText().toString().trim();
			if (TextUtils.isEmpty(schoolCode)) {
				showToast(R.string.codeNotNull);
				break;
			}
			if (TextUtils.isEmpty(schoolPwd)) {
				showToast(R.string.pwdNotNull);
				break;
			}
			if (TextUtils.isEmpty(phoneNumber)) {
				showToast(R.string.phoneNotNull);
				break;
			}
			if (!agreeCheckBox.isChecked()) {// 需要同意协议
				showToast(R.string.pleaseAcceptProtol);
				break;
			}
			requestVerificationCode();
			break;
		case 1:
			verificationCode = verificationCodeEdit.getText().toString().trim();
			if (TextUtils.isEmpty(verificationCode)) {
				showToast(R.string.certCodeNotNull);
				break;
			}
			// Replaces the shared progressDialog field; the posted callback cancels whichever
			// dialog the field holds at that time.
			progressDialog = new BXProgressDialog(this,
					getString(R.string.tip_getting_verificationcode));
			progressDialog.show();
			mApp.runOnTaskExecutor(new Runnable() {

				@Override
				public void run() {
					final String result = mApp.getControllerNet()
							.modifyRegisterPhone(verificationToken, verificationCode);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progressDialog.cancel();
							try {
								JSONObject jso_result = new JSONObject(result);
								// Any parse failure or missing "status" key falls into the catch
								// and is only logged, leaving the user on step 1.
								if (jso_result.getBoolean("status")) {
									onPhoneModified();
								} else {
									ErrorMessageManager.handleErrorWithDialog(ModifyMobilePhone.this, jso_result);
								}
							} catch (Exception e) {
								LogUtils4Exception.logException(getClass().getName(), e);
							}

						}
					});

				}
			});
			break;
		}

	}

	private void onPhoneModified() {
		showLongToast(getString(R.string.modify_phone_ok));
		// Clearing "login" and "userPwd" while storing the new number as "phoneNo" makes
		// Login.initViews prefill the new phone with an empty password.
		BxPreferences.putGlobalBoolean(this, "login", false);
		BxPreferences.putGlobalBoolean(this, "regetSchoolFunction", true);
		BxPreferences.putGlobalString(this, "phoneNo", phoneNumber);
		BxPreferences.putGlobalString(this, "userPwd", "");
		// Every activity is finished through AppManager before Login is started.
		AppManager.getInstance().finishAllActivities((Context) this);
		Intent intent = new Intent(this, Login.class);
		startActivity(intent);
	}

	PagerAdapter pagerAdapter = new PagerAdapter() {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object aobj) {
			return view == aobj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are never recreated; the same View is added to and removed from the container,
			// so input typed on a page survives paging.
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

	};

	private void requestVerificationCode() {
		progressDialog = new BXProgressDialog(this,
				getString(R.string.tip_getting_verificationcode));
		progressDialog.show();
		mApp.runOnTaskExecutor(new Runnable() {

			@Override
			public void run() {
				final String result = mApp.getControllerNet().modifyRegisterPhoneValidate(phoneNumber,
						schoolCode, schoolPwd);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressDialog.cancel();
						try {
							JSONObject jso_result = new JSONObject(result);
							if (jso_result.getBoolean("status")) {
								// The "data" string becomes the token required by step 1.
								verificationToken = jso_result
										.getString("data");
								showStep(1);
							} else {
								ErrorMessageManager.handleErrorWithDialog(ModifyMobilePhone.this, jso_result);
							}
						} catch (Exception e) {
							LogUtils4Exception.logException(TAG, e);
						}

					}
				});

			}
		});
	}

	public void showStep(int screen) {
		viewPager.setCurrentItem(screen);
		currentStep = screen;
		// Only step 0 gets the step-0 title; any other index is treated as step 1, relabelling
		// "ok" as finish and starting the countdown.
		if (screen == 0) {
			titleView.setText(R.string.modify_login_phone);
		} else {
			titleView.setText(R.string.authentication);
			okView.setText(R.string.finish);
			startCountDown();
		}

	}

	// 进入验证码页面：清空输入并开始倒计时
	public void startCountDown() {
		verificationCodeEdit.setText("");
		helloView.setText(phoneNumber);
		// One timer is created lazily and reused; start() on the existing timer restarts the
		// 60-second wait.
		if (countDownTimer == null) {
			countDownTimer = new MyCountDownTimer(60000, 1000);
		}
		countDownTimer.start();
		// The resend button stays disabled until MyCountDownTimer.onFinish re-enables it.
		regetCodeButton.setEnabled(false);
	}

	/**
	 * Inner class so its callbacks can reach regetCodeButton.
	 */
	class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			regetCodeButton.setText(getString(R.string.regetverificationcode));
			regetCodeButton.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			StringBuilder sb = new StringBuilder();
			// Whole seconds by integer division: 59400 ms left shows "(59S)", 999 ms shows "(0S)".
			sb.append("(").append(millisUntilFinished / 1000).append("S)");
			regetCodeButton.setText(sb.toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 忘记学号
		if (scUserIdRequestCode == requestCode && RESULT_OK == resultCode) {
			// Fills the recovered user id into the school code field.
			String scUserId = data.getStringExtra("scUserId");
			schoolCodeEdit.setText(scUserId);
		}
	}
}
