/*
 * Asks the server to recover a password by user name and phone number. The user name is prefilled
 * from the scUserId extra, which matches what GetBackScUserId returns, and the school id comes
 * from the schoolId extra. findPwd validates the input before calling
 * AccountController.findPwdByPhone on the executor with a progress dialog.
 */
package org.alrenor.ui.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.AccountController;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.utils.Utils;

/**
 * 找回服务密码
 * 
 */
public class GetBackScUserPwd extends BaseActivity {

	private BxApplication app;
	private EditText scUserIdEdit, phoneEdit;

	private String schoolId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getback_scuserpwd);
		schoolId = getIntent().getStringExtra("schoolId");
		app = BxApplication.getInstance();
		initViews();
	}

	private void initViews() {
		scUserIdEdit = (EditText) findViewById(R.id.scUserId);
		// A missing extra gives null, which leaves the box empty for the user to fill in.
		scUserIdEdit.setText(getIntent().getStringExtra("scUserId"));
		phoneEdit = (EditText) findViewById(R.id.phoneNo);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.ok:
				findPwd();
				break;
		}
	}

	private void findPwd() {
		// The network is checked first; then the trimmed user name and phone number are checked in
		// that order, so only the first empty field is reported.
		if (Utils.isNetworkAvailable()) {
			final String scUserIdStr = scUserIdEdit.getText().toString().trim();
			final String phoneNoStr = phoneEdit.getText().toString().trim();
			if (TextUtils.isEmpty(scUserIdStr)) {
				showToast(R.string.userNameNotNull);
			} else if (TextUtils.isEmpty(phoneNoStr)) {
				showToast(R.string.phoneNotNull);
			} else {
				final BXProgressDialog dia = app.createProgressDialog(GetBackScUserPwd.this, getString(R.string.gettingbackPwd));
				dia.show();
				app.runOnTaskExecutor(new Runnable() {
					public void run() {
						AccountController.findPwdByPhone(GetBackScUserPwd.this, dia, scUserIdStr, schoolId, phoneNoStr);
					}
				});
			}
		} else {
			app.showToast(R.string.net_error_tip);
		}
	}
}
