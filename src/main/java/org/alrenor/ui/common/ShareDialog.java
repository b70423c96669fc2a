/*
 * Builds the dialog body from the share_dialog layout; a share tap leaves the dialog open unless
 * the caller's listener closes it, since only the cancel handler calls cancel().
 */
package org.alrenor.ui.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import org.alrenor.R;

/**
 * Share target chooser: WeChat friend (btn_wx_friend) or WeChat moments (btn_wx_moments). Both
 * buttons go to the caller's listener, which tells them apart by view id; the cancel button only
 * closes the dialog.
 */
public class ShareDialog extends BaseDialog {

	public ShareDialog(Activity cxt, View.OnClickListener shareListener) {
		super(cxt);
		// Inflated without a parent, so layout parameters on the layout's root view are not
		// applied.
		View view = LayoutInflater.from(cxt).inflate(R.layout.share_dialog, null);
		view.findViewById(R.id.btn_wx_friend).setOnClickListener(shareListener);
		view.findViewById(R.id.btn_wx_moments).setOnClickListener(shareListener);
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		setContentView(view);
	}
}
