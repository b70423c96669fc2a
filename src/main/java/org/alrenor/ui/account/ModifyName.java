/*
 * Changes the user's displayed name by picking a parent role that replaces the last two characters
 * of the current name, then submits the result. Picking a role starts SelectItem for a result.
 * onActivityResult rebuilds the name in nameView, and modifyName sends it to modifyUserInfo on the
 * task executor. On success the activity stack and login data are cleared and Login is started.
 */
package org.alrenor.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.alrenor.AppManager;
import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.LogUtils;
import org.json.JSONObject;

public class ModifyName extends BaseActivity implements View.OnClickListener {

	private TextView roleView;
	private TextView nameView;
	private EditText trueNameEdit;
	/**
	 * Original name loaded once in initData; each role choice starts again from it, so choosing
	 * twice does not cut the name twice.
	 */
	private String currentName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_name);
		initViews();
		initData();
	}

	private void initData() {
		currentName = mApp.userInfo.getData().getBxc_user().getName();
		nameView.setText(currentName);
	}

	private void initViews() {
		roleView = (TextView) this.findViewById(R.id.tv_choose_role);
		nameView = (TextView) findViewById(R.id.name);
		trueNameEdit = (EditText) this.findViewById(R.id.truename);
		View llo_choose_role = this.findViewById(R.id.llo_choose_role);
		llo_choose_role.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ok:
			modifyName();
			break;
		case R.id.llo_choose_role:
			String[] strs = getResources().getStringArray(R.array.parentRole);
			Intent i = new Intent(this, SelectItem.class);
			i.putExtra("datas", strs);
			// Request code 10 is matched in onActivityResult together with result code 15.
			i.putExtra("flag", 3);
			startActivityForResult(i, 10);
			break;
		}
	}

	private void modifyName() {
		final String trueName = trueNameEdit.getText().toString();
		// The name sent is the role-adjusted text in nameView, not the raw stored name.
		final String name = nameView.getText().toString();
		final BXProgressDialog dialog = mApp.createProgressDialog(this,
				getString(R.string.modifyingName));
		dialog.show();
		mApp.runOnTaskExecutor(new Runnable() {

			@Override
			public void run() {
				String result = mApp.getControllerNet().modifyUserInfo(trueName, name, null);
				// Cancelling is posted to the UI thread; the JSON handling below continues on the
				// worker thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dialog.cancel();
					}
				});
				try {

					JSONObject obj = new JSONObject(result);
					boolean status = obj.getBoolean("status");
					if (status) {
						mApp.showToast(R.string.modifyNameSucc);
						// On success the stored login data is cleared, so the user must log in
						// again.
						AppManager.getInstance().clearActivityStack();
						mApp.clearLoginData();
						Intent intent = new Intent(ModifyName.this, Login.class);
						startActivity(intent);
					} else {
						ErrorMessageManager.handleErrorWithDialog(ModifyName.this, obj);
						mApp.showToast(R.string.modifyNameFail);
					}
				} catch (Throwable e) {
					LogUtils.debug(getClass().getName(),
							Log.getStackTraceString(e));
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							dialog.cancel();
						}
					});

				}

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10 && resultCode == 15) {
			// -1 marks a missing position, and nothing changes.
			int pos = data.getIntExtra("pos", -1);
			if (-1 != pos) {
				roleView.setText(getResources().getStringArray(R.array.parentRole)[pos]);
				roleView.setTag(pos);
				// 用所选角色替换名字末尾的两个字
				StringBuilder sb = new StringBuilder();
				// Example: current name "ABCD" with role "R" becomes "ABR"; a name of two
				// characters or fewer is replaced by the role text alone.
				if (currentName.length() > 2) {
					sb.append(currentName.substring(0,
							currentName.length() - 2));
				}
				sb.append(roleView.getText());
				nameView.setText(sb.toString());
			}
		}
	}
}
