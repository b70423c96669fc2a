/*
 * Loads the current circle from QzManager into name and description fields. When OK is tapped and
 * the fields changed and are non-empty, it sends them to QzController.modifyQzInfo on the task
 * executor.
 */
package org.alrenor.ui.qz;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.alrenor.R;
import org.alrenor.controller.QzController;
import org.alrenor.model.QZBean;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;

public class EditQZProfileActivity extends BaseActivity implements
		View.OnClickListener {

	private QZBean qzBean;
	private EditText nameEt;
	private EditText descEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qz_profile_edit);
		nameEt = (EditText) findViewById(R.id.name);
		descEt = (EditText) findViewById(R.id.desc);
		// initViews reads this bean straight away, so QzManager must already hold a current circle
		// when this screen opens.
		qzBean = QzManager.getInstance().getCurrentQz();
		initViews();
	}

	private void initViews() {
		nameEt.setText(qzBean.getName());
		descEt.setText(qzBean.getDescription());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ok:
			// The no-change check comes first, so emptying a field still counts as a change and
			// then hits the matching empty-field toast. The progress dialog is passed to
			// modifyQzInfo and is not cancelled here.
			if (descEt.getText().toString().equals(qzBean.getDescription())
					&& nameEt.getText().toString().equals(qzBean.getName())) {
				showToast(R.string.noChange);
			} else if (nameEt.getText().toString().length() == 0) {
				mApp.showToast(R.string.qzNameNotEmpty);
			} else if (descEt.getText().toString().length() == 0) {
				mApp.showToast(R.string.qzDescNotEmpty);
			} else {
				
				final BXProgressDialog dialog = createProgressBar(this, getString(R.string.modifying));
				dialog.show();
				mApp.runOnTaskExecutor(new Runnable() {
					
					@Override
					public void run() {
						QzController.modifyQzInfo(EditQZProfileActivity.this, dialog, descEt.getText().toString(), qzBean, null, nameEt.getText().toString());
					}
				});
			}
			break;
		}
	}

}
