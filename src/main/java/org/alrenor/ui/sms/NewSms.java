/*
 * Activity for composing a new short message. The user picks receivers in Contact4Teacher, sees
 * them as tappable labels, and sends the typed text through SmsController on the task executor.
 * When the chooser returns result 1, the picks are read back from the shared ContactChooseHelper,
 * copied into receivers, sorted and redrawn as labels. Tapping a label drops that contact and
 * redraws the rest. Leaving by back or by finishWithResult clears the helper's chosen orgs first.
 */
package org.alrenor.ui.sms;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.SmsController;
import org.alrenor.model.BaseContact;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.LabelView;
import org.alrenor.ui.school.contact.Contact4Teacher;
import org.alrenor.ui.school.contact.ContactChooseHelper;
import org.alrenor.utils.LogUtils;

public class NewSms extends BaseActivity implements View.OnClickListener {

	private BxApplication app;
	/**
	 * Sorted in place by showReceivers, so BaseContact must be Comparable.
	 */
	public List<BaseContact> receivers = new ArrayList<BaseContact>();

	private EditText contentEdit;

	private String userId;
	private LabelView receiverLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsms);

		app = BxApplication.getInstance();
		// Read once at creation and captured by the send task.
		userId = getUserInfo().getData().getBxc_user().getScUserId_valid();
		TextView title = (TextView) findViewById(R.id.left_title);
		title.setText(getString(R.string.newsms));

		receiverLabel = (LabelView) findViewById(R.id.receiver_ll);

		contentEdit = (EditText) findViewById(R.id.sms_content);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.add_receiver) {
			chooseReceivers();
		} else if (v.getId() == R.id.goback) {
			onBackPressed();
		} else if (v.getId() == R.id.replyBtn) {

			// The dialog is created on the UI thread before the background task, which hands it to
			// sendSms together with the activity, userId and the entered text.
			final BXProgressDialog dialog = app.createProgressDialog(this,
					getString(R.string.sendingSms));

			app.runOnTaskExecutor(new Runnable() {
				@Override
				public void run() {
					new SmsController().sendSms(app, NewSms.this, dialog,
							userId, contentEdit.getText().toString());
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		ContactChooseHelper.getInstance().clearAllOrgs();
		super.onBackPressed();
	}

	private void chooseReceivers() {
		Intent intent = new Intent(this, Contact4Teacher.class);
		// Marks the chooser request as coming from this screen; request code 1 is not checked when
		// the result comes back.
		intent.putExtra("requestFromSms", true);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, and a result of 1 replaces the receivers with the chosen ones.
		if (1 == resultCode) {
			loadReceivers();
		}
	}

	private void loadReceivers() {

		// Clearing first makes the helper's collection the whole receiver set, so choosing again
		// replaces the earlier picks instead of appending to them.
		receivers.clear();
		receivers.addAll(ContactChooseHelper.getInstance().collectRecvs());
		showReceivers();
	}

	private void showReceivers() {
		// The clear is posted to the UI thread before the add posts queued in addReceiverView, so
		// labels are wiped before the sorted set is drawn.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				receiverLabel.clearLabels();
			}
		});
		Collections.sort(receivers);
		for (BaseContact sm : receivers) {
			addReceiverView(sm);
		}
	}

	/**
	 * Every label carries its contact as its tag. A click removes that contact and redraws all
	 * labels. Any exception, such as a tag that is not a BaseContact, is only logged.
	 */
	View.OnClickListener removeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				BaseContact sm = (BaseContact) v.getTag();
				receivers.remove(sm);
				showReceivers();
			} catch (Exception e) {
				LogUtils.debug("短消息", Log.getStackTraceString(e));
			}
		}
	};

	private void addReceiverView(BaseContact sm) {
		final TextView tv = new TextView(this);
		tv.setTag(sm);
		// Spaces are stripped only from the shown text; the contact stored in receivers keeps its
		// name unchanged.
		tv.setText(sm.getName().replace(" ", ""));
		tv.setOnClickListener(removeListener);
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundColor(getResources()
				.getColor(R.color.sms_receiver));
		tv.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				receiverLabel.addLabel(tv);
			}
		});
	}

	public void finishWithResult() {
		ContactChooseHelper.getInstance().clearAllOrgs();
		// Result 1 with no data, set after clearing the shared orgs as onBackPressed also does.
		setResult(1);
		finish();
	}

}
