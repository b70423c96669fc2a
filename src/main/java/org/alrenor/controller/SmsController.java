package org.alrenor.controller;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.SmsDBController;
import org.alrenor.model.BaseContact;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.sms.NewSms;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.TimeUtils;
import org.json.JSONObject;

/**
 * Sends an in-app short message from NewSms: releases it on the school server once per receiver,
 * then stores it in each receiver's local session. Runs on the caller's background thread.
 */
public class SmsController {

	/**
	 * Shows the dialog while sending and closes NewSms with result 1 once every receiver got the
	 * message. The messages the server accepted are stored even when a later one fails.
	 */
	public void sendSms(final BxApplication app, final NewSms cxt, final BXProgressDialog dialog,
			String senderId, String content) {
		cxt.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.show();
			}
		});
		List<BaseContact> receivers = new ArrayList<BaseContact>(cxt.receivers);
		List<BaseContact> sent = new ArrayList<BaseContact>();
		try {
			String url = app.userInfo.getData().getBxc_user().getUrl_adapter();
			for (BaseContact recv : receivers) {
				String result = app.getControllerNet().releaseSystemInfo(cxt, url,
						recv.getScUserId(), senderId, content);
				JSONObject obj = new JSONObject(result);
				if (!obj.getBoolean("status")) {
					ErrorMessageManager.handleErrorWithDialog(cxt, obj);
					break;
				}
				sent.add(recv);
			}
		} catch (Exception e) {
			app.showToast(R.string.net_error_tip);
			LogUtils4Exception.logException(this.getClass().getName(), e);
		} finally {
			cxt.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.cancel();
				}
			});
		}
		if (!sent.isEmpty()) {
			new SmsDBController(cxt).sendMessageToSessions(sent, content,
					TimeUtils.getServerTime());
		}
		if (!receivers.isEmpty() && sent.size() == receivers.size()) {
			app.showToast(R.string.sendSmsSucc);
			cxt.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cxt.finishWithResult();
				}
			});
		}
	}
}
