/*
 * Lets the user write a summary for one homework of a class and send it to the server. It can also
 * open a remark picker whose chosen text replaces the contents of the edit box. The class and
 * homework id come from intent extras, and both are used in the submit request. Confirm leads
 * through confirmSummary to submitSummary. On success the screen closes; on failure it stays open
 * with an error toast, so the typed text is kept.
 */
package org.alrenor.ui.school.homework2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.HomeworkRemarkBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;

public class HomeworkSummaryActivity extends BaseActivity implements View.OnClickListener{
	private LinearLayout backButton;
	private TextView titleView;
	private TextView confirmButton;
	private EditText summaryEdit;
	private TextView remarkView;
	
	private ClazzBean clazz;
	private String homeworkId;
	
	private BXProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_summary);
		
		clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
		// This may be null if the caller omits the extra, and it is passed as is into the submit
		// request.
		homeworkId = getIntent().getStringExtra("homeworkId");
		findViews();
		initViews();
		initListeners();
    }
	
	private void findViews(){
		backButton = (LinearLayout) findViewById(R.id.goback);
		titleView = (TextView) findViewById(R.id.title);
		confirmButton = (TextView) findViewById(R.id.right_cancel);
		summaryEdit = (EditText) findViewById(R.id.edt_summary);
		remarkView = (TextView) findViewById(R.id.homework_remark);
	}

	private void initViews() {
		titleView.setText(R.string.homework_detail_btn4);
		titleView.setTextSize(18);
		confirmButton.setText(R.string.sure);
		confirmButton.setVisibility(View.VISIBLE);
	}

	private void initListeners() {
		backButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		remarkView.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		case R.id.right_cancel:
			confirmSummary();
			break;
		case R.id.homework_remark:
			openRemarkPage();
			break;
		default:
			break;
		} 
		
	}
	
	/**
	 * This currently only forwards, with no check on empty text.
	 */
	private void confirmSummary() {
		submitSummary();
	}
	
	private void openRemarkPage(){
		Intent intent = new Intent(this,HomeworkRemarkActivity.class);
		intent.putExtra("bean", clazz);
		// Request code 520 must match the check in onActivityResult, or the chosen remark is
		// ignored.
		startActivityForResult(intent, 520);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both codes must match. The intent is then read without a null check, and the remark's
		// content overwrites whatever the user had typed.
		if (requestCode == 520 && resultCode==602) {
			HomeworkRemarkBean remark = (HomeworkRemarkBean) data.getSerializableExtra("remark");
			summaryEdit.setText(remark.getContent());
		}
	}
	
	private void submitSummary(){
		progressDialog = new BXProgressDialog(this, getString(R.string.homework_submiting));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		RequestParams params = new RequestParams();
		// A "_method" field set to PUT goes with the summary, the common form convention for
		// asking a server to treat a POST as an update.
		params.put("_method", "PUT");
		params.put("summary", summaryEdit.getText());
		AsyncHttpHelper.postHomeworkSummary(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				super.onSuccess(statusCode, headers, response);
				// The dialog is cancelled before finish so it does not outlive the activity.
				progressDialog.cancel();
				showToast(R.string.summary_success);
				finish();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String response,Throwable throwable) {
				super.onFailure(statusCode, headers, response,throwable);
				progressDialog.cancel();
				showErrorToast(response);
			}
		}, params, clazz.getClazzId(),homeworkId);
	}
}
