/*
 * Collects feedback text and sends it, optionally uploading the stored exception log first.
 * initViews turns the title bar's right text into the send button and reveals the log row,
 * pre-checked, only when the log file exists and is not empty. sendFeedBack checks the text on the
 * UI thread, then runs the log upload, the user id decryption and the send on the task executor.
 * One progress dialog for each of these two steps is created up front and passed to
 * SettingController.
 */
package org.alrenor.ui.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.SettingController;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.utils.AESUtils;
import org.alrenor.utils.FileUtils;
import org.alrenor.utils.HexUtils;
import org.alrenor.utils.LogUtils4Exception;

public class FeedBack extends BaseActivity implements OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		initViews();
	}
	
	private void initViews() {	
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.feedBack));
		TextView next = (TextView) findViewById(R.id.right_cancel);
		next.setVisibility(View.VISIBLE);
		next.setText(getString(R.string.send));
		next.setOnClickListener(this);
		View llo_title = findViewById(R.id.llo_title);
		llo_title.setVisibility(View.VISIBLE);
		//处理错误日志
		TextView fileSize = (TextView) findViewById(R.id.fileSize);
		File file = new File(LogUtils4Exception.throwableLogPath);
		// Only an existing, non-empty log reveals the row and pre-checks the box; the size is
		// formatted by FileUtils into the uploadExceptionLog string.
		if(file != null && file.exists() && file.length() > 0){
			View uploadLogView = findViewById(R.id.uploadLogView);
			uploadLogView.setVisibility(View.VISIBLE);
			fileSize.setText(String.format(getString(R.string.uploadExceptionLog), FileUtils.formatFileSize(file.length())));
			CheckBox mCheckBox  =  (CheckBox)findViewById(R.id.checkBox);
			mCheckBox.setChecked(true);
		}		

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.right_cancel:
			sendFeedBack();
			break;
		case R.id.goback:
			finish();
			break;
		}
	}	
	
	private void sendFeedBack() {
		final EditText et = (EditText) findViewById(R.id.fb_content);
		final String content = et.getText().toString();
		// TextUtils.isEmpty treats null and "" as empty; text made only of spaces still passes and
		// is sent.
		if(TextUtils.isEmpty(content)) {
			showToast(R.string.feedBackNotNull);
		}
		else {
			final CheckBox mCheckBox = (CheckBox) findViewById(R.id.checkBox);
			final BxApplication bxApp = BxApplication.getInstance();
			// Both dialogs are created here on the UI thread because the runnable runs off it:
			// dialog goes with the feedback and dia with the log upload.
			final BXProgressDialog dialog = bxApp.createProgressDialog(this,getString(R.string.submittingFeedBack));
			final BXProgressDialog dia = bxApp.createProgressDialog(this,getString(R.string.uploadingErrLog));
			bxApp.runOnTaskExecutor(new Runnable() {
				@Override
				public void run() {
					SettingController mSettingController = new SettingController();
					// The log upload runs before the send in the same background task, so the send
					// only starts once uploadErrorLog returns.
					if(mCheckBox.isChecked()){
						mSettingController.uploadErrorLog(FeedBack.this, dia);
					}
					
					// The stored scUserId is hex: it is turned into bytes, decrypted with AESUtils
					// using the user's stPrivatekey, and the resulting bytes become the user id
					// string sent with the feedback.
					String scUserId = new String(AESUtils.decrypt(HexUtils.hexToBytes(getUserInfo().getData().
	    					getBxc_user().getScUserId()), getUserInfo().getData().getStPrivatekey()));
					mSettingController.sendFeedback(bxApp, FeedBack.this, dialog, content,scUserId);
					
				}
				
			});
		}
	}
}
