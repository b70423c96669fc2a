/*
 * A confirm box with a title and a message in place of an image, and the layout's fixed ok label.
 * Both texts are set as given, even when empty.
 */
package org.alrenor.ui.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.alrenor.R;

public class DoubleButtonDialog2 extends BaseDialog{
	
	public DoubleButtonDialog2(Activity cxt,String title,String msg,View.OnClickListener okListener,View.OnClickListener cancelListener) {
		super(cxt);
		View view=LayoutInflater.from(cxt).inflate(R.layout.doublebtn_dialog2, null);
	
		TextView tv_title= (TextView) view.findViewById(R.id.title);
		TextView singledialog_msg = (TextView) view.findViewById(R.id.singledialog_msg);
		singledialog_msg.setText(msg);
		tv_title.setText(title);
		Button cancelBtn=(Button) view.findViewById(R.id.cancelBtn);
		// Cancel falls back to cancelling the dialog only when no listener is passed.
		if(cancelListener==null){
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					cancel();
					
				}
			});
		}else{
			cancelBtn.setOnClickListener(cancelListener);
		
		}
		
		Button okBtn=(Button) view.findViewById(R.id.okBtn);
		
		// The ok listener is not wrapped, so the dialog stays open unless that listener closes it.
		okBtn.setOnClickListener(okListener);
		
	    setContentView(view);
	}
}
