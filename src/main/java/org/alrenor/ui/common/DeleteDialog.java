/*
 * A full-width action sheet at the bottom of the screen with one action button, an optional
 * message and a cancel button. It closes on cancel, back or an outside touch.
 */
package org.alrenor.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.alrenor.R;
import org.alrenor.utils.Utils;

public class DeleteDialog extends Dialog{
	
	public DeleteDialog(Activity cxt,String msgTxt,String txt1,String txt2,View.OnClickListener okListener) {
		super(cxt);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.color.transparent);
		getWindow().setGravity(Gravity.BOTTOM);
		View view=LayoutInflater.from(cxt).inflate(R.layout.popup_delete_dialog,null,true);
		
		TextView msg=(TextView) view.findViewById(R.id.msg);
		// The message view is made visible only when text is given; otherwise it keeps the
		// visibility the layout declares.
		if(!TextUtils.isEmpty(msgTxt)){
			msg.setText(msgTxt);
			msg.setVisibility(View.VISIBLE);
		}
		
		
		Button btn1 = (Button) view.findViewById(R.id.btn1);
		// The listener is the caller's alone, so pressing btn1 does not close the sheet unless
		// that listener does.
		btn1.setOnClickListener(okListener);
		btn1.setText(txt1);
		
		Button cancel_btn = (Button) view.findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancel();
				
			}
		});        
		
		setContentView(view);
		
		// Width is applied after setContentView so the sheet spans the full screen width.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = Utils.getScreenWidth(cxt);
        getWindow().setAttributes(lp);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
	}
}
