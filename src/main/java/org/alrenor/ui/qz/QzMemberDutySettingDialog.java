/*
 * Edits one member's duty on behalf of a QzMemberDetail screen. The dialog opens prefilled with
 * the current duty, is 80% of the screen wide, and can be dismissed by touching outside it. OK
 * with non-empty text closes it, shows a progress dialog, and runs QzController.setMemberDuty on
 * the task executor with the detail screen, circle id, member id and new name. OK with empty text
 * shows a toast and keeps the dialog open, while Cancel just closes it.
 */
package org.alrenor.ui.qz;

import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.QzController;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.utils.Utils;

public class QzMemberDutySettingDialog extends Dialog implements View.OnClickListener {
	private QzMemberDetail detail;	
	private EditText dutyInput;
	
	public QzMemberDutySettingDialog(QzMemberDetail context) {
		super(context);
		detail = context;
		// The no-title feature has to be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.color.transparent);
		getWindow().setGravity(Gravity.CENTER);

		LayoutInflater mLayoutInflater = LayoutInflater.from(context);
		View v = mLayoutInflater.inflate(R.layout.qz_member_duty_setting_dialog, null);

		Button ok = (Button) v.findViewById(R.id.ok);
		ok.setOnClickListener(this);
		Button cancel = (Button) v.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);

		setContentView(v);
		
		dutyInput = (EditText) v.findViewById(R.id.duty);
		// Filled only here; QzMemberDetail reuses the dialog, so reopening it shows whatever was
		// last typed.
		dutyInput.setText(detail.member.getDuty());
		dutyInput.setSelected(true);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// For example, a 1080-pixel-wide screen gives 864 pixels.
		lp.width = (int) (Utils.getScreenWidth(context) * 0.8);
		getWindow().setAttributes(lp);

		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			BxApplication bxApp = BxApplication.getInstance();
			final String dutyName = dutyInput.getText().toString();
			// Only an empty string is rejected; text made only of spaces passes.
			if (dutyName.length() == 0) {
				bxApp.showToast(R.string.courseNameNotEmpty);
			} else {
				// The dialog closes before the progress dialog appears; the progress dialog is
				// handed to the controller with the detail screen for its follow-up.
				cancel();
				
				final BXProgressDialog dialog = bxApp.createProgressDialog(detail, detail.getString(R.string.settingDuty));
				dialog.show();
				bxApp.runOnTaskExecutor(new Runnable() {
					@Override
					public void run() {
						QzController.setMemberDuty(detail, dialog, detail.qzBean.getCircleId(), detail.member.getUserId(), dutyName);
					}
				});
			}
		} else if (v.getId() == R.id.cancel) {
			this.cancel();
		}
	}

}
