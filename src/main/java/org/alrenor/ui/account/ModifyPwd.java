/*
 * Collects the old, new and confirmation passwords and hands them with a progress dialog to
 * AccountController.changePassword on the application's task executor. Nothing else in the class
 * touches the request or its result.
 */
package org.alrenor.ui.account;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.AccountController;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;

/**
 * Collects the old password, the new one and its confirmation. Validation and the request are left
 * to AccountController.changePassword.
 */
public class ModifyPwd extends BaseActivity implements View.OnClickListener {

	private EditText oldPwdEdit;
	private EditText newPwdEdit;
	private EditText newPwdConfirmEdit;
	/**
	 * Application singleton, fetched in onCreate; supplies the dialog factory and task executor.
	 */
	private BxApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_pwd);
		app = BxApplication.getInstance();
		initViews();
	}

	private void initViews() {
		oldPwdEdit = (EditText) findViewById(R.id.old_pwd);
		newPwdEdit = (EditText) findViewById(R.id.new_pwd);
		newPwdConfirmEdit = (EditText) findViewById(R.id.new_pwd2);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ok:
			// Created on the UI thread and passed on; this class never shows or cancels the dialog
			// itself.
			final BXProgressDialog dialog = app.createProgressDialog(this,
					getString(R.string.tipModifyingPwd));
			Runnable r = new Runnable() {

				@Override
				public void run() {
					// The three fields are read inside the runnable, so their values are taken
					// when the executor runs it, not when "ok" was pressed.
					final String old = oldPwdEdit.getText().toString();
					final String new1 = newPwdEdit.getText().toString();
					final String new2 = newPwdConfirmEdit.getText().toString();
					AccountController.changePassword(app, ModifyPwd.this, dialog, old, new1,
							new2);

				}
			};
			app.runOnTaskExecutor(r);
			break;
		}
	}

}
