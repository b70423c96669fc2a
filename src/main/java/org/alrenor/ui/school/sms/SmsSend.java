/*
 * Composes and sends a text message to chosen contacts. On creation it loads the sending
 * configuration, which sets the per-send receiver limit, the content length filter and the quota
 * figures, or shows a not-allowed notice. Receivers are picked in a contact screen chosen by the
 * user's role, collected from ContactChooseHelper on return, merged without duplicates into
 * receivers and drawn as tappable labels that remove them. Sending joins the receivers' ids with
 * commas and, on success, returns result code 20 so the history screen reloads.
 */
package org.alrenor.ui.school.sms;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.BaseContact;
import org.alrenor.model.SmsConfig;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.LabelView;
import org.alrenor.ui.school.contact.Contact4Parent2;
import org.alrenor.ui.school.contact.Contact4Teacher;
import org.alrenor.ui.school.contact.ContactChooseHelper;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;

public class SmsSend extends BaseActivity implements
		android.view.View.OnClickListener {

	private TextView sendButton;// 发送按钮
	private TextView titleView;

	private TextView balanceView;// 短信余额
	private TextView daySendView;// 当日发送量
	private TextView daySendBalanceView;// 当日可发数量
	private TextView monthSendView;// 当月发送量
	private TextView monthSendBalanceView;// 当月可发数量
	private TextView countView;// 已输入短信内容字符数
	private TextView maxSendView;// 最多发送字符数
	private TextView sendFlagView;// 短信是否允许发送
	private TextView onceMaxSendView;// 一次可发条数
	private EditText contentEdit;// 短信内容
	private LabelView receiverLabel;// 已选择接受人

	/**
	 * Request code for the contact picker; onActivityResult compares the result code against this
	 * value.
	 */
	private final int receiverRequestCode = 1;// 选择接收人
	private final int maxReceivers = 15;
	/**
	 * Stays 0 until a loaded config allows sending, so addReceivers rejects every non-empty pick
	 * before then.
	 */
	private int onceMaxSend = 0;// 一次最多发送短信数
	/**
	 * Sorted on each redraw; duplicates are kept out through contains, which relies on BaseContact
	 * equality.
	 */
	public List<BaseContact> receivers = new ArrayList<BaseContact>();
	BXProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_send);
		initViews();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.sms_title);

		sendButton = (TextView) findViewById(R.id.right_cancel);
		sendButton.setVisibility(View.VISIBLE);
		sendButton.setText(R.string.mail_send);
		sendButton.setOnClickListener(this);

		contentEdit = (EditText) findViewById(R.id.ed_content);
		receiverLabel = (LabelView) findViewById(R.id.receiver_ll);

		findViewById(R.id.llo_add_receiver).setOnClickListener(this);

		balanceView = (TextView) findViewById(R.id.tv_sms_balance);
		daySendView = (TextView) findViewById(R.id.tv_sms_day_send);
		daySendBalanceView = (TextView) findViewById(R.id.tv_sms_day_send_balance);
		monthSendView = (TextView) findViewById(R.id.tv_sms_month_send);
		monthSendBalanceView = (TextView) findViewById(R.id.tv_sms_month_send_balance);

		countView = (TextView) findViewById(R.id.tv_count);
		maxSendView = (TextView) findViewById(R.id.tv_max_send);
		sendFlagView = (TextView) findViewById(R.id.tv_sms_send_flag);
		onceMaxSendView = (TextView) findViewById(R.id.tv_sms_once_max_send);

		contentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the current character count; the length filter set from the config caps
				// it.
				countView.setText(s.length() + "");
			}
		});
		loadSmsConfig();// 加载短信配置
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_cancel:
			sendSms();
			break;
		case R.id.goback:
			finish();
			break;
		case R.id.llo_add_receiver:
			chooseReceivers();
			break;

		default:
			break;
		}
	}

	private void chooseReceivers() {
		// Role 2 opens the teacher contact list; every other role gets the parent list.
		int role = mApp.userInfo.getData().getBxc_user().getRole();
		Intent intent = new Intent();
		if (2 == role) {// 给老师发送
			intent.setClass(SmsSend.this, Contact4Teacher.class);
		} else {// 给家长发送
			intent.setClass(SmsSend.this, Contact4Parent2.class);
		}
		intent.putExtra("requestFromMail", true);
		startActivityForResult(intent, receiverRequestCode);
	}

	/**
	 * 添加接收人
	 */
	private void addReceivers(List<BaseContact> data) {
		if (!data.isEmpty()) {
			// The raw total is compared before duplicates are dropped: with 10 chosen, 6 picked
			// and a limit of 15, 16 > 15 rejects the whole pick even if some are already chosen.
			if (receivers.size() + data.size() > onceMaxSend) {
				showLongToast(String.format(getString(R.string.sms_max_send), onceMaxSend));
			} else {
				for (BaseContact bc : data) {
					if (!receivers.contains(bc)) {
						receivers.add(bc);
					}
				}
				showReceivers();
			}
		}
	}

	/**
	 * Rebuilds every label from scratch; the clear is posted before each addReceiverView posts its
	 * add, so the clear runs first.
	 */
	private void showReceivers() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				receiverLabel.clearLabels();// 清除Labels
			}
		});
		// Sorting needs BaseContact to be Comparable, and the labels appear in that order.
		Collections.sort(receivers);
		for (BaseContact sm : receivers) {
			addReceiverView(sm);
		}
	}

	private void addReceiverView(final BaseContact sm) {
		final TextView tv = new TextView(SmsSend.this);
		// The tag carries the contact so removeListener knows which receiver to drop.
		tv.setTag(sm);
		tv.setText(sm.getName().replace(" ", ""));
		tv.setOnClickListener(removeListener);
		tv.setTextColor(Color.WHITE);

		tv.setBackgroundColor(getResources().getColor(
				R.color.sms_receiver));
		tv.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				receiverLabel.addLabel(tv);
			}
		});

	}

	View.OnClickListener removeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Removal finds the tagged contact by equality and then redraws all labels; any
				// exception is only logged.
				BaseContact sm = (BaseContact) v.getTag();
				LogUtils.verbose("BaseContact:", sm.toString());
				receivers.remove(sm);
				showReceivers();
			} catch (Exception e) {
				LogUtils.debug("SendMail", Log.getStackTraceString(e));
			}
		}
	};

	private void addChosenReceivers() {
		// Reads the picks from the shared helper first, then clears it through clearAllOrgs.
		addReceivers(ContactChooseHelper.getInstance().collectRecvs());
		ContactChooseHelper.getInstance().clearAllOrgs();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only result code 1 adds receivers; the inner check compares that same result code with
		// receiverRequestCode, also 1, and requestCode is not consulted.
		switch (resultCode) {
		case 1:
			if (resultCode == receiverRequestCode) {
				addChosenReceivers();
			}
			break;
		}
	}

	/**
	 * 加载网络上配置
	 */
	private void loadSmsConfig() {
		// The dialog stays up until either callback cancels it on the UI thread.
		progressDialog = new BXProgressDialog(this, getString(R.string.sms_sending_hint));
		progressDialog.show();
		AsyncHttpHelper.fetchSmsRequests(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				super.onSuccess(statusCode, headers, response);
				final SmsConfig config = JsonTools.jsonToSmsConfig(response);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.cancel();
						// A config that fails to parse leaves every figure blank and onceMaxSend
						// at 0.
						if (config != null) {
							if (config.isSendFlag()) {// 允许发送短信
								onceMaxSend = config.getOnceMaxSend();
								sendFlagView.setVisibility(View.GONE);

								balanceView
										.setText(config.getSmsBalance() + "");
								daySendView.setText(config.getDaySend() + "");
								daySendBalanceView.setText(config.getDayMaxSend() + "");
								monthSendView.setText(config.getMonthSend() + "");
								monthSendBalanceView.setText(config.getMonthMaxSend() + "");
								maxSendView.setText(config.getMessageSize() + "");
								onceMaxSendView.setText(onceMaxSend + "");

								// Caps the content at the configured message size, so input beyond
								// it is dropped.
								contentEdit
										.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
												config.getMessageSize()) });
							} else {
								// Sending is not allowed, so only the notice is shown and
								// onceMaxSend stays 0.
								sendFlagView.setVisibility(View.VISIBLE);
							}
						}
					}
				});
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				super.onFailure(statusCode, headers, response, throwable);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.cancel();
						showErrorToast(response);
					}
				});
			}
		});
	}

	/**
	 * 发送短信
	 */
	private void sendSms() {
		// Builds a comma-separated id list, for example ids 7 and 9 give "7,9"; the first id goes
		// in bare because the builder is still empty.
		StringBuilder sb = new StringBuilder();
		for (BaseContact sm : receivers) {
			String id = sm.getScUserId();
			if (TextUtils.isEmpty(sb)) {
				sb.append(id);
			} else {
				sb.append(",").append(id);
			}
		}
		String userIds = sb.toString();
		String content = contentEdit.getText().toString();
		// Content is checked before receivers, so with both empty only the content message shows.
		if (TextUtils.isEmpty(content)) {
			showToast(R.string.sms_content_not_null);
			return;
		}
		if (TextUtils.isEmpty(userIds)) {
			showToast(R.string.sms_receiver_not_null);
			return;
		}
		progressDialog = new BXProgressDialog(this, getString(R.string.sms_sending_hint));
		progressDialog.show();
		AsyncHttpHelper.sendSms(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				super.onSuccess(statusCode, headers, response);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.cancel();
						showToast(R.string.sms_send_succeed);
						// Result code 20 is the value SmsHistory waits for to reload its list.
						setResult(20);
						finish();
					}
				});
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				super.onFailure(statusCode, headers, response, throwable);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.cancel();
						// A failed send keeps the screen open with its receivers and text, so the
						// user can retry.
						showErrorDialog(response);
					}
				});
			}
		}, userIds, content);

	}

	/**
	 * Only cancels a showing progress dialog; no message codes are handled.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (null != progressDialog && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			switch (msg.what) {
			}
		}
	};

}
