/*
 * An activity that either composes a new question for a chosen replyer or edits the subject and
 * text of an existing record passed in the intent. In edit mode the fields are prefilled and the
 * replyer is fixed. In new mode the labels are loaded in the background, and the replyer view
 * opens a popup built from replyerList. A pick in that popup sets replyerLabel, replyerSn and
 * replyerZtcFlag. submit reads both inputs, decrypts the user id off the UI thread and calls
 * saveRecord with either the new-record arguments or the existing record id.
 */
package org.alrenor.ui.school.ztc;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.ZTCController;
import org.alrenor.database.ZTCDBController;
import org.alrenor.model.ZTCRecord;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.PopupDialogRight;
import org.alrenor.utils.AESUtils;
import org.alrenor.utils.HexUtils;
import org.alrenor.utils.LogUtils;
import org.json.JSONArray;

public class PublishZTCMsg extends BaseActivity implements View.OnClickListener {

	private EditText titleInput;
	private EditText contentInput;
	private TextView replyerView;
	private PopupDialogRight replyerPopup;
	/**
	 * Public and never assigned in this class; the popup is built from whatever list it holds the
	 * first time the replyer view is clicked, and item positions index straight into it.
	 */
	public JSONArray replyerList;
	/**
	 * These three are set together by replyerClickListener. Until a replyer is picked they stay
	 * null or false, and submit passes them on as they are.
	 */
	private String replyerLabel;
	private String replyerSn;
	private boolean replyerZtcFlag;

	private BxApplication app;
	private ZTCController ztcController;
	private ZTCDBController dbController;
	private boolean isEditMode;
	private ZTCRecord record;

	private String TAG = "PublishZTCMsg";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_ztc);
		app = BxApplication.getInstance();
		ztcController = new ZTCController();

		// an existing record passed in means it is being edited
		record = (ZTCRecord) getIntent().getSerializableExtra("record");
		if (record != null) {
			isEditMode = true;
		}

		dbController = new ZTCDBController(this);
		// initViews must run before initData, because it binds the inputs that
		// initData fills. isEditMode must already be set by then, since it decides whether
		// the replyer view is clickable.
		initViews();
		initData();
	}

	private void initData() {
		if (isEditMode) {
			titleInput.setText(record.subject);
			contentInput.setText(record.question);
		} else {
			fetchLabels();
		}
	}

	/**
	 * Runs on the app task executor. The user id is passed in its stored hex form here, while
	 * submit decrypts it first.
	 */
	private void fetchLabels() {
		app.runOnTaskExecutor(new Runnable() {

			@Override
			public void run() {
				int uRole = app.userInfo.getData().getBxc_user().getRole();
				String accNo = getUserInfo().getData().getBxc_user()
						.getScUserId();
				ztcController.loadLabels(app, PublishZTCMsg.this, accNo, uRole);
			}
		});
	}

	private void initViews() {
		// 回复人ui
		replyerView = (TextView) findViewById(R.id.choose_replyer);
		if (!isEditMode) {
			replyerView.setOnClickListener(this);
		} else {
			replyerView.setText(record.sendTolabel);
		}

		// 用户输入
		titleInput = (EditText) findViewById(R.id.newZtc_title);
		contentInput = (EditText) findViewById(R.id.newZtc_content);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ok:
			submit();
			break;
		case R.id.choose_replyer:
			// Hides the soft keyboard raised from the content field before the dropdown appears.
			InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
			// The popup is built once and reused. If extractLabels returns null (for example,
			// before the labels arrive), nothing is cached, a toast is shown, and the next click
			// tries again. The popup width matches the replyer view.
			if (replyerPopup == null) {
				String[] array = ztcController.extractLabels(this, replyerList);
				if (array != null) {
					replyerPopup = new PopupDialogRight(this, array,
							replyerClickListener, v.getWidth(), true);
				}
			}
			if (replyerPopup != null) {
				replyerPopup.showAsDropDown(v);
			} else {
				showLoadError();
			}
			break;
		}
	}

	public void showLoadError() {
		app.showToast(R.string.nodata_try_again);
	}

	private void submit() {
		// Both texts are read here on the UI thread and captured as finals, so the background task
		// never touches the views.
		final String title = titleInput.getText().toString();
		final String content = contentInput.getText().toString();
		final BXProgressDialog dialog = app.createProgressDialog(this,
				getString(R.string.publishingZTC));
		final PublishZTCMsg msg = this;
		app.runOnTaskExecutor(new Runnable() {

			@Override
			public void run() {
				// the stored user id is hex-encoded and encrypted with the user's private key
				String scUserId = new String(AESUtils.decrypt(
						HexUtils.hexToBytes(getUserInfo().getData().getBxc_user()
								.getScUserId()), getUserInfo().getData()
								.getStPrivatekey()));
				// A new record sends the picked replyer's sn and label, true, and no id. An edit
				// sends null for both, false, and record.id, so the replyer is left unchanged.
				if (!isEditMode) {
					ztcController.saveRecord(app, msg, dialog, scUserId, title,
							replyerSn, content, true, null, dbController,
							replyerZtcFlag, replyerLabel);
				} else {
					ztcController.saveRecord(app, msg, dialog, scUserId, title,
							null, content, false, record.id, dbController,
							replyerZtcFlag, null);
				}
			}
		});
	}

	AdapterView.OnItemClickListener replyerClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			replyerPopup.dismiss();
			// pos assumes the popup lists labels in the same order as replyerList. On a missing
			// key the error is only logged, and the fields set before the failure keep their new
			// values: the label may already be shown while sn still holds the old one.
			try {
				replyerLabel = replyerList.getJSONObject(pos).getString("label");
				replyerView.setText(replyerLabel);
				replyerSn = replyerList.getJSONObject(pos).getString("sn");
				replyerZtcFlag = replyerList.getJSONObject(pos).getBoolean(
						"ztcFlag");

			} catch (Exception e) {
				LogUtils.debug(TAG, Log.getStackTraceString(e));
			}

		}
	};
}
