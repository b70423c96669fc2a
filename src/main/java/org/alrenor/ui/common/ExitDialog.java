/*
 * A full-width sheet at the bottom of the screen offering two labelled choices and a cancel
 * button, with an optional message shown only when text is given. It closes on cancel, back or an
 * outside touch.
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

public class ExitDialog extends Dialog{
	
	public ExitDialog(Activity cxt,String msgTxt,String txt1,String txt2,View.OnClickListener okListener) {
		super(cxt);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.color.transparent);
		getWindow().setGravity(Gravity.BOTTOM);
		View view=LayoutInflater.from(cxt).inflate(R.layout.popup_exit_dialog,null,true);
		
		TextView msg=(TextView) view.findViewById(R.id.msg);
		if(!TextUtils.isEmpty(msgTxt)){
			msg.setText(msgTxt);
			msg.setVisibility(View.VISIBLE);
		}
		
		
		Button btn1 = (Button) view.findViewById(R.id.btn1);
		btn1.setOnClickListener(okListener);
		btn1.setText(txt1);
		
		Button btn2 = (Button) view.findViewById(R.id.btn2);
		// Both choices share okListener, so that listener must tell them apart by the clicked
		// View's id, btn1 or btn2.
		btn2.setOnClickListener(okListener);
		btn2.setText(txt2);
		
		Button cancel_btn = (Button) view.findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only this button closes the sheet by itself; the two choices rely on okListener
				// to do so.
				cancel();
				
			}
		});        
		
		setContentView(view);
		
		// Set after setContentView so the sheet spans the full screen width.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = Utils.getScreenWidth(cxt);
        getWindow().setAttributes(lp);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
	}
}
