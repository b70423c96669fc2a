/*
 * Shows the login screen and turns its input into a LoginTask queued with putAsyncTask, either
 * from typed credentials, from a scanned code, or at once when the starting Intent carries both
 * "phoneNo" and "uPwd". Fields are prefilled in initViews before onCreate checks for automatic
 * login. The forgotten-password, registration and scan screens are started for a result, and
 * onActivityResult turns their answers into a scan login or into closing this screen.
 */
package org.alrenor.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.alrenor.R;
import org.alrenor.controller.LoginTask;
import org.alrenor.database.BxPreferences;
import org.alrenor.model.UserInfo;
import org.alrenor.support.BaseActivity;
import org.alrenor.zxing.activity.CaptureActivity;

public class Login extends BaseActivity implements View.OnClickListener {

	private EditText usernameEdit;
	private EditText passwordEdit;
	private String username;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);
		// initViews must run first so both EditText fields exist before the automatic-login branch
		// writes into them.
		initViews();
		// 如果传入了手机号和密码，则自动登录
		Intent i = getIntent();
		String phoneNo = i.getStringExtra("phoneNo");
		String uPwd = i.getStringExtra("uPwd");
		// Both extras are required; with only a phone number the fields are prefilled but no login
		// starts.
		if (phoneNo != null && uPwd != null) {
			UserInfo info = new UserInfo();
			info.setUserName(phoneNo);
			info.setUserPassword(uPwd);

			// Runs after initViews, so when the Intent carries a phone number it overrides the
			// stored global "phoneNo" that initViews may have written.
			usernameEdit.setText(phoneNo);
			passwordEdit.setText(uPwd);

			putAsyncTask(new LoginTask(info, this, false));
		}

	}

	private void initViews() {
		TextView registAccno = (TextView) findViewById(R.id.registAccno);
		registAccno.setOnClickListener(this);
		usernameEdit = (EditText) findViewById(R.id.username);
		passwordEdit = (EditText) findViewById(R.id.password);
		TextView forgetPwd = (TextView) findViewById(R.id.forgetPwd);
		forgetPwd.setOnClickListener(this);
		String phone=getIntent().getStringExtra("phoneNo");
		if(phone!=null){
			usernameEdit.setText(phone);
		}
		String uPwd=getIntent().getStringExtra("uPwd");
		if(uPwd!=null){
			passwordEdit.setText(uPwd);
		}
		// Applied last, so a non-empty stored "phoneNo" (written by ModifyMobilePhone after a
		// number change) replaces any phone number taken from the Intent above.
		String phoneNo=BxPreferences.getGlobalString(this, "phoneNo");
		if(!TextUtils.isEmpty(phoneNo)){
			usernameEdit.setText(phoneNo);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forgetPwd:
			Intent intent = new Intent(this, GetBackPwd.class);
			// Passes whatever is currently typed, possibly an empty string, so the recovery screen
			// can reuse it.
			intent.putExtra("phoneNo", usernameEdit.getText().toString());
			startActivityForResult(intent,2);
			break;
		case R.id.btn_login:
			username = usernameEdit.getText().toString();
			password = passwordEdit.getText().toString();
			login(username, password);
			break;
		case R.id.btn_login_scan:
			startActivityForResult(new Intent(this, CaptureActivity.class), 15);
			break;
		case R.id.registAccno:
			Intent bindIntent = new Intent(this, BindIdentity.class);
			startActivityForResult(bindIntent, 1);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 扫码登录
		if (requestCode == 15 && resultCode == RESULT_OK) {
			// Only the scan request (code 15) with RESULT_OK reaches this line, so "scanParams" is
			// expected in the returned Intent.
			String scanParams = data.getStringExtra("scanParams");
			loginWithScan(scanParams);
		} else if (1 == resultCode) {
			finish();
		}
	}

	private void login(String username, String password) {
		UserInfo user = new UserInfo();
		user.setUserName(username);
		user.setUserPassword(password);
		LoginTask task = new LoginTask(user, this, false);
		putAsyncTask(task);
	}

	private void loginWithScan(String scanParams) {
		UserInfo user = new UserInfo();
		// The UserInfo is left empty; the scanned parameters are passed separately with two empty
		// strings.
		LoginTask task = new LoginTask(user, this, false, scanParams, "", "");
		putAsyncTask(task);
	}
	
	public void showPhoneAndMessage(String phone,String msg){
		usernameEdit.setText(phone);
		createDialog(this, msg).show();
	}

}
