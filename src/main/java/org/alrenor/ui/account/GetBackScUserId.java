/*
 * Recovers a user name in two steps that share one layout. Step 0 takes a role and a name and
 * searches on the executor; step 1 lists the matches as radio buttons. The step field decides
 * which view is shown and what OK and back do. Confirming a match returns its user name to the
 * caller as the scUserId extra with RESULT_OK.
 */
package org.alrenor.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.AccountController;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.utils.LogUtils4Exception;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 找回用户名
 * 
 */
public class GetBackScUserId extends BaseActivity {

	private BxApplication app;
	/**
	 * Read from the launching intent and sent with every search; it is null when the caller gave
	 * no such extra.
	 */
	private String schoolId;
	private RadioGroup roleGroup;
	private RadioGroup resultGroup;
	private EditText nameEdit;

	private View step1View, step2View;

	/**
	 * 0 means the search form is shown and 1 the result list; showSearchResults sets it to 1 and
	 * goBack sets it to 0.
	 */
	private int step;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getback_scuserid);
		schoolId = getIntent().getStringExtra("schoolId");
		app = BxApplication.getInstance();
		initViews();
	}

	private void initViews() {
		step1View = findViewById(R.id.step1View);
		step2View = findViewById(R.id.step2View);
		roleGroup = (RadioGroup) findViewById(R.id.radioGroup);
		resultGroup = (RadioGroup) findViewById(R.id.resultRadioGroup);
		nameEdit = (EditText) findViewById(R.id.name);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				goBack();
				break;
			case R.id.ok:
				onOk();
				break;
		}
	}
	
	/**
	 * From the result list this only swaps back to the form and keeps the typed name and role.
	 * From the form it finishes the activity.
	 */
	private void goBack() {
		if (step == 0) {
			finish();
		} else {
			step1View.setVisibility(View.VISIBLE);
			step2View.setVisibility(View.GONE);
			step = 0;
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}
	
	public void showSearchResults(final JSONArray data) {
		// A null or empty result keeps the form and only shows a toast. Otherwise the list is
		// rebuilt on the UI thread, replacing earlier results, and step becomes 1.
		if (data == null || data.length() == 0) {
			mApp.showToast(R.string.searchResultIsEmpty);
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					step1View.setVisibility(View.GONE);
					step2View.setVisibility(View.VISIBLE);
					step = 1;
					resultGroup.removeAllViews();
					int len = data.length();
					RadioButton btn;
					JSONObject obj;
					// Half the view_10dp size in pixels goes above and below each button; for
					// example, 20 px gives 10 px on each side.
					int padding = getResources().getDimensionPixelSize(R.dimen.view_10dp) / 2;
					for (int i = 0; i < len; i++) {
						try {
							obj = data.getJSONObject(i);
							btn = new RadioButton(GetBackScUserId.this);
							btn.setPadding(0, padding, 0, padding);
							btn.setButtonDrawable(R.drawable.bx_rb_bg);
							StringBuilder content = new StringBuilder();
							content.append("  ").append(obj.getString("userName")).append("   ");
							if (!obj.isNull("mobilephone")) {
								String mobilePhone = obj.getString("mobilephone");
								content.append(mobilePhone);
							}
							// The tag holds the bare userName that OK returns, while the label
							// also adds the phone number when one is present.
							btn.setTag(obj.getString("userName"));
							btn.setText(content.toString());
							resultGroup.addView(btn);
							if (i == 0) {
								btn.setChecked(true);
							}
						} catch (Exception e) {
							LogUtils4Exception.logException(getClass().getName(), e);
						}
					}
				}
			});
		}
	}

	private void onOk() {

		if (step == 0) {
			int role;
			int rid = roleGroup.getCheckedRadioButtonId();
			// Role codes sent with the search are 3 for parent and 1 for student; with no role
			// selected the method stops here.
			if (R.id.parent == rid) {
				role = 3;
			} else if (R.id.student == rid) {
				role = 1;
			} else {
				showToast(R.string.plsChooseRole);
				return;
			}
			if (nameEdit.getText().toString().trim().length() == 0) {
				showToast(R.string.nameNotNull);
			} else {
				final BXProgressDialog dia = createProgressBar(GetBackScUserId.this, getString(R.string.gettingbackUserName));
				dia.show();
				final String s = role + "";
				app.runOnTaskExecutor(new Runnable() {
					public void run() {
						AccountController.searchScUserId(GetBackScUserId.this, dia, nameEdit.getText().toString(), schoolId, s);
					}
				});
			}
		} else {
			// Takes the tag of the first checked button. With none checked or no tag, scUserId
			// stays null and is still returned with RESULT_OK.
			int len = resultGroup.getChildCount();
			RadioButton btn;
			String scUserId = null;
			for (int i = 0; i < len; i++) {
				btn = (RadioButton) resultGroup.getChildAt(i);
				if (btn.isChecked()) {
					if (btn.getTag() != null) {
						scUserId = btn.getTag().toString();
					}
					break;
				}
			}
			Intent data = new Intent();
			data.putExtra("scUserId", scUserId);
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
