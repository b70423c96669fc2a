/*
 * Shows the fixed sms_publish drawable as its image and passes every tap to the caller's listener.
 */
package org.alrenor.ui.common;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import org.alrenor.R;

/**
 * SMS icon placed beside a phone number; a tap goes to the given listener, which reads the
 * number from the view's tag.
 */
public class SMSableImageView extends ImageView {
	public SMSableImageView(Context cxt, String phone, View.OnClickListener listener) {
		super(cxt);
		setImageResource(R.drawable.sms_publish);
		setOnClickListener(listener);
	}
}
